/*
 * get and post both go through execute, which opens a connection with 15 s timeouts, writes the
 * form body if there is one, and reads the whole reply as UTF-8. execute always returns a
 * response: the HTTP status with its body, or NetError with a null body on an IOException.
 * download uses the same open but streams the body to a file. Every connection is disconnected in
 * finally, and the class keeps no state.
 */
package cn.com.galvevio.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP calls shared by the server clients: a GET or form POST read as UTF-8 text, and a GET
 * saved to a file.
 */
public class SinaHttpClient {
	/**
	 * Milliseconds, applied to both connecting and reading: 15000 each.
	 */
	private static final int Timeout = 15 * 1000;

	public static SinaHttpResponse get(String url) {
		return execute(url, null);
	}

	/**
	 * form is an already encoded "a=1&b=2" body.
	 */
	public static SinaHttpResponse post(String url, String form) {
		return execute(url, form);
	}

	private static SinaHttpResponse execute(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			// A null form means GET; any non-null form, even an empty one, means POST.
			if (form != null) {
				// These settings must come before getOutputStream, which connects.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			// getResponseCode sends the request and reads the status line.
			int code = conn.getResponseCode();
			// Codes 400 and above are read from the error stream, which can be null when there is
			// no body; body then stays null.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = null;
			if (is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				copy(is, bos);
				body = bos.toString("UTF-8");
			}
			// HTTP errors do not throw: a 404 comes back as code 404 with the server's body.
			return new SinaHttpResponse(code, body);
		} catch (IOException e) {
			e.printStackTrace();
			// A timeout or an unreachable server comes back as NetError.
			return new SinaHttpResponse(SinaHttpResponse.NetError, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Writes the body of a 200 reply to file through a temporary file, so a broken transfer never
	 * leaves a partial file under the final name.
	 */
	public static boolean download(String url, File file) {
		HttpURLConnection conn = null;
		// The temporary file sits next to the target, so renameTo only renames within one folder.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			conn = open(url);
			// Any code other than 200, including 206, returns false without creating a file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				copy(conn.getInputStream(), fos);
			} finally {
				fos.close();
			}
			// When the rename fails, false is returned and the temporary file stays.
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			// Removes the partial temporary file after a broken transfer.
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String encode(String value) {
		try {
			// null is encoded as an empty string, and spaces become "+".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch does not run in practice.
			throw new IllegalStateException(e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Timeout);
		conn.setReadTimeout(Timeout);
		return conn;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		// Copies in 8 KB chunks.
		byte[] buffer = new byte[8 * 1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		// Only the input is closed here; the caller still owns and closes the output.
		is.close();
	}
}
