/*
 * Hosts the two download screens as embedded activities and shows the book list first. On creation
 * it stores itself in the static group field, which both child screens use to swap content. Back
 * presses go to the current embedded activity, and the default back action runs only when there is
 * none.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 下载管理的Activity组,在组内切换书籍列表和章节列表界面
 */
public class DownloadActivityGroup extends ActivityGroup {

	public static ActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must be set before goFirstActivity, because that method and both child screens reach the
		// group through this field.
		group = this;
		goFirstActivity();
	}

	@Override
	public void onBackPressed() {
		Activity mActivity = group.getLocalActivityManager()
				.getCurrentActivity();
		if (null != mActivity)
			mActivity.onBackPressed();
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void goFirstActivity() {

		Intent intent = new Intent(this, DownLoadBooksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The book list is started under its class's simple name as its id, unlike the time-based
		// ids the child screens use.
		Window w = group.getLocalActivityManager().startActivity(
				DownLoadBooksActivity.class.getSimpleName(), intent);
		View view = w.getDecorView();
		group.setContentView(view);
	}
}
