/*
 * Walks a user through paying for book 1 on the details screen and for its VIP third chapter in
 * the catalog. Each test first acts without a login, expecting the login screen, then logs in as
 * uid 2001 and credits that account through the billing stub so the purchase can go through. The
 * bought state is then checked again after the screen is reloaded, or by playing the chapter.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvevio.weibo.Weibo2Manager;
import cn.com.galvevio.weibo.ui.LoginWeiboActivity;

import static org.robolectric.Shadows.shadowOf;

/** Buying a book, and the purchase a VIP chapter asks for before it plays. */
public class BuyBookTest extends AppTest {

	/**
	 * The same button starts a purchase and shows the bought state.
	 */
	private static Button buyButton(BookDetailsActivity details) {
		return (Button) details.findViewById(R.id.BookDetail_BuyDownload);
	}

	@Test
	public void buyingAsksForLoginThenForMoneyThenBuys() {
		BookDetailsActivity details = openDetails(1);
		// Tapping it with no login should start LoginWeiboActivity.
		click(details, R.id.BookDetail_BuyDownload);
		waitUntil("login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Closes the login screen without logging in, as a user backing out would.
		openStarted(LoginWeiboActivity.class).finish();
		returnToMain();

		// Logged in but with no balance, the next tap must offer a recharge.
		login();
		click(details, R.id.BookDetail_BuyDownload);
		String notEnough = text(R.string.not_enough);
		waitUntil("recharge dialog", () -> ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(notEnough));
		Dialog recharge = ShadowDialog.getLatestDialog();
		// The left button leads to the recharge page and closes the dialog.
		recharge.findViewById(R.id.InfoDialog_Bt_Left).performClick();
		idle();
		assertFalse(recharge.isShowing());
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("充值", web.getStringExtra(WebActivity.Title));

		// Credits 600 to uid 2001 so the purchase can succeed.
		stub.billing().give("2001", 600);
		click(details, R.id.BookDetail_BuyDownload);
		waitUntil("bought", () -> "已购买".equals(buyButton(details).getText().toString()));
		// A bought book can't be bought again, so the button is disabled.
		assertFalse(buyButton(details).isEnabled());

		// A freshly opened details screen must still show the purchase, so it comes from the
		// server rather than from the old screen.
		BookDetailsActivity fresh = openDetails(1);
		waitUntil("bought state", () -> "已购买".equals(buyButton(fresh).getText().toString()));
	}

	@Test
	public void aVipChapterAsksForLoginThenForPurchaseAndAFreeOnePlays() {
		CataLogActivity catalog = openCatalog(1);
		ListView chapters = list(catalog);
		// Book 1 has three chapters; row 2 is the VIP one.
		assertEquals(3, chapters.getAdapter().getCount());
		TextView player = (TextView) catalog.findViewById(R.id.CataLog_Player_Title);

		clickRow(chapters, 2);
		openStarted(LoginWeiboActivity.class).finish();
		returnToMain();
		// Gives any playback time to start; the title staying empty proves nothing played without
		// a login.
		settle(200);
		assertEquals("", player.getText().toString());

		login();
		clickRow(chapters, 2);
		Dialog buy = ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		// The purchase dialog must state the chapter's price.
		assertTrue(((TextView) buy.findViewById(R.id.InfoDialog_Message)).getText().toString().contains("5.0U"));
		// The credit comes before the confirm, so the purchase can succeed.
		stub.billing().give("2001", 500);
		buy.findViewById(R.id.InfoDialog_Bt_Left).performClick();
		waitUntil("bought", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));

		clickRow(chapters, 2);
		// Once bought, tapping the same row plays it.
		waitUntil("VIP chapter playing", () -> "第  3  章".equals(player.getText().toString()));

		// Free chapters must play even with no login.
		Weibo2Manager.getInstance().deleteAccount(context);
		clickRow(chapters, 0);
		waitUntil("free chapter playing", () -> "第  1  章".equals(player.getText().toString()));
	}
}
