/*
 * Turns the update server's JSON reply into a version record that UpdateAsyncTask compares with
 * the installed versionCode. A reply that doesn't parse, or has no package address, yields null,
 * and the task reads null the same way as a network failure.
 */
package cn.com.galvevio.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest version the server offers: its versionCode, versionName and package address.
 */
public class OnlineVersion {
	private int code = 0;
	private String name = null;
	private String url = null;

	/**
	 * Returns null when json does not parse or lacks the package address.
	 */
	public static OnlineVersion parse(String json) {
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				OnlineVersion version = new OnlineVersion();
				// A missing code reads as 0, which is never greater than an installed versionCode
				// of 0 or more, so no update is offered.
				version.code = jsonObj.optInt("code", 0);
				version.name = jsonObj.optString("name", null);
				version.url = jsonObj.optString("url", null);
				// A reply without "url" is dropped whole, so a version is never returned with
				// nothing to download.
				if (version.url != null) {
					return version;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
