/*
 * Wraps one SQLiteDatabase handle that subclasses share for insert, update, select and delete on a
 * named table. openWritableDatabase must run first and fills mDb. Every other method checks mDb
 * and its arguments and returns -1, 0 or null without touching the database when they are missing.
 * Where clauses are passed as complete strings with no bound arguments, so callers must build and
 * escape them. Cursors are returned open, and the caller closes them.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class TableHelper
{
    /**
     * Stays null until openWritableDatabase succeeds; close does not reset it.
     */
    public SQLiteDatabase mDb = null;

    public DatabaseHelper mDbHelper = null;

    // flags == 0 opens the database writable, anything else readable
    public TableHelper openWritableDatabase(Context context, String tableName, int flags)
    {
        // If either argument is null, nothing is opened but this is still returned, leaving mDb
        // null.
        if (context == null || tableName == null)
        {
            return this;
        }

        mDbHelper = new DatabaseHelper(context);
        try
        {
            if (flags == 0)
            {
                mDb = mDbHelper.getWritableDatabase();
            }
            else
            {
                mDb = mDbHelper.getReadableDatabase();
            }

            return this;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only after an exception: the helper is closed and null is returned so callers
        // can detect the failure.
        this.close();
        return null;
    }

    public void close()
    {
        if (mDbHelper != null)
        {
            if (mDb != null)
            {
                // Asks SQLite to free cache memory before the helper closes the database.
                SQLiteDatabase.releaseMemory();
            }
            mDbHelper.close();
        }
    }

    /**
     * begin, setTransactionSuccessful and end all act on the same mDb and are skipped silently
     * when no database is open. Callers must pair begin with end.
     */
    public void beginTransaction()
    {
        if (mDb != null)
        {
            mDb.beginTransaction();
        }
    }

    public void endTransaction()
    {
        if (mDb != null)
        {
            mDb.endTransaction();
        }
    }

    public void setTransactionSuccessful()
    {
        if (mDb != null)
        {
            mDb.setTransactionSuccessful();
        }
    }

    public long insert(String tableName, ContentValues initialValues)
    {
        if (tableName != null && initialValues != null && mDb != null)
        {
            return mDb.insert(tableName, null, initialValues);
        }
        // -1 matches what SQLiteDatabase.insert gives on failure.
        return -1;
    }

    public int update(String tableName, ContentValues contentValues, String whereCause)
    {
        if (tableName != null && contentValues != null && whereCause != null && mDb != null)
        {
            try
            {
                return mDb.update(tableName, contentValues, whereCause, null);
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
        }
        // -1 covers both missing arguments or mDb and an SQLiteException thrown by the update.
        return -1;
    }

    public Cursor select(String tableName, String[] columns, String whereCause)
    {
        Cursor rc = null;
        if (tableName != null && whereCause != null && mDb != null)
        {
            try
            {
                rc = mDb.query(tableName, columns, whereCause, null, null, null, null);
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * Unlike update, this does not catch SQLiteException. Missing input yields 0.
     */
    public int delete(String tableName, String whereCause)
    {
        int rc = 0;
        if (tableName != null && whereCause != null && mDb != null)
        {
            rc = mDb.delete(tableName, whereCause, null);
        }
        return rc;
    }

    /**
     * whereCause may be null, which selects every row of the table.
     */
    public Cursor selectALL(String tableName, String whereCause)
    {
        Cursor rc = null;
        if (tableName != null && mDb != null)
        {
            try
            {
                rc = mDb.query(tableName, null, whereCause, null, null, null, null);
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * A null where clause deletes every row, and the returned count is the number removed.
     */
    public int deleteAll(String tableName)
    {
        int rc = 0;
        if (tableName != null && mDb != null)
        {
            rc = mDb.delete(tableName, null, null);
        }
        return rc;
    }
}
