/*
 * Checks how a purchase of book 1001 ends for each account state, and how a check-buy response is
 * read. buy subclasses BuyBookAsyncTask and records each outcome callback it receives. It waits
 * until loadingCompleted has run and then appends the latest toast, so each result reads as the
 * callbacks followed by the toast text.
 */
package cn.com.galvevio.audiobooks.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.weibo.Weibo2Manager;
import host.AppHost;

public class BuyRulesTest extends AppHost {

	/** Runs one purchase of book 1001 and tells which outcome the task chose, with its toast. */
	private static String buy() {
		final StringBuilder outcome = new StringBuilder();
		// prepareLoading is left empty, and each other override only appends a marker.
		BuyBookAsyncTask task = new BuyBookAsyncTask(RuntimeEnvironment.getApplication(), "1001") {
			protected void prepareLoading() {
			}

			protected void loadingCompleted() {
				outcome.append("done;");
			}

			protected void buySuccess() {
				outcome.append("bought;");
			}

			protected void showRechargeUI() {
				outcome.append("recharge;");
			}

			protected void showLoginWeiboUI() {
				outcome.append("login;");
			}
		};
		// The toast is reset first, so a null at the end shows that the outcome produced no toast.
		ShadowToast.reset();
		task.execute();
		waitUntil("purchase", () -> outcome.indexOf("done;") >= 0);
		return outcome.toString() + ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void eachPurchaseAnswerLeadsToItsOwnOutcome() {
		Context context = RuntimeEnvironment.getApplication();
		Weibo2Manager.getInstance().deleteAccount(context);
		// Logged out leads to the login path with no toast. After login with no balance, the same
		// purchase leads to recharge.
		assertEquals("done;login;null", buy());

		Weibo2Manager.getInstance().login(context, "reader@example.com", "listen123");
		assertEquals("done;recharge;null", buy());

		// Once 500 is credited to account 2001 the purchase succeeds. A second attempt still calls
		// buySuccess, but its toast says the book was already bought.
		stub.billing().give("2001", 500);
		assertEquals("done;bought;购买成功", buy());
		assertEquals("done;bought;您已购买过这本书", buy());

		stub.stop();
		// With the server down, only loadingCompleted runs and the toast carries the net error
		// text.
		assertEquals("done;" + context.getString(R.string.net_error), buy());
	}

	@Test
	public void onlyHasBoughtOneWithStatusZeroCountsAsBought() {
		// Only status code 0 together with hasBought 1 counts as bought. A nonzero code, or an
		// empty object, does not.
		String json = "{\"result\":{\"status\":{\"code\":%d},\"data\":{\"hasBought\":%d}}}";
		assertTrue(new CheckBuyResult(String.format(json, 0, 1)).isBuy());
		assertFalse(new CheckBuyResult(String.format(json, 0, 0)).isBuy());
		assertFalse(new CheckBuyResult(String.format(json, 1029, 1)).isBuy());
		assertFalse(new CheckBuyResult("{}").isBuy());
	}
}
