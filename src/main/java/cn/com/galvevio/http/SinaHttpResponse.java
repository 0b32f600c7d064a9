/*
 * Holds the result of one HTTP call, built by SinaHttpClient or Weibo2Manager, so that callers can
 * compare its status with the constants below before reading the body.
 */
package cn.com.galvevio.http;

/**
 * Outcome of one request: the HTTP status code of the reply (Success is 200), or NetError when no
 * reply came, or NoLoginSina when the request needs a Weibo login that is missing; plus the body.
 */
public class SinaHttpResponse {
	public static final int Success = 200;
	public static final int NetError = -1;
	public static final int NoLoginSina = -2;

	/**
	 * 0 until a request has been made, so a new response never reads as Success.
	 */
	private int statusCode = 0;
	/**
	 * Stays null for a response with no body, such as NoLoginSina or one made with the empty
	 * constructor.
	 */
	private String json = null;

	/**
	 * Gives status 0, which callers such as LoginWeiboActivity treat as neither success nor a
	 * network failure.
	 */
	public SinaHttpResponse() {
	}

	public SinaHttpResponse(int statusCode, String json) {
		this.statusCode = statusCode;
		this.json = json;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getJson() {
		return json;
	}
}
