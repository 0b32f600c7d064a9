/*
 * Plain holder for one row read by TableListHelper: the id, its JSON text and a stamp.
 */
package cn.com.galvevio.audiobooks.db;

public class TableListItem
{
    // 书籍ID
    private String book_id = null;

    // json
    private String json = null;

    // 时间
    private long stamp = 0;

    public String getBook_id()
    {
        return book_id;
    }

    public void setBook_id(String book_id)
    {
        this.book_id = book_id;
    }

    public String getJson()
    {
        return json;
    }

    public void setJson(String json)
    {
        this.json = json;
    }

    public long getStamp()
    {
        return stamp;
    }

    /**
     * Filled from the parsed text column; it stays 0 when parsing fails in TableListHelper.select.
     */
    public void setStamp(long stamp)
    {
        this.stamp = stamp;
    }
}
