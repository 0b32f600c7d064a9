/*
 * A login form that runs Weibo2Manager.login on an AsyncTask and reports the outcome in a toast.
 * Clicks go through one listener that switches on the view id. Only one login task runs at a time,
 * and destroying the screen cancels it. On success the account is stored by Weibo2Manager, and
 * this screen only closes.
 */
package cn.com.galvevio.weibo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.galvevio.audiobooks.BaseActivity;
import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.Weibo2Manager;

/**
 * Weibo login with account and password; a successful login closes the screen.
 */
public class LoginWeiboActivity extends BaseActivity {
	/**
	 * Shown while a login is running.
	 */
	private View progressBar = null;
	private EditText et_Account = null;
	private EditText et_Password = null;
	/**
	 * The running or last login task; null before the first attempt.
	 */
	private LoginAsyncTask loginAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setExit_App(false);
		setContentView(R.layout.login_weibo);
		progressBar = findViewById(R.id.ProgressBar_LoginWeibo);
		et_Account = (EditText) findViewById(R.id.EditText_LoginWeibo_Account);
		et_Password = (EditText) findViewById(R.id.EditText_LoginWeibo_Password);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Title-bar back button: closes without logging in.
				case R.id.bt_LoginWeibo_TitleBar_Return:
					finish();
					break;
				case R.id.bt_LoginWeibo_Login:
					login();
					break;
				// Register button.
				case R.id.bt_LoginWeibo_Register:
					showOpenWeiboDialog();
					break;
				}
			}
		};
		findViewById(R.id.bt_LoginWeibo_TitleBar_Return).setOnClickListener(clickListener);
		findViewById(R.id.bt_LoginWeibo_Login).setOnClickListener(clickListener);
		findViewById(R.id.bt_LoginWeibo_Register).setOnClickListener(clickListener);
	}

	private void login() {
		// The account is trimmed but the password is not, so spaces inside or around a password
		// are kept.
		String account = et_Account.getText().toString().trim();
		String password = et_Password.getText().toString();
		// Either field empty stops here, before any request.
		if (account.length() == 0 || password.length() == 0) {
			SinaUtils.toast(getApplicationContext(), R.string.account_or_password_empty);
			return;
		}
		// One login at a time.
		if (loginAsyncTask == null || loginAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			// The application context is enough for the input method service.
			SinaUtils.hideInputMethod(getApplicationContext(), et_Password);
			loginAsyncTask = new LoginAsyncTask(account, password);
			loginAsyncTask.execute();
		}
	}

	/**
	 * Holds its own copies of the two strings, so later edits to the fields don't change this
	 * request.
	 */
	private class LoginAsyncTask extends AsyncTask<Void, Integer, SinaHttpResponse> {
		private String account = null;
		private String password = null;

		LoginAsyncTask(String account, String password) {
			this.account = account;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected SinaHttpResponse doInBackground(Void... params) {
			// Passes the application context, so the database write doesn't hold on to this
			// activity.
			return Weibo2Manager.getInstance().login(getApplicationContext(), account, password);
		}

		@Override
		protected void onPostExecute(SinaHttpResponse sinaRes) {
			progressBar.setVisibility(View.GONE);
			// 200 means success and -1 a network failure; anything else, including server refusals
			// and the 0 of an unusable reply, reads as wrong credentials.
			int status = sinaRes.getStatusCode();
			if (status == SinaHttpResponse.Success) {
				SinaUtils.toast(getApplicationContext(), R.string.login_success);
				// Closes the screen; the caller learns of the login through Weibo2Manager.
				finish();
			} else if (status == SinaHttpResponse.NetError) {
				SinaUtils.toast(getApplicationContext(), R.string.net_error);
			} else {
				SinaUtils.toast(getApplicationContext(), R.string.account_or_password_error);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginAsyncTask != null) {
			// A cancelled task skips onPostExecute, so nothing touches the destroyed screen; a
			// request already sent may still finish and store the account.
			loginAsyncTask.cancel(true);
		}
	}
}
