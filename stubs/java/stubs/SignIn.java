/*
 * Stand-in, not app code: the Weibo sign-in service, plainly. It accepts an account and password
 * from its own user list (stubs/data/users.json) and hands back a uid, screen name, token and
 * expiry; a wrong password is refused. It also takes a status published with a valid token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignIn {
	private static final int Expires_Seconds = 24 * 60 * 60;

	private final JSONArray users;
	private final Map<String, String> uidByToken = new ConcurrentHashMap<String, String>();
	private final Map<String, List<String>> statuses = new ConcurrentHashMap<String, List<String>>();

	SignIn(String json) {
		try {
			users = new JSONObject(json).getJSONArray("users");
		} catch (JSONException e) {
			throw new IllegalArgumentException("users.json", e);
		}
	}

	void register(StubServer server) {
		server.route("/oauth2/access_token", this::accessToken);
		server.route("/statuses/update", this::update);
	}

	/** The uid a live token belongs to, or null. */
	String uidOf(String token) {
		return token == null ? null : uidByToken.get(token);
	}

	/** The statuses published by uid, oldest first. */
	public List<String> statuses(String uid) {
		List<String> list = statuses.get(uid);
		return list == null ? new ArrayList<String>() : list;
	}

	private void accessToken(HttpExchange ex, Map<String, String> p) throws IOException {
		try {
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if (user.getString("username").equals(p.get("username"))
						&& user.getString("password").equals(p.get("password"))) {
					String token = UUID.randomUUID().toString();
					uidByToken.put(token, user.getString("uid"));
					JSONObject o = new JSONObject();
					o.put("access_token", token);
					o.put("expires_in", Expires_Seconds);
					o.put("uid", user.getString("uid"));
					o.put("screen_name", user.getString("screen_name"));
					StubServer.replyText(ex, 200, "application/json", o.toString());
					return;
				}
			}
			StubServer.replyText(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void update(HttpExchange ex, Map<String, String> p) throws IOException {
		String uid = uidOf(p.get("access_token"));
		String status = p.get("status");
		if (uid == null) {
			StubServer.replyText(ex, 401, "application/json", "{\"error\":\"invalid_access_token\"}");
		} else if (status == null || status.trim().isEmpty()) {
			StubServer.replyText(ex, 400, "application/json", "{\"error\":\"content is null\"}");
		} else {
			List<String> list = statuses.computeIfAbsent(uid, k -> new ArrayList<String>());
			synchronized (list) {
				list.add(status);
			}
			try {
				StubServer.replyText(ex, 200, "application/json",
						new JSONObject().put("id", list.size()).put("uid", uid).put("text", status).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
