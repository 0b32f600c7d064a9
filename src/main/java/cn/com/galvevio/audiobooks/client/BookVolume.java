/*
 * Builds a volume from one JSON object, reading its id, title and intro and turning its chapters
 * array into BookChapter objects, each given the owning book's id and name plus its position. A
 * volume only counts as parsed when the chapters array exists.
 */
package cn.com.galvevio.audiobooks.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookVolume {
	
	private String id = null;
	private String title = null;
	private String intro = null;
	
	private List<BookChapter> chapterList = null;
	
	public BookVolume() {
		
	}
	
	/**
	 * Returns this filled-in instance, or null when jsonObj is null or has no chapters array; an
	 * empty array still yields a volume with an empty list.
	 */
	public BookVolume parserItem(JSONObject jsonObj, String book_id, String bookName) {
		if (jsonObj != null) {			
			setId(jsonObj.optString("volume_id", null));
			setTitle(jsonObj.optString("volume_title", null));
			setIntro(jsonObj.optString("volume_intro", null));
			setChapterList(jsonObj.optJSONArray("chapters"), book_id, bookName);
			if (chapterList != null) {
				return this;
			}
		}	
		return null;
	}
	
	private void setChapterList(JSONArray jsonArray, String book_id, String bookName) {
		if (jsonArray != null) {
			chapterList = new ArrayList<BookChapter>();
			int index = -1;
			for (int i = 0; i < jsonArray.length(); i++) {
				// Index is the 1-based array position, so skipped entries still use up a number:
				// if the second item parses to null, the third chapter still gets 3.
				index = i + 1;
				BookChapter currtChapter = new BookChapter().parserItem(jsonArray.optJSONObject(i), 
						book_id, bookName, index);
				if (currtChapter != null) {
					chapterList.add(currtChapter);
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public List<BookChapter> getChapterList() {
		return chapterList;
	}

	public void setChapterList(List<BookChapter> chapterList) {
		this.chapterList = chapterList;
	}
}
