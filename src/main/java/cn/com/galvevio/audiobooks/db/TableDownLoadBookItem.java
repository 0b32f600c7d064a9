/*
 * A plain holder of one downloaded book, with its id, name, chapter count and stamp; downloadNum
 * is set separately once the chapter rows have been counted.
 */
package cn.com.galvevio.audiobooks.db;

/**
 * One row of table_downloadbook; downloadNum is not stored but counted from the chapter rows.
 */
public class TableDownLoadBookItem {
	private String book_id = null;
	private String name = null;
	private int count = 0;
	private long stamp = 0;
	/**
	 * 0 until the caller sets it.
	 */
	private int downloadNum = 0;

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public int getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(int downloadNum) {
		this.downloadNum = downloadNum;
	}
}
