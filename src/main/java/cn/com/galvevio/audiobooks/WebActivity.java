/*
 * Shows one web page inside a WebView, with a title bar and return, back, forward, home and
 * refresh controls. The intent supplies the title and the starting URL. onCreate reads them,
 * builds the views, sets up the handler and listeners, then loads the page. Each button click and
 * each finished page load becomes a message on mHandler: clicks carry the clicked view's id and
 * page finishes carry 0, so all navigation and button-state updates run in handleMessage. Home
 * reloads the starting URL and sets isGoHome so that onPageFinished wipes the history once that
 * page is shown.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.utils.SinaUtils;

/**
 * @Title: WebActivity.java
 */
public class WebActivity extends Activity {
    // -----------------------------------------------------------------------------------
    public static final String Title = "Title";
    public static final String URL = "URL";

    /**
     * Starting URL from the intent; both loadFirstPage and goHome load it, so Home returns to the
     * page the activity opened with.
     */
    private String URL_Main = null;

    /**
     * Built in initHandler on the UI thread, so its messages are handled there; the click listener
     * and notiftyPageFinished both send to it, so it must exist before the first click or page
     * finish.
     */
    private Handler mHandler = null;

    private WebView mWebView = null;
    /**
     * One client per activity; as an inner class it reads and clears isGoHome and reaches mHandler
     * through the activity.
     */
    private MWebViewClient mWebViewClient = new MWebViewClient();
    private CookieManager cm = null;

    private String title = null;
    private TextView tv_Title = null;
    private Button bt_Return = null;

    private ImageView iv_Left = null;
    private ImageView iv_Right = null;

    private ImageView iv_Home = null;
    private ImageView iv_Refresh = null;

    /**
     * Set by goHome and cleared by the next onPageFinished; while it is true, the next finished
     * page also clears the history.
     */
    private boolean isGoHome = false;

    // -----------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the intent must be read before initView puts the title on screen, and the
        // views must exist before initClickListener attaches to them and loadFirstPage updates the
        // arrows.
        getDataFromIntent();
        initView();
        initHandler();
        initClickListener();

        loadFirstPage();
    }

    // -----------------------------------------------------------------------------------
    private void getDataFromIntent() {
        // Missing extras leave title and URL_Main null; no default is supplied here.
        Intent intent = getIntent();

        title = intent.getStringExtra(Title);
        URL_Main = intent.getStringExtra(URL);
    }

    // -----------------------------------------------------------------------------------
    private void initView() {
        setContentView(R.layout.web);

        tv_Title = (TextView) findViewById(R.id.TextView_Web_Title);
        tv_Title.setText(title);

        bt_Return = (Button) findViewById(R.id.bt_Web_Return);

        iv_Left = (ImageView) findViewById(R.id.ImageView_Web_Left);
        iv_Right = (ImageView) findViewById(R.id.ImageView_Web_Right);

        iv_Home = (ImageView) findViewById(R.id.ImageView_Web_Home);
        iv_Refresh = (ImageView) findViewById(R.id.ImageView_Web_Refresh);

        initWebView();
    }

    // -----------------------------------------------------------------------------------
    private void initWebView() {
        // Form data and password saving are turned off and cookies are removed each time the
        // activity is created, so each visit starts without stored state from earlier sessions.
        mWebView = (WebView) findViewById(R.id.Web_WebView);

        // 支持JavaScript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // 设置关闭webview保存表单数据
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        // 清除Cookie
        clearCookie();

        // 设置WebViewClient
        mWebView.setWebViewClient(mWebViewClient);
    }

    // -----------------------------------------------------------------------------------
    private final class MWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SinaUtils.log(getClass(), "onPageStarted():url=" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            SinaUtils.log(getClass(), "onPageFinished():url=" + url);

            // After Home, the history is cleared once the home page is in it
            if (isGoHome) {
                isGoHome = false;
                view.clearHistory();
            }

            // Page loaded, notify the handler to update the navigation buttons
            notiftyPageFinished();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps every link navigation
            // inside this WebView instead of handing it to another app.
            view.loadUrl(url);

            // Return true, no need handle
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // On a load error the view is sent to a bundled asset page instead; history and the
            // arrow buttons then reflect that page once it finishes.
            SinaUtils.log(getClass(), "onReceivedError:" + errorCode + "|" + description + "|"
                    + failingUrl);

            view.loadUrl("file:///android_asset/404.html");
        }
    }

    // -----------------------------------------------------------------------------------
    private void clearCookie() {
        // 清除webview保存的cookie
        CookieSyncManager.createInstance(WebActivity.this);
        // CookieSyncManager.createInstance is called first because older platform versions expect
        // it before CookieManager is used; removeAllCookie clears every cookie held by the app's
        // WebViews, not just this page's.
        cm = CookieManager.getInstance();
        cm.removeAllCookie();
    }

    // -----------------------------------------------------------------------------------
    private void initClickListener() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's resource id becomes the message code, so handleMessage
                // dispatches on R.id values; for example, tapping the Home image sends what =
                // R.id.ImageView_Web_Home, which calls goHome.
                int id = v.getId();

                Message msg = mHandler.obtainMessage(id);
                mHandler.sendMessage(msg);
            }
        };

        bt_Return.setOnClickListener(clickListener);

        iv_Left.setOnClickListener(clickListener);
        iv_Right.setOnClickListener(clickListener);

        iv_Home.setOnClickListener(clickListener);
        iv_Refresh.setOnClickListener(clickListener);
    }

    // -----------------------------------------------------------------------------------
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int id = msg.what;
                switch (id) {
                // Code 0 comes from notiftyPageFinished and refreshes the arrow buttons; it cannot
                // clash with the click cases because generated resource ids are nonzero.
                case 0:
                    changeStatus();
                    break;
                case R.id.bt_Web_Return: {
                    goReturn();
                }
                    break;
                case R.id.ImageView_Web_Left: {
                    goLeft();
                }
                    break;
                case R.id.ImageView_Web_Right: {
                    goRight();
                }
                    break;
                case R.id.ImageView_Web_Home: {
                    goHome();
                }
                    break;
                case R.id.ImageView_Web_Refresh: {
                    refresh();
                }
                    break;
                default:
                    break;
                }
            }
        };
    }

    // -----------------------------------------------------------------------------------
    private void goReturn() {
        // There is no onBackPressed override, so this finishes the activity rather than stepping
        // back through page history. finish then plays the exit animation.
        onBackPressed();
    }

    /**
     * Does nothing at the start of history; the button state is refreshed only after the resulting
     * page finishes.
     */
    private void goLeft() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private void goRight() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    /**
     * This clears back/forward history and reloads the same URL that loadFirstPage used; the
     * history is cleared again when that page has finished, so it is left as the only entry.
     */
    private void goHome() {
        isGoHome = true;
        // 清除网页访问记录
        mWebView.clearHistory();
        // webview重新加载主页
        mWebView.loadUrl(URL_Main);
    }

    /**
     * Reloads the current page; because onPageFinished runs again, the arrows are recomputed
     * afterwards.
     */
    private void refresh() {
        mWebView.reload();
    }

    // -----------------------------------------------------------------------------------
    private void changeStatus() {
        // Both arrows are disabled first and re-enabled only when the WebView reports that step is
        // possible; on the first call no page has loaded yet, so both start disabled.
        iv_Left.setEnabled(false);
        iv_Right.setEnabled(false);

        if (mWebView.canGoBack()) {
            iv_Left.setEnabled(true);
        }

        if (mWebView.canGoForward()) {
            iv_Right.setEnabled(true);
        }
    }

    // -----------------------------------------------------------------------------------
    private void notiftyPageFinished() {
        // Goes through the handler instead of calling changeStatus directly, so the update runs as
        // a separate message after the client callback returns.
        Message msg = mHandler.obtainMessage(0);
        mHandler.sendMessage(msg);
    }

    // -----------------------------------------------------------------------------------
    private void loadFirstPage() {
        changeStatus();
        mWebView.loadUrl(URL_Main);
    }

    // -----------------------------------------------------------------------------------
    @Override
    public void finish() {
        super.finish();
        // Applies to every way the activity finishes, including goReturn: no enter animation for
        // the revealed screen and the out_to_down exit animation for this one.
        overridePendingTransition(0, R.anim.out_to_down);
    }
}
