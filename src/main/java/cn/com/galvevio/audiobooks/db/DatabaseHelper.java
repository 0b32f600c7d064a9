/*
 * Owns creation and versioning of the app's single SQLite file: it names every table and column
 * that the table helpers use and builds each table's CREATE statement from those constants. The
 * framework calls onCreate on the first open and onUpgrade when DateBase_Version rises. The
 * upgrade drops all six tables and recreates them, so stored accounts, caches, history and
 * download records are lost on any version bump.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DateBase_Name = "BookDataBase.db";
    /**
     * Raising this value makes the next open run onUpgrade, which wipes every table.
     */
    private static int DateBase_Version = 1;

    /**
     * Table_List and Table_Book share one schema, which is why DBManager reads both through the
     * same list helper.
     */
    public static final String Table_Account = "table_account";
    public static final String Table_List = "table_list";
    public static final String Table_Book = "table_book";
    public static final String Table_ListenBook = "table_listenbook";
    public static final String Table_DownLoadBook = "table_downloadbook";
    public static final String Table_DownLoadChapter = "table_downLoadchapter";

    /**
     * "_id" is the autoincrement primary key in every table; Android's CursorAdapter expects a
     * column with that name.
     */
    public static final String Rowid = "_id";
    public static final String Id = "id";
    public static final String Name = "name";
    public static final String Json = "json";
    public static final String Stamp = "stamp";
    public static final String Count = "count";
    public static final String Uid = "uid";
    public static final String Pass = "pass";
    public static final String Expires = "expires";
    public static final String Token = "token";
    public static final String BookId = "book_id";
    public static final String ChapterId = "chapter_id";
    public static final String Status = "status";
    public static final String Num = "num";
    public static final String Second = "second";
    public static final String IsVip = "isvip";
    public static final String Progress = "progress";

    public DatabaseHelper(Context context) {
        super(context, DateBase_Name, null, DateBase_Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" makes a second run from onUpgrade harmless; a SQLiteException is printed
        // and skips the tables not yet created.
        try {
            db.execSQL(getCreateTableSQL(Table_Account));
            db.execSQL(getCreateTableSQL(Table_List));
            db.execSQL(getCreateTableSQL(Table_Book));
            db.execSQL(getCreateTableSQL(Table_ListenBook));
            db.execSQL(getCreateTableSQL(Table_DownLoadBook));
            db.execSQL(getCreateTableSQL(Table_DownLoadChapter));
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + Table_Account);
            db.execSQL("DROP TABLE IF EXISTS " + Table_List);
            db.execSQL("DROP TABLE IF EXISTS " + Table_Book);
            db.execSQL("DROP TABLE IF EXISTS " + Table_ListenBook);
            db.execSQL("DROP TABLE IF EXISTS " + Table_DownLoadBook);
            db.execSQL("DROP TABLE IF EXISTS " + Table_DownLoadChapter);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        // Runs after the drops so that every table comes back with the current schema.
        onCreate(db);
    }

    /**
     * Returns null for a null name or a name outside these five branches; stamp columns are
     * declared text, and the chapter helper stores millisecond stamps there as decimal strings.
     */
    private String getCreateTableSQL(String tabname) {
        String s = null;
        if (tabname != null) {
            if (tabname.equals(Table_List) || tabname.equals(Table_Book)) {
                s = "create table if not exists " + tabname +
                        " (" + Rowid + " integer primary key autoincrement," + Id + " varchar(50) not null," +
                        Json + " text not null," + Stamp + " text);";
            } else if (tabname.equals(Table_DownLoadBook)) {
                s = "create table if not exists " + tabname +
                        " (" + Rowid + " integer primary key autoincrement," + BookId + " varchar(20) not null," +
                        Name + " varchar(50) not null," + Count + " integer," + Stamp + " text);";
            } else if (tabname.equals(Table_DownLoadChapter)) {
                s = "create table if not exists " + tabname +
                        " (" + Rowid + " integer primary key autoincrement," + BookId + " varchar(20) not null," +
                        ChapterId + " varchar(20) not null," + Num + " integer," + Status + " integer," +
                        Progress + " integer," + IsVip + " integer," + Json + " text," + Stamp + " text);";
            } else if (tabname.equals(Table_ListenBook)) {
                s = "create table if not exists " + tabname +
                        " (" + Rowid + " integer primary key autoincrement," + BookId + " varchar(20) not null," +
                        Name + " varchar(30) not null," + ChapterId + " varchar(20) not null," + Count + " integer," +
                        Num + " integer," + Second + " integer);";
            } else if (tabname.equals(Table_Account)) {
                s = "create table if not exists " + tabname +
                        " (" + Rowid + " integer primary key autoincrement," + Id + " varchar(50) not null," +
                        Uid + " varchar(50) not null," + Name + " varchar(30) not null," + Pass +
                        " varchar(50) not null," + Token + " varchar(30) not null," + Expires + " text not null);";
            }
        }
        return s;
    }

    /**
     * Counts rows in sqlite_master for a table of that name, so the result is true only when the
     * table exists; tableName must be non-null because it is trimmed.
     */
    protected boolean tableIsExists(SQLiteDatabase sqliteDatabase, String tableName) {
        boolean result = false;
        String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? ";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{tableName.trim()});
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                result = true;
                // The cursor is closed on both return paths.
                cursor.close();
                return result;
            }
        }
        cursor.close();
        return result;
    }


}
