/*
 * Serves as the single shared entry point to the app's local SQLite storage. Most public methods
 * create a fresh table helper, open it with openWritableDatabase, do one select, update or delete,
 * and close it before returning, so no connection is held between calls. When the open returns
 * null, the method does nothing and returns null. Cached list and book JSON is returned only while
 * it is younger than the twelve-hour window that isNeedUpdate checks. Writes and deletes of
 * downloaded chapters are followed by a broadcast so that listeners can refresh.
 */
package cn.com.galvevio.audiobooks.db;

import android.content.Context;
import android.content.Intent;

import cn.com.galvevio.audiobooks.client.BookChapter;
import cn.com.galvevio.audiobooks.client.BookVolume;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.utils.SinaUtils;

import java.util.Date;
import java.util.List;

public class DBManager {

    /**
     * Intent action for change broadcasts; it equals this class's fully qualified name, so
     * receivers must filter on that exact string.
     */
    public static final String Action_DBManager = DBManager.class.getName();
    /**
     * Extra keys for the int change type and the serialized chapter item carried by every
     * broadcast from sendChangedBroadcast.
     */
    public static final String ActionType = "ActionType";
    public static final String Object_TableChapterItem = "Object_TableChapterItem";
    /**
     * Values for the ActionType extra; within this class, both chapter writes and chapter deletes
     * send Type_Update.
     */
    public static final int Type_Unknown = 0;
    public static final int Type_Update = 1;
    public static final int Type_Progress = 2;

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance
     * handed out.
     */
    private static DBManager dbManager = null;

    /**
     * The second null check, inside the lock, lets a thread that waited on the lock reuse the
     * instance another thread has just built instead of creating a second one.
     */
    public static DBManager getInstance() {
        if (dbManager == null) {
            synchronized (DBManager.class) {
                if (dbManager == null) {
                    dbManager = new DBManager();
                }
            }
        }
        return dbManager;
    }

    /**
     * Lower bound for any interval passed to isNeedUpdate: 10 s in milliseconds.
     */
    private final long Interval_Min = 10 * 1000L;
    /**
     * Cache lifetime for rows in the list and book tables: 12 h = 43,200,000 ms.
     */
    private final long Interval_TableBook = 12 * 60 * 60 * 1000L;

    private DBManager() {
    }

    /**
     * Returns null when the helper fails to open or no row exists for this account type.
     */
    public AccountItem getAccountItem(Context context, AccountItem.Type type) {
        AccountItem item = null;
        TableAccountHelper tah = new TableAccountHelper().openWritableDatabase(context, 1);
        if (tah != null) {
            item = tah.select(type);
            tah.close();
        }
        return item;
    }

    /**
     * A null item is ignored; otherwise the helper's update inserts the row if the type has none
     * yet.
     */
    public void updateAccountItem(Context context, AccountItem item) {
        if (item != null) {
            TableAccountHelper tah = new TableAccountHelper().openWritableDatabase(context, 0);
            if (tah != null) {
                tah.update(item.getType(), item.getUid(), item.getName(),
                        item.getPassword(), item.getToken(), item.getExpires_in());
                tah.close();
            }
        }
    }

    public void deleteAccountItem(Context context, AccountItem.Type type) {
        TableAccountHelper tah = new TableAccountHelper().openWritableDatabase(context, 1);
        if (tah != null) {
            tah.delete(type);
            tah.close();
        }
    }

    /**
     * Returns true when more than Interval ms have passed since stamp, with Interval raised to at
     * least 10 s; for example, a stamp 3 s old with Interval 5,000 is compared against 10,000, so
     * the result is false.
     */
    public boolean isNeedUpdate(long stamp, long Interval) {
        boolean ret = false;
        if (Interval <= Interval_Min) {
            Interval = Interval_Min;
        }
        long nowstamp = new Date().getTime();
        SinaUtils.log(getClass(), "isNeedUpdate-Now=" + nowstamp + " history=" + stamp);
        // Strictly greater, so an age exactly equal to the interval still counts as fresh.
        ret = nowstamp - stamp > Interval;
        return ret;
    }

    /**
     * Reads the row for id from the named table, which must have the list schema (id, json,
     * stamp), and returns it only while fresh; a null id or list name, a missing row or a stale
     * row all give null, so the caller fetches again.
     */
    private TableListItem getTableListItem(Context context, String listname, String id) {
        TableListItem item = null;
        if (id != null && listname != null) {
            TableListHelper tlh = new TableListHelper().openWritableDatabase(context,
                    listname, 1);
            if (tlh != null) {
                item = tlh.select(id);
                tlh.close();
            }
        }
        // The empty branch keeps a fresh row; a row stamped 13 h ago exceeds the 12 h window and
        // is dropped to null.
        if (item != null && !isNeedUpdate(item.getStamp(), Interval_TableBook)) {
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Stamps the row with the current time, which restarts its twelve-hour freshness window.
     */
    private void updateTableListItem(Context context, String listname, String id, String json) {
        if (id != null && listname != null) {
            TableListHelper tlh = new TableListHelper().openWritableDatabase(context,
                    listname, 0);
            if (tlh != null) {
                tlh.update(id, json, new Date().getTime());
                tlh.close();
            }
        }
    }

    /**
     * A null tableInterface returns null without touching the database.
     */
    public TableListItem getTableListItem(Context context, TableInterface tableInterface) {
        return tableInterface != null ? getTableListItem(context, DatabaseHelper.Table_List,
                tableInterface.getTableId()) : null;
    }

    /**
     * tableInterface is dereferenced here, so it must not be null.
     */
    public void updateTableListItem(Context context, TableInterface tableInterface, String json) {
        updateTableListItem(context, DatabaseHelper.Table_List, tableInterface.getTableId(),
                json);
    }

    /**
     * The book table shares the list table's schema, so the same freshness rule applies to book
     * JSON keyed by book_id.
     */
    public TableListItem getTableBookItem(Context context, String book_id) {
        return getTableListItem(context, DatabaseHelper.Table_Book, book_id);
    }

    public void updateTableBookItem(Context context, String book_id, String json) {
        updateTableListItem(context, DatabaseHelper.Table_Book, book_id, json);
    }

    /**
     * TableChapterItem is Serializable, which is what lets it travel as an Intent extra.
     */
    public void sendChangedBroadcast(Context context, TableChapterItem item, int type) {
        Intent intent = new Intent(Action_DBManager);
        intent.putExtra(ActionType, type);
        intent.putExtra(Object_TableChapterItem, item);
        context.sendBroadcast(intent);
    }

    /**
     * Records a downloaded book with its title, a chapter count and the current time; a null book
     * or a failed open does nothing.
     */
    public void updateTableDownLoadBookItem(Context context, SinaBook book) {
        if (book != null) {
            TableDownLoadBookHelper tdlHelper = new TableDownLoadBookHelper()
                    .openWritableDatabase(context, 0);
            if (tdlHelper != null) {
                int count = 0;
                List<BookVolume> volumes = book.getVolumeList();
                // The count comes only from the first volume's chapter list; a book with no
                // volumes, or whose first volume has a null list, is stored with count 0.
                if (volumes != null && volumes.size() > 0) {
                    BookVolume volume = volumes.get(0);
                    List<?> list = volume.getChapterList();
                    if (list != null) {
                        count = list.size();
                    }
                }
                tdlHelper.update(book.getBook_id(), book.getTitle(), count, new Date().getTime());
                tdlHelper.close();
            }
        }
    }

    public void deleteTableDownloadBookItem(Context context, String book_id) {
        if (book_id != null) {
            TableDownLoadBookHelper tdlHelper = new TableDownLoadBookHelper()
                    .openWritableDatabase(context, 0);
            if (tdlHelper != null) {
                tdlHelper.delete(book_id);
                tdlHelper.close();
            }
        }
    }

    public List<TableDownLoadBookItem> getTableDownLoadBookList(Context context) {
        List<TableDownLoadBookItem> list = null;
        TableDownLoadBookHelper tdlHelper = new TableDownLoadBookHelper()
                .openWritableDatabase(context, 0);
        if (tdlHelper != null) {
            list = tdlHelper.selectALL();
            tdlHelper.close();
        }
        return list;
    }

    /**
     * item must not be null, because its ids are read before the lookup; returns null when no row
     * matches or the open fails.
     */
    public TableChapterItem getTableChapterItem(Context context, TableChapterItem item) {
        TableChapterItem chapterItem = null;
        TableChapterHelper tlh = new TableChapterHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            chapterItem = tlh.select(item.getBook_id(), item.getChapter_id());
            tlh.close();
        }
        return chapterItem;
    }

    public List<TableChapterItem> getTableChapterList(Context context, String book_id) {
        List<TableChapterItem> list = null;
        TableChapterHelper tlh = new TableChapterHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            list = tlh.selectALL(book_id);
            tlh.close();
        }
        return list;
    }

    /**
     * The broadcast is sent after the helper closes and only when it opened; a null item is not
     * written, because the helper's update returns -1, but it is still broadcast.
     */
    public void updateTableChapterItem(Context context, TableChapterItem item) {
        TableChapterHelper tlh = new TableChapterHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            tlh.update(item);
            tlh.close();
            sendChangedBroadcast(context, item, Type_Update);
        }
    }

    /**
     * Both branches close the helper, and only a real deletion sends a broadcast.
     */
    public void deleteTableChapterItem(Context context, TableChapterItem item) {
        TableChapterHelper tlh = new TableChapterHelper().openWritableDatabase(context, 0);
        if (tlh != null && item != null) {
            tlh.delete(item.getBook_id(), item.getChapter_id());
            tlh.close();
            sendChangedBroadcast(context, item, Type_Update);
        } else if (tlh != null) {
            tlh.close();
        }
    }

    private void updateTableListenBookItem(Context context, TableListenBookItem item) {
        TableListenBookHelper tlh = new TableListenBookHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            tlh.update(item);
            tlh.close();
        }
    }

    /**
     * Nothing is stored unless chapter is non-null and count is positive; the row's name comes
     * from the chapter's book name.
     */
    public void updateTableListenBookItem(Context context, BookChapter chapter, int count,
                                          int second) {

        if (chapter != null && count > 0) {
            TableListenBookItem item = new TableListenBookItem();
            item.setBook_id(chapter.getBook_id());
            item.setChapter_id(chapter.getChapter_id());
            item.setNum(chapter.getNum());
            item.setName(chapter.getBookName());
            item.setCount(count);
            item.setSecond(second);
            updateTableListenBookItem(context, item);
        }
    }

    /**
     * May return null when the helper fails to open; the helper's own result is passed through
     * unchanged.
     */
    public List<TableListenBookItem> getTableListenBookList(Context context) {
        List<TableListenBookItem> list = null;
        TableListenBookHelper tlh = new TableListenBookHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            list = tlh.selectALL();
            tlh.close();
        }
        return list;
    }

    public TableListenBookItem getTableListenBookItem(Context context, String book_id) {
        TableListenBookItem item = null;
        TableListenBookHelper tlh = new TableListenBookHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            item = tlh.select(book_id);
            tlh.close();
        }
        return item;
    }

    public void deleteTableListenBookItem(Context context, TableListenBookItem item) {
        if (item != null) {
            TableListenBookHelper tlh = new TableListenBookHelper().openWritableDatabase(context, 0);
            if (tlh != null) {
                tlh.delete(item.getBook_id());
                tlh.close();
            }
        }
    }

    /**
     * Removes every listen-history row in one call.
     */
    public void clearTableListenBook(Context context) {
        TableListenBookHelper tlh = new TableListenBookHelper().openWritableDatabase(context, 0);
        if (tlh != null) {
            tlh.deleteAll();
            tlh.close();
        }
    }
}
