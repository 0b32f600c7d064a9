/*
 * Stores per-chapter download records in the downloaded-chapter table, with each row identified by
 * its book id and chapter id pair. Callers open it through openWritableDatabase, then use update
 * as an upsert, select for one row, selectALL for every row of a book and delete to remove one
 * pair. All these lookups build the same escaped WHERE clause on the pair. Stamps are written as
 * text and parsed back to long on read, and the vip flag is stored as 0 or 1.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class TableChapterHelper extends TableHelper {

    private String tableName = DatabaseHelper.Table_DownLoadChapter;

    /**
     * Returns this so that calls can be chained, or null when the base open fails.
     */
    public TableChapterHelper openWritableDatabase(Context context, int flag) {
        TableHelper tableHelper = super.openWritableDatabase(context, tableName,
                flag);
        return tableHelper == null ? null : this;
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Stamp is stored as a decimal string and isVip as 0 or 1.
     */
    public long insert(String book_id, String chapter_id, String json, int num, int status,
                       int progress, boolean isVip, long stamp) {
        long ret = -1;
        ContentValues initialValues = new ContentValues();
        // There is no existence check here and no unique constraint on the pair, so calling insert
        // directly for a stored pair adds a second row; update is the path that checks first.
        initialValues.put(DatabaseHelper.BookId, book_id);
        initialValues.put(DatabaseHelper.ChapterId, chapter_id);
        initialValues.put(DatabaseHelper.Json, json);
        initialValues.put(DatabaseHelper.Num, num);
        initialValues.put(DatabaseHelper.Status, status);
        initialValues.put(DatabaseHelper.Progress, progress);
        initialValues.put(DatabaseHelper.Stamp, stamp + "");
        int vip = 0;
        if (isVip) {
            vip = 1;
        }
        initialValues.put(DatabaseHelper.IsVip, vip);
        ret = super.insert(tableName, initialValues);
        return ret;
    }

    /**
     * Upsert on the book and chapter pair. num is written only on insert, so an existing row keeps
     * its old num. Returns the update result or the
     * insert's row id cast to int.
     */
    public int update(String book_id, String chapter_id, String json, int num,
                      int status, int progress, boolean isVip, long stamp) {
        int ret = -1;
        String where = DatabaseHelper.BookId + "='" + sqlEscape(book_id) + "' AND "
                + DatabaseHelper.ChapterId + "='" + sqlEscape(chapter_id) + "'";
        // The existence check that decides between rewriting the row and inserting a new one.
        Cursor cursor = select(tableName, null, where);
        if (cursor != null && cursor.getCount() > 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(DatabaseHelper.BookId, book_id);
            initialValues.put(DatabaseHelper.ChapterId, chapter_id);
            initialValues.put(DatabaseHelper.Json, json);
            initialValues.put(DatabaseHelper.Status, status);
            initialValues.put(DatabaseHelper.Progress, progress);
            initialValues.put(DatabaseHelper.Stamp, stamp + "");
            int vip = 0;
            if (isVip) {
                vip = 1;
            }
            initialValues.put(DatabaseHelper.IsVip, vip);
            ret = super.update(tableName, initialValues, where);
        } else {
            ret = (int) insert(book_id, chapter_id, json, num, status, progress, isVip, stamp);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * A null item returns -1 without touching the table.
     */
    public int update(TableChapterItem item) {
        return item == null ? -1 : update(item.getBook_id(), item.getChapter_id(),
                item.getJson(), item.getNum(), item.getStatus(), item.getProgress(),
                item.isVip(), item.getStamp());
    }


    /**
     * Returns null when no row matches; otherwise builds the item from the first matching row.
     */
    public TableChapterItem select(String bookId, String chapterId) {
        TableChapterItem item = null;
        String where = DatabaseHelper.BookId + "='" + sqlEscape(bookId) + "' AND "
                + DatabaseHelper.ChapterId + "='" + sqlEscape(chapterId) + "'";
        Cursor cursor = select(tableName, null, where);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = new TableChapterItem();
                item.setBook_id(cursor.getString(cursor
                        .getColumnIndex(DatabaseHelper.BookId)));
                item.setChapter_id(cursor.getString(cursor
                        .getColumnIndex(DatabaseHelper.ChapterId)));
                item.setStatus(cursor.getInt(cursor
                        .getColumnIndex(DatabaseHelper.Status)));
                item.setJson(cursor.getString(cursor
                        .getColumnIndex(DatabaseHelper.Json)));
                item.setNum(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Num)));
                item.setProgress(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Progress)));
                item.setVip(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.IsVip)));
                // Long.parseLong throws NumberFormatException for null or non-numeric text; it is
                // caught here, so the stamp keeps its default of 0.
                try {
                    item.setStamp(Long.parseLong(cursor.getString(cursor
                            .getColumnIndex(DatabaseHelper.Stamp))));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        return item;
    }


    /**
     * Returns -1 when either id is null, otherwise the base delete's result.
     */
    @Override
    public int delete(String bookId, String chapterId) {
        int ret = -1;
        if (bookId != null && chapterId != null) {
            String where = DatabaseHelper.BookId + "='" + sqlEscape(bookId) + "' AND "
                    + DatabaseHelper.ChapterId + "='" + sqlEscape(chapterId) + "'";
            ret = super.delete(tableName, where);
        }
        return ret;
    }

    /**
     * Returns null, never an empty list, when book_id is null or the book has no rows; the rows
     * come in cursor order, and callers that need chapter order can sort with
     * TableChapterItem.compareTo.
     */
    public List<TableChapterItem> selectALL(String book_id) {
        List<TableChapterItem> list = null;
        if (book_id != null) {
            String where = DatabaseHelper.BookId + "='" + sqlEscape(book_id) + "'";
            // The begin and end calls stay paired even when the cursor is null, because
            // endTransaction runs after the null check.
            super.beginTransaction();
            Cursor cursor = super.selectALL(tableName, where);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = new ArrayList<TableChapterItem>();
                    do {
                        TableChapterItem item = new TableChapterItem();
                        item.setBook_id(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BookId)));
                        item.setChapter_id(cursor.getString(cursor.getColumnIndex(DatabaseHelper.ChapterId)));
                        item.setStatus(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Status)));
                        item.setJson(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Json)));
                        item.setNum(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Num)));
                        item.setProgress(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Progress)));
                        item.setVip(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.IsVip)));
                        try {
                            // As in select, an unparsable stamp leaves that item's stamp at 0
                            // while the rest of the row is still added.
                            item.setStamp(Long.parseLong(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Stamp))));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            super.endTransaction();
        }
        return list;
    }
}
