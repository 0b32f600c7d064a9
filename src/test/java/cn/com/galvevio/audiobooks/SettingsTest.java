/*
 * Exercises the settings screen: the saved toggles, the entries that open WebActivity, the web
 * page's navigation arrows, and the exit question on back. Robolectric's WebView shadow loads
 * nothing, so the helpers loaded and finished act as the engine by pushing history entries and
 * calling the page's WebViewClient. The arrow assertions therefore rely on calling one of these
 * helpers after each navigation.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;


/** Settings, the in-app web page and leaving. */
public class SettingsTest extends AppTest {

	@Test
	public void togglesPersistAndTheVersionShows() {
		SetupActivity setup = openSetup();
		// The version label and the default toggle states: auto-play on, sleep mode off.
		assertEquals("1.1", ((TextView) setup.findViewById(R.id.Setup_Version)).getText().toString());
		ToggleButton autoPlay = (ToggleButton) setup.findViewById(R.id.Setup_ToggleButton_AutoPlay);
		ToggleButton sleep = (ToggleButton) setup.findViewById(R.id.Setup_ToggleButton_SleepMode);
		assertTrue(autoPlay.isChecked());
		assertFalse(sleep.isChecked());
		autoPlay.performClick();
		sleep.performClick();

		// A freshly built SetupActivity must read back the flipped values, which shows that each
		// click saved its toggle.
		SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertFalse(((ToggleButton) again.findViewById(R.id.Setup_ToggleButton_AutoPlay)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.Setup_ToggleButton_SleepMode)).isChecked());
	}

	/** The host's web engine has loaded the page last asked for: a new history entry. */
	private static void loaded(WebView webView) {
		// Pushing the last requested URL into the shadow's history is what lets a second page
		// enable the back arrow.
		shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
		finished(webView);
	}

	/** The host's web engine has shown a page: it tells the page's client, as WebView does. */
	private static void finished(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
		// idle runs the work this callback posted, so the arrows are current before the caller
		// asserts.
		idle();
	}

	/**
	 * Clicks a settings entry and checks that the started intent targets WebActivity with the
	 * given title and URL extras.
	 */
	private void assertOpens(SetupActivity setup, int id, String title, String url) {
		click(setup, id);
		Intent intent = nextStarted();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, intent.getStringExtra(WebActivity.Title));
		assertEquals(url, intent.getStringExtra(WebActivity.URL));
	}

	@Test
	public void policyLicenceAndFeedbackOpenInTheWebPageWhoseArrowsFollowItsHistory() {
		SetupActivity setup = openSetup();
		assertOpens(setup, R.id.Setup_License, "许可协议", "http://policy.example/license");
		assertOpens(setup, R.id.Setup_Feedback, "意见反馈", "http://feedback.example/message/list.php?titleId=99&pos=15&vt=4");
		click(setup, R.id.Setup_PrivacyPolicy);
		WebActivity web = openStarted(WebActivity.class);
		assertEquals("隐私政策", ((TextView) web.findViewById(R.id.TextView_Web_Title)).getText().toString());
		WebView webView = (WebView) web.findViewById(R.id.Web_WebView);
		ShadowWebView page = shadowOf(webView);
		assertEquals("http://policy.example/privacy", page.getLastLoadedUrl());
		// On the first page both arrows are disabled, because there is no history behind or ahead.
		loaded(webView);
		assertFalse(web.findViewById(R.id.ImageView_Web_Left).isEnabled());
		assertFalse(web.findViewById(R.id.ImageView_Web_Right).isEnabled());

		// A link followed inside the page adds a second history entry, which enables only the back
		// arrow.
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://policy.example/cookies");
		loaded(webView);
		assertTrue(web.findViewById(R.id.ImageView_Web_Left).isEnabled());
		assertFalse(web.findViewById(R.id.ImageView_Web_Right).isEnabled());
		click(web, R.id.ImageView_Web_Left);
		// After going back, the first entry is current: back is disabled and forward enabled.
		// finished stands in for the page-finished callback that refreshes the arrows.
		finished(webView);
		assertFalse(web.findViewById(R.id.ImageView_Web_Left).isEnabled());
		assertTrue(web.findViewById(R.id.ImageView_Web_Right).isEnabled());
		click(web, R.id.ImageView_Web_Right);
		assertEquals(1, page.getGoForwardInvocations());

		click(web, R.id.ImageView_Web_Refresh);
		assertEquals(1, page.getReloadInvocations());
		// Home clears the history and loads the starting page again.
		click(web, R.id.ImageView_Web_Home);
		assertTrue(page.wasClearHistoryCalled());
		assertEquals("http://policy.example/privacy", page.getLastLoadedUrl());

		// A host-lookup error for the page switches the view to the bundled 404 asset, and return
		// then finishes the activity.
		page.getWebViewClient().onReceivedError(webView, -2, "host not found", "http://policy.example/privacy");
		assertEquals("file:///android_asset/404.html", page.getLastLoadedUrl());
		click(web, R.id.bt_Web_Return);
		assertTrue(web.isFinishing());
	}

	@Test
	public void backOnATabsFirstScreenAsksBeforeLeaving() {
		SetupActivity setup = openSetup();
		// Back on a tab's first screen asks the exit question. The negative button keeps the app
		// open.
		SetupActivityGroup.group.onBackPressed();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.exit_app), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(setup.isFinishing());

		// The same question, asked from another tab's group and answered yes, finishes that tab's
		// current activity.
		MyListenActivity history = current(MyListenActivityGroup.group);
		MyListenActivityGroup.group.onBackPressed();
		idle();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(history.isFinishing());
	}
}
