/*
 * Logs in to and out of the Weibo account from the settings tab, and follows the register path.
 * The login attempts run in order. An empty password is refused at once, a wrong one is refused
 * after the server answers, and the right one finishes the login screen with a success toast. Back
 * in settings, the login entry hides and the account name and balance appear, until logout brings
 * the entry back.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import cn.com.galvevio.weibo.Weibo2Manager;
import cn.com.galvevio.weibo.ui.LoginWeiboActivity;

/** The Weibo account, from the settings tab. */
public class WeiboAccountTest extends AppTest {

	/**
	 * Fills in account and password and presses login. Callers wait for the outcome themselves.
	 */
	private static void typeAndLogin(LoginWeiboActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.EditText_LoginWeibo_Account)).setText(account);
		((EditText) login.findViewById(R.id.EditText_LoginWeibo_Password)).setText(password);
		click(login, R.id.bt_LoginWeibo_Login);
	}

	@Test
	public void loginShowsTheAccountAndBalanceAndLogoutRemovesIt() {
		SetupActivity setup = openSetup();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.Setup_LoginAccount).getVisibility());
		click(setup, R.id.Setup_LoginAccount);
		LoginWeiboActivity login = openStarted(LoginWeiboActivity.class);

		typeAndLogin(login, "reader@example.com", "");
		// The empty-password toast is checked without waiting, so the refusal comes before any
		// request.
		assertEquals(text(R.string.account_or_password_empty), ShadowToast.getTextOfLatestToast());
		typeAndLogin(login, "reader@example.com", "wrong");
		waitUntil("refusal", () -> text(R.string.account_or_password_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		typeAndLogin(login, "reader@example.com", "listen123");
		waitUntil("login", login::isFinishing);
		assertEquals(text(R.string.login_success), ShadowToast.getTextOfLatestToast());

		returnToMain();
		assertEquals(View.GONE, setup.findViewById(R.id.Setup_LoginAccount).getVisibility());
		assertEquals("听书人", ((TextView) setup.findViewById(R.id.Setup_WeiboAccount)).getText().toString());
		TextView balance = (TextView) setup.findViewById(R.id.Setup_AccountBalance);
		// The balance arrives separately and reads 0.00 with the currency suffix for this account.
		waitUntil("balance", () -> "0.00 U币".equals(balance.getText().toString()));

		// Clicking the account name asks before logging out. Yes shows the login entry again and
		// clears the login state.
		click(setup, R.id.Setup_WeiboAccount);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.logout_account_notice), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.Setup_LoginAccount).getVisibility());
		assertFalse(Weibo2Manager.getInstance().isLogin());
	}

	@Test
	public void registerOffersToOpenWeiboSignUp() {
		SetupActivity setup = openSetup();
		click(setup, R.id.Setup_LoginAccount);
		LoginWeiboActivity login = openStarted(LoginWeiboActivity.class);
		// Register asks first. Confirming opens WebActivity on the Weibo sign-up page.
		click(login, R.id.bt_LoginWeibo_Register);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.open_weibo_notice), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(text(R.string.open_weibo), web.getStringExtra(WebActivity.Title));
		assertTrue(web.getStringExtra(WebActivity.URL).startsWith("http://weibo.com/signup/"));
	}
}
