/*
 * Plays chapters from a book's catalog and checks the player bar, chapter stepping, the listening
 * history and the empty-history tip. Chapter lengths come from the stub in seconds, while the seek
 * bar works in milliseconds, so a 12 s chapter gives a maximum of 12000. Progress is observed by
 * polling the visible text with waitUntil. Some tests read the DBManager history row directly to
 * check what was saved.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableListenBookItem;

/** Playback and the listening history. */
public class PlaybackTest extends AppTest {
	/**
	 * Reads a catalog text view as a String so that it can be compared with equals.
	 */
	private static String text(CataLogActivity catalog, int id) {
		return ((TextView) catalog.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for the player bar title to show the given label: a chapter label with two spaces on
	 * each side of the number, or the text shown when nothing is playing.
	 */
	private static void waitForTitle(CataLogActivity catalog, String title) {
		waitUntil(title, () -> title.equals(text(catalog, R.id.CataLog_Player_Title)));
	}

	@Test
	public void theCatalogsPlayerBarActsOnThePlayer() {
		CataLogActivity catalog = openCatalog(1);
		SeekBar seekBar = (SeekBar) catalog.findViewById(R.id.CataLog_Player_SeekBar);
		clickRow(list(catalog), 0);
		waitForTitle(catalog, "第  1  章");
		// Chapter 1 is 12 s long, so the seek bar maximum is 12000 and the total time reads 00:12.
		assertEquals(12000, seekBar.getMax());
		waitUntil("times", () -> "00:12".equals(text(catalog, R.id.CataLog_Player_TotalTime))
				&& "00:01".equals(text(catalog, R.id.CataLog_Player_PlayTime)));

		click(catalog, R.id.CataLog_Player_Pause);
		waitUntil("paused", () -> catalog.findViewById(R.id.CataLog_Player_Play).getVisibility() == View.VISIBLE);
		click(catalog, R.id.CataLog_Player_Play);
		waitUntil("playing", () -> catalog.findViewById(R.id.CataLog_Player_Pause).getVisibility() == View.VISIBLE);

		click(catalog, R.id.CataLog_Player_Next);
		waitForTitle(catalog, "第  2  章");
		assertEquals(10000, seekBar.getMax());
		click(catalog, R.id.CataLog_Player_Privious);
		waitForTitle(catalog, "第  1  章");

		// Calls the seek listener as a user drag would. 11000 ms is near the end of chapter 1, and
		// the later wait shows playback running on into chapter 2.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 11000, true);
		waitUntil("seek", () -> seekBar.getProgress() >= 11000 && seekBar.getMax() == 12000);
		waitForTitle(catalog, "第  2  章");

		// Stop resets the bar: the title returns to the nothing-playing text and the total time
		// becomes empty.
		click(catalog, R.id.CataLog_Player_Stop);
		waitForTitle(catalog, "暂无播放");
		assertEquals("", text(catalog, R.id.CataLog_Player_TotalTime));
	}

	@Test
	public void previousStopsAtTheFirstChapterAndNextAfterTheLastStops() {
		// In book 5's catalog, chapter 2 is the last one. Previous on the first chapter leaves it
		// playing, and next on the last chapter stops playback.
		CataLogActivity catalog = openCatalog(5);
		clickRow(list(catalog), 0);
		waitForTitle(catalog, "第  1  章");
		click(catalog, R.id.CataLog_Player_Privious);
		// Settles instead of waiting, because no change is expected: the title must still read
		// chapter 1.
		settle(300);
		assertEquals("第  1  章", text(catalog, R.id.CataLog_Player_Title));

		clickRow(list(catalog), 1);
		waitForTitle(catalog, "第  2  章");
		click(catalog, R.id.CataLog_Player_Next);
		waitForTitle(catalog, "暂无播放");
	}

	@Test
	public void historyListsTheBookAndResumesItAtTheChapterAndSecondReached() {
		CataLogActivity catalog = openCatalog(1);
		clickRow(list(catalog), 1);
		waitForTitle(catalog, "第  2  章");
		// Playing three seconds into chapter 2 and then pausing sets the position the history must
		// record.
		waitUntil("3 seconds in", () -> "00:03".equals(text(catalog, R.id.CataLog_Player_PlayTime)));
		click(catalog, R.id.CataLog_Player_Pause);
		settle(200);

		// Tab 0 is the listening history. Its single row gives the book, the chapter count, the
		// chapter reached and the time reached.
		main.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
		idle();
		MyListenActivity history = current(MyListenActivityGroup.group);
		ListView list = (ListView) history.findViewById(android.R.id.list);
		waitUntil("history", () -> list.getAdapter().getCount() == 1);
		assertEquals("三国演义 共3集 听至第2集 00:03", row(list, 0));

		clickRow(list, 0);
		MyListenCataLogActivity resumed = current(MyListenActivityGroup.group);
		waitForTitle(resumed, "第  2  章");
		SeekBar seekBar = (SeekBar) resumed.findViewById(R.id.CataLog_Player_SeekBar);
		// Resuming seeks to the saved second. The 4500 ms upper bound allows for the short
		// playback between resuming and this check.
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() < 4500);

		resumed.onBackPressed();
		idle();
		assertTrue(current(MyListenActivityGroup.group) instanceof MyListenActivity);
	}

	@Test
	public void historyIsWrittenOnlyWithinTheChaptersLength() throws Exception {
		CataLogActivity catalog = openCatalog(5);
		// The app knows chapter 1 as 6 s long; the server now sends 9 s of audio.
		JSONObject chapter = stub.books().data().getJSONArray("books").getJSONObject(2)
				.getJSONArray("volumes").getJSONObject(0).getJSONArray("chapters").getJSONObject(0);
		// The app already holds the old length of 6 s, because the change is made after the
		// catalog has loaded.
		chapter.put("playtime_second", 9);
		clickRow(list(catalog), 0);
		waitForTitle(catalog, "第  1  章");
		// No history row exists yet just after playback starts.
		assertNull(DBManager.getInstance().getTableListenBookItem(context, "1003"));
		// Eighty idles of 100 ms give about 8 s of simulated time. That is past the 6 s the app
		// knows but inside the 9 s of audio, so chapter 1 is still playing.
		for (int i = 0; i < 80; i++) {
			idleFor(100);
		}
		assertEquals("第  1  章", text(catalog, R.id.CataLog_Player_Title));
		TableListenBookItem item = DBManager.getInstance().getTableListenBookItem(context, "1003");
		// The saved second stays at 6, the length the app knows, although playback has run beyond
		// it.
		assertEquals(6, item.getSecond());
	}

	@Test
	public void anEmptyHistoryShowsTheTipWhoseLeftButtonOpensTheStore() {
		// With an empty history, start-up shows a tip dialog. Its right button only closes it and
		// stays on tab 0; its left button closes it and switches to the store on tab 1.
		main = startMain();
		waitUntil("tip", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog tip = ShadowDialog.getLatestDialog();
		tip.findViewById(R.id.InfoDialog_Bt_Right).performClick();
		idle();
		assertFalse(tip.isShowing());
		assertEquals(0, main.getTabHost().getCurrentTab());

		// The same dialog is shown again so that the other button can be tried.
		tip.show();
		tip.findViewById(R.id.InfoDialog_Bt_Left).performClick();
		idle();
		assertFalse(tip.isShowing());
		assertEquals(1, main.getTabHost().getCurrentTab());
	}
}
