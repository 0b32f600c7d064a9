/*
 * Shows the text passed in the "content" extra for editing, then publishes it through
 * Weibo2Manager on an AsyncTask. The login state is checked when the screen opens and again on
 * each send, and showLoginWeiboUI is called when there is no valid login. Only one publish runs at
 * a time, a success closes the screen, and destroying the screen cancels the task.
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
 * Publishes the text of the extra "content", editable first, to the logged-in Weibo account.
 */
public class PublishWeiboActivity extends BaseActivity {
	private EditText et_Content = null;
	private View progressBar = null;
	/**
	 * The running or last publish task; null before the first send.
	 */
	private PublishAsyncTask publishAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setExit_App(false);
		setContentView(R.layout.publish_weibo);
		et_Content = (EditText) findViewById(R.id.EditText_PublisWeibo);
		progressBar = findViewById(R.id.LinearLayout_PublishWeibo_ProgressBar);
		// A missing extra leaves the field empty.
		et_Content.setText(getIntent().getStringExtra("content"));
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every other click, which means the return button, closes the screen.
				if (v.getId() == R.id.ImageView_PublishWeibo_TitleBar_Send) {
					publish();
				} else {
					finish();
				}
			}
		};
		findViewById(R.id.bt_PublishWeibo_TitleBar_Return).setOnClickListener(clickListener);
		findViewById(R.id.ImageView_PublishWeibo_TitleBar_Send).setOnClickListener(clickListener);
		// Asks for a login as soon as the screen opens if none is valid.
		if (!Weibo2Manager.getInstance().isLogin()) {
			showLoginWeiboUI();
		}
	}

	private void publish() {
		String text = et_Content.getText().toString();
		// Whitespace-only text is refused, but non-empty text is sent untrimmed.
		if (text.trim().length() == 0) {
			SinaUtils.toast(getApplicationContext(), R.string.notice_content_is_null);
		} else if (!Weibo2Manager.getInstance().isLogin()) {
			showLoginWeiboUI();
		} else if (publishAsyncTask == null || publishAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			publishAsyncTask = new PublishAsyncTask(text);
			publishAsyncTask.execute();
		}
	}

	private class PublishAsyncTask extends AsyncTask<Void, Integer, SinaHttpResponse> {
		/**
		 * Copied when Send is tapped, so later edits don't change what is sent.
		 */
		private String text = null;

		PublishAsyncTask(String text) {
			this.text = text;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected SinaHttpResponse doInBackground(Void... params) {
			// Returns NoLoginSina when the login lapsed after the check in publish; that falls to
			// the failure toast below.
			return Weibo2Manager.getInstance().publish(text);
		}

		@Override
		protected void onPostExecute(SinaHttpResponse sinaRes) {
			progressBar.setVisibility(View.GONE);
			int status = sinaRes.getStatusCode();
			// 200 closes the screen and -1 is a network error; any other status is a failed
			// publish.
			if (status == SinaHttpResponse.Success) {
				SinaUtils.toast(getApplicationContext(), R.string.publish_weibo_success);
				finish();
			} else if (status == SinaHttpResponse.NetError) {
				SinaUtils.toast(getApplicationContext(), R.string.net_error);
			} else {
				SinaUtils.toast(getApplicationContext(), R.string.publish_weibo_failed);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (publishAsyncTask != null) {
			// A cancelled task skips onPostExecute, so no toast or finish runs on a destroyed
			// screen.
			publishAsyncTask.cancel(true);
		}
	}
}
