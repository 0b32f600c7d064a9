/*
 * Settings screen that shows the stored account, two playback toggles, policy links and an update
 * check. onResume calls setAccount, which reads the AccountItem of type Weibo from DBManager. It
 * then shows either the login entry or the account name plus a balance fetched by
 * GetBalanceAsyncTask. Toggle changes are written to preferences through ConfigUtils as they
 * happen. The update check runs MyUpdateAsyncTask, which posts 1 to MyHandler from its worker
 * thread to show the progress bar and posts 2 on completion or cancellation to hide it.
 */
package cn.com.galvevio.audiobooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.db.AccountItem;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.update.OnlineVersion;
import cn.com.galvevio.update.UpdateAsyncTask;
import cn.com.galvevio.utils.ConfigKey;
import cn.com.galvevio.utils.ConfigUtils;
import cn.com.galvevio.utils.NumberFormatUtil;
import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.Weibo2Manager;
import cn.com.galvevio.weibo.ui.LoginWeiboActivity;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class SetupActivity extends BaseActivity {

	private Dialog dialog_CancelAccount = null;
	private TextView tv_LoginAccount = null;
	private View view_AccountManager = null;
	private TextView tv_WeiboAccount = null;
	private TextView tv_AccountBalance = null;
	private ToggleButton bt_AutoPlay = null;
	private ToggleButton bt_SleepMode = null;
	private View view_WaitingSleepTime = null;
	private TextView tv_WaitingSleepTime = null;
	private TextView tv_Version = null;
	private TextView tv_PrivacyPolicy = null;
	private TextView tv_License = null;
	private TextView tv_Feedback = null;
	private ProgressBar progressBar_Update = null;
	private View view_CheckUpdate = null;
	private TextView tv_About = null;

	/**
	 * Message codes: 1 shows the update progress bar and 2 hides it.
	 */
	private MyHandler mHandler = null;
	/**
	 * Kept so checkUpdate can tell whether a check is still running.
	 */
	private MyUpdateAsyncTask updateAsyncTask = null;

	/**
	 * Holds the latest balance request so getBalance can cancel it before starting another.
	 */
	private GetBalanceAsyncTask getBalanceAsyncTask = null;

	private final String URL_PrivacyPolicy = "http://policy.example/privacy";
	private final String URL_License = "http://policy.example/license";
	private final String URL_Feedback = "http://feedback.example/message/list.php?titleId=99&pos=15&vt=4";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initHandler();
		initToggleButtonSetup();
		setItemClickListener();
	}

	private void initView() {
		setContentView(R.layout.setup);
		tv_LoginAccount = (TextView) findViewById(R.id.Setup_LoginAccount);
		view_AccountManager = findViewById(R.id.Setup_AccountManager);
		tv_WeiboAccount = (TextView) findViewById(R.id.Setup_WeiboAccount);
		tv_AccountBalance = (TextView) findViewById(R.id.Setup_AccountBalance);
		bt_AutoPlay = (ToggleButton) findViewById(R.id.Setup_ToggleButton_AutoPlay);
		bt_SleepMode = (ToggleButton) findViewById(R.id.Setup_ToggleButton_SleepMode);
		view_WaitingSleepTime = findViewById(R.id.Setup_LinearLayout_WaitingSleepTime);
		tv_WaitingSleepTime = (TextView) findViewById(R.id.Setup_TextView_WaitingSleepTime);
		tv_Version = (TextView) findViewById(R.id.Setup_Version);
		tv_Version.setText(getCurrentVersion(this));
		tv_PrivacyPolicy = (TextView) findViewById(R.id.Setup_PrivacyPolicy);
		tv_License = (TextView) findViewById(R.id.Setup_License);
		tv_Feedback = (TextView) findViewById(R.id.Setup_Feedback);
		progressBar_Update = (ProgressBar) findViewById(R.id.Setup_Update_ProgressBar);
		view_CheckUpdate = findViewById(R.id.Setup_CheckUpdate);
		tv_About = (TextView) findViewById(R.id.Setup_About);
	}

	private void initHandler() {
		mHandler = new MyHandler(this);
	}

	/**
	 * Static with a weak reference so pending messages do not keep the activity alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SetupActivity> mActivity;

		MyHandler(SetupActivity activity) {
			mActivity = new WeakReference<SetupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SetupActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.setUpdateProgressBar(View.VISIBLE);
				break;
			case 2:
				activity.setUpdateProgressBar(View.GONE);
				break;
			}
		}
	}

	/**
	 * 设置账户信息
	 */
	private void setAccount() {

		AccountItem item = DBManager.getInstance().getAccountItem(this,
				AccountItem.Type.Weibo);

		// With a stored account, the login entry is hidden, the name is shown and the balance
		// refreshed; onResume runs this, so every return to the screen starts a new balance fetch.
		if (item != null) {
			tv_LoginAccount.setVisibility(View.GONE);

			tv_WeiboAccount.setText(item.getName());
			view_AccountManager.setVisibility(View.VISIBLE);

			getBalance();
		} else {
			// Without an account, name and balance are cleared so values from a previous login do
			// not remain.
			view_AccountManager.setVisibility(View.GONE);
			tv_WeiboAccount.setText(null);
			tv_AccountBalance.setText(null);
			tv_LoginAccount.setVisibility(View.VISIBLE);
		}
	}

	private void cancelAccount() {
		Weibo2Manager.getInstance().deleteAccount(this);
		// Re-reads the stored account after deletion, so the view switches to whatever state the
		// store now holds.
		setAccount();
	}

	private void showCancelAccountDialog() {
		// Built once and reused. getParent() is the hosting SetupActivityGroup, which starts this
		// activity through its LocalActivityManager, so the dialog is created on the group's
		// context.
		if (dialog_CancelAccount == null) {
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelAccount();
				}
			};
			dialog_CancelAccount = SinaUtils.getDialog_YesNo(getParent(),
					R.drawable.logo, R.string.logout_account_notice, 0,
					okClickListener);
		}

		// Repeated taps do not show the dialog twice.
		if (!dialog_CancelAccount.isShowing()) {
			dialog_CancelAccount.show();
		}

	}

	private void initToggleButtonSetup() {
		// Initial states are set before the listener is attached, so restoring them does not write
		// back to preferences.
		bt_AutoPlay.setChecked(ConfigUtils
				.isAutoContinedPlay(getApplicationContext()));

		bt_SleepMode.setChecked(ConfigUtils
				.isSleepMode(getApplicationContext()));

		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton bt, boolean value) {
				updateAdvancedSetting(bt.getId(), value);
			}
		};
		bt_AutoPlay.setOnCheckedChangeListener(checkedChangeListener);
		bt_SleepMode.setOnCheckedChangeListener(checkedChangeListener);

	}

	/**
	 * Maps the toggled button's id to its ConfigKey and stores the new value; e.g. turning sleep
	 * mode off stores false under ConfigKey.SleepMode.
	 */
	private void updateAdvancedSetting(int btId, boolean value) {
		ConfigKey config = null;
		switch (btId) {
		case R.id.Setup_ToggleButton_AutoPlay:
			config = ConfigKey.AutoPlay;
			break;
		case R.id.Setup_ToggleButton_SleepMode:
			config = ConfigKey.SleepMode;
			break;
		}
		ConfigUtils.setBooleanSharedPreferences(this, config, value);
	}

	private void setItemClickListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.Setup_LoginAccount:
					showAccounManagerUI();
					break;
				case R.id.Setup_WeiboAccount:
					showCancelAccountDialog();
					break;
				case R.id.Setup_PrivacyPolicy:
					// Each link opens through SinaUtils.openMyWebBrowser with a title from
					// resources and the matching URL constant.
					SinaUtils.openMyWebBrowser(SetupActivity.this, getResources().getString(R.string.privacy_policy), URL_PrivacyPolicy);
					break;
				case R.id.Setup_License:
					SinaUtils.openMyWebBrowser(SetupActivity.this, getResources().getString(R.string.license_agreement), URL_License);
					break;
				case R.id.Setup_Feedback:
					SinaUtils.openMyWebBrowser(SetupActivity.this, getResources().getString(R.string.feedback), URL_Feedback);
					break;
				case R.id.Setup_CheckUpdate:
					checkUpdate();
					break;
				}
			}
		};
		tv_LoginAccount.setOnClickListener(clickListener);
		tv_WeiboAccount.setOnClickListener(clickListener);
		view_WaitingSleepTime.setOnClickListener(clickListener);
		tv_PrivacyPolicy.setOnClickListener(clickListener);
		tv_License.setOnClickListener(clickListener);
		tv_Feedback.setOnClickListener(clickListener);
		view_CheckUpdate.setOnClickListener(clickListener);
		tv_About.setOnClickListener(clickListener);
	}

	/**
	 * Starts LoginWeiboActivity directly rather than through the group; when this screen resumes,
	 * onResume reruns setAccount and shows any new account.
	 */
	private void showAccounManagerUI(){
		Intent intent = new Intent();
		intent.setClass(this, LoginWeiboActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns the installed package's versionName, or null if the package lookup throws
	 * NameNotFoundException.
	 */
	public String getCurrentVersion(Context context) {
		String curVersion = null;
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			curVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return curVersion;
	}

	private void setUpdateProgressBar(int visibility) {
		// The null check and visibility comparison make repeated show or hide messages harmless.
		if (progressBar_Update != null
				&& progressBar_Update.getVisibility() != visibility) {
			progressBar_Update.setVisibility(visibility);
		}
	}

	private void prepareCheckUpdate() {
		Message msg = mHandler
				.obtainMessage(1);
		mHandler.sendMessage(msg);
	}

	private void checkUpdateCompleted() {
		Message msg = mHandler
				.obtainMessage(2);
		mHandler.sendMessage(msg);
	}

	private void checkUpdate() {
		// A new check starts only when none exists or the last one has FINISHED; taps while one is
		// pending or running are ignored.
		if (updateAsyncTask == null
				|| updateAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			// Built with the parent group as context; the false flag is passed straight to
			// UpdateAsyncTask.
			updateAsyncTask = new MyUpdateAsyncTask(getParent(), false);
			updateAsyncTask.execute();
		}
	}

	private class MyUpdateAsyncTask extends UpdateAsyncTask {

		public MyUpdateAsyncTask(Context context, boolean isAuto) {
			super(context, isAuto);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			checkUpdateCompleted();
		}

		@Override
		protected void onPostExecute(OnlineVersion onlineVersion) {
			// Runs the base class handling of the fetched version first, then hides the progress
			// bar.
			super.onPostExecute(onlineVersion);
			checkUpdateCompleted();
		}

		@Override
		protected OnlineVersion doInBackground(Void... arg0) {
			// Posted from the worker thread; MyHandler shows the bar on the main thread while the
			// base check runs.
			prepareCheckUpdate();

			return super.doInBackground(arg0);
		}

	}

	private class GetBalanceAsyncTask extends
			AsyncTask<Void, Integer, SinaHttpResponse> {

		public GetBalanceAsyncTask() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(SinaHttpResponse ret) {
			// Guards against a superseded request writing its result after getBalance cancelled
			// it.
			if (!this.isCancelled()) {
				// The placeholder is shown when the response is null or not Success. On Success,
				// NumberFormatUtil.formatString gets the JSON text, 2, the same placeholder and
				// the currency suffix.
				String balanceInfo = "暂无余额信息";
				if (ret != null) {
					if (ret.getStatusCode() == SinaHttpResponse.Success) {
						balanceInfo = NumberFormatUtil.formatString(
								ret.getJson(), 2, "暂无余额信息", " U币");
					}
				}
				tv_AccountBalance.setText(balanceInfo);
			}
		}

		@Override
		protected SinaHttpResponse doInBackground(Void... arg0) {
			SinaHttpResponse sinaHttpRes = AudioBooksClient.getInstance()
					.getBalance();
			return sinaHttpRes;
		}

	}

	private void getBalance() {
		// Cancelling the previous request keeps an older, slower reply from overwriting a newer
		// balance.
		if (getBalanceAsyncTask != null) {
			getBalanceAsyncTask.cancel(true);
		}
		getBalanceAsyncTask = new GetBalanceAsyncTask();
		getBalanceAsyncTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAccount();
	}
}
