/*
 * Maps download records in table_downloadbook to TableDownLoadBookItem objects, keyed by book_id,
 * on top of the generic TableHelper. A caller opens it with openWritableDatabase, which must
 * succeed before any other call, because each query method reaches the database through the
 * inherited mDb. update acts as an upsert: it probes for the key with select and then either
 * rewrites the row or falls back to insert. The stamp is written as text, and reads turn it back
 * into a long.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TableDownLoadBookHelper extends TableHelper
{

    /**
     * Fixed table name passed to every inherited TableHelper call; no method changes it.
     */
    private String tableName = "table_downloadbook";

    public TableDownLoadBookHelper()
    {
    }

    /**
     * Returns null only when the base class caught an exception while opening. A null context
     * still returns this with no database open, so later calls give -1, 0 or null.
     */
    public TableDownLoadBookHelper openWritableDatabase(Context context, int flags)
    {
        TableHelper tableHelper = super.openWritableDatabase(context, tableName, flags);
        if (tableHelper == null)
        {
            return null;
        }
        return this;
    }

    public long insert(String book_id, String name, int count, long stamp)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put("book_id", book_id);
        initialValues.put("name", name);
        initialValues.put("count", count);
        // Stored as a decimal string, so a stamp of 1500 becomes "1500".
        initialValues.put("stamp", stamp + "");

        return super.insert(tableName, initialValues);
    }

    public int update(String book_id, String name, int count, long stamp)
    {
        int rc = -1;

        // sqlEscapeString wraps the key in quotes and doubles inner quotes, so O'Neil gives
        // book_id='O''Neil'. A null id becomes the text 'null' through String.valueOf.
        String where = "book_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        Cursor cursor = super.select(tableName, null, where);
        // The result is the updated row count when a row exists; otherwise it is the new row id
        // from insert cast to int. Either branch gives -1 on failure.
        if (cursor != null && cursor.getCount() > 0)
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put("book_id", book_id);
            initialValues.put("name", name);
            initialValues.put("count", count);
            initialValues.put("stamp", stamp + "");
            rc = super.update(tableName, initialValues, where);
        }
        else
        {
            rc = (int) this.insert(book_id, name, count, stamp);
        }

        // Closed after both branches, since the cursor served only as the existence check.
        if (cursor != null)
        {
            cursor.close();
        }
        return rc;
    }

    public TableDownLoadBookItem select(String book_id)
    {
        TableDownLoadBookItem rc = null;

        String where = "book_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        Cursor cursor = super.select(tableName, null, where);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                rc = new TableDownLoadBookItem();
                rc.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
                rc.setName(cursor.getString(cursor.getColumnIndex("name")));
                rc.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                // A null or non-numeric stamp is logged and left unset, and the item is still
                // returned with its other fields.
                try
                {
                    rc.setStamp(Long.parseLong(cursor.getString(cursor.getColumnIndex("stamp"))));
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return rc;
    }

    public int delete(String book_id)
    {
        String where = "book_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        return super.delete(tableName, where);
    }

    /**
     * Returns null, not an empty list, when the cursor is null or the table has no rows.
     */
    public List<TableDownLoadBookItem> selectALL()
    {
        List<TableDownLoadBookItem> rc = null;
        Cursor cursor = super.selectALL(tableName, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                rc = new ArrayList<TableDownLoadBookItem>();
                do
                {
                    TableDownLoadBookItem tableDownLoadBookItem = new TableDownLoadBookItem();
                    tableDownLoadBookItem.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
                    tableDownLoadBookItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                    tableDownLoadBookItem.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                    // Reads stamp with getLong on the stored text, instead of the string parse
                    // used in select.
                    tableDownLoadBookItem.setStamp(cursor.getLong(cursor.getColumnIndex("stamp")));
                    rc.add(tableDownLoadBookItem);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rc;
    }

}
