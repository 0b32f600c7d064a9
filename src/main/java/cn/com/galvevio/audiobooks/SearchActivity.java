/*
 * Searches the online catalogue by keyword and lists matching books inside the page stack that
 * OnlineActivityGroup's LocalActivityManager hosts. The search button starts a
 * SearchBooksAsyncTask. From its worker thread, that task posts numbered messages to MyHandler: 2
 * shows the spinner and 1 carries the parsed SinaBook list, while its completion callbacks post 3
 * to hide the spinner. startSearch posts 4 first to empty the list. MyHandler runs on the main
 * thread and, after setup, is the only place bookList and the adapter change. Tapping a row opens
 * BookDetailsActivity in the same group, and back swaps to OnlineBooksActivity and destroys this
 * page.
 */
package cn.com.galvevio.audiobooks;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.galvevio.audiobooks.adapter.BookListAdapter;
import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.audiobooks.client.SinaBookResult;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.SinaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class SearchActivity extends BaseListActivity {

	private MyHandler mHandler = null;

	private Button bt_Return = null;
	private View progressBar = null;
	private Button bt_Search = null;
	private EditText et_Input = null;
	/**
	 * Backs the adapter directly, so it is changed only on the main thread through MyHandler and
	 * each change is followed by notifyDataSetChanged.
	 */
	private List<SinaBook> bookList = new ArrayList<SinaBook>();
	private BookListAdapter bookListAdapter = null;

	private SearchBooksAsyncTask searchBooksAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setExit_App(false);
		initView();
		initHandler();
		initClickListener();
	}

	@Override
	public void onBackPressed() {
		SinaUtils.hideInputMethod(getApplicationContext(), et_Input);

		// 从搜索页面退出后，应该回到网络书库页面，而不是返回到上级页面，例如书籍详情之类的
		Intent intent = new Intent(this, OnlineBooksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		LocalActivityManager manager = OnlineActivityGroup.group
				.getLocalActivityManager();

		// Read before startActivity, which makes OnlineBooksActivity the current id; this saved id
		// is the one destroyed at the end.
		String currentId = manager.getCurrentId();
		Window w = manager.startActivity(OnlineBooksActivity.class
				.getSimpleName(), intent);
		if (w != null) {
			View view = w.getDecorView();

			// 切换页面时的动画
			Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
					R.anim.push_right_in);
			view.startAnimation(hyperspaceJump);

			OnlineActivityGroup.group.setContentView(view);
		}

		// The search page is destroyed after the switch, and also when startActivity returned no
		// window.
		manager.destroyActivity(currentId, true);
	}

	private void initView() {
		setContentView(R.layout.search);

		bt_Return = (Button) findViewById(R.id.Search_Return);
		progressBar = findViewById(R.id.Search_ProgressBar);
		bt_Search = (Button) findViewById(R.id.Search_SearchButton);
		et_Input = (EditText) findViewById(R.id.Search_EditText_Input);

		setAdapter();

	}

	private void setAdapter() {
		bookListAdapter = new BookListAdapter(this, bookList, true);
		getListView().setAdapter(bookListAdapter);
	}

	private void initClickListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.Search_Return:
					onBackPressed();
					break;
				case R.id.Search_SearchButton:
					startSearch();
					break;
				}
			}
		};

		bt_Return.setOnClickListener(clickListener);
		bt_Search.setOnClickListener(clickListener);
	}

	private void setProgreesBarVisibility(int visibility) {
		if (progressBar.getVisibility() != visibility) {
			progressBar.setVisibility(visibility);
		}
	}

	private void initHandler() {
		mHandler = new MyHandler(this);
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; once it is collected, messages are dropped. It is created in onCreate, so it is bound
	 * to the main thread's looper.
	 */
	static class MyHandler extends Handler {
		WeakReference<SearchActivity> mActivity;

		MyHandler(SearchActivity activity) {
			mActivity = new WeakReference<SearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.updateListViews(msg);
				break;
			case 2:
				activity.setProgreesBarVisibility(View.VISIBLE);
				break;
			case 3:
				activity.setProgreesBarVisibility(View.GONE);
				break;
			case 4:
				activity.bookList.clear();
				activity.bookListAdapter.notifyDataSetChanged();
				break;

			}
		}
	}

	/**
	 * @description 功能描述：刷新ListView
	 * @param msg
	 */
	private void updateListViews(Message msg) {
		// Cleared even when msg.obj is null, so a null or empty result leaves the list empty and
		// triggers the not-found toast below.
		this.bookList.clear();
		if (msg.obj != null) {
			@SuppressWarnings("unchecked")
			List<SinaBook> list = (List<SinaBook>) msg.obj;
			if (!list.isEmpty()) {
				this.bookList.addAll(list);
			}
		}

		bookListAdapter.notifyDataSetChanged();

		if (bookList.size() == 0) {
			SinaUtils.toast(getApplicationContext(), "没有搜索到相关书籍");
		}
	}

	private void prepareLoading() {
		Message msg = mHandler.obtainMessage(2);
		mHandler.sendMessage(msg);
	}

	private void loadBooksCompleted() {
		Message msg = mHandler
				.obtainMessage(3);
		mHandler.sendMessage(msg);
	}

	private void clearViews() {
		Message msg = mHandler.obtainMessage(4);
		mHandler.sendMessage(msg);
	}

	private void startSearch() {
		String keys = et_Input.getText().toString();

		// Whitespace-only input is ignored, but the untrimmed text is what gets searched; e.g. "
		// tea " is sent as " tea ".
		if (keys != null && !keys.trim().equalsIgnoreCase("")) {
			// The list is emptied and any running search cancelled before the new task starts, so
			// results of the old query disappear and only one search stays live.
			clearViews();
			stopSearch();

			searchBooksAsyncTask = new SearchBooksAsyncTask(keys);
			searchBooksAsyncTask.execute();
		}
	}

	private void stopSearch() {
		if (searchBooksAsyncTask != null) {
			searchBooksAsyncTask.cancel(true);
		}
	}

	private class SearchBooksAsyncTask extends AsyncTask<Void, Integer, Integer> {

		private String keys = null;

		public SearchBooksAsyncTask(String keys) {
			this.keys = keys;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadBooksCompleted();
		}

		@Override
		protected void onPostExecute(Integer ret) {
			// 去掉当前的正在加载提示
			loadBooksCompleted();

			// Only a network error gets a toast; other non-success codes leave the list as emptied
			// by startSearch, with no message.
			if (ret == SinaHttpResponse.NetError) {
				SinaUtils.toast(getApplicationContext(), R.string.net_error);
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// 提示正在加载中
			prepareLoading();

			SinaHttpResponse sinaRes = new SinaHttpResponse();
			sinaRes = AudioBooksClient.getInstance().searchBooks(keys);
			if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
				SinaBookResult bookResult = new SinaBookResult(
						sinaRes.getJson());
				List<SinaBook> bookList = bookResult.getBookList();

				// A task cancelled by a newer search or by onDestroy skips posting, so its stale
				// list does not replace the current one.
				if (!this.isCancelled()) {
					notifyLoadBooksOver(keys,bookList);
				}
			}

			// The raw status code goes to onPostExecute whether or not parsing ran.
			return sinaRes.getStatusCode();
		}

	}

	private void notifyLoadBooksOver(String keys, List<SinaBook> list) {
		// 提示完成工作
		Message msg = mHandler
				.obtainMessage(1);
		msg.obj = list;
		msg.getData().putString("keys", keys);
		mHandler.sendMessage(msg);
	}

	private void goBookDetailsActivity(String book_id) {
		if (book_id != null) {
			SinaUtils.hideInputMethod(getApplicationContext(), et_Input);

			Intent intent = new Intent(this, BookDetailsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// 将标记值放在意图中
			intent.putExtra("BookID", book_id);

			LocalActivityManager manager = OnlineActivityGroup.group
					.getLocalActivityManager();
			// The id is the current time in milliseconds, so each open gets its own id and a new
			// details page instead of reusing an earlier one.
			Window w = manager.startActivity(new Date().getTime() + "", intent);
			if (w != null) {
				View view = w.getDecorView();
				Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
						R.anim.push_left_in);
				view.startAnimation(hyperspaceJump);
				OnlineActivityGroup.group.setContentView(view);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int p, long id) {
		super.onListItemClick(l, v, p, id);

		// Positions at or beyond the list size are ignored; with three books, p=3 opens nothing.
		if (bookList.size() > p) {
			goBookDetailsActivity(bookList.get(p).getBook_id());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending search so it stops without posting results to this page.
		stopSearch();
	}
}
