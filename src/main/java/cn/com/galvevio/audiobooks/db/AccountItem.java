/*
 * A plain holder of one login with getters and setters only; every field starts null.
 * AudioBooksClient reads uid and token of the logged-in account to sign requests.
 */
package cn.com.galvevio.audiobooks.db;

/**
 * One stored login. expires_in holds the moment the token expires, in milliseconds as text.
 */
public class AccountItem {

	/**
	 * Weibo is the only kind of account.
	 */
	public enum Type {
		Weibo
	}

	private Type type = null;
	private String uid = null;
	private String name = null;
	private String password = null;
	private String token = null;
	/**
	 * Kept as text, so users must parse it before comparing it with a time.
	 */
	private String expires_in = null;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}
}
