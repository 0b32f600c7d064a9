/*
 * Host support, not app code: Robolectric's own shadows of TabHost, TabSpec, TabActivity and
 * ActivityGroup replace their real logic (a TabHost there never starts a tab's intent), and on
 * SDK 35 LocalActivityManager fails inside SdkSandboxActivityAuthority. These empty shadows let
 * the real framework code run, so MainActivity's tabs and groups work as on a device. ShadowActivity
 * also keeps its own parent (null), while the groups' children need the real one from getParent().
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class RealTabShadows {
	/**
	 * Private: the class only holds nested shadows.
	 */
	private RealTabShadows() {
	}

	/**
	 * It keeps the inherited ViewGroup shadowing but adds nothing, so TabHost's own code runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		/**
		 * Robolectric injects the activity this shadow belongs to.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		protected Activity getParent() {
			// Returns the framework's private mParent field, which LocalActivityManager sets on a
			// group's child and which stays null for a top-level screen.
			return ReflectionHelpers.getField(activity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so the real LocalActivityManager never takes the sandbox path.
			return false;
		}
	}
}
