/*
 * Shows the details of one audiobook whose ID and optional cached JSON arrive in the launching
 * intent. A background task gets the book from the passed JSON, then from a local database row,
 * then from a network request, and also checks whether the book was bought. Worker threads never
 * touch views: they post numbered messages to MyHandler (0 cover image ready, 1 show progress, 2
 * hide progress, 3 book loaded), which update the screen on the UI thread. Navigation back to the
 * list or on to the catalog swaps child activities inside OnlineActivityGroup's
 * LocalActivityManager. A broadcast receiver keyed on this class's name updates the cover when its
 * image download finishes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.client.BuyBookAsyncTask;
import cn.com.galvevio.audiobooks.client.CheckBuyResult;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.audiobooks.client.SinaBookResult;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableListItem;
import cn.com.galvevio.file.SinaFileManager;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.NumberFormatUtil;
import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.ui.PublishWeiboActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookDetailsActivity extends BaseActivity {
    /**
     * Key for every lookup here; while it is null, loadBookInfo starts nothing.
     */
    private String book_id = null;
    /**
     * Last cover URL applied; incoming image broadcasts are matched against it.
     */
    private String cover = null;
    /**
     * Raw detail JSON, taken from the intent, the database cache or the network response, and
     * forwarded to the catalog screen.
     */
    private String sinaBookJson = null;
    /**
     * Set only once details have loaded; while it is null, sharing does nothing.
     */
    private String title = null;
    /**
     * Cached purchase status; once non-null it is not queried again, and a reply whose status code
     * is non-zero leaves it null so the next load retries.
     */
    private CheckBuyResult checkBuy = null;

    private BroadcastReceiver picBroadcastReceiver;
    private MyHandler mHandler = null;
    private LayoutInflater mInflater = null;
    private TextView tv_Title = null;
    private Button bt_Return = null;
    private Button bt_Share = null;
    private View progressBar = null;
    private Button bt_CheckCataLog = null;
    private Button bt_Buy = null;

    private View v_Content = null;
    private ImageView iv_Cover = null;
    private TextView tv_Intro = null;
    private TableLayout tableLayout_Details = null;

    private LoadBookInfoAsyncTask loadBookInfoAsyncTask = null;
    private BuyAsyncTask buyAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SinaUtils.log(getClass(), "onCreate()");
        setExit_App(false);

        // Views must exist before listeners are attached, and the handler must exist before the
        // load starts, because the load posts messages to mHandler; so the intent is read last.
        initViews();
        initHandler();
        initClickListener();
        registerImagesReceiver();

        getBookIdFromIntent(getIntent());
    }

    private void initViews() {
        setContentView(R.layout.book_detail);
        mInflater = LayoutInflater.from(this);
        tv_Title = (TextView) findViewById(R.id.BookDetail_Title);
        bt_Return = (Button) findViewById(R.id.BookDetail_Return);
        bt_Share = (Button) findViewById(R.id.BookDetail_Share);
        progressBar = findViewById(R.id.BookDetail_LinearLayout_ProgressBar);
        bt_CheckCataLog = (Button) findViewById(R.id.BookDetail_CheckCatalog);
        bt_Buy = (Button) findViewById(R.id.BookDetail_BuyDownload);

        v_Content = findViewById(R.id.BookDetail_Content);
        iv_Cover = (ImageView) findViewById(R.id.BookDetail_Cover);
        tv_Intro = (TextView) findViewById(R.id.BookDetail_Intro);
        tableLayout_Details = (TableLayout) findViewById(R.id.BookDetail_Items);
    }

    private void getBookIdFromIntent(Intent intent) {
        // Content stays hidden until a message 3 carrying a book arrives; on a new intent this
        // also hides the previous book. With no extras at all, the earlier book_id and JSON are
        // kept and reloaded.
        v_Content.setVisibility(View.INVISIBLE);
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                book_id = b.getString("BookID");
                sinaBookJson = b.getString("SinaBookJson");
            }
        }
        loadBookInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SinaUtils.log(getClass(), "onNewIntent()");
        getBookIdFromIntent(intent);
    }

    private void initHandler() {
        mHandler = new MyHandler(this);
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; once
     * it is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<BookDetailsActivity> mActivity;

        MyHandler(BookDetailsActivity activity) {
            mActivity = new WeakReference<BookDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookDetailsActivity bookDetailsActivity = mActivity.get();
            if (bookDetailsActivity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    bookDetailsActivity.updateImageViews(msg);
                    break;
                case 1:
                    bookDetailsActivity.setProgreesBarVisibility(View.VISIBLE);
                    break;
                case 2:
                    bookDetailsActivity.setProgreesBarVisibility(View.GONE);
                    break;
                case 3:
                    bookDetailsActivity.setBookDetails(msg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, OnlineBooksActivity.class);
        // SINGLE_TOP together with a fixed ID (the simple class name) lets the group reuse an
        // existing list activity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        LocalActivityManager manager = OnlineActivityGroup.group.getLocalActivityManager();
        // Read before startActivity, because starting the list makes it the group's current
        // activity.
        String currentId = manager.getCurrentId();
        Window w = manager.startActivity(OnlineBooksActivity.class.getSimpleName(), intent);

        if (w != null) {
            View view = w.getDecorView();
            Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
            view.startAnimation(hyperspaceJump);
            // The list's window becomes the group's content, sliding in from the right, before
            // this child is destroyed and finished.
            OnlineActivityGroup.group.setContentView(view);
        }

        manager.destroyActivity(currentId, true);
    }

    private void goCataLogActivity() {
        Intent intent = new Intent(this, CataLogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BookID", book_id);
        intent.putExtra("SinaBookJson", sinaBookJson);

        LocalActivityManager manager = OnlineActivityGroup.group.getLocalActivityManager();
        // A timestamp ID is new on each call, so every catalog visit creates a fresh child
        // activity rather than reusing one.
        Window w = manager.startActivity(new Date().getTime() + "", intent);
        if (w != null) {
            View view = w.getDecorView();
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
                    case R.id.BookDetail_Return:
                        onBackPressed();
                        break;
                    case R.id.BookDetail_Share:
                        shareBook();
                        break;
                    case R.id.BookDetail_CheckCatalog:
                        goCataLogActivity();
                        break;
                    case R.id.BookDetail_BuyDownload:
                        buyThisBook();
                        break;
                    default:
                        break;
                }
            }
        };

        bt_Return.setOnClickListener(clickListener);
        bt_CheckCataLog.setOnClickListener(clickListener);
        bt_Buy.setOnClickListener(clickListener);
        bt_Share.setOnClickListener(clickListener);
    }

    private void shareBook() {
        // Null until a title has loaded, so tapping share before details arrive does nothing.
        String repostContent = getRepostContent();
        if (repostContent != null) {
            Intent intent = new Intent();
            intent.setClass(this, PublishWeiboActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("content", repostContent);

            startActivity(intent);
        }
    }

    private String getRepostContent() {
        String repostContent = null;
        if (title != null) {
            repostContent = "#听书#《" + title + "》，配音不错，值得一看，大家可以试听一下。";
        }
        return repostContent;
    }

    /**
     * Broadcasts may cover images other than the cover; only a URL equal to the current cover,
     * ignoring case, is applied, and nothing happens before a cover is known.
     */
    private void updateImageViews(Message msg) {
        String url = msg.getData().getString("fileURL");
        if (url != null && cover != null)
            if (url.equalsIgnoreCase(cover))
                setCover(url);
    }

    private void setCover(String cover) {
        // The URL is stored even when it is not an http or https URL, but the image is only
        // requested for such URLs.
        this.cover = cover;
        if (cover != null && URLUtil.isNetworkUrl(cover)) {
            // Passes the same class-name string that registerImagesReceiver filters on.
            SinaFileManager.getInstance().setImageBitmap(this, iv_Cover, cover,
                    getClass().getName(), false);
        }
    }

    private View getSingleDetailsItem(String key, String value) {
        // Inflated with no parent; the row gets its layout parameters when it is added to the
        // table.
        View view = mInflater.inflate(R.layout.book_info_item, null);
        TextView tv_Name = (TextView) view.findViewById(R.id.BookInfoItem_Key);
        TextView tv_Value = (TextView) view.findViewById(R.id.BookInfoItem_Value);
        tv_Name.setText(key);
        tv_Value.setText(value);
        return view;
    }

    private void setOtherDetails(SinaBook sinaBook) {
        // Clearing first keeps a reload, for example after onNewIntent, from adding duplicate
        // rows; a null book leaves the table empty.
        tableLayout_Details.removeAllViews();
        if (sinaBook != null) {
            List<View> list = new ArrayList<View>();
            list.add(getSingleDetailsItem("分类:", sinaBook.getCate_name()));
            // The length row is always added with an empty value.
            list.add(getSingleDetailsItem("长度:", ""));
            list.add(getSingleDetailsItem("作者:", sinaBook.getPenname()));
            list.add(getSingleDetailsItem("播音:", sinaBook.getReciter_name()));
            // The price is formatted by NumberFormatUtil with precision argument 2 and a currency
            // suffix.
            list.add(getSingleDetailsItem("整本价格:", NumberFormatUtil.formatDouble(
                    sinaBook.getSingleprice(), 2) + " U币"));

            for (int i = 0; i < list.size(); i++) {
                View view = list.get(i);
                if (view != null)
                    tableLayout_Details.addView(view);
            }
        }
    }

    private void setBuyButton() {
        // Without a purchase result the button keeps whatever state it already had.
        if (checkBuy != null)
            setBuyButtonEnable(!checkBuy.isBuy());
    }

    /**
     * Enabled shows the buy_download resource text; disabled shows a literal "purchased" label.
     */
    private void setBuyButtonEnable(boolean isEnable) {
        bt_Buy.setEnabled(isEnable);
        if (isEnable)
            bt_Buy.setText(R.string.buy_download);
        else
            bt_Buy.setText("已购买");
    }

    private void setBookDetails(SinaBook sinaBook) {
        // A null book, from a failed load, leaves the content hidden.
        if (sinaBook != null) {
            title = sinaBook.getTitle();

            tv_Title.setText(title);
            v_Content.setVisibility(View.VISIBLE);

            setCover(sinaBook.getCover());
            tv_Intro.setText(sinaBook.getIntro());

            setBuyButton();
            setOtherDetails(sinaBook);
        }
    }

    private void setBookDetails(Message msg) {
        // Ignores messages that carry no book, as when the load finds nothing.
        if (msg.obj != null && msg.obj instanceof SinaBook) {
            SinaBook sBook = (SinaBook) msg.obj;
            setBookDetails(sBook);
        }
    }

    private void setProgreesBarVisibility(int visibility) {
        // Skips the call when the visibility is already the requested value.
        if (progressBar.getVisibility() != visibility)
            progressBar.setVisibility(visibility);
    }

    private void prepareLoading() {
        // Goes through the handler because this is called from doInBackground and from
        // BuyBookAsyncTask, off the UI thread.
        Message msg = mHandler.obtainMessage(1);
        mHandler.sendMessage(msg);
    }

    private void loadingCompleted() {
        Message msg = mHandler.obtainMessage(2);
        mHandler.sendMessage(msg);
    }

    private void loadBookInfo() {
        // The previous task is cancelled first so a superseded load does not later post an older
        // book.
        if (book_id != null) {
            stopLoadBookInfo();
            loadBookInfoAsyncTask = new LoadBookInfoAsyncTask();
            loadBookInfoAsyncTask.execute();
        }
    }

    private void stopLoadBookInfo() {
        if (loadBookInfoAsyncTask != null)
            loadBookInfoAsyncTask.cancel(true);
    }

    /**
     * Blocking network call, made only from the background task.
     */
    private void checkIsBuy() {
        if (checkBuy == null) {
            SinaHttpResponse sinaRes = AudioBooksClient.getInstance().checkIsBuy(book_id);
            if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
                checkBuy = new CheckBuyResult(sinaRes.getJson());
                if (checkBuy.getStatus().getCode() != 0) {
                    checkBuy = null;
                }
            }
        }
    }

    /**
     * Runs the load in order: purchase check, cached JSON, database row, network, then posts the
     * result.
     */
    private class LoadBookInfoAsyncTask extends AsyncTask<Void, Integer, SinaHttpResponse> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadingCompleted();
        }

        @Override
        protected SinaHttpResponse doInBackground(Void... params) {
            prepareLoading();

            // Runs before the book message is posted, so setBuyButton already sees the purchase
            // result.
            checkIsBuy();

            // Fall back to the locally cached JSON when none was passed in
            if (sinaBookJson == null) {
                TableListItem bookItem = DBManager.getInstance().getTableBookItem(
                        getApplicationContext(), book_id);
                if (bookItem != null)
                    sinaBookJson = bookItem.getJson();
            }
            SinaBook sinaBook = null;

            // An unparsable or empty list leaves sinaBook null, which falls through to the network
            // request below.
            if (sinaBookJson != null) {
                SinaBookResult bookResult = new SinaBookResult(sinaBookJson, SinaBook.BookType.Detail);
                List<SinaBook> list = bookResult.getBookList();
                if (list != null && list.size() > 0) {
                    sinaBook = list.get(0);
                }
            }

            SinaHttpResponse sinaRes = null;
            if (sinaBook == null) {
                sinaRes = AudioBooksClient.getInstance().getBookInfo(book_id, true);
                // Only a successful reply with at least one book is cached in both the database
                // and the field, so later loads and the catalog reuse it.
                if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
                    SinaBookResult bookResult = new SinaBookResult(sinaRes.getJson(),
                            SinaBook.BookType.Detail);
                    List<SinaBook> list = bookResult.getBookList();
                    if (list != null && list.size() > 0) {
                        sinaBookJson = sinaRes.getJson();
                        DBManager.getInstance().updateTableBookItem(getApplicationContext(),
                                book_id, sinaRes.getJson());
                        sinaBook = list.get(0);
                    }
                }
            }

            // A cancelled, superseded task must not overwrite the newer book; a null book is still
            // posted when the task was not cancelled.
            if (!isCancelled())
                notifyLoadBookDetailsOver(sinaBook);

            // Null whenever cached JSON was used, so no network error toast can appear in that
            // case.
            return sinaRes;
        }

        @Override
        protected void onPostExecute(SinaHttpResponse sinaRes) {
            loadingCompleted();
            if (sinaRes != null && !isCancelled()) {
                int status = sinaRes.getStatusCode();
                // Only a network error is reported; other failure codes end silently with the
                // content hidden.
                if (status == SinaHttpResponse.NetError)
                    SinaUtils.toast(getApplicationContext(), R.string.net_error);
            }
        }
    }

    private void notifyLoadBookDetailsOver(SinaBook sinaBook) {
        Message msg = mHandler.obtainMessage(3);
        msg.obj = sinaBook;
        mHandler.sendMessage(msg);
    }

    private void buyThisBook() {
        // Allows one purchase at a time; a finished task is replaced because an AsyncTask instance
        // can execute only once.
        if (buyAsyncTask == null
                || buyAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            buyAsyncTask = new BuyAsyncTask(this, book_id);
            buyAsyncTask.execute();
        }
    }

    /**
     * Adapts BuyBookAsyncTask's hooks to this screen: progress through handler messages, a
     * disabled button on success, and the login or recharge UI when the base task asks for it.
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
            BookDetailsActivity.this.prepareLoading();
        }

        @Override
        protected void loadingCompleted() {
            BookDetailsActivity.this.loadingCompleted();
        }

        @Override
        protected void buySuccess() {
            BookDetailsActivity.this.setBuyButtonEnable(false);
        }

        @Override
        protected void showLoginWeiboUI() {
            BookDetailsActivity.this.showLoginWeiboUI();
        }

        @Override
        protected void showRechargeUI() {
            BookDetailsActivity.this.showRechargeDialog();
        }
    }

    private void registerImagesReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getClass().getName());
        picBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only progressBarState 100 counts as a finished download; a missing extra
                // defaults to 0 and is ignored.
                if (intent.getIntExtra("progressBarState", 0) == 100) {
                    Message msg = mHandler.obtainMessage(0);
                    // The URL travels in the message's data bundle and is compared with the
                    // current cover in updateImageViews.
                    msg.getData().putString("fileURL", intent.getExtras().getString("fileURL"));
                    mHandler.sendMessage(msg);
                    SinaUtils.log(BookDetailsActivity.class,
                            "BroadcastReceiver-fileName_URL="
                                    + intent.getExtras().getString("fileURL"));
                }
            }
        };
        registerReceiver(picBroadcastReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        // Guards against teardown before the receiver was created.
        if (picBroadcastReceiver != null)
            unregisterReceiver(picBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the load so it posts no results after destruction, and unregisters the receiver,
        // which was registered in onCreate.
        stopLoadBookInfo();
        unRegisterReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tv_Title != null)
            tv_Title.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
