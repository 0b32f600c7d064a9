/*
 * Builds the server's request URLs from the server property, which is read on every call, and
 * hands them to SinaHttpClient. Calls that need an account append uid and access_token from
 * Weibo2Manager. When nobody is logged in, checkIsBuy, pay and getBalance return a NoLoginSina
 * response without sending a request, while getAudioURL just leaves the account out. decryptFile
 * is local and touches no network.
 */
package cn.com.galvevio.audiobooks.client;

import cn.com.galvevio.audiobooks.db.AccountItem;
import cn.com.galvevio.audiobooks.ext.Category;
import cn.com.galvevio.audiobooks.ext.TopZone;
import cn.com.galvevio.http.SinaHttpClient;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.weibo.Weibo2Manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The book server's client: book lists, search, details, purchases, the balance, the newest app
 * version and chapter audio. Every call returns a response, never null.
 */
public class AudioBooksClient {
	/**
	 * Java system property with the server's address; without it the server on this machine.
	 */
	public static final String Server_Property = "audiobooks.server";
	/**
	 * Used when the system property is unset.
	 */
	public static final String Server_Default = "http://localhost:8090";

	/**
	 * Downloaded VIP audio is stored as these four bytes followed by the audio with every byte
	 * XORed with Vip_Key; decryptFile turns it back into plain audio.
	 */
	public static final byte[] Vip_Magic = { 'S', 'V', 'I', 'P' };
	/**
	 * XOR is its own inverse: 0x00 stored as 0x5A comes back as 0x00.
	 */
	public static final int Vip_Key = 0x5A;

	private static AudioBooksClient audioBooksClient = null;

	/**
	 * Synchronized so that two threads calling it for the first time cannot create two instances.
	 */
	public static synchronized AudioBooksClient getInstance() {
		if (audioBooksClient == null) {
			audioBooksClient = new AudioBooksClient();
		}
		return audioBooksClient;
	}

	private AudioBooksClient() {
	}

	private String getServer() {
		return System.getProperty(Server_Property, Server_Default);
	}

	private static String encode(String value) {
		// A null value is encoded as an empty string.
		return SinaHttpClient.encode(value);
	}

	/**
	 * uid and access_token of the logged-in Weibo account, or null when nobody is logged in.
	 */
	private String getAuthParams() {
		if (!Weibo2Manager.getInstance().isLogin()) {
			return null;
		}
		AccountItem account = Weibo2Manager.getInstance().getAccount();
		// Both parts are URL-encoded; a uid of "12 3" becomes "12+3".
		return "uid=" + encode(account.getUid()) + "&access_token=" + encode(account.getToken());
	}

	public SinaHttpResponse getTopZoneBooks(TopZone topZone) {
		return SinaHttpClient.get(getServer() + "/books/zone?id=" + encode(topZone.getId()));
	}

	public SinaHttpResponse getCateBooks(Category category) {
		return SinaHttpClient.get(getServer() + "/books/cate?id=" + encode(category.getId()));
	}

	/**
	 * Matches the words against title, author and publisher.
	 */
	public SinaHttpResponse searchBooks(String keys) {
		// The search type is always "all".
		return SinaHttpClient.get(getServer() + "/books/search?type=" + SearchType.all.name() + "&key="
				+ encode(keys));
	}

	public SinaHttpResponse getBookInfo(String book_id, boolean withVolumes) {
		// withVolumes becomes volumes=1 or volumes=0.
		return SinaHttpClient.get(getServer() + "/books/info?book_id=" + encode(book_id) + "&volumes="
				+ (withVolumes ? 1 : 0));
	}

	public SinaHttpResponse checkIsBuy(String book_id) {
		String auth = getAuthParams();
		if (auth == null) {
			// No request is sent; the caller sees code NoLoginSina and a null body.
			return new SinaHttpResponse(SinaHttpResponse.NoLoginSina, null);
		}
		return SinaHttpClient.get(getServer() + "/pay/checkbuy?book_id=" + encode(book_id) + "&" + auth);
	}

	public SinaHttpResponse pay(String book_id) {
		String auth = getAuthParams();
		if (auth == null) {
			return new SinaHttpResponse(SinaHttpResponse.NoLoginSina, null);
		}
		// Sent as a form POST body, not in the query.
		return SinaHttpClient.post(getServer() + "/pay/pay", "book_id=" + encode(book_id) + "&" + auth);
	}

	/**
	 * The body is the balance in U币 as a plain number.
	 */
	public SinaHttpResponse getBalance() {
		String auth = getAuthParams();
		if (auth == null) {
			return new SinaHttpResponse(SinaHttpResponse.NoLoginSina, null);
		}
		return SinaHttpClient.get(getServer() + "/pay/balance?" + auth);
	}

	public SinaHttpResponse getOnlineVersion() {
		return SinaHttpClient.get(getServer() + "/version");
	}

	/**
	 * A VIP chapter's address carries the logged-in account, since the server gives VIP audio
	 * only to buyers. justHigh asks for the high quality only.
	 */
	public String getAudioURL(String book_id, String chapter_id, boolean isVip, boolean justHigh) {
		StringBuilder sb = new StringBuilder(getServer()).append("/audio?book_id=").append(encode(book_id))
				.append("&chapter_id=").append(encode(chapter_id))
				.append("&quality=").append(justHigh ? "high" : "any");
		String auth = getAuthParams();
		// A non-VIP chapter never carries the account, and a VIP chapter requested while nobody is
		// logged in gets a URL without it.
		if (isVip && auth != null) {
			sb.append("&").append(auth);
		}
		return sb.toString();
	}

	/**
	 * Turns a downloaded VIP file (see Vip_Magic) at src into plain audio at dest.
	 */
	public void decryptFile(String src, String dest) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(src));
		try {
			for (byte b : Vip_Magic) {
				// read returns -1 on a file shorter than four bytes, which mismatches, so such a
				// file is rejected too.
				if (is.read() != b) {
					throw new IOException("not a VIP audio file: " + src);
				}
			}
			// dest is opened only after the magic check passes, so a rejected file never creates
			// or truncates dest.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
			try {
				int c;
				while ((c = is.read()) != -1) {
					// write keeps the low 8 bits of the XORed value.
					os.write(c ^ Vip_Key);
				}
			} finally {
				// Closing here runs even when reading fails midway; dest then holds the bytes
				// written so far.
				os.close();
			}
		} finally {
			is.close();
		}
	}
}
