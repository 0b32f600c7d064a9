/*
 * Keeps the app's single Weibo login in memory and in DBManager, and sends the login and publish
 * requests to a server whose address is read from a system property on every call. login stores
 * the account and raises a one-shot change flag, deleteAccount clears both, and screens poll
 * isAccountChanged to refresh themselves. publish first checks isLogin, which compares the stored
 * expiry with the clock. initAccount should run before isLogin is first asked, or the account
 * reads as missing.
 */
package cn.com.galvevio.weibo;

import android.content.Context;

import cn.com.galvevio.audiobooks.db.AccountItem;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.http.SinaHttpClient;
import cn.com.galvevio.http.SinaHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Weibo account of this app: its login, kept in the database, and publishing a status with it.
 */
public class Weibo2Manager {
	/**
	 * Java system property with the Weibo server's address; without it the server on this
	 * machine.
	 */
	public static final String Server_Property = "weibo.server";
	/**
	 * Used when the property is absent.
	 */
	public static final String Server_Default = "http://localhost:8090";

	/**
	 * The one shared instance, created lazily under the class lock.
	 */
	private static Weibo2Manager weibo2Manager = null;

	/**
	 * Null until initAccount finds a stored account or login succeeds.
	 */
	private AccountItem account = null;
	private boolean accountChanged = false;

	public static synchronized Weibo2Manager getInstance() {
		if (weibo2Manager == null) {
			weibo2Manager = new Weibo2Manager();
		}
		return weibo2Manager;
	}

	private Weibo2Manager() {
	}

	private String getServer() {
		// Read on every request, so a change to the property applies to the next call.
		return System.getProperty(Server_Property, Server_Default);
	}

	/**
	 * Loads the stored account, if any.
	 */
	public void initAccount(Context context) {
		// Replaces whatever account is held in memory with the one the database returns for the
		// Weibo type.
		account = DBManager.getInstance().getAccountItem(context, AccountItem.Type.Weibo);
	}

	public AccountItem getAccount() {
		return account;
	}

	/**
	 * True while an account is stored and its token has not expired.
	 */
	public boolean isLogin() {
		if (account == null) {
			return false;
		}
		try {
			// expires_in holds an absolute time in milliseconds, as login writes it; a value that
			// doesn't parse counts as logged out.
			return System.currentTimeMillis() < Long.parseLong(account.getExpires_in());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True once after each login or logout, so a screen that asks learns of the change and the
	 * next question reads false again.
	 */
	public synchronized boolean isAccountChanged() {
		// Reads and clears the flag under one lock, so two callers never both see true for the
		// same change.
		boolean changed = accountChanged;
		accountChanged = false;
		return changed;
	}

	public synchronized void deleteAccount(Context context) {
		// Removes the stored account first, then the in-memory one.
		DBManager.getInstance().deleteAccountItem(context, AccountItem.Type.Weibo);
		account = null;
		accountChanged = true;
	}

	/**
	 * Exchanges the account and password for a token and stores the account (the password is not
	 * kept). Success, NetError, or the server's refusal status.
	 */
	public SinaHttpResponse login(Context context, String username, String password) {
		// Sends a form body; both values are encoded so characters such as & or = don't split
		// fields.
		SinaHttpResponse sinaRes = SinaHttpClient.post(getServer() + "/oauth2/access_token",
				"grant_type=password&username=" + SinaHttpClient.encode(username) + "&password="
						+ SinaHttpClient.encode(password));
		if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
			try {
				JSONObject jsonObj = new JSONObject(sinaRes.getJson());
				AccountItem item = new AccountItem();
				item.setType(AccountItem.Type.Weibo);
				// A reply missing any of these fields throws and leaves nothing stored.
				item.setUid(jsonObj.getString("uid"));
				item.setName(jsonObj.getString("screen_name"));
				// Stores an empty password, so the password the user typed is never written to the
				// database.
				item.setPassword("");
				item.setToken(jsonObj.getString("access_token"));
				// The server gives seconds to live: 7200 at now = 1,000,000 ms stores 1,000,000 +
				// 7,200,000 = 8,200,000.
				item.setExpires_in(String.valueOf(System.currentTimeMillis() + jsonObj.getLong("expires_in") * 1000));
				// Written to the database before memory changes, so a failure here leaves the old
				// in-memory state.
				DBManager.getInstance().updateAccountItem(context, item);
				// Both fields change under the lock that isAccountChanged and deleteAccount use.
				synchronized (this) {
					account = item;
					accountChanged = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Status 0 tells callers the reply was unusable; LoginWeiboActivity shows it as an
				// account or password error.
				return new SinaHttpResponse();
			}
		}
		return sinaRes;
	}

	/**
	 * Publishes text as a status of the logged-in account.
	 */
	public SinaHttpResponse publish(String text) {
		if (!isLogin()) {
			// Returned without contacting the server.
			return new SinaHttpResponse(SinaHttpResponse.NoLoginSina, null);
		}
		return SinaHttpClient.post(getServer() + "/statuses/update", "access_token="
				+ SinaHttpClient.encode(account.getToken()) + "&status=" + SinaHttpClient.encode(text));
	}
}
