/*
 * List-screen counterpart of BaseActivity with the same back-key, login and recharge behaviour,
 * but without the sign-up prompt. Dialogs are created on first use, cached in fields and shown
 * only when not already visible. The exit and recharge dialogs use the parent activity as their
 * context. The recharge button hands off to the static BaseActivity.showRechargeWebUI, so both
 * screens open the same page.
 */
package cn.com.galvevio.audiobooks;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.ui.LoginWeiboActivity;

public class BaseListActivity extends ListActivity {
	private boolean exit_App = true;
	private Dialog dialog_Exit = null;

	private Dialog dialog_Recharge = null;

	private void showExitDialog() {
		if (dialog_Exit == null) {
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseListActivity.this.finish();
				}
			};
			// The yes button finishes this list activity; the dialog is reused on later back
			// presses.
			dialog_Exit = SinaUtils.getDialog_YesNo(this.getParent(), R.drawable.icon_48, R.string.exit_app, 0,
					okClickListener);
		}
		if (!dialog_Exit.isShowing()) {
			dialog_Exit.show();
		}
	}

	public boolean isExit_App() {
		return exit_App;
	}

	public void setExit_App(boolean exit_App) {
		this.exit_App = exit_App;
	}

	@Override
	public void onBackPressed() {
		// With exit_App true, the activity stays open until the user confirms in the dialog.
		if (isExit_App()) {
			showExitDialog();
		} else {
			super.onBackPressed();
		}
	}

	public void showLoginWeiboUI() {
		Intent intent = new Intent();
		intent.setClass(this, LoginWeiboActivity.class);
		this.startActivity(intent);
	}

	private void initRechargeDialog() {
		if (dialog_Recharge == null) {
			// Guarded so the views are looked up and the listeners attached only on the first
			// request.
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
					// Dismisses for either button; only the left one goes on to the recharge page.
					BaseListActivity.this.dialog_Recharge.dismiss();
					if (id == R.id.InfoDialog_Bt_Left) {
						BaseActivity.showRechargeWebUI(BaseListActivity.this);
					}
				}
			};
			bt_Buy.setOnClickListener(viewClickListner);
			bt_Cancel.setOnClickListener(viewClickListner);
		}
	}

	public void showRechargeDialog() {
		initRechargeDialog();
		if (dialog_Recharge != null && !dialog_Recharge.isShowing()) {
			dialog_Recharge.show();
		}
	}
}
