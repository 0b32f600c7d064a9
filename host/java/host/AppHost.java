/*
 * Host support, not app code: Robolectric stands in for the device. Tests and the start example
 * extend this class, which puts the real tab, group and parent logic back (RealTabShadows), starts
 * the stand-in servers of stubs/ on a free port of this machine and points the app's server
 * settings at them, and runs the main looper while the app's background work finishes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.com.galvevio.audiobooks.MainActivity;
import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.weibo.Weibo2Manager;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealTabHost.class, RealTabShadows.RealTabSpec.class,
		RealTabShadows.RealParentActivity.class, RealTabShadows.RealActivityGroup.class,
		RealTabShadows.RealTabActivity.class, RealTabShadows.NoSdkSandbox.class })
public abstract class AppHost {
	public static final long Timeout = 10000;

	protected StubServer stub;

	@Before
	public void startStubs() throws IOException {
		stub = StubServer.start(0);
		System.setProperty(AudioBooksClient.Server_Property, stub.url());
		System.setProperty(Weibo2Manager.Server_Property, stub.url());
	}

	@After
	public void stopStubs() {
		stub.stop();
	}

	/** The screen a tab's group shows now. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T current(ActivityGroup group) {
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps row position of a list or grid, as a finger would. */
	public static void clickRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until condition holds; fails after Timeout.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + Timeout;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the main looper for a while, for work whose end shows nothing to wait for.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** The texts a user reads in view, buttons in brackets, hidden views left out. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString().trim();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			boolean button = view instanceof Button;
			sb.append(button ? "[" : "").append(((TextView) view).getText()).append(button ? "] " : " ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	protected ActivityController<MainActivity> mainController;

	public MainActivity startMain() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return mainController.get();
	}

	/** The screen the app started last with startActivity, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the screen the app started last over MainActivity, as the system would. */
	public <T extends Activity> T openStarted(Class<T> type) {
		Intent intent = nextStarted();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
		}
		mainController.pause();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The screen opened over MainActivity has finished: MainActivity comes back. */
	public void returnToMain() {
		mainController.resume();
		idle();
	}
}
