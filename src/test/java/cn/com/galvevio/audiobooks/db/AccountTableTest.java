/*
 * Shows that the account table keeps one row per account type. A second Weibo update replaces the
 * first, select returns the newest values, and after delete select finds nothing.
 */
package cn.com.galvevio.audiobooks.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

public class AccountTableTest extends AppHost {
	@Test
	public void updateKeepsOneRowPerTypeAndDeleteRemovesIt() {
		Context context = RuntimeEnvironment.getApplication();
		// openWritableDatabase returns a TableAccountHelper, which the test uses for every later
		// call and closes at the end.
		TableAccountHelper helper = new TableAccountHelper().openWritableDatabase(context, 0);
		helper.update(AccountItem.Type.Weibo, "1", "first", "", "t1", "100");
		helper.update(AccountItem.Type.Weibo, "2", "second", "", "t2", "200");
		// Counting every row in the table, not just Weibo rows, shows that the second update
		// replaced the first row rather than adding another.
		Cursor cursor = helper.selectALL(DatabaseHelper.Table_Account, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		AccountItem item = helper.select(AccountItem.Type.Weibo);
		assertEquals("2", item.getUid());
		assertEquals("second", item.getName());
		assertEquals("t2", item.getToken());
		assertEquals("200", item.getExpires_in());

		helper.delete(AccountItem.Type.Weibo);
		assertNull(helper.select(AccountItem.Type.Weibo));
		helper.close();
	}
}
