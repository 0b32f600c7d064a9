/*
 * Stand-in, not app code: the book server. It answers the app's AudioBooksClient from
 * stubs/data/books.json: a zone's or category's books, a search over title, author (penname) and
 * publisher, one book's details with its volumes and chapters, covers, chapter audio (a WAV tone
 * as long as the chapter, honouring Range; VIP audio only for buyers, and as a download, asked for
 * with quality=high, in the encoded form that AudioBooksClient.decryptFile reverses) and the
 * newest app version with its package.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookServer {
	/** The same four bytes and key as AudioBooksClient.Vip_Magic and Vip_Key: a shared file format. */
	static final byte[] Vip_Magic = { 'S', 'V', 'I', 'P' };
	static final int Vip_Key = 0x5A;
	private static final int Sample_Rate = 8000;

	private final JSONObject data;
	private final SignIn signIn;
	private Billing billing;
	private volatile int audioRate = 0;

	BookServer(String json, SignIn signIn) {
		try {
			this.data = new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException("books.json", e);
		}
		this.signIn = signIn;
	}

	void setBilling(Billing billing) {
		this.billing = billing;
	}

	/** The data the server answers from; a test may change it. */
	public JSONObject data() {
		return data;
	}

	/** For tests: sends audio at most this many bytes a second, as a slow network would; 0 is no limit. */
	public void setAudioRate(int bytesPerSecond) {
		audioRate = bytesPerSecond;
	}

	void register(StubServer server) {
		server.route("/books/zone", (ex, p) -> replyList(ex, booksOfZone(p.get("id"))));
		server.route("/books/cate", (ex, p) -> replyList(ex, booksOfCategory(p.get("id"))));
		server.route("/books/search", (ex, p) -> replyList(ex, search(p.get("type"), p.get("key"))));
		server.route("/books/info", this::info);
		server.route("/covers/", this::cover);
		server.route("/audio", this::audio);
		server.route("/version", this::version);
		server.route("/packages/", this::pkg);
	}

	JSONObject book(String bookId) {
		JSONArray books = data.optJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (books.optJSONObject(i).optString("book_id").equals(bookId)) {
				return books.optJSONObject(i);
			}
		}
		return null;
	}

	private List<JSONObject> booksOfZone(String zoneId) {
		JSONArray ids = data.optJSONObject("zones").optJSONArray(String.valueOf(zoneId));
		if (ids == null) {
			return null;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject book = book(ids.optString(i));
			if (book != null) {
				list.add(book);
			}
		}
		return list;
	}

	private List<JSONObject> booksOfCategory(String cateId) {
		if (!data.optJSONObject("categories").has(String.valueOf(cateId))) {
			return null;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray books = data.optJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (books.optJSONObject(i).optString("cate_id").equals(cateId)) {
				list.add(books.optJSONObject(i));
			}
		}
		return list;
	}

	/** Books in which every word is found in one of the searched fields, ignoring case. */
	private List<JSONObject> search(String type, String key) {
		String[] fields = "title".equals(type) || "penname".equals(type) || "publisher".equals(type)
				? new String[] { type } : new String[] { "title", "penname", "publisher" };
		String[] words = key == null ? new String[0] : key.trim().toLowerCase(Locale.ROOT).split("\\s+");
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray books = data.optJSONArray("books");
		for (int i = 0; i < books.length() && words[0].length() > 0; i++) {
			JSONObject book = books.optJSONObject(i);
			boolean all = true;
			for (String word : words) {
				boolean found = false;
				for (String field : fields) {
					found |= book.optString(field).toLowerCase(Locale.ROOT).contains(word);
				}
				all &= found;
			}
			if (all) {
				list.add(book);
			}
		}
		return list;
	}

	/** A book as a list shows it: its id, title, chapter count and reciter. */
	private JSONObject simple(JSONObject book) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("book_id", book.optString("book_id"));
		o.put("title", book.optString("title"));
		o.put("chapter_amount", chapters(book).size());
		o.put("reciter_name", book.optString("reciter_name"));
		return o;
	}

	private void replyList(HttpExchange ex, List<JSONObject> books) throws IOException {
		try {
			if (books == null) {
				StubServer.replyText(ex, 404, "application/json", page(new JSONArray(), 1, "not found").toString());
				return;
			}
			JSONArray array = new JSONArray();
			for (JSONObject book : books) {
				array.put(simple(book));
			}
			StubServer.replyText(ex, 200, "application/json", page(array, 0, "ok").toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject page(JSONArray array, int code, String msg) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("encoding", "utf-8");
		o.put("language", "zh-cn");
		o.put("version", "1.0");
		o.put("total", array.length());
		o.put("start", 0);
		o.put("count", array.length());
		o.put("status", new JSONObject().put("code", code).put("msg", msg));
		o.put("data", array);
		return o;
	}

	private void info(HttpExchange ex, Map<String, String> p) throws IOException {
		try {
			JSONObject book = book(p.get("book_id"));
			if (book == null) {
				StubServer.replyText(ex, 404, "application/json", page(new JSONArray(), 1, "not found").toString());
				return;
			}
			JSONObject o = simple(book);
			for (String key : new String[] { "intro", "cate_id", "penname", "singleprice" }) {
				o.putOpt(key, book.opt(key));
			}
			o.put("cate_name", data.optJSONObject("categories").optString(book.optString("cate_id")));
			o.put("cover", StubServer.base(ex) + "/covers/" + book.optString("book_id") + ".png");
			boolean vip = false;
			for (JSONObject chapter : chapters(book)) {
				vip |= "Y".equals(chapter.optString("is_vip"));
			}
			o.put("is_vip", vip ? "Y" : "N");
			if (!"0".equals(p.get("volumes"))) {
				o.put("volumes", book.get("volumes"));
			}
			StubServer.replyText(ex, 200, "application/json", page(new JSONArray().put(o), 0, "ok").toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<JSONObject> chapters(JSONObject book) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray volumes = book.optJSONArray("volumes");
		for (int v = 0; volumes != null && v < volumes.length(); v++) {
			JSONArray chapters = volumes.optJSONObject(v).optJSONArray("chapters");
			for (int c = 0; chapters != null && c < chapters.length(); c++) {
				list.add(chapters.optJSONObject(c));
			}
		}
		return list;
	}

	private void cover(HttpExchange ex, Map<String, String> p) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/covers/".length());
		byte[] png;
		try {
			png = StubServer.readResourceBytes("covers/" + name.replaceAll("[^0-9A-Za-z_.]", ""));
		} catch (IOException e) {
			StubServer.replyText(ex, 404, "text/plain", "no cover");
			return;
		}
		StubServer.reply(ex, 200, "image/png", png);
	}

	/**
	 * A chapter's audio: 8 kHz 8-bit mono WAV as long as the chapter, a tone per chapter number.
	 * A VIP chapter goes only to an account that bought the book; its download (quality=high) comes
	 * encoded, its stream plain.
	 */
	private void audio(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject book = book(p.get("book_id"));
		List<JSONObject> chapters = book == null ? new ArrayList<JSONObject>() : chapters(book);
		int index = -1;
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).optString("chapter_id").equals(p.get("chapter_id"))) {
				index = i;
			}
		}
		if (index < 0) {
			StubServer.replyText(ex, 404, "text/plain", "no such chapter");
			return;
		}
		JSONObject chapter = chapters.get(index);
		boolean vip = "Y".equals(chapter.optString("is_vip"));
		if (vip) {
			String uid = signIn.uidOf(p.get("access_token"));
			if (uid == null || !uid.equals(p.get("uid")) || !billing.hasBought(uid, p.get("book_id"))) {
				StubServer.replyText(ex, 403, "text/plain", "VIP chapter: buy the book first");
				return;
			}
		}
		byte[] audio = wav(chapter.optInt("playtime_second", 1), 220 + 55 * index);
		boolean encoded = vip && "high".equals(p.get("quality"));
		if (encoded) {
			audio = encode(audio);
		}
		sendRange(ex, audio, encoded ? "application/octet-stream" : "audio/wav");
	}

	static byte[] wav(int seconds, int frequency) {
		int samples = seconds * Sample_Rate;
		byte[] wav = new byte[44 + samples];
		String header = "RIFF....WAVEfmt ";
		for (int i = 0; i < header.length(); i++) {
			wav[i] = (byte) header.charAt(i);
		}
		putInt(wav, 4, 36 + samples);
		putInt(wav, 16, 16);
		wav[20] = 1; // PCM
		wav[22] = 1; // mono
		putInt(wav, 24, Sample_Rate);
		putInt(wav, 28, Sample_Rate); // bytes per second
		wav[32] = 1; // block align
		wav[34] = 8; // bits per sample
		String data = "data";
		for (int i = 0; i < 4; i++) {
			wav[36 + i] = (byte) data.charAt(i);
		}
		putInt(wav, 40, samples);
		for (int i = 0; i < samples; i++) {
			wav[44 + i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * frequency * i / Sample_Rate));
		}
		return wav;
	}

	private static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	static byte[] encode(byte[] plain) {
		byte[] out = new byte[Vip_Magic.length + plain.length];
		System.arraycopy(Vip_Magic, 0, out, 0, Vip_Magic.length);
		for (int i = 0; i < plain.length; i++) {
			out[Vip_Magic.length + i] = (byte) (plain[i] ^ Vip_Key);
		}
		return out;
	}

	/** The whole body, or the part a "Range: bytes=a-b" header asks for. */
	private void sendRange(HttpExchange ex, byte[] body, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			sendAudio(ex, 200, type, body);
			return;
		}
		String[] ends = range.substring("bytes=".length()).split("-", -1);
		int from = Integer.parseInt(ends[0].trim());
		int to = ends[1].trim().isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(ends[1].trim()), body.length - 1);
		if (from >= body.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			StubServer.reply(ex, 416, type, new byte[0]);
			return;
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(body, from, part, 0, part.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		sendAudio(ex, 206, type, part);
	}

	private void sendAudio(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		int rate = audioRate;
		if (rate <= 0) {
			StubServer.reply(ex, code, type, body);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		int chunk = Math.max(1, rate / 10);
		for (int at = 0; at < body.length; at += chunk) {
			os.write(body, at, Math.min(chunk, body.length - at));
			os.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		os.close();
	}

	private void version(HttpExchange ex, Map<String, String> p) throws IOException {
		try {
			JSONObject v = data.getJSONObject("version");
			JSONObject o = new JSONObject();
			o.put("code", v.getInt("code"));
			o.put("name", v.getString("name"));
			o.put("url", StubServer.base(ex) + "/packages/audiobooks-" + v.getString("name") + ".apk");
			StubServer.replyText(ex, 200, "application/json", o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The package of the newest version: a zip whose one entry names that version. */
	private void pkg(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject v = data.optJSONObject("version");
		String name = "audiobooks-" + v.optString("name") + ".apk";
		if (!ex.getRequestURI().getPath().endsWith("/" + name)) {
			StubServer.replyText(ex, 404, "text/plain", "no such package");
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		ZipEntry entry = new ZipEntry("version.txt");
		entry.setTime(0); // a fixed time, so that each request gets the same bytes
		zip.putNextEntry(entry);
		zip.write(("versionCode=" + v.optInt("code") + "\nversionName=" + v.optString("name") + "\n")
				.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		StubServer.reply(ex, 200, "application/vnd.android.package-archive", bos.toByteArray());
	}
}
