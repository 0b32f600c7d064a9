/*
 * Parses a reply that says whether the book was bought, taking the status from the result section
 * and reading data only when the status code is 0.
 */
package cn.com.galvevio.audiobooks.client;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBuyResult {
	private BookStatus status = new BookStatus(1);
	private boolean isBuy = false;
	
	public CheckBuyResult(String json) {
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					jsonObj = jsonObj.optJSONObject("result");
					if (jsonObj != null) {
						this.setStatus(new BookStatus(jsonObj.optJSONObject("status")));
						if (this.getStatus().getCode() == 0) {
							this.setBuy(jsonObj.optJSONObject("data"));	
						}	
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setBuy(JSONObject jsonObj) {
		if (jsonObj != null) {
			// A missing hasBought falls back to -1; only exactly 1 sets isBuy, so any other value,
			// a nonzero status or a parse error leaves it false.
			int i = jsonObj.optInt("hasBought", -1);
			if (i == 1) {
				this.isBuy = true;
			}
		}
	}
	
	public BookStatus getStatus() {
		return status;
	}
	public void setStatus(BookStatus status) {
		this.status = status;
	}
	public boolean isBuy() {
		return isBuy;
	}
	public void setBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}
}
