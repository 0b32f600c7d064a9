/*
 * Keeps listening progress per book in table_listenbook: name, chapter_id and the count, num and
 * second integers, keyed by book_id. It extends TableHelper, so openWritableDatabase must succeed
 * before any query, and each method goes through the inherited mDb. update is an upsert that
 * probes the key with select, then rewrites or inserts the row. A second overload unpacks a
 * TableListenBookItem into the same path. Unlike the download helper, no stamp is stored, and all
 * numbers are written as plain integers.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TableListenBookHelper extends TableHelper
{
    /**
     * Fixed table name used by every method.
     */
    private String tableName = "table_listenbook";

    public TableListenBookHelper()
    {
    }

    /**
     * Returns null only when opening threw. With a null context it returns this with no database
     * open.
     */
    public TableListenBookHelper openWritableDatabase(Context context, int flags)
    {
        TableHelper tableHelper = super.openWritableDatabase(context, tableName, flags);
        if (tableHelper == null)
        {
            return null;
        }
        return this;
    }

    public long insert(String book_id, String name, String chapter_id, int count, int num, int second)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put("book_id", book_id);
        initialValues.put("name", name);
        initialValues.put("chapter_id", chapter_id);
        initialValues.put("count", count);
        initialValues.put("num", num);
        initialValues.put("second", second);

        return super.insert(tableName, initialValues);
    }

    public int update(String book_id, String name, String chapter_id, int count, int num, int second)
    {
        int rc = -1;

        // A null book_id becomes the quoted text 'null' here, so the probe looks for that literal
        // key.
        String where = "book_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        Cursor cursor = super.select(tableName, null, where);
        // The result is the updated row count when the key exists; otherwise it is the new row id
        // from insert cast to int. -1 signals failure in either branch.
        if (cursor != null && cursor.getCount() > 0)
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put("book_id", book_id);
            initialValues.put("name", name);
            initialValues.put("chapter_id", chapter_id);
            initialValues.put("count", count);
            initialValues.put("num", num);
            initialValues.put("second", second);
            rc = super.update(tableName, initialValues, where);
        }
        else
        {
            rc = (int) this.insert(book_id, name, chapter_id, count, num, second);
        }

        // Closed only after the branch, because the cursor served only as the existence check.
        if (cursor != null)
        {
            cursor.close();
        }
        return rc;
    }

    /**
     * Null input returns -1 without touching the database; otherwise each field is passed into the
     * six-argument update.
     */
    public int update(TableListenBookItem tableListenBookItem)
    {
        if (tableListenBookItem == null)
        {
            return -1;
        }

        return update(tableListenBookItem.getBook_id(),
                tableListenBookItem.getName(), tableListenBookItem.getChapter_id(),
                tableListenBookItem.getCount(), tableListenBookItem.getNum(),
                tableListenBookItem.getSecond());
    }

    public TableListenBookItem select(String book_id)
    {
        TableListenBookItem rc = null;

        String where = "book_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        Cursor cursor = super.select(tableName, null, where);

        if (cursor != null)
        {
            // Only the first matching row is read. Null is returned when there is no match or the
            // query failed.
            if (cursor.moveToFirst())
            {
                rc = new TableListenBookItem();
                rc.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
                rc.setName(cursor.getString(cursor.getColumnIndex("name")));
                rc.setChapter_id(cursor.getString(cursor.getColumnIndex("chapter_id")));
                rc.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                rc.setNum(cursor.getInt(cursor.getColumnIndex("num")));
                rc.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
            }
            cursor.close();
        }

        return rc;
    }

    /**
     * Returns null rather than an empty list when the table is empty or the query fails.
     */
    public List<TableListenBookItem> selectALL()
    {
        List<TableListenBookItem> rc = null;
        // The read runs inside a transaction on mDb, begun here and ended below whether or not a
        // cursor came back.
        super.beginTransaction();
        Cursor cursor = super.selectALL(tableName, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                rc = new ArrayList<TableListenBookItem>();
                do
                {
                    TableListenBookItem tableListenBookItem = new TableListenBookItem();
                    tableListenBookItem.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
                    tableListenBookItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                    tableListenBookItem.setChapter_id(cursor.getString(cursor.getColumnIndex("chapter_id")));
                    tableListenBookItem.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                    tableListenBookItem.setNum(cursor.getInt(cursor.getColumnIndex("num")));
                    tableListenBookItem.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                    rc.add(tableListenBookItem);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        super.endTransaction();

        return rc;
    }

    public int delete(String book_id)
    {
        // A null id returns -1 up front, whereas the other helpers would match the text 'null'.
        if (book_id == null)
        {
            return -1;
        }
        else
        {
            String where = "book_id=" + DatabaseUtils.sqlEscapeString(book_id);
            return super.delete(tableName, where);
        }

    }

    /**
     * Removes every row and returns how many were deleted, or 0 when no database is open.
     */
    public int deleteAll()
    {
        return super.deleteAll(tableName);
    }
}
