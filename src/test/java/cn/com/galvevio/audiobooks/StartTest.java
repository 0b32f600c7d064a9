/*
 * Starts MainActivity and checks four tabs, with the listening history current on tab 0. It then
 * checks that a broadcast whose action is MainActivity's class name and whose Tab extra is 1
 * switches to the store's activity group.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;

import host.AppHost;

public class StartTest extends AppHost {
	@Test
	public void startsWithFourTabsAndTheTabBroadcastSwitchesTab() {
		MainActivity main = startMain();
		TabHost tabHost = main.getTabHost();
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		assertEquals(0, tabHost.getCurrentTab());
		assertEquals(MyListenActivity.class,
				MyListenActivityGroup.group.getLocalActivityManager().getCurrentActivity().getClass());

		Intent intent = new Intent(MainActivity.class.getName());
		intent.putExtra(MainActivity.Tab, 1);
		main.sendBroadcast(intent);
		// idle lets the broadcast be delivered before the current tab is checked.
		idle();
		assertEquals(1, tabHost.getCurrentTab());
		assertEquals(OnlineBooksActivity.class,
				OnlineActivityGroup.group.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
