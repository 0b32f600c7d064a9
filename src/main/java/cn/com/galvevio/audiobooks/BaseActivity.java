/*
 * Base activity that handles the back key and offers login, sign-up and recharge prompts, opening
 * web pages through SinaUtils. Each dialog is built on first request, kept in a field and reused.
 * Each show method checks isShowing, so repeated calls never stack a second copy. The exit and
 * recharge dialogs use the parent activity's context, while the sign-up dialog uses this activity.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.ui.LoginWeiboActivity;

public class BaseActivity extends Activity {
	/**
	 * Recharge page address, passed unchanged to the in-app browser by showRechargeWebUI.
	 */
	private static final String URL_Recharge = "http://dp.sina.cn/dpool/userlogin/login.php?"
			+ "revalid=1&backURL=http%3A%2F%2F3g.galvevio.com.cn%2Fdpool%2Fpaycenter%2Findex.php&backTitle=%D0%C2%C0%CB%D6%A7%B8%B6%D6%D0%D0%C4"
			+ "&vt=4&PHPSESSID=YOUR_PHPSESSID&vt=4";
	/**
	 * Starts true, so a back press asks before leaving; subclasses set it false to get normal back
	 * handling.
	 */
	private boolean exit_App = true;
	private Dialog dialog_Exit = null;
	private Dialog dialog_OpenWeibo = null;

	private Dialog dialog_Recharge = null;

	public boolean isExit_App() {
		return exit_App;
	}

	public void setExit_App(boolean exit_App) {
		this.exit_App = exit_App;
	}

	private void showExitDialog() {
		if (dialog_Exit == null) {
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseActivity.this.finish();
				}
			};
			// Built on the parent activity's context; the yes button finishes this activity, and
			// the dialog is kept for later presses.
			dialog_Exit = SinaUtils.getDialog_YesNo(this.getParent(), R.drawable.icon_48, R.string.exit_app, 0,
					okClickListener);
		}
		if (!dialog_Exit.isShowing()) {
			dialog_Exit.show();
		}
	}

	public void showOpenWeiboDialog() {
		if (dialog_OpenWeibo == null) {
			// The title is resolved once here and captured by the listener, so it stays fixed for
			// the dialog's lifetime.
			final String title = this.getResources().getString(R.string.open_weibo);
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SinaUtils.openMyWebBrowser(BaseActivity.this, title,
							"http://weibo.com/signup/full_info.php?nonick=1&lang=zh-cn");
				}
			};
			dialog_OpenWeibo = SinaUtils.getDialog_YesNo(this, 0, 0, R.string.open_weibo_notice, okClickListener);
		}
		if (!dialog_OpenWeibo.isShowing()) {
			dialog_OpenWeibo.show();
		}
	}

	public void showLoginWeiboUI() {
		Intent intent = new Intent();
		intent.setClass(this, LoginWeiboActivity.class);
		this.startActivity(intent);
	}

	private void initRechargeDialog() {
		if (dialog_Recharge == null) {
			// Reached only on the first call, so the view lookups, texts and listeners below are
			// set a single time.
			dialog_Recharge = new Dialog(this.getParent(), R.style.Theme_CustomDialog);
			dialog_Recharge.setContentView(R.layout.dialog_only_info);

			TextView tv_Title = (TextView) dialog_Recharge.findViewById(R.id.InfoDialog_Title);
			TextView dialog_Message = (TextView) dialog_Recharge.findViewById(R.id.InfoDialog_Message);
			Button bt_Buy = (Button) dialog_Recharge.findViewById(R.id.InfoDialog_Bt_Left);
			Button bt_Cancel = (Button) dialog_Recharge.findViewById(R.id.InfoDialog_Bt_Right);

			tv_Title.setText(R.string.recharge_tip);
			dialog_Message.setText(R.string.not_enough);
			bt_Buy.setText(R.string.recharge);
			bt_Cancel.setText(R.string.suanle);

			View.OnClickListener viewClickListner = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();
					// Either button dismisses the dialog first; only the left recharge button then
					// opens the recharge page.
					BaseActivity.this.dialog_Recharge.dismiss();
					if (id == R.id.InfoDialog_Bt_Left) {
						showRechargeWebUI(BaseActivity.this);
					}
				}
			};

			bt_Buy.setOnClickListener(viewClickListner);
			bt_Cancel.setOnClickListener(viewClickListner);
		}
	}

	/**
	 * Static so BaseListActivity can open the same page with its own context.
	 */
	public static void showRechargeWebUI(Context context) {
		SinaUtils.openMyWebBrowser(context, context.getResources().getString(R.string.recharge), URL_Recharge);
	}

	public void showRechargeDialog() {
		initRechargeDialog();
		if (dialog_Recharge != null && !dialog_Recharge.isShowing()) {
			dialog_Recharge.show();
		}
	}

	@Override
	public void onBackPressed() {
		if (isExit_App()) {
			showExitDialog();
		} else {
			super.onBackPressed();
		}
	}


}
