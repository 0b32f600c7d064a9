/*
 * Hosts SetupActivity as an embedded page of an ActivityGroup and publishes itself in the static
 * group field for child pages; back presses go to the current child when one exists.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class SetupActivityGroup extends ActivityGroup {
	public static ActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
		goFirstActivity();
	}

	@Override
	public void onBackPressed() {
		Activity mActivity = group.getLocalActivityManager().getCurrentActivity();
		if (mActivity != null) {
			mActivity.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void goFirstActivity() {

		Intent intent = new Intent(this, SetupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The id is the class's simple name, so a repeated call with SINGLE_TOP reuses that page.
		Window w = group.getLocalActivityManager().startActivity(SetupActivity.class.getSimpleName(), intent);

		View view = w.getDecorView();
		group.setContentView(view);
	}

}
