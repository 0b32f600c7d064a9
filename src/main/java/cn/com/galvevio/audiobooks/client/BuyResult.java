/*
 * Reads the status object from the result section of a purchase reply; when the json is null,
 * unparsable or lacks result, status keeps its default BookStatus built from 1.
 */
package cn.com.galvevio.audiobooks.client;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyResult {
	private BookStatus status = new BookStatus(1);
	
	public BuyResult(String json) {
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					jsonObj = jsonObj.optJSONObject("result");
					if (jsonObj != null) {
						this.setStatus(new BookStatus(jsonObj.optJSONObject("status")));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public BookStatus getStatus() {
		return status;
	}

	public void setStatus(BookStatus status) {
		this.status = status;
	}
}
