/*
 * Holds a category's name and id read from one JSON object, and derives a table key by joining the
 * class's simple name and the id.
 */
package cn.com.galvevio.audiobooks.ext;

import cn.com.galvevio.audiobooks.db.TableInterface;

import org.json.JSONObject;

public class Category implements TableInterface {

	private String name = null;

	private String id = null;

	public Category() {

	}

	public Category(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Fills this instance and returns it only when both name and id were present; otherwise
	 * returns null.
	 */
	public Category parserItem(JSONObject jsonObject) {
		if (jsonObject != null) {
			name = jsonObject.optString("name", null);
			id = jsonObject.optString("id", null);
			if (name != null && id != null) {
				return this;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getTableId() {
		if (id != null) {
			return getClass().getSimpleName() + "_" + id;
		}
		return null;
	}

}
