/*
 * Manages the chapters of one book inside DownloadActivityGroup. The book id and title come from
 * the intent's "BookID" and "Title" extras, both at creation and through onNewIntent. A non-null
 * id starts an AsyncTask that reads the book's chapter rows, and a main-thread Handler sorts them
 * into the list the adapter shows. Four buttons run an EditAsyncTask: select-all marks every row
 * on the UI thread, while pause, download and delete work in the background on the rows selected
 * at that moment. An update broadcast restarts the chapter load, and back returns to the book list
 * and destroys this embedded activity.
 */
package cn.com.galvevio.audiobooks;

import android.app.ListActivity;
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
import android.widget.Button;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.adapter.DownLoadChapterListAdapter;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.audiobooks.service.SinaService;
import cn.com.galvevio.utils.SinaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 提供章节管理，包括章节的全选、暂停更新、更新、删除的操作
 */
public class DownLoadChapterActivity extends ListActivity {

	/**
	 * Stays null until an intent supplies "BookID"; while it is null no chapter load is started.
	 */
	private String book_id = null;
	private String book_Name = null;
	private MyHandler mHandler = null;
	private TextView tv_Title = null;
	private Button bt_Return = null;
	private View progressBar = null;
	private Button bt_All = null;
	private Button bt_Pause = null;
	private Button bt_DownLoad = null;
	private Button bt_Delete = null;

	/**
	 * Action codes passed to EditAsyncTask and matched in its two switch statements.
	 */
	private final int Process_SeleletAll = 1;
	private final int Process_Pause = 2;
	private final int Process_Download = 3;
	private final int Process_Delete = 4;
	private List<TableChapterItem> chapterList = new ArrayList<TableChapterItem>();
	private DownLoadChapterListAdapter chapterListAdapter = null;
	private BroadcastReceiver picBroadcastReceiver;
	private LoadDownLoadChapterAsyncTask loadDownLoadChapterAsyncTask = null;
	/**
	 * Lets only one edit run at a time; doEditAction ignores button presses until this task
	 * reaches FINISHED.
	 */
	private EditAsyncTask editAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initHandler();
		initClickListener();
		setAdapter();
		// Must run after initViews and initHandler, because it sets tv_Title and may start a load
		// that posts to mHandler.
		getBookInfoFromIntent(getIntent());
		registerMyReceiver();
	}

	private void initViews() {
		setContentView(R.layout.download_chapter);
		tv_Title = (TextView) findViewById(R.id.DownloadChapter_Title);
		bt_Return = (Button) findViewById(R.id.DownloadChapter_Return);
		progressBar = findViewById(R.id.DownloadChapter_ProgressBar);
		bt_All = (Button) findViewById(R.id.DownloadChapter_Bt_All);
		bt_Pause = (Button) findViewById(R.id.DownloadChapter_Bt_Pause);
		bt_DownLoad = (Button) findViewById(R.id.DownloadChapter_Bt_DownLoad);
		bt_Delete = (Button) findViewById(R.id.DownloadChapter_Bt_Delete);
	}

	private void setAdapter() {
		chapterListAdapter = new DownLoadChapterListAdapter(this, chapterList);
		getListView().setAdapter(chapterListAdapter);
	}

	/** 当前活动可能被复用,打开另一本小说时需要重新获取该小说的id和Name */
	private void getBookInfoFromIntent(Intent intent) {
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				book_id = b.getString("BookID");
				book_Name = b.getString("Title");
			}
		}
		// The fields are overwritten only when the intent carries extras. An intent without extras
		// keeps the previous book, so its title is shown again and its chapters are reloaded.
		tv_Title.setText(book_Name);
		if (book_id != null) {
			loadDownLoadChapters();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SinaUtils.log(getClass(), "onNewIntent()");
		getBookInfoFromIntent(intent);
	}

	private void initHandler() {
		mHandler = new MyHandler(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, DownLoadBooksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		LocalActivityManager manager = DownloadActivityGroup.group
				.getLocalActivityManager();

		// Read before startActivity, because starting the book list makes that the current
		// activity; the saved id is then used to destroy this chapter screen.
		String currentId = manager.getCurrentId();
		// The book list is started under a new time-based id, as a new embedded activity, rather
		// than being looked up under an existing id.
		Window w = manager.startActivity(new Date().getTime() + "", intent);

		if (w != null) {
			View view = w.getDecorView();

			Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
					R.anim.push_right_in);
			view.startAnimation(hyperspaceJump);

			DownloadActivityGroup.group.setContentView(view);
		}
		// Destroying this activity runs its onDestroy, which unregisters the receiver and cancels
		// any chapter load.
		manager.destroyActivity(currentId, true);
	}

	private void initClickListener() {

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.DownloadChapter_Return:
					onBackPressed();
					break;
				case R.id.DownloadChapter_Bt_All:
					doEditAction(Process_SeleletAll);
					break;
				case R.id.DownloadChapter_Bt_Pause:
					doEditAction(Process_Pause);
					break;
				case R.id.DownloadChapter_Bt_DownLoad:
					doEditAction(Process_Download);
					break;
				case R.id.DownloadChapter_Bt_Delete:
					doEditAction(Process_Delete);
					break;
				default:
					break;
				}
			}
		};

		bt_Return.setOnClickListener(clickListener);
		bt_All.setOnClickListener(clickListener);
		bt_Pause.setOnClickListener(clickListener);
		bt_DownLoad.setOnClickListener(clickListener);
		bt_Delete.setOnClickListener(clickListener);
	}

	static class MyHandler extends Handler {
		WeakReference<DownLoadChapterActivity> mActivity;

		MyHandler(DownLoadChapterActivity activity) {
			mActivity = new WeakReference<DownLoadChapterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DownLoadChapterActivity downLoadChapterActivity = mActivity.get();
			if (downLoadChapterActivity == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				downLoadChapterActivity.updateListViews(msg);
				break;
			case 1:
				downLoadChapterActivity.setProgreesBarVisibility(View.VISIBLE);
				break;
			case 2:
				downLoadChapterActivity.setProgreesBarVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Unlike the book list, this clears the rows even when obj is null, so a null result from the
	 * database empties the screen.
	 */
	private void updateListViews(Message msg) {
		chapterList.clear();
		if (msg.obj != null && msg.obj instanceof List<?>) {
			List<TableChapterItem> dbList = (List<TableChapterItem>) msg.obj;
			if (dbList != null && !dbList.isEmpty()) {
				// Sorts the posted list itself using TableChapterItem's natural ordering before
				// copying it into the list the adapter shows.
				Collections.sort(dbList);
				chapterList.addAll(dbList);
			}
		}
		chapterListAdapter.notifyDataSetChanged();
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

	private void loadDownLoadChapters() {
		if (book_id != null) {
			// Cancels any running load before starting a new one, so the latest request wins; the
			// cancelled task still sends message 2 through onCancelled.
			stopLoadChapters();
			loadDownLoadChapterAsyncTask = new LoadDownLoadChapterAsyncTask();
			loadDownLoadChapterAsyncTask.execute();
		}
	}

	private void stopLoadChapters() {
		if (loadDownLoadChapterAsyncTask != null)
			loadDownLoadChapterAsyncTask.cancel(true);
	}

	private class LoadDownLoadChapterAsyncTask extends
			AsyncTask<Void, Integer, SinaBook> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingCompleted();
		}

		@Override
		protected void onPostExecute(SinaBook sinaBook) {
			loadingCompleted();
		}

		@Override
		protected SinaBook doInBackground(Void... params) {
			prepareLoading();
			// 获取数据库中的章节列表数据
			List<TableChapterItem> list = DBManager.getInstance()
					.getTableChapterList(getApplicationContext(), book_id);
			// Posts whatever DBManager returned, null included; updateListViews treats null the
			// same as an empty list.
			notifyLoadOver(list);
			return null;
		}
	}

	private void notifyLoadOver(List<TableChapterItem> list) {
		Message msg = mHandler.obtainMessage(0);
		msg.obj = list;
		mHandler.sendMessage(msg);
	}

	/**
	 * Called from onPreExecute, so it runs on the UI thread, and doInBackground has nothing left
	 * to do for select-all.
	 */
	private void selectAll() {
		for (TableChapterItem item : chapterList) {
			item.setSelected(true);
		}
		chapterListAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns a new list of the items selected at the time of the call; selections made later do
	 * not change a running edit.
	 */
	private List<TableChapterItem> getSelectedList() {
		List<TableChapterItem> mList = new ArrayList<TableChapterItem>();
		for (TableChapterItem item : chapterList) {
			if (item.isSelected())
				mList.add(item);
		}
		return mList;
	}

	private void doEditAction(int process) {
		if (editAsyncTask == null
				|| editAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			editAsyncTask = new EditAsyncTask(process);
			editAsyncTask.execute();
		}
	}

	private class EditAsyncTask extends AsyncTask<Void, Integer, SinaBook> {

		private int process = 0;
		private List<TableChapterItem> mList = null;

		public EditAsyncTask(int process) {
			this.process = process;
		}

		/**
		 * Runs on the UI thread, so reading chapterList and showing the toast happen here and not
		 * in doInBackground. With no rows selected, the toast is shown and mList stays empty, so
		 * doInBackground does nothing.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			switch (process) {
			case Process_SeleletAll:
				selectAll();
				break;
			case Process_Pause:
			case Process_Download:
			case Process_Delete:
				mList = getSelectedList();
				if (mList == null || mList.size() == 0) {
					SinaUtils.toast(getApplicationContext(), "请选择需要操作的章节!");
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected SinaBook doInBackground(Void... arg0) {
			// Also covers select-all, where mList stays null.
			if (mList != null && mList.size() > 0) {
				switch (process) {
				case Process_Pause:
					pause();
					break;
				case Process_Download:
					downLoad();
					break;
				case Process_Delete:
					delete();
					break;
				default:
					break;
				}
			}
			return null;
		}

		/**
		 * Each matching item is handed to SinaService.doUpdateStatusAction separately, one call
		 * per chapter, with the application context.
		 */
		private void pause() {
			for (TableChapterItem item : mList) {
				int status = item.getStatus();
				// 仅状态为1或2的章节置为状态2
				if (status == FileStatus.DownLoading || status == FileStatus.WaitingDownLoad) {
					item.setStatus(FileStatus.DownLoading);
					SinaService.doUpdateStatusAction(getApplicationContext(),
							item);
				}
			}
		}

		/**
		 * A chapter in any other status is skipped without notice, so a mixed selection is only
		 * partly requeued.
		 */
		private void downLoad() {

			for (TableChapterItem item : mList) {
				int status = item.getStatus();
				// 仅状态为5、0或3的章节重新置为状态0
				if (status == FileStatus.Error || status == FileStatus.Normal
						|| status == FileStatus.Pause) {
					item.setStatus(FileStatus.Normal);
					SinaService.doUpdateStatusAction(getApplicationContext(),
							item);
				}
			}
		}

		/**
		 * Deletes every selected row whatever its status. The screen is not refreshed here; it
		 * reloads when an update broadcast reaches processReceiver.
		 */
		private void delete() {
			for (TableChapterItem item : mList) {
				DBManager.getInstance().deleteTableChapterItem(
						getApplicationContext(), item);
			}
		}
	}

	/**
	 * Only an ActionType of Type_Update reloads; loadDownLoadChapters replaces any load still
	 * running.
	 */
	private void processReceiver(Intent intent) {
		if (intent.getIntExtra(DBManager.ActionType, DBManager.Type_Unknown)
				== DBManager.Type_Update) {
			loadDownLoadChapters();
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
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is removed before the load is cancelled, so no new load can start after the
		// cancel.
		unRegisterReceiver();
		stopLoadChapters();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
