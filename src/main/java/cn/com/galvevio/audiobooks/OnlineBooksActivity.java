/*
 * Shows online audiobook listings: a row of tabs read by OnlineTabParser, an optional category
 * drop-down, and a list of books. LoadBookAsyncTask fetches books in the background. For each zone
 * or category it reads the DBManager cache first, falls back to AudioBooksClient, and caches fresh
 * non-empty results. Progress and results reach the views through numbered MyHandler messages
 * handled on the main thread. Selecting a tab or category cancels the running task and starts a
 * new one, and results tagged with another tab index are dropped. Tapping a book or the search
 * icon opens an activity inside OnlineActivityGroup.
 */
package cn.com.galvevio.audiobooks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.adapter.BookListAdapter;
import cn.com.galvevio.audiobooks.adapter.CateListAdapter;
import cn.com.galvevio.audiobooks.adapter.TabsAdapter;
import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.audiobooks.client.SinaBookResult;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableListItem;
import cn.com.galvevio.audiobooks.ext.Category;
import cn.com.galvevio.audiobooks.ext.OnlineTabItem;
import cn.com.galvevio.audiobooks.ext.OnlineTabParser;
import cn.com.galvevio.audiobooks.ext.TopZone;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.SinaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnlineBooksActivity extends BaseListActivity {
	/**
	 * Created in initHandler, which must run before initPopupViewRunnable and loadTabs post to it.
	 */
	private MyHandler mHandler = null;

	private ProgressBar progressBar = null;
	private ImageView iv_Search = null;
	private View view_Tabs = null;
	private GridView tabGridView = null;
	/**
	 * Read by LoadBookAsyncTask on a background thread, using the tab index it captured at
	 * creation.
	 */
	private List<OnlineTabItem> tabList = new ArrayList<OnlineTabItem>();
	private TabsAdapter tabsAdapter = null;
	/**
	 * Index into tabList of the current tab; it also tags result messages so that only this tab's
	 * books are shown.
	 */
	private int selectedTab = 0;
	private View v_CategoryViews = null;
	private View v_Category = null;
	private TextView tv_Category = null;
	private ImageView iv_Arrow = null;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private PopupWindow mPopup = null;
	private ListView popupListView = null;
	/**
	 * Popup width and horizontal offset are computed lazily in showTitlePopupWindow; zero means
	 * not yet computed.
	 */
	private int w_Popup = 0;
	private int x_Popup = 0;
	private List<Category> cateList = new ArrayList<Category>();
	private CateListAdapter cateListAdapter = null;
	/**
	 * Index into cateList of the chosen category, passed to each new LoadBookAsyncTask.
	 */
	private int selected_Gate = 0;
	private List<SinaBook> bookList = new ArrayList<SinaBook>();
	private BookListAdapter bookListAdapter = null;

	/**
	 * Only the latest task is kept; loadBooks and stopAsyncTask cancel it.
	 */
	private LoadBookAsyncTask loadBookAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SinaUtils.log(getClass(), "onCreate()");
		initViews();
		initHandler();
		// initPopupView runs from a posted runnable queued ahead of the one from loadTabs. Both
		// run in order on the main thread, so popupListView exists before any tab's categories are
		// shown.
		initPopupViewRunnable();
		initClickListener();
		loadTabs();
	}

	private void initViews() {
		setContentView(R.layout.online_books);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar_Online);
		iv_Search = (ImageView) findViewById(R.id.Online_Search);
		view_Tabs = findViewById(R.id.Online_LinearLayout_Tabs);
		tabGridView = (GridView) findViewById(R.id.GridView_Online_Tabs);
		v_CategoryViews = findViewById(R.id.Online_CategoryViews);
		v_Category = findViewById(R.id.Online_Category);
		tv_Category = (TextView) findViewById(R.id.TextView_Online_Category);
		iv_Arrow = (ImageView) findViewById(R.id.ImageView_Online_Arrow);
		setAdapter();
	}

	private void setAdapter() {
		bookListAdapter = new BookListAdapter(this, bookList);
		getListView().setAdapter(bookListAdapter);
	}

	private void goSearchActivity() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The current time in milliseconds is the activity id, so each launch gets its own entry
		// in the group's LocalActivityManager.
		Window window = OnlineActivityGroup.group.getLocalActivityManager()
				.startActivity(new Date().getTime() + "", intent);
		if (window != null) {
			View view = window.getDecorView();
			Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
			view.startAnimation(hyperspaceJump);
			OnlineActivityGroup.group.setContentView(view);
		}
	}

	private void initClickListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.Online_Search:
					goSearchActivity();
					break;
				case R.id.Online_Category:
					showTitlePopupWindow();
					break;
				default:
					break;
				}
			}
		};
		v_Category.setOnClickListener(clickListener);
		iv_Search.setOnClickListener(clickListener);
	}

	private void setProgreesBarVisibility(int visibility) {
		// Skips setVisibility when the bar is already in that state, since messages 1 and 2 may
		// arrive repeatedly.
		if (progressBar.getVisibility() != visibility) {
			progressBar.setVisibility(visibility);
		}
	}

	private void setCateViewVisibility(int visibility) {
		v_CategoryViews.setVisibility(visibility);
	}

	private void initPopupViewRunnable() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initPopupView();
			}
		});
	}

	private void initAnimation() {
		// 初始化动画
		mFlipAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
	}

	private void initPopupView() {
		initAnimation();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_window_list, null);
		// Starts 150 pixels wide and focusable; showTitlePopupWindow may widen it to match the
		// category view.
		mPopup = new PopupWindow(popupView, 150, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setOutsideTouchable(true);
		mPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.tansparent));
		mPopup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the popup closes it and is consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismissTitlePopupWindow();
					return true;
				}
				return false;
			}
		});
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, whether from an outside touch or an item click, so the
				// arrow always returns.
				iv_Arrow.clearAnimation();
				iv_Arrow.startAnimation(mReverseFlipAnimation);
			}
		});
		popupListView = (ListView) popupView.findViewById(R.id.ListView_NewsPopupWindonw);
		setPopupWindowListClickListener();
	}

	private void setPopupWindowListClickListener() {
		popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissTitlePopupWindow();
				// Choosing the already-selected category only closes the popup and does not
				// reload.
				if (position != selected_Gate) {
					setCateSelected(position, true);
				}
			}
		});
	}

	private void setCateSelected(int position, boolean isLoadBooks) {
		selected_Gate = position;
		// selected_Gate is stored even when position is outside cateList; the label and adapter
		// are then left unchanged.
		if (cateList.size() > position) {
			tv_Category.setText(cateList.get(position).getName());
			cateListAdapter.setSelectedTab(position);
		}
		if (isLoadBooks) {
			loadBooks();
		}
	}

	private void showTitlePopupWindow() {
		SinaUtils.measureView(v_Category);
		int measuredWidth = v_Category.getMeasuredWidth();
		// The category view's width replaces the 150 default only when it exceeds 120 pixels.
		// Otherwise w_Popup stays zero and the view is measured again on the next show.
		if (w_Popup == 0 && measuredWidth > 120) {
			w_Popup = measuredWidth;
			mPopup.setWidth(w_Popup);
			mPopup.update();
		}
		iv_Arrow.clearAnimation();
		iv_Arrow.startAnimation(mFlipAnimation);
		// Centers the popup under the category view: a visible width of 200 and a popup width of
		// 150 give x = (200 - 150) / 2 = 25. A narrower view gives a negative offset.
		if (x_Popup == 0) {
			int visibleWidth = v_Category.getRight() - v_Category.getLeft();
			x_Popup = (visibleWidth - mPopup.getWidth()) / 2;
		}
		mPopup.showAsDropDown(v_Category, x_Popup, 0);
	}

	private void dismissTitlePopupWindow() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	private void initHandler() {
		mHandler = new MyHandler(this);
	}

	/**
	 * Also called from the background task; the message lets MyHandler show the progress bar on
	 * the main thread.
	 */
	private void prepareLoading() {
		Message msg = mHandler.obtainMessage(1);
		mHandler.sendMessage(msg);
	}

	private void loadBooksCompleted() {
		Message msg = mHandler.obtainMessage(2);
		mHandler.sendMessage(msg);
	}

	private void clearViews() {
		Message msg = mHandler.obtainMessage(4);
		mHandler.sendMessage(msg);
	}

	private class LoadTabsRunnable implements Runnable {
		@Override
		public void run() {
			// Runs on the main thread because it is posted to mHandler. Clearing first means a
			// reload replaces the tabs. A null parse leaves tabList empty, and setTabsAdapter then
			// does nothing.
			tabList.clear();
			List<OnlineTabItem> list = new OnlineTabParser().getOnlineTabs(getApplicationContext());
			if (list != null) {
				tabList.addAll(list);
			}
			setTabsAdapter();
		}

	}

	private void loadTabs() {
		mHandler.post(new LoadTabsRunnable());
	}

	private void setTabsAdapter() {
		if (tabList.size() > 0) {
			SinaUtils.measureView(view_Tabs);
			int widthScreen = SinaUtils.getDisPlayWidth(this);
			// Tabs span four fifths of the screen less 10 pixels, split into equal columns. For a
			// 480-pixel screen with 4 tabs: labelWidth = 384 - 10 = 374, and width_column = (374 -
			// 3 * 5) / 4 = 89 by integer division.
			int labelWidth = widthScreen * 4 / 5 - 10;
			int size = tabList.size();
			int cellSpacing = 5;
			int width_column = (labelWidth - (size - 1) * cellSpacing) / size;
			LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			tabGridView.setLayoutParams(labelParam);
			tabGridView.setColumnWidth(width_column);
			tabGridView.setNumColumns(size);
			tabGridView.setHorizontalSpacing(cellSpacing);
			// The adapter and click listener are created only once; later calls just refresh the
			// data.
			if (tabsAdapter == null) {
				tabsAdapter = new TabsAdapter(this, tabList);
				tabGridView.setAdapter(tabsAdapter);
				setFirstTabsClickListener();
			} else {
				tabsAdapter.notifyDataSetChanged();
			}
			// Reapplies the current tab, 0 at start, which triggers the first book load.
			setFirstTabsSelected(selectedTab);
		}
	}

	private void setFirstTabsClickListener() {
		tabGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position != selectedTab) {
					setFirstTabsSelected(position);
				}
			}
		});
	}

	private void setFirstTabsSelected(int position) {
		this.selectedTab = position;
		clearViews();
		// Removing the pending runnable first means that several quick selections run
		// firstTabSelected once, for the last tab.
		mHandler.removeCallbacks(tabsSelectRunnable);
		this.mHandler.post(tabsSelectRunnable);
	}

	private class FirstTabsSelectRunnable implements Runnable {
		@Override
		public void run() {
			firstTabSelected();
		}
	}

	private FirstTabsSelectRunnable tabsSelectRunnable = new FirstTabsSelectRunnable();

	private void firstTabSelected() {
		tabsAdapter.setSelectedTab(selectedTab);
		// The category bar is hidden here and shown again only when the tab has a category list.
		setCateViewVisibility(View.GONE);
		if (tabList.size() > selectedTab) {
			OnlineTabItem tab = tabList.get(selectedTab);
			List<Category> cateList = tab.getCateList();
			if (cateList != null) {
				updateCateViews(cateList);
			}
			// Books load for every tab, with or without categories, using the current
			// selected_Gate.
			loadBooks();
		}
	}

	/**
	 * The adapter is made only on the first call. A later call with another tab's categories copies
	 * them in and selects the first; the same tab keeps its selection.
	 */
	private void updateCateViews(List<Category> mList) {
		if (cateListAdapter == null) {
			cateList.clear();
			if (!mList.isEmpty()) {
				cateList.addAll(mList);
			}
			cateListAdapter = new CateListAdapter(this, cateList);
			popupListView.setAdapter(cateListAdapter);
			if (cateList.size() > 0) {
				setCateSelected(0, false);
			}
		} else {
			// List.equals compares element by element, so the selection resets to 0 only when the
			// new tab's categories differ.
			if (!cateList.equals(mList)) {
				cateList.clear();
				cateList.addAll(mList);
				setCateSelected(0, false);
			}
			cateListAdapter.notifyDataSetChanged();
		}
		setCateViewVisibility(View.VISIBLE);
	}

	private void loadBooks() {
		clearViews();
		if (loadBookAsyncTask != null) {
			// The old task may keep running, but doInBackground checks isCancelled before posting,
			// so its books are not delivered after this point.
			loadBookAsyncTask.cancel(true);
		}
		// The indices are captured now, so later selection changes do not alter what this task
		// fetches.
		loadBookAsyncTask = new LoadBookAsyncTask(selectedTab, selected_Gate);
		loadBookAsyncTask.execute();
	}

	private void notifyLoadBooksOver(int tab, List<SinaBook> list) {
		Message msg = mHandler.obtainMessage(3);
		// arg1 carries the requested tab, so updateBookListViews can drop results for a tab that
		// is no longer selected.
		msg.arg1 = tab;
		msg.obj = list;
		mHandler.sendMessage(msg);
	}

	private void updateBookListViews(Message msg) {
		// Results for any other tab are ignored; a null or empty list leaves the book list empty.
		if (msg.arg1 == this.selectedTab) {
			bookList.clear();
			if (msg.obj != null) {
				@SuppressWarnings("unchecked")
				List<SinaBook> list = (List<SinaBook>) msg.obj;
				if (!list.isEmpty()) {
					bookList.addAll(list);
				}
			}
			bookListAdapter.notifyDataSetChanged();
		}
	}

	private void goBookDetailsActivity(String book_id) {
		// A null id opens nothing.
		if (book_id != null) {
			Intent intent = new Intent(this, BookDetailsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("BookID", book_id);
			Window window = OnlineActivityGroup.group.getLocalActivityManager().startActivity(new Date().getTime() + "", intent);
			if (window != null) {
				View view = window.getDecorView();
				Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				view.startAnimation(hyperspaceJump);
				OnlineActivityGroup.group.setContentView(view);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions past the end of bookList, for example after a clear, are ignored.
		if (bookList.size() > position) {
			SinaBook book = bookList.get(position);
			goBookDetailsActivity(book.getBook_id());
		}
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the activity; messages arriving
		 * after it is collected are dropped.
		 */
		WeakReference<OnlineBooksActivity> mActivity;

		MyHandler(OnlineBooksActivity activity) {
			mActivity = new WeakReference<OnlineBooksActivity>(activity);
		}

		// 1: loading started, 2: loading completed, 3: books loaded, 4: clear the book list
		@Override
		public void handleMessage(Message msg) {
			OnlineBooksActivity onlineBookActivity = mActivity.get();
			if (onlineBookActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				onlineBookActivity.setProgreesBarVisibility(View.VISIBLE);
				break;
			case 2:
				onlineBookActivity.setProgreesBarVisibility(View.GONE);
				break;
			case 3:
				onlineBookActivity.updateBookListViews(msg);
				break;
			case 4:
				onlineBookActivity.bookList.clear();
				onlineBookActivity.bookListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	private class LoadBookAsyncTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Tab and category indices as they were when loadBooks created the task.
		 */
		private int tab = 0;
		private int cate = 0;

		public LoadBookAsyncTask(int tab, int newCate) {
			this.tab = tab;
			this.cate = newCate;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
			// progress bar is hidden here too.
			loadBooksCompleted();
		}

		@Override
		protected void onPostExecute(Integer ret) {
			loadBooksCompleted();
			// Only NetError shows a toast; other statuses just hide the progress bar.
			if (ret.intValue() == SinaHttpResponse.NetError) {
				SinaUtils.toast(getApplicationContext(), R.string.net_error);
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			SinaHttpResponse sinaRes = new SinaHttpResponse();
			int ret = 0;
			// When tab is greater than the tab count, nothing is fetched, and ret is the status of
			// the freshly created response.
			if (tabList.size() < tab) {
				ret = sinaRes.getStatusCode();
			} else {
				prepareLoading();
				OnlineTabItem onlineTab = tabList.get(tab);
				List<TopZone> zoneList = onlineTab.getZoneList();
				List<Category> cateList = onlineTab.getCateList();
				List<SinaBook> list = null;
				// A zone list takes precedence; the category list is used only when the tab has no
				// zones.
				if (zoneList != null) {
					list = new ArrayList<SinaBook>();
					int size = zoneList.size();
					String json = null;
					for (TopZone topZone : zoneList) {
						TableListItem item = null;
						// Cache first: a stored item supplies the JSON without a network call.
						item = DBManager.getInstance().getTableListItem(getApplicationContext(), topZone);
						if (item == null) {
							sinaRes = AudioBooksClient.getInstance().getTopZoneBooks(topZone);
							if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
								json = sinaRes.getJson();
							} else {
								// A failed fetch stops the loop, but books from earlier zones are
								// still delivered.
								break;
							}
						} else {
							json = item.getJson();
						}
						// Each zone's JSON is parsed with the total zone count and that zone's
						// name.
						SinaBookResult result = new SinaBookResult(json, size, topZone.getName());
						if (result.getBookList() != null && result.getBookList().size() > 0) {
							list.addAll(result.getBookList());
							// Only freshly fetched, non-empty results are written to the cache.
							if (item == null) {
								DBManager.getInstance().updateTableListItem(getApplicationContext(), topZone, json);
							}
						}
					}
					if (!isCancelled()) {
						notifyLoadBooksOver(tab, list);
					}
				} else if (cateList != null) {
					// An out-of-range cate leaves list null, and updateBookListViews shows that as
					// an empty list.
					if (cateList.size() > cate) {
						list = new ArrayList<SinaBook>();
						Category category = cateList.get(cate);
						TableListItem item = DBManager.getInstance().getTableListItem(getApplicationContext(), category);
						String json = null;
						if (item != null) {
							json = item.getJson();
						} else {
							sinaRes = AudioBooksClient.getInstance().getCateBooks(category);
							if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
								json = sinaRes.getJson();
							}
						}
						SinaBookResult result = new SinaBookResult(json);
						if (result.getBookList() != null && result.getBookList().size() > 0) {
							list.addAll(result.getBookList());
							if (item == null) {
								DBManager.getInstance().updateTableListItem(getApplicationContext(), category, json);
							}
						}
					}
					if (!isCancelled()) {
						notifyLoadBooksOver(tab, list);
					}
				}
				// ret is the status of the last network response. If every item came from the
				// cache, it is the status of the response created at the start.
				ret = sinaRes.getStatusCode();
			}
			return ret;
		}
	}

	private void stopAsyncTask() {
		if (loadBookAsyncTask != null) {
			loadBookAsyncTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a still-running task from posting books to this activity.
		stopAsyncTask();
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
