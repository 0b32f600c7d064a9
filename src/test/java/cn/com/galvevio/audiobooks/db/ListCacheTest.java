/*
 * Checks that DBManager returns a zone's cached list only while its stored time is under 12 hours
 * old. Nothing is returned before a write, and the written JSON is returned right after it. A row
 * set back 11 hours is still returned, and one set back 13 hours is not.
 */
package cn.com.galvevio.audiobooks.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.galvevio.audiobooks.ext.TopZone;
import host.AppHost;

/** The store's lists are cached for 12 hours. */
public class ListCacheTest extends AppHost {
	@Test
	public void aListIsReadFromTheCacheFor12HoursOnly() {
		Context context = RuntimeEnvironment.getApplication();
		TopZone zone = new TopZone("热门", "hot");
		assertNull(DBManager.getInstance().getTableListItem(context, zone));

		DBManager.getInstance().updateTableListItem(context, zone, "{json}");
		assertEquals("{json}", DBManager.getInstance().getTableListItem(context, zone).getJson());

		long hour = 60 * 60 * 1000L;
		// Opens the list table directly so the test can rewrite the row's time. The test relies on
		// zone.getTableId() naming the row that DBManager reads for this zone.
		TableListHelper helper = new TableListHelper().openWritableDatabase(context, DatabaseHelper.Table_List, 0);
		helper.update(zone.getTableId(), "{json}", System.currentTimeMillis() - 11 * hour);
		assertNotNull(DBManager.getInstance().getTableListItem(context, zone));
		helper.update(zone.getTableId(), "{json}", System.currentTimeMillis() - 13 * hour);
		helper.close();
		assertNull(DBManager.getInstance().getTableListItem(context, zone));
	}
}
