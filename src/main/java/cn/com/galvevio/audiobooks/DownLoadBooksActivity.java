/*
 * Shows the list of downloaded books inside DownloadActivityGroup. A load starts each time the
 * screen resumes, or when a DBManager broadcast reports an update. An AsyncTask reads the book
 * rows, keeps only books that still have chapter rows, and posts the result to a main-thread
 * Handler. The Handler copies the result into the list the adapter shows, and it also shows or
 * hides the progress bar. Tapping a row starts the chapter screen inside the group's
 * LocalActivityManager. The receiver is registered in onCreate, and onDestroy removes it and
 * cancels the load.
 */
package cn.com.galvevio.audiobooks;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.adapter.DownLoadBookListAdapter;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableDownLoadBookItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 已下载书籍列表
 */
public class DownLoadBooksActivity extends BaseListActivity {

	/**
	 * Created in onCreate with no looper argument, so it runs on the main thread. Background code
	 * reaches the UI only through its messages: 0 delivers a new list, 1 shows the progress bar
	 * and 2 hides it.
	 */
	private MyHandler mHandler = null;
	private View progressBar = null;
	/**
	 * The adapter holds this same list object, so it is changed in place with clear and addAll and
	 * never reassigned, or the adapter would keep showing the old object.
	 */
	private List<TableDownLoadBookItem> list = new ArrayList<TableDownLoadBookItem>();
	private DownLoadBookListAdapter mAdapter = null;
	private BroadcastReceiver picBroadcastReceiver;
	/**
	 * Holds the most recent load task; startLoadList checks its status so that only one load runs
	 * at a time.
	 */
	private LoadDownLoadBooksAsyncTask loadDownLoadBooksAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		initAdapter();
		initHandler();
		registerMyReceiver();
	}

	private void initViews() {
		setContentView(R.layout.list_view);
		((TextView) findViewById(R.id.ListView_Title))
				.setText(R.string.title_download_management);
		progressBar = findViewById(R.id.ListView_ProgressBar);
	}

	private void initAdapter() {
		mAdapter = new DownLoadBookListAdapter(this, list);
		getListView().setAdapter(mAdapter);
	}

	private void initHandler() {
		mHandler = new MyHandler(this);
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive; a message that arrives after the activity is collected is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DownLoadBooksActivity> mActivity;

		MyHandler(DownLoadBooksActivity activity) {
			mActivity = new WeakReference<DownLoadBooksActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DownLoadBooksActivity downLoadBooksActivity = mActivity.get();
			if (downLoadBooksActivity == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				downLoadBooksActivity.updateListViews(msg);
				break;
			case 1:
				downLoadBooksActivity.setProgreesBarVisibility(View.VISIBLE);
				break;
			case 2:
				downLoadBooksActivity.setProgreesBarVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A null obj leaves the list untouched, while an empty list clears it. For example, if a load
	 * found 3 books with chapters, the previous rows are replaced by those 3.
	 */
	private void updateListViews(Message msg) {
		if (msg.obj != null) {
			list.clear();
			List<TableDownLoadBookItem> mList = (List<TableDownLoadBookItem>) msg.obj;
			if (mList != null && !mList.isEmpty()) {
				list.addAll(mList);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setProgreesBarVisibility(int visibility) {

		if (progressBar.getVisibility() != visibility) {
			progressBar.setVisibility(visibility);
		}
	}

	private void prepareLoading() {
		Message msg = mHandler.obtainMessage(1);
		mHandler.sendMessage(msg);
	}

	private void loadingCompleted() {

		Message msg = mHandler.obtainMessage(2);
		mHandler.sendMessage(msg);
	}

	private void notifyLoadDownLoadBooksOver(List<TableDownLoadBookItem> list) {
		Message msg = mHandler.obtainMessage(0);
		msg.obj = list;
		mHandler.sendMessage(msg);
	}

	/**
	 * A new load starts only when there is no task yet or the last one has FINISHED. A request
	 * made while a task is pending or running is ignored, so an update broadcast that arrives
	 * mid-load does not queue a second pass.
	 */
	private void startLoadList() {
		if (loadDownLoadBooksAsyncTask == null
				|| loadDownLoadBooksAsyncTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			loadDownLoadBooksAsyncTask = new LoadDownLoadBooksAsyncTask();
			loadDownLoadBooksAsyncTask.execute();
		}
	}

	private void stopLoadList() {
		if (loadDownLoadBooksAsyncTask != null)
			loadDownLoadBooksAsyncTask.cancel(true);
	}

	private class LoadDownLoadBooksAsyncTask extends
			AsyncTask<Void, Integer, Integer> {

		/**
		 * The cancel path also sends message 2, so the progress bar does not stay visible after
		 * onDestroy cancels a load.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingCompleted();
		}

		@Override
		protected void onPostExecute(Integer ret) {
			loadingCompleted();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Called on the background thread; the message is handled later on the main thread.
			prepareLoading();
			List<TableDownLoadBookItem> mList = new ArrayList<TableDownLoadBookItem>();
			List<TableDownLoadBookItem> dbList = DBManager.getInstance()
					.getTableDownLoadBookList(getApplicationContext());
			if (dbList != null && !dbList.isEmpty()) {
				for (TableDownLoadBookItem item : dbList) {
					List<?> subList = DBManager
							.getInstance()
							.getTableChapterList(getApplicationContext(),
									item.getBook_id());
					// Books with no chapter rows are left out. For example, a book with 4 chapter
					// rows is listed with downloadNum 4, while a book with 0 rows is skipped.
					if (subList != null && subList.size() > 0) {
						item.setDownloadNum(subList.size());
						mList.add(item);
					}
				}
			}
			// The list is posted even when it is empty, so the screen clears once every book's
			// chapters are gone.
			notifyLoadDownLoadBooksOver(mList);
			return null;
		}
	}

	/**
	 * Only broadcasts whose ActionType extra is Type_Update trigger a reload; a broadcast without
	 * the extra reads as Type_Unknown and is ignored.
	 */
	private void processReceiver(Intent intent) {
		if (intent.getIntExtra(DBManager.ActionType, DBManager.Type_Unknown)
				== DBManager.Type_Update) {
			startLoadList();
		}
	}

	private void registerMyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DBManager.Action_DBManager);
		picBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				processReceiver(intent);
			}
		};
		registerReceiver(picBroadcastReceiver, intentFilter);
	}

	private void unRegisterReceiver() {
		if (picBroadcastReceiver != null) {
			unregisterReceiver(picBroadcastReceiver);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int p, long id) {
		// Ignores a position past the end of the current list, for example a click that lands just
		// after a reload has shrunk the list.
		if (list.size() > p) {
			goDownLoadChaptersActivity(list.get(p));
		}
	}

	private void goDownLoadChaptersActivity(TableDownLoadBookItem item) {
		if (item != null) {
			Intent intent = new Intent(this, DownLoadChapterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("BookID", item.getBook_id());
			intent.putExtra("Title", item.getName());

			LocalActivityManager manager = DownloadActivityGroup.group
					.getLocalActivityManager();
			// The id is the current time in milliseconds, a new one on each tap, so the manager
			// starts a new embedded chapter activity rather than returning one held under an
			// earlier id.
			Window w = manager.startActivity(new Date().getTime() + "", intent);

			if (w != null) {
				View view = w.getDecorView();

				Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
						R.anim.push_left_in);
				view.startAnimation(hyperspaceJump);

				// Swapping the group's content view for the child's decor view is what makes the
				// chapter screen appear.
				DownloadActivityGroup.group.setContentView(view);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered before the load is cancelled, so a late broadcast cannot
		// start a fresh load after the cancel.
		unRegisterReceiver();
		stopLoadList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次显示此界面时都重新获取一次列表已获取最新的列表
		startLoadList();
	}
}
