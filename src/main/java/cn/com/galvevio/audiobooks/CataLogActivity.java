/*
 * Shows the chapter list of one audiobook together with a small player bar. The book id and an
 * optional detail JSON arrive as intent extras, and LoadBookInfoAsyncTask then builds the book in
 * the background. It first refreshes the purchase flag and reads the listen history, then parses
 * the book from the intent JSON, the stored JSON or the network, and attaches each chapter's local
 * download record. Back on the UI thread the list is filled, and on the first load playback
 * resumes at the remembered chapter. Broadcasts from DBManager trigger a reload, and broadcasts
 * from the media player service redraw the player bar. Every background task shows or hides the
 * progress bar by posting messages to MyHandler.
 */
package cn.com.galvevio.audiobooks;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.adapter.ChapterListAdapter;
import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.client.BookChapter;
import cn.com.galvevio.audiobooks.client.BookVolume;
import cn.com.galvevio.audiobooks.client.BuyBookAsyncTask;
import cn.com.galvevio.audiobooks.client.CheckBuyResult;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.audiobooks.client.SinaBookResult;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.audiobooks.db.TableListItem;
import cn.com.galvevio.audiobooks.db.TableListenBookItem;
import cn.com.galvevio.audiobooks.service.SinaMediaPlayerService;
import cn.com.galvevio.audiobooks.service.SinaService;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.Weibo2Manager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 单本书目录
 * 
 */

public class CataLogActivity extends BaseListActivity {

	/**
	 * Assigned only by the first book passed to setBookDetails, so later reloads refresh the title
	 * and list but never re-run seekToHistory.
	 */
	private SinaBook sinaBook = null;
	private String book_id = null;
	/**
	 * Comes from the intent, or is filled from the database or network in the background; once
	 * set, reloads parse it instead of fetching, and onBackPressed passes it on.
	 */
	private String sinaBookJson = null;
	/**
	 * Listen history read in the background; getNum is used as a 1-based chapter number and
	 * getSecond as seconds.
	 */
	private TableListenBookItem listenItem = null;
	private CheckBuyResult checkBuy = null;
	/**
	 * Once true, checkBuy skips the network unless the Weibo account has changed.
	 */
	private boolean isBuy = false;
	/**
	 * Holds this book's id while the service reports it playing and not paused, otherwise null;
	 * seekToHistory only auto-plays while it is null.
	 */
	private String bookId_playing = null;
	private Dialog dialog_Buy = null;
	private MyHandler mHandler = null;
	// controls
	private TextView tv_Title = null;
	private Button bt_Return = null;
	private Button bt_Download = null;
	private View progressBar = null;
	private TextView tv_PlayerTitle = null;
	private ImageView iv_Stop = null;
	private ImageView iv_Previous = null;
	private ImageView iv_Next = null;
	private ImageView iv_Play = null;
	private ImageView iv_Pause = null;
	private SeekBar skb_Player = null;
	private TextView tv_PlaySecond = null;
	private TextView tv_TotalSecond = null;
	private List<BookChapter> chapterList = new ArrayList<BookChapter>();
	private ChapterListAdapter chapterListAdapter = null;
	// tasks
	private LoadBookInfoAsyncTask loadBookInfoAsyncTask = null;
	private BatchDownLoadAsyncTask batchDownLoadAsyncTask = null;
	private BuyAsyncTask buyAsyncTask = null;
	private CheckBugAsyncTask checkBugAsyncTask = null;
	/**
	 * Ensures the downloaded-book table is updated at most once per activity instance, however
	 * many reloads happen.
	 */
	private boolean isUpdateDownLoadBooks = false;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; it handles both database
	 * and player broadcasts.
	 */
	private BroadcastReceiver picBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must exist before listeners attach to them, and the adapter must be set before the
		// load task can update chapterList through it.
		super.onCreate(savedInstanceState);
		setExit_App(false);
		initViews();
		initHandler();
		initClickListener();
		setAdapter();
		getBookInfoFromIntent(getIntent());
		registerMyReceiver();
	}

	private void initViews() {
		setContentView(R.layout.catalog);
		tv_Title = (TextView) findViewById(R.id.CataLog_Title);
		bt_Return = (Button) findViewById(R.id.CataLog_Return);
		bt_Download = (Button) findViewById(R.id.CataLog_Download);
		progressBar = findViewById(R.id.CataLog_ProgressBar);
		tv_PlayerTitle = (TextView) findViewById(R.id.CataLog_Player_Title);
		iv_Stop = (ImageView) findViewById(R.id.CataLog_Player_Stop);
		iv_Previous = (ImageView) findViewById(R.id.CataLog_Player_Privious);
		iv_Next = (ImageView) findViewById(R.id.CataLog_Player_Next);
		iv_Play = (ImageView) findViewById(R.id.CataLog_Player_Play);
		iv_Pause = (ImageView) findViewById(R.id.CataLog_Player_Pause);
		skb_Player = (SeekBar) findViewById(R.id.CataLog_Player_SeekBar);
		tv_PlaySecond = (TextView) findViewById(R.id.CataLog_Player_PlayTime);
		tv_TotalSecond = (TextView) findViewById(R.id.CataLog_Player_TotalTime);
		initSeekBarChangeListener();
	}

	private void setAdapter() {
		chapterListAdapter = new ChapterListAdapter(this, chapterList);
		getListView().setAdapter(chapterListAdapter);
	}

	/**
	 * With a bundle, both fields are overwritten, and a missing key leaves null; with no bundle,
	 * the previous values stay and the same book is reloaded.
	 */
	private void getBookInfoFromIntent(Intent intent) {
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				book_id = b.getString("BookID");
				sinaBookJson = b.getString("SinaBookJson");
			}
		}
		if (book_id != null) {
			loadBookInfo();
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

	/**
	 * Swaps the activity group's content back to BookDetailsActivity with the same book. The
	 * current id is captured before startActivity, because starting another activity changes it.
	 * This activity is destroyed even when no window comes back.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(CataLogActivity.this,
				BookDetailsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("BookID", book_id);
		intent.putExtra("SinaBookJson", sinaBookJson);
		LocalActivityManager manager = OnlineActivityGroup.group
				.getLocalActivityManager();
		String currentId = manager.getCurrentId();
		Window w = manager.startActivity(
				BookDetailsActivity.class.getSimpleName(), intent);
		if (w != null) {
			View view = w.getDecorView();
			Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
					R.anim.push_right_in);
			view.startAnimation(hyperspaceJump);
			OnlineActivityGroup.group.setContentView(view);
		}
		manager.destroyActivity(currentId, true);
	}

	private void doMediaAction(int mediaAction) {
		SinaMediaPlayerService.doAction(getApplicationContext(), mediaAction);
	}

	/**
	 * Seek bar max and progress are in milliseconds: max 125000 with progress 61500 shows 61 of
	 * 125 seconds. Nothing is shown while the total is under one second or the current value
	 * passes it.
	 */
	private void setPlayerTime(SeekBar seekBar, int progress) {
		int totalSecond = seekBar.getMax() / 1000;
		int curSecond = progress / 1000;
		if (totalSecond > 0 && curSecond <= totalSecond) {
			tv_PlaySecond.setText(SinaUtils.secToTime(curSecond));
			tv_TotalSecond.setText(SinaUtils.secToTime(totalSecond));
		}
	}

	private void initSeekBarChangeListener() {
		skb_Player.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Progress also changes when changePlayerStatus calls setProgress; only user drags
			// send a seek, so broadcast updates do not echo back to the service.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setPlayerTime(seekBar, progress);
				if (fromUser) {
					// seek the player to the dragged position
					SinaMediaPlayerService.doAction(getApplicationContext(),
							SinaMediaPlayerService.MediaAction_Seek, progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	/**
	 * One listener serves every control and dispatches on the view id.
	 */
	private void initClickListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.CataLog_Return:
					onBackPressed();
					break;
				case R.id.CataLog_Download:
					batchDownLoad();
					break;
				case R.id.CataLog_Player_Stop:
					doMediaAction(SinaMediaPlayerService.MediaAction_Stop);
					break;
				case R.id.CataLog_Player_Privious:
					doMediaAction(SinaMediaPlayerService.MediaAction_Previous);
					break;
				// The play and pause images send the same action; changePlayerStatus keeps only
				// one of them visible at a time.
				case R.id.CataLog_Player_Play:
					doMediaAction(SinaMediaPlayerService.MediaAction_Pause);
					break;
				case R.id.CataLog_Player_Pause:
					doMediaAction(SinaMediaPlayerService.MediaAction_Pause);
					break;
				case R.id.CataLog_Player_Next:
					doMediaAction(SinaMediaPlayerService.MediaAction_Next);
					break;
				default:
					break;
				}
			}
		};
		bt_Return.setOnClickListener(clickListener);
		bt_Download.setOnClickListener(clickListener);
		iv_Stop.setOnClickListener(clickListener);
		iv_Previous.setOnClickListener(clickListener);
		iv_Next.setOnClickListener(clickListener);
		iv_Play.setOnClickListener(clickListener);
		iv_Pause.setOnClickListener(clickListener);
	}

	/**
	 * The title and list refresh on every load, but the book is stored and history replayed only
	 * the first time, so reloads caused by database broadcasts do not restart playback.
	 */
	private void setBookDetails(SinaBook sinaBook) {
		if (sinaBook != null) {
			tv_Title.setText(sinaBook.getTitle());
			updateListViews(sinaBook);
			if (this.sinaBook == null) {
				this.sinaBook = sinaBook;
				seekToHistory();
			}
		}
	}

	/**
	 * Only the first volume's chapters are shown; the list is cleared even when there is no
	 * volume, which leaves it empty.
	 */
	private void updateListViews(SinaBook sinaBook) {
		if (sinaBook != null) {
			chapterList.clear();
			List<BookVolume> vList = sinaBook.getVolumeList();
			if (vList != null && !vList.isEmpty()) {
				List<BookChapter> list = vList.get(0).getChapterList();
				if (list != null) {
					chapterList.addAll(list);
				}
			}
			chapterListAdapter.notifyDataSetChanged();
		}
	}

	// 定位到记忆点的位置
	private void seekToHistory() {
		// Example: history chapter 3 at 40 seconds gives playBook(2, 40000). With nothing playing
		// and no history, a stop action is sent instead. The whole step is skipped while this book
		// is already playing.
		if (bookId_playing == null) {
			if (listenItem != null) {
				int p = listenItem.getNum() - 1;
				playBook(p, listenItem.getSecond() * 1000);
			} else {
				doMediaAction(SinaMediaPlayerService.MediaAction_Stop);
			}
		}
	}

	/**
	 * Skips setVisibility when the progress bar is already in the requested state.
	 */
	private void setProgreesBarVisibility(int visibility) {
		if (progressBar.getVisibility() != visibility) {
			progressBar.setVisibility(visibility);
		}
	}

	/**
	 * Called from doInBackground on a worker thread, so it posts to the handler rather than
	 * touching the view directly.
	 */
	private void prepareLoading() {
		Message msg = mHandler.obtainMessage(MyHandler.Message_PrepareLoading);
		mHandler.sendMessage(msg);
	}

	private void loadingCompleted() {
		Message msg = mHandler
				.obtainMessage(MyHandler.Message_LoadingCompleted);
		mHandler.sendMessage(msg);
	}

	private String getBookPrice() {
		// Defaults to 1 before the book loads; concatenating the double gives text such as "2.0U".
		double p = 1d;
		if (sinaBook != null) {
			p = sinaBook.getSingleprice();
		}
		return p + "U";
	}

	private String getPayTip() {
		return "只需要支付" + getBookPrice() + "即可收听整本书，购买后可以下载收听任意收费章节。";
	}

	/**
	 * Built once and cached, so the message keeps the price from the moment it was first built.
	 * The hosting parent activity serves as the context. Both buttons dismiss the dialog, and only
	 * the left one starts a purchase.
	 */
	private void initDialogBuy() {
		if (dialog_Buy == null) {
			dialog_Buy = new Dialog(getParent(), R.style.Theme_CustomDialog);
			dialog_Buy.setContentView(R.layout.dialog_only_info);
			TextView tv_Title = (TextView) dialog_Buy
					.findViewById(R.id.InfoDialog_Title);
			TextView dialog_Message = (TextView) dialog_Buy
					.findViewById(R.id.InfoDialog_Message);
			Button bt_Buy = (Button) dialog_Buy
					.findViewById(R.id.InfoDialog_Bt_Left);
			Button bt_Cancel = (Button) dialog_Buy
					.findViewById(R.id.InfoDialog_Bt_Right);
			tv_Title.setText(R.string.pay_tip);
			dialog_Message.setText(getPayTip());
			bt_Buy.setText(R.string.buy);
			bt_Cancel.setText(R.string.suanle);
			View.OnClickListener viewClickListner = new View.OnClickListener() {
				public void onClick(View v) {
					int id = v.getId();
					dialog_Buy.dismiss();
					if (id == R.id.InfoDialog_Bt_Left) {
						buyThisBook();
					}
				}
			};
			bt_Buy.setOnClickListener(viewClickListner);
			bt_Cancel.setOnClickListener(viewClickListner);
		}
	}

	private void showBuyDialog() {
		initDialogBuy();
		if (dialog_Buy != null) {
			if (!dialog_Buy.isShowing()) {
				dialog_Buy.show();
			}
		}
	}

	private void setBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}

	private boolean isBuy() {
		return isBuy;
	}

	/**
	 * Called from onResume; a new check starts only when none exists or the last one has finished.
	 */
	private void startCheckBuy() {
		if (book_id != null) {
			if (checkBugAsyncTask == null
					|| checkBugAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				checkBugAsyncTask = new CheckBugAsyncTask();
				checkBugAsyncTask.execute();
			}
		}
	}

	private void stopCheckBuy() {
		if (checkBugAsyncTask != null) {
			checkBugAsyncTask.cancel(true);
		}
	}

	/**
	 * Runs on a worker thread because it does network I/O. The flag changes only when the HTTP
	 * status is Success and the result code is 0; otherwise the previous value is kept.
	 */
	private void checkBuy() {
		if (!isBuy || Weibo2Manager.getInstance().isAccountChanged()) {
			SinaHttpResponse sinaRes = AudioBooksClient.getInstance()
					.checkIsBuy(book_id);
			if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
				checkBuy = new CheckBuyResult(sinaRes.getJson());
				if (checkBuy.getStatus().getCode() == 0) {
					setBuy(checkBuy.isBuy());
				}
			}
		}
	}

	/**
	 * Cancelling the previous task first means only the latest load can reach setBookDetails,
	 * since onPostExecute checks isCancelled.
	 */
	private void loadBookInfo() {
		if (book_id != null) {
			stopLoadBookInfo();
			loadBookInfoAsyncTask = new LoadBookInfoAsyncTask();
			loadBookInfoAsyncTask.execute();
		}
	}

	private void stopLoadBookInfo() {
		if (loadBookInfoAsyncTask != null) {
			loadBookInfoAsyncTask.cancel(true);
		}
	}

	private void updateDownLoadBooks(SinaBook book) {
		if (book != null && !isUpdateDownLoadBooks) {
			DBManager.getInstance().updateTableDownLoadBookItem(
					getApplicationContext(), book);
			isUpdateDownLoadBooks = true;
		}
	}

	/**
	 * Runs in the background because it reads the database. Each chapter of the first volume is
	 * matched to the first local record whose chapter id matches it ignoring case, and that record
	 * is attached. Chapters without a record are left unchanged. The copied list holds the same
	 * chapter objects, so matches also show through the original list.
	 */
	private SinaBook getFixSinaBook(SinaBook book) {
		if (book != null) {
			updateDownLoadBooks(book);
			List<BookVolume> vList = book.getVolumeList();
			if (vList != null && !vList.isEmpty()) {
				List<BookChapter> list = vList.get(0).getChapterList();
				List<BookChapter> newList = null;
				if (list != null && !list.isEmpty()) {
					newList = new ArrayList<BookChapter>();
					newList.addAll(list);
					BookChapter chapter = null;
					List<TableChapterItem> mList = DBManager.getInstance()
							.getTableChapterList(getApplicationContext(),
									book_id);
					if (mList != null) {
						for (int i = 0; i < list.size(); i++) {
							chapter = newList.get(i);
							for (TableChapterItem item : mList) {
								String chapterId = item.getChapter_id();
								if (chapterId != null) {
									if (chapter.getChapter_id()
											.equalsIgnoreCase(chapterId)) {
										chapter.setTableChapterItem(item);
										break;
									}
								}
							}
						}

					}
				}
				vList.get(0).setChapterList(newList);
			}
		}
		return book;
	}

	/**
	 * Taps are ignored while an earlier batch is still running.
	 */
	private void batchDownLoad() {
		if (batchDownLoadAsyncTask == null
				|| batchDownLoadAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			batchDownLoadAsyncTask = new BatchDownLoadAsyncTask();
			batchDownLoadAsyncTask.execute();
		}
	}

	/**
	 * 处理广播
	 * 
	 * @param intent
	 */
	private void processReceiver(Intent intent) {
		// A database update reloads the book so chapter download states refresh; after the first
		// load sinaBookJson is set, so the reload parses it without a network call.
		if (intent.getIntExtra(DBManager.ActionType, DBManager.Type_Unknown)
				== DBManager.Type_Update) {
			loadBookInfo();
		}
	}

	/**
	 * A stop resets the bar to an empty state. Other updates apply only when the broadcast's ID
	 * matches this book, and the Position value is shown as the chapter number.
	 */
	private void changePlayerStatus(Intent intent) {
		Bundle b = intent.getExtras();
		if (b != null) {
			boolean isStop = b.getBoolean("IsStop");
			if (isStop) {
				tv_PlayerTitle.setText("暂无播放");
				iv_Play.setVisibility(View.VISIBLE);
				iv_Pause.setVisibility(View.GONE);
				skb_Player.setMax(100);
				skb_Player.setProgress(0);
				tv_PlaySecond.setText("");
				tv_TotalSecond.setText("");
			} else {
				String bookId = b.getString("ID");
				if (bookId != null) {
					if (book_id.equalsIgnoreCase(bookId)) {
						int p = b.getInt("Position");
						boolean isPause = b.getBoolean("IsPaused");
						int max = b.getInt("Max");
						int progress = b.getInt("Progress");
						tv_PlayerTitle.setText("第  " + p + "  章");
						skb_Player.setMax(max);
						skb_Player.setProgress(progress);
						if (isPause) {
							bookId_playing = null;
							iv_Play.setVisibility(View.VISIBLE);
							iv_Pause.setVisibility(View.GONE);
						} else {
							bookId_playing = bookId;
							iv_Play.setVisibility(View.GONE);
							iv_Pause.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	private void buyThisBook() {
		// A new purchase starts only when none exists or the previous one has finished.
		if (buyAsyncTask == null
				|| buyAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			buyAsyncTask = new BuyAsyncTask(this, book_id);
			buyAsyncTask.execute();
		}
	}

	private void stopBuyBook() {
		if (buyAsyncTask != null) {
			buyAsyncTask.cancel(true);
		}
	}

	/**
	 * A single receiver handles both the database action and the player action.
	 */
	private void registerMyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DBManager.Action_DBManager);
		intentFilter.addAction(SinaMediaPlayerService.Action);
		picBroadcastReceiver = new BroadcastReceiver() {

			String action = null;

			public void onReceive(Context context, Intent intent) {
				action = intent.getAction();
				if (action.equals(DBManager.Action_DBManager)) {
					processReceiver(intent);
				} else if (action.equals(SinaMediaPlayerService.Action)) {
					changePlayerStatus(intent);
				}
			}
		};
		registerReceiver(picBroadcastReceiver, intentFilter);
	}

	private void unRegisterReceiver() {
		if (picBroadcastReceiver != null) {
			unregisterReceiver(picBroadcastReceiver);
		}
	}

	/**
	 * p is a 0-based index and progress is in milliseconds, -1 for a plain tap. An out-of-range
	 * index, such as history chapter 0 giving -1, is ignored. A VIP chapter needs a Weibo login
	 * first, then a purchase. Only after both does the service receive the whole chapter list and
	 * the index.
	 */
	private void playBook(int p, final int progress) {
		SinaUtils.log(getClass(), "onListItemClick()-p=" + p);
		if (p >= 0 && chapterList.size() > p) {
			BookChapter bc = chapterList.get(p);
			if (bc.isIs_vip()) {
				if (!Weibo2Manager.getInstance().isLogin()) {
					showLoginWeiboUI();
					return;
				} else if (!isBuy()) {
					showBuyDialog();
					return;
				}
			}
			SinaMediaPlayerService.playAction(getApplicationContext(),
					chapterList, p, progress);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int p, long id) {
		playBook(p, -1);
	}

	/**
	 * Cancelled tasks run onCancelled, which posts a loading-completed message; MyHandler drops it
	 * if the activity has already been collected.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
		stopLoadBookInfo();
		stopBuyBook();
		stopCheckBuy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startCheckBuy();
	}

	/**
	 * Routes the base purchase task's callbacks into this activity; a successful purchase sets the
	 * flag, so VIP chapters play without another check.
	 */
	private class BuyAsyncTask extends BuyBookAsyncTask {

		public BuyAsyncTask(Context context, String book_id) {
			super(context, book_id);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingCompleted();
		}

		@Override
		protected void prepareLoading() {
			CataLogActivity.this.prepareLoading();
		}

		@Override
		protected void loadingCompleted() {
			CataLogActivity.this.loadingCompleted();
		}

		@Override
		protected void buySuccess() {
			CataLogActivity.this.setBuy(true);
		}

		@Override
		protected void showLoginWeiboUI() {
			CataLogActivity.this.showLoginWeiboUI();
		}

		@Override
		protected void showRechargeUI() {
			CataLogActivity.this.showRechargeDialog();
		}
	}

	/**
	 * The returned response is always null; the only result is the purchase flag that checkBuy
	 * sets as a side effect.
	 */
	private class CheckBugAsyncTask extends
			AsyncTask<Void, Integer, SinaHttpResponse> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingCompleted();
		}

		@Override
		protected void onPostExecute(SinaHttpResponse result) {
			super.onPostExecute(result);
			loadingCompleted();
		}

		@Override
		protected SinaHttpResponse doInBackground(Void... params) {
			prepareLoading();
			checkBuy();
			return null;
		}
	}

	private class LoadBookInfoAsyncTask extends
			AsyncTask<Void, Integer, SinaBook> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingCompleted();
		}

		@Override
		protected void onPostExecute(SinaBook sinaBook) {
			loadingCompleted();
			if (sinaBook != null && !isCancelled()) {
				setBookDetails(sinaBook);
			}
		}

		@Override
		protected SinaBook doInBackground(Void... params) {
			prepareLoading();
			checkBuy();
			listenItem = DBManager.getInstance().getTableListenBookItem(
					getApplicationContext(), book_id);
			if (sinaBookJson == null) {
				TableListItem bookItem = DBManager.getInstance()
						.getTableBookItem(getApplicationContext(), book_id);
				if (bookItem != null) {
					sinaBookJson = bookItem.getJson();
				}
			}
			if (sinaBookJson != null) {
				SinaBookResult bookResult = new SinaBookResult(sinaBookJson,
						SinaBook.BookType.Detail);
				List<SinaBook> list = bookResult.getBookList();
				if (list != null && list.size() > 0) {
					return getFixSinaBook(list.get(0));
				}
			}
			SinaHttpResponse sinaRes = AudioBooksClient.getInstance()
					.getBookInfo(book_id, true);
			// The network JSON is stored in the field and the database only when it parses to at
			// least one book, so a failed request leaves the cache untouched.
			if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
				SinaBookResult bookResult = new SinaBookResult(
						sinaRes.getJson(), SinaBook.BookType.Detail);
				List<SinaBook> list = bookResult.getBookList();
				if (list != null && list.size() > 0) {
					sinaBookJson = sinaRes.getJson();
					DBManager.getInstance().updateTableBookItem(
							getApplicationContext(), book_id,
							sinaRes.getJson());
					return getFixSinaBook(list.get(0));
				}
			}
			return null;
		}

	}

	/**
	 * The selected chapters are collected in onPreExecute on the UI thread, where chapterList is
	 * updated; if none are selected, a toast appears and the background loop does nothing.
	 */
	private class BatchDownLoadAsyncTask extends AsyncTask<Void, Integer, Integer> {

		private List<TableChapterItem> mList = new ArrayList<TableChapterItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			for (BookChapter bc : chapterList) {
				if (bc.isSelected()) {
					mList.add(bc.getTableChapterItem());
				}
			}
			if (mList.size() == 0) {
				SinaUtils.toast(getApplicationContext(), "请选择需要批量下载的章节!");
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Each eligible record goes to SinaService, and records in any other status are
			// skipped.
			for (TableChapterItem item : mList) {
				int status = item.getStatus();
				// only chapters in status 0, 3 or 5 are (re)queued
				if (status == FileStatus.Normal || status == FileStatus.Pause
						|| status == FileStatus.Error) {
					SinaService.doUpdateStatusAction(
							getApplicationContext(), item);
				}
			}
			return null;
		}
	}

	/**
	 * Holds the activity only weakly so pending messages do not keep a destroyed activity alive,
	 * and does nothing once it has been collected.
	 */
	static class MyHandler extends Handler {

		public static final int Message_PrepareLoading = 1;
		public static final int Message_LoadingCompleted = 2;

		WeakReference<CataLogActivity> mActivity;

		MyHandler(CataLogActivity activity) {
			mActivity = new WeakReference<CataLogActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CataLogActivity cataLogActivity = mActivity.get();
			if (cataLogActivity == null) {
				return;
			}
			switch (msg.what) {
			case Message_PrepareLoading:
				cataLogActivity.setProgreesBarVisibility(View.VISIBLE);
				break;
			case Message_LoadingCompleted:
				cataLogActivity.setProgreesBarVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	}
}
