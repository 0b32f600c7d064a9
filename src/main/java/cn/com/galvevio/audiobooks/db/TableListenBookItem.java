/*
 * A plain holder of one book's listening position, with a getter and a setter per column; num and
 * second together say where playback stopped.
 */
package cn.com.galvevio.audiobooks.db;

/**
 * One row of table_listenbook: the chapter (num, 1-based) and second a book was listened to, and
 * its chapter count.
 */
public class TableListenBookItem {
	private String book_id = null;
	private String name = null;
	/**
	 * Names the same chapter as num, by id rather than position.
	 */
	private String chapter_id = null;
	private int count = 0;
	private int num = 0;
	/**
	 * Offset in seconds within that chapter.
	 */
	private int second = 0;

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

	public String getChapter_id() {
		return chapter_id;
	}

	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}
}
