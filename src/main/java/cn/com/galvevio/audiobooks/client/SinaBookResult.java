/*
 * Parses one list reply into paging data, a status and a list of SinaBook entries, each read in
 * either the short or detail form. Books are read only when the status code is 0. When a zone size
 * above 1 is given, a header entry carrying the zone name is put first, ahead of the books.
 */
package cn.com.galvevio.audiobooks.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaBookResult {	
	private BookStatus status = new BookStatus(1);		
	private String encoding = null;
	private String language = null;
	private String version = null;
	private int total = 0;
	private int start = 0;
	private int count = 0;
	private List<SinaBook> bookList = null;
	
	private int tonZoneSize = 0;
	private String topZoneName = null;
	
	public SinaBookResult(String json) {
		init(json, SinaBook.BookType.Simple);
	}
	
	//适合主题
	public SinaBookResult(String json, int tonZoneSize, String topZoneName) {
		// Both zone fields are set before init, because setSinaBookList reads them to decide on
		// the header entry.
		this.tonZoneSize = tonZoneSize;
		this.topZoneName = topZoneName;
		init(json, SinaBook.BookType.Simple);
	}	
	
	//适合书籍详情
	public SinaBookResult(String json, SinaBook.BookType bookType) {
		init(json, bookType);
	}
	
	private void init(String json, SinaBook.BookType bookType) {
		if (json != null) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					// optString without a fallback gives an empty string for a missing key.
					this.setEncoding(jsonObj.optString("encoding"));			
					this.setLanguage(jsonObj.optString("language"));	
					this.setVersion(jsonObj.optString("version"));			
					// getInt throws when total, start or count is missing or not a number; the
					// catch then leaves status at its default and bookList null, though encoding,
					// language and version are already set.
					this.setTotal(jsonObj.getInt("total"));		
					this.setStart(jsonObj.getInt("start"));		
					this.setCount(jsonObj.getInt("count"));	
					
					this.status = new BookStatus(jsonObj.optJSONObject("status"));
					if (this.status.getCode() == 0) {
						this.setSinaBookList(jsonObj.optJSONArray("data"), bookType);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	
	private void setSinaBookList(JSONArray jsonArray, SinaBook.BookType bookType) {
		if (jsonArray == null) {
			return;
		}		
		// bookList stays null when data is absent or the status is not 0, but becomes a list,
		// possibly empty, once a data array exists.
		bookList = new ArrayList<SinaBook>();
		// E.g. tonZoneSize 2 with 10 parsable items gives 11 entries, the first with isBook false;
		// tonZoneSize 0 or 1 gives just the 10.
		if (tonZoneSize > 1) {	//大于1，认为有图标区
			SinaBook iconBook = new SinaBook(false, topZoneName);
			bookList.add(iconBook);
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			SinaBook currBook = new SinaBook().parserItem(jsonArray.optJSONObject(i),
					bookType);
			if (currBook != null) {
				bookList.add(currBook);
			}
		}
	}

	public List<SinaBook> getBookList() {
		return bookList;
	}

	public void setBookList(List<SinaBook> bookList) {
		this.bookList = bookList;
	}

	public BookStatus getStatus() {
		return status;
	}

	public void setStatus(BookStatus status) {
		this.status = status;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
