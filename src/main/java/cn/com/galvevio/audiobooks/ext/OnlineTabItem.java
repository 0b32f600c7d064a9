/*
 * Builds one online tab from a JSON object: a name plus optional lists of zones and categories.
 * Each entry is parsed by TopZone or Category, and entries whose parse returns null are skipped.
 */
package cn.com.galvevio.audiobooks.ext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineTabItem extends TabItem {

	private List<TopZone> zoneList = null;

	private List<Category> cateList = null;

	/**
	 * Returns this when a name is present and at least one list was built. A non-empty array whose
	 * entries all fail still leaves an empty list, and that list counts.
	 */
	public OnlineTabItem parseItem(JSONObject jsonObject) {
		if (jsonObject != null) {

			setName(jsonObject.optString("name", null));
			setZoneList(jsonObject.optJSONArray("zonelist"));
			setCateList(jsonObject.optJSONArray("catelist"));

			if ((zoneList != null || cateList != null) && getName() != null) {
				return this;
			}

		}
		return null;
	}

	/**
	 * A missing or empty array leaves the list untouched, which is null on a fresh item.
	 */
	private void setZoneList(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			zoneList = new ArrayList<TopZone>();
			for (int i = 0; i < jsonArray.length(); i++) {
				TopZone tmpItem = new TopZone().parserItem(jsonArray.optJSONObject(i));
				if (tmpItem != null) {
					zoneList.add(tmpItem);
				}

			}
		}
	}

	private void setCateList(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			cateList = new ArrayList<Category>();
			for (int i = 0; i < jsonArray.length(); i++) {
				Category tmpItem = new Category().parserItem(jsonArray.optJSONObject(i));
				if (tmpItem != null) {
					cateList.add(tmpItem);
				}
			}
		}
	}

	public List<TopZone> getZoneList() {
		return zoneList;
	}

	public void setZoneList(List<TopZone> zoneList) {
		this.zoneList = zoneList;
	}

	public List<Category> getCateList() {
		return cateList;
	}

	public void setCateList(List<Category> cateList) {
		this.cateList = cateList;
	}

}
