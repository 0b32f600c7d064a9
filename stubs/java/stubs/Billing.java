/*
 * Stand-in, not app code: the billing service, plainly. It answers for the logged-in uid only
 * (a live token from SignIn). Every account starts with balance 0 and nothing bought, so buying
 * answers 1029 (not enough money) until a test's own call to give() adds money; with enough,
 * pay deducts the book's price and records the purchase (0), and a repeat answers 1100.
 * No request can add money or mark a book bought.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	private final SignIn signIn;
	private final BookServer books;
	/** Balances in cents, like the books' prices. */
	private final Map<String, Long> balance = new HashMap<String, Long>();
	private final Map<String, Set<String>> bought = new HashMap<String, Set<String>>();

	Billing(SignIn signIn, BookServer books) {
		this.signIn = signIn;
		this.books = books;
	}

	void register(StubServer server) {
		server.route("/pay/checkbuy", this::checkBuy);
		server.route("/pay/pay", this::pay);
		server.route("/pay/balance", this::balance);
	}

	/** For tests only: adds cents to an account's balance. */
	public synchronized void give(String uid, long cents) {
		balance.put(uid, balanceOf(uid) + cents);
	}

	synchronized long balanceOf(String uid) {
		Long cents = balance.get(uid);
		return cents == null ? 0 : cents;
	}

	synchronized boolean hasBought(String uid, String bookId) {
		Set<String> set = bought.get(uid);
		return set != null && set.contains(bookId);
	}

	/** The uid of the request's token, when it matches the request's uid; else replies 401. */
	private String caller(HttpExchange ex, Map<String, String> p) throws IOException {
		String uid = signIn.uidOf(p.get("access_token"));
		if (uid == null || !uid.equals(p.get("uid"))) {
			StubServer.replyText(ex, 401, "application/json", result(1001, "请先登录微博", null));
			return null;
		}
		return uid;
	}

	private static String result(int code, String msg, JSONObject data) {
		try {
			JSONObject result = new JSONObject().put("status", new JSONObject().put("code", code).put("msg", msg));
			result.putOpt("data", data);
			return new JSONObject().put("result", result).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkBuy(HttpExchange ex, Map<String, String> p) throws IOException {
		String uid = caller(ex, p);
		if (uid != null) {
			try {
				JSONObject data = new JSONObject().put("hasBought", hasBought(uid, p.get("book_id")) ? 1 : 0);
				StubServer.replyText(ex, 200, "application/json", result(0, "ok", data));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void pay(HttpExchange ex, Map<String, String> p) throws IOException {
		String uid = caller(ex, p);
		if (uid == null) {
			return;
		}
		String bookId = p.get("book_id");
		JSONObject book = books.book(bookId);
		String answer;
		synchronized (this) {
			if (book == null) {
				answer = result(1404, "没有这本书", null);
			} else if (hasBought(uid, bookId)) {
				answer = result(1100, "您已购买过这本书", null);
			} else if (balanceOf(uid) < book.optLong("singleprice")) {
				answer = result(1029, "余额不足", null);
			} else {
				balance.put(uid, balanceOf(uid) - book.optLong("singleprice"));
				bought.computeIfAbsent(uid, k -> new HashSet<String>()).add(bookId);
				answer = result(0, "购买成功", null);
			}
		}
		StubServer.replyText(ex, 200, "application/json", answer);
	}

	/** The balance in U币 (cents / 100) as a plain number. */
	private void balance(HttpExchange ex, Map<String, String> p) throws IOException {
		String uid = caller(ex, p);
		if (uid != null) {
			StubServer.replyText(ex, 200, "text/plain", BigDecimal.valueOf(balanceOf(uid), 2).toPlainString());
		}
	}
}
