/*
 * Stores JSON text per id in a table whose name is chosen at open time, using the same
 * upsert-by-key pattern as the other table helpers. openWritableDatabase records the table name
 * and opens the shared database, and every later call uses that name, so it must be called first.
 * Stamps are stored as strings and parsed back to long on read.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class TableListHelper extends TableHelper
{
    /**
     * Null until openWritableDatabase runs; before that, insert and select reach the base class
     * with a null name and return -1 or null.
     */
    private String tableName = null;

    @Override
    public TableListHelper openWritableDatabase(Context context, String tableName, int flags)
    {
        // Set before opening, so the name is kept even when opening fails.
        this.tableName = tableName;

        TableHelper tableHelper = super.openWritableDatabase(context, tableName, flags);
        if (tableHelper == null)
        {
            return null;
        }
        return this;
    }

    public long insert(String id, String json, long stamp)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put("id", id);
        initialValues.put("json", json);
        initialValues.put("stamp", stamp + "");

        return super.insert(tableName, initialValues);
    }

    public int update(String book_id, String json, long stamp)
    {
        int rc = -1;

        // The column here is id, though the parameter is named book_id. Quoting follows
        // DatabaseUtils.sqlEscapeString, and a null key becomes the text 'null'.
        String where = "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        Cursor cursor = super.select(tableName, null, where);
        // Returns the updated row count when the id exists; otherwise it returns the row id from
        // insert cast to int.
        if (cursor != null && cursor.getCount() > 0)
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put("id", book_id);
            initialValues.put("json", json);
            initialValues.put("stamp", stamp + "");
            rc = super.update(tableName, initialValues, where);
        }
        else
        {
            rc = (int) this.insert(book_id, json, stamp);
        }

        if (cursor != null)
        {
            cursor.close();
        }
        return rc;
    }

    public TableListItem select(String book_id)
    {
        TableListItem rc = null;

        String where = "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        Cursor cursor = super.select(tableName, null, where);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                rc = new TableListItem();
                rc.setBook_id(cursor.getString(cursor.getColumnIndex("id")));
                rc.setJson(cursor.getString(cursor.getColumnIndex("json")));
                // A null or unparsable stamp is logged and leaves the item's stamp at 0.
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
        String where = "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(book_id));
        return super.delete(tableName, where);
    }

    /**
     * Uses the argument, not the stored tableName. It returns the open cursor, or null on failure,
     * for the caller to close.
     */
    public Cursor selectALL(String tableName)
    {
        return super.selectALL(tableName, null);
    }
}
