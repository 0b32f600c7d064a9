/*
 * Holds a status code, either given directly or read from a reply object's "code" and "msg"; only
 * code 0 counts as success.
 */
package cn.com.galvevio.audiobooks.client;

import org.json.JSONObject;

/**
 * The status part of a server reply: code 0 means success, and msg is the text for the user.
 */
public class BookStatus {
	/**
	 * Starts at 1, so a status that was never read means failure.
	 */
	private int code = 1;
	private String resMsg = null;

	public BookStatus(int code) {
		this.code = code;
	}

	/**
	 * A null object or a missing "code" leaves code 1, which is not success.
	 */
	public BookStatus(JSONObject jsonObj) {
		if (jsonObj != null) {
			code = jsonObj.optInt("code", 1);
			resMsg = jsonObj.optString("msg", null);
		}
	}

	public int getCode() {
		return code;
	}

	public String getResMsg() {
		return resMsg;
	}
}
