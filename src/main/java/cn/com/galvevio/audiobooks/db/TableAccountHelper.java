/*
 * Reads and writes account rows, one per AccountItem.Type, keyed by the type's toString value in
 * the id column. Callers chain new TableAccountHelper().openWritableDatabase(...) and then call
 * update, select or delete. Because insert is private, update is the only write path: it looks for
 * an existing row and either rewrites it or inserts a new one.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TableAccountHelper extends TableHelper {

    private String tableName = DatabaseHelper.Table_Account;

    /**
     * Returns this so that calls can be chained after construction, or null when the base open
     * fails.
     */
    public TableAccountHelper openWritableDatabase(Context context, int flag) {
        TableHelper tableHelper = super.openWritableDatabase(context, tableName,
                flag);
        return tableHelper == null ? null : this;
    }

    /**
     * Returns -1 for a null id; otherwise returns the base insert's result. uid, name, pass, token
     * and expires are declared not null, so null values for them cannot be stored.
     */
    private long insert(AccountItem.Type id, String uid, String name, String pass, String token,
                        String expires) {
        long ret = -1;
        if (id != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(DatabaseHelper.Id, id.toString());
            initialValues.put(DatabaseHelper.Uid, uid);
            initialValues.put(DatabaseHelper.Name, name);
            initialValues.put(DatabaseHelper.Pass, pass);
            initialValues.put(DatabaseHelper.Token, token);
            initialValues.put(DatabaseHelper.Expires, expires);
            ret = super.insert(tableName, initialValues);
        }
        return ret;
    }

    /**
     * Upsert keyed by type: an existing row gets new uid, name, pass, token and expires values and
     * keeps its id; otherwise a row is inserted. Returns the update result or the insert result
     * cast to int, and -1 for a null id.
     */
    public int update(AccountItem.Type id, String uid, String name, String pass, String token,
                      String expires) {
        int ret = -1;
        if (id != null) {
            String where = DatabaseHelper.Id + "='" + id.toString() + "'";
            Cursor cursor = select(tableName, null, where);
            // A null cursor falls through to insert just like an empty one.
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(DatabaseHelper.Uid, uid);
                initialValues.put(DatabaseHelper.Name, name);
                initialValues.put(DatabaseHelper.Pass, pass);
                initialValues.put(DatabaseHelper.Token, token);
                initialValues.put(DatabaseHelper.Expires, expires);
                ret = super.update(tableName, initialValues, where);
            } else {
                ret = (int) insert(id, uid, name, pass, token, expires);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Builds an AccountItem from the first matching row, setting its type from the argument rather
     * than from the id column; returns null for a null id or no row.
     */
    public AccountItem select(AccountItem.Type id) {
        AccountItem item = null;
        if (id != null) {
            String where = DatabaseHelper.Id + "='" + id.toString() + "'";
            Cursor cursor = select(tableName, null, where);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = new AccountItem();
                    item.setType(id);
                    item.setUid(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Uid)));
                    item.setName(cursor.getString(cursor
                            .getColumnIndex(DatabaseHelper.Name)));
                    item.setPassword(cursor.getString(cursor
                    .getColumnIndex(DatabaseHelper.Pass)));
                    item.setToken(cursor.getString(cursor
                            .getColumnIndex(DatabaseHelper.Token)));
                    item.setExpires_in(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Expires)));
                }
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns 0 without a query when id is null, otherwise the base delete's result.
     */
    public int delete(AccountItem.Type id) {
        int ret = 0;
        if (id != null) {
            String where = DatabaseHelper.Id + "='" + id.toString() + "'";
            ret = delete(tableName, where);
        }
        return ret;
    }
}
