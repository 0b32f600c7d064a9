/*
 * Covers the version check and sharing a book to Weibo. The update tests change the stub's version
 * code. A newer code is offered at start, and accepting it downloads the package and starts the
 * installer. An equal code stays silent at start, but a manual check says the app is current. The
 * share tests go from book details to PublishWeiboActivity, which sends the user on to
 * LoginWeiboActivity when nobody is logged in.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import cn.com.galvevio.weibo.ui.LoginWeiboActivity;
import cn.com.galvevio.weibo.ui.PublishWeiboActivity;

/** The update check and sharing a book. */
public class UpdateAndShareTest extends AppTest {
	/**
	 * Returns the latest alert dialog only while it is showing, so a dialog dismissed earlier
	 * counts as none.
	 */
	private AlertDialog updateDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void aNewerVersionAtStartIsOfferedAndYesDownloadsAndInstallsIt() throws Exception {
		startMain();
		waitUntil("update offered", () -> updateDialog() != null);
		assertEquals(context.getString(R.string.update), shadowOf(updateDialog()).getMessage().toString());
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must match, byte for byte, the package the stub serves.
		try (InputStream is = new URL(stub.url() + "/packages/audiobooks-1.2.apk").openStream()) {
			assertArrayEquals(is.readAllBytes(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		}
	}

	@Test
	public void anEqualVersionIsSilentAtStartAndSaysSoWhenAskedByHand() throws Exception {
		// A version code of 2 counts as equal for this test, so nothing may be offered at start.
		stub.books().data().getJSONObject("version").put("code", 2);
		SetupActivity setup = openSetup();
		// Half a second lets the start-up check finish before the absence of a dialog is asserted.
		settle(500);
		assertNull(updateDialog());

		click(setup, R.id.Setup_CheckUpdate);
		waitUntil("newest", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(updateDialog());

		// Raising the code to 3 makes the next manual check offer the update.
		stub.books().data().getJSONObject("version").put("code", 3);
		click(setup, R.id.Setup_CheckUpdate);
		waitUntil("update offered", () -> updateDialog() != null);
	}

	@Test
	public void sharingPublishesTheEditedTextToTheLoggedInAccount() {
		login();
		BookDetailsActivity details = openDetails(2);
		click(details, R.id.BookDetail_Share);
		PublishWeiboActivity publish = openStarted(PublishWeiboActivity.class);
		EditText text = (EditText) publish.findViewById(R.id.EditText_PublisWeibo);
		// The publish text is prefilled from a template containing the book's title.
		assertEquals("#听书#《西游记》，配音不错，值得一看，大家可以试听一下。", text.getText().toString());

		// Whitespace-only text is refused with a toast, and the screen stays open.
		text.setText("  ");
		click(publish, R.id.ImageView_PublishWeibo_TitleBar_Send);
		assertEquals(context.getString(R.string.notice_content_is_null), ShadowToast.getTextOfLatestToast());
		assertFalse(publish.isFinishing());

		text.setText("《西游记》真好听");
		click(publish, R.id.ImageView_PublishWeibo_TitleBar_Send);
		waitUntil("published", publish::isFinishing);
		assertEquals(context.getString(R.string.publish_weibo_success), ShadowToast.getTextOfLatestToast());
		// The stub records the statuses posted for user 2001, which must hold exactly the edited
		// text.
		assertEquals("[《西游记》真好听]", stub.signIn().statuses("2001").toString());
	}

	@Test
	public void sharingLoggedOutAsksForLoginFirst() {
		BookDetailsActivity details = openDetails(2);
		click(details, R.id.BookDetail_Share);
		// Without a login, the publish screen itself starts the login activity.
		openStarted(PublishWeiboActivity.class);
		assertTrue(nextStarted().getComponent().getClassName().equals(LoginWeiboActivity.class.getName()));
	}
}
