/*
 * Reads the online_tabs.json asset as a JSON array and turns each element into an OnlineTabItem,
 * dropping elements that fail to parse.
 */
package cn.com.galvevio.audiobooks.ext;

import android.content.Context;

import cn.com.galvevio.utils.SinaUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnlineTabParser {

	/**
	 * Returns null for a null context, a missing asset string, an empty array or malformed JSON;
	 * otherwise returns a list that may be empty.
	 */
	public List<OnlineTabItem> getOnlineTabs(Context context) {
		List<OnlineTabItem> itemList = null;
		if (context != null) {
			String jsonStr = SinaUtils.getStringFromAssets(context, "online_tabs.json", null);
			if (jsonStr != null) {

				try {
					JSONArray jsonArray = new JSONArray(jsonStr);
					if (jsonArray != null && jsonArray.length() > 0) {
						itemList = new ArrayList<OnlineTabItem>();

						for (int i = 0; i < jsonArray.length(); i++) {
							OnlineTabItem tmpItem = new OnlineTabItem().parseItem(jsonArray.optJSONObject(i));
							if (tmpItem != null) {
								itemList.add(tmpItem);
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return itemList;
	}

}
