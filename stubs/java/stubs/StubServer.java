/*
 * Stand-in, not app code: one small HTTP server on this machine that replaces the servers the app
 * talks to. It hosts the book server (BookServer), the Weibo sign-in service (SignIn) and the
 * billing service (Billing), each answering from its data under stubs/data.
 * Run on its own: mvn -q test-compile exec:java -Dexec.mainClass=stubs.StubServer [-Dexec.args=8090]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SignIn signIn;
	private final Billing billing;
	private final BookServer books;

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		signIn = new SignIn(readResource("users.json"));
		books = new BookServer(readResource("books.json"), signIn);
		billing = new Billing(signIn, books);
		books.setBilling(billing);
		signIn.register(this);
		billing.register(this);
		books.register(this);
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Starts the server; port 0 takes a free one.
	 */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private boolean stopped = false;

	/** Stops answering; a second call does nothing. */
	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			server.stop(0);
			executor.shutdownNow();
		}
	}

	public BookServer books() {
		return books;
	}

	public SignIn signIn() {
		return signIn;
	}

	public Billing billing() {
		return billing;
	}

	/** Answers one request, given its query and form parameters. */
	interface Handler {
		void handle(HttpExchange exchange, Map<String, String> params) throws IOException;
	}

	void route(String path, final Handler handler) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handler.handle(exchange, params(exchange));
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** Query parameters, plus the form body of a POST. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(exchange.getRequestMethod())) {
			parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parse(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	static void replyText(HttpExchange exchange, int code, String type, String text) throws IOException {
		reply(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** The address the client used to reach this server, for links in answers. */
	static String base(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}

	/** A data file of stubs/data, which the build copies to the class path under stubs/. */
	static byte[] readResourceBytes(String name) throws IOException {
		InputStream is = StubServer.class.getResourceAsStream("/stubs/" + name);
		if (is == null) {
			throw new IOException("missing stub data: " + name);
		}
		return readAll(is);
	}

	static String readResource(String name) throws IOException {
		return new String(readResourceBytes(name), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		StubServer stub = start(port);
		System.out.println("Stand-in servers at " + stub.url() + " (book server, Weibo sign-in, billing); Ctrl-C stops.");
		Thread.currentThread().join();
	}
}
