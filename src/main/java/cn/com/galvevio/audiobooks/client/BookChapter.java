/*
 * A chapter parsed by parserItem from one JSON object of a server reply, which rejects objects
 * without chapter_id. Its download state lives in a TableChapterItem. The caller may attach a
 * stored row with setTableChapterItem; otherwise one is built from the parsed fields on first use,
 * so getStatus of a chapter with no stored row reports Normal.
 */
package cn.com.galvevio.audiobooks.client;

import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One chapter of a volume. Serializable, because the player service receives the chapter list in
 * an Intent.
 */
public class BookChapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String book_id = null;
	private String bookName = null;
	private String chapter_id = null;
	/**
	 * 1-based position in its volume.
	 */
	private int num = 0;
	/**
	 * Seconds; 0 when the key is missing.
	 */
	private int playtime_second = 0;
	private boolean is_vip = false;
	private boolean isSelected = false;
	/**
	 * The chapter's download row, or a new one in status Normal when it has none.
	 */
	private TableChapterItem tableChapterItem = null;

	/**
	 * Returns this, or null when the object is null or has no chapter_id.
	 */
	public BookChapter parserItem(JSONObject jsonObj, String book_id, String bookName, int index) {
		if (jsonObj != null) {
			this.book_id = book_id;
			this.bookName = bookName;
			this.num = index;
			this.chapter_id = jsonObj.optString("chapter_id", null);
			this.playtime_second = jsonObj.optInt("playtime_second", 0);
			// True only for "Y" in any case; a missing key or any other value gives false.
			this.is_vip = YN.Y.name().equalsIgnoreCase(jsonObj.optString("is_vip", null));
			// On a null return the fields have still been overwritten.
			if (chapter_id != null) {
				return this;
			}
		}
		return null;
	}

	public String getBook_id() {
		return book_id;
	}

	public String getChapter_id() {
		return chapter_id;
	}

	public int getNum() {
		return num;
	}

	public String getBookName() {
		return bookName;
	}

	public int getPlaytime_second() {
		return playtime_second;
	}

	public boolean isIs_vip() {
		return is_vip;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getStatus() {
		return getTableChapterItem().getStatus();
	}

	public TableChapterItem getTableChapterItem() {
		// Built once from the fields as they are at that moment, and then kept.
		if (tableChapterItem == null) {
			tableChapterItem = new TableChapterItem();
			tableChapterItem.setBook_id(book_id);
			tableChapterItem.setChapter_id(chapter_id);
			tableChapterItem.setNum(num);
			tableChapterItem.setVip(is_vip);
			tableChapterItem.setStatus(FileStatus.Normal);
		}
		return tableChapterItem;
	}

	public void setTableChapterItem(TableChapterItem tableChapterItem) {
		this.tableChapterItem = tableChapterItem;
	}
}
