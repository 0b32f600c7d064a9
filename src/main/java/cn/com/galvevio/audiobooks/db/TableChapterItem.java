/*
 * Holds one downloaded chapter's record as it is read from or written to the chapter table. It
 * moves between components as a Serializable Intent extra in DBManager's change broadcasts, and it
 * sorts by chapter number. It also builds a key from the book and chapter ids and asks the shared
 * AudioBooksClient for the chapter's audio URL.
 */
package cn.com.galvevio.audiobooks.db;

import cn.com.galvevio.audiobooks.client.AudioBooksClient;

import java.io.Serializable;

public class TableChapterItem implements Serializable, Comparable<TableChapterItem> {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -4025052253997191590L;

    private String key = null;

    private String book_id = null;
    private String chapter_id = null;
    private int num = 0;
    /**
     * New items start in the Normal state, value 0.
     */
    private int status = FileStatus.Normal;
    private int progress = 0;

    private String json = null;
    private boolean isVip = false;
    private long stamp = 0;
    /**
     * Not read or written by TableChapterHelper, so items loaded from the table always start
     * unselected.
     */
    private boolean isSelected = false;

    /**
     * Returns book_id + "_" + chapter_id when both ids are non-null and non-empty, for example
     * "12" and "345" give "12_345"; otherwise it falls back to the key field.
     */
    public String getKey() {
        return book_id != null && chapter_id != null && !"".equalsIgnoreCase(book_id) &&
                !"".equalsIgnoreCase(chapter_id) ? book_id + "_" + chapter_id : key;
    }

    /**
     * Passes the ids, the vip flag and justHigh to the shared AudioBooksClient instance, which
     * builds the URL.
     */
    public String getUrl(boolean justHigh) {
        return AudioBooksClient.getInstance().getAudioURL(book_id, chapter_id, isVip, justHigh);
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public long getStamp() {
        return stamp;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean isVip) {
        this.isVip = isVip;
    }

    /**
     * Used when reading the 0/1 column; any nonzero value counts as vip.
     */
    public void setVip(int isVip) {
        if (isVip == 0) {
            this.isVip = false;
        } else {
            this.isVip = true;
        }
    }

    /**
     * Orders ascending by num, so chapters 3 and 7 compare as -1; equal numbers give 0 whatever
     * the ids are.
     */
    @Override
    public int compareTo(TableChapterItem item) {
        int ret = 0;
        int nextnum = item.getNum();
        if (this.num > nextnum) {
            ret = 1;
        } else if (this.num < nextnum) {
            ret = -1;
        } else {
            ret = 0;
        }
        return ret;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
