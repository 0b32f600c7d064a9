/*
 * Covers chapter downloads end to end: queuing several at once from the catalog, pausing, resuming
 * and deleting them in the download manager, and playing downloaded files after the stub server
 * stops. Files are named bookId_chapterId under the download folder, and their bytes are compared
 * with what the stub serves. The stub's audio rate is slowed where a test must catch a download in
 * progress. The manager's tasks are read by reflection, so the tests can wait for each one to
 * finish.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.galvevio.utils.SinaUtils;

/** Downloading chapters, managing them and playing them from the file. */
public class DownloadTest extends AppTest {
	/** Taps the checkbox of a row, as a finger would. */
	static void check(ListView list, int position) {
		// The row is built fresh, so the click reaches the adapter's checkbox listener directly.
		list.getAdapter().getView(position, null, list).findViewById(R.id.CataLogItem_CheckBox).performClick();
		idle();
	}

	/**
	 * Taps an edit button of the download manager once its list has loaded (each reload drops the
	 * selection), and lets the edit end: it takes one at a time.
	 */
	static void edit(DownLoadChapterActivity manager, int id) {
		// Waiting first matters because a reload that lands after the click would undo the
		// selection.
		waitUntil("list loaded", () -> finished(manager, "loadDownLoadChapterAsyncTask"));
		click(manager, id);
		waitUntil("edit done", () -> finished(manager, "editAsyncTask"));
	}

	static boolean finished(DownLoadChapterActivity manager, String task) {
		// Reads a private field by name, so renaming that field in DownLoadChapterActivity breaks
		// these tests.
		AsyncTask<?, ?, ?> value = ReflectionHelpers.getField(manager, task);
		// A task that was never created counts as finished.
		return value == null || value.getStatus() == AsyncTask.Status.FINISHED;
	}

	File downloaded(String key) {
		// Same folder and bookId_chapterId name the app writes to.
		return new File(SinaUtils.getAbsPathByRelpath(context, "sina/audiobook/download/"), key);
	}

	@Test
	public void selectedChaptersAreQueuedAndDownloadedAndARefusedOneFails() throws Exception {
		CataLogActivity catalog = openCatalog(1);
		ListView chapters = list(catalog);
		// With nothing selected, the download button only shows a toast.
		click(catalog, R.id.CataLog_Download);
		assertEquals("请选择需要批量下载的章节!", ShadowToast.getTextOfLatestToast());

		// Throttles the stub so the in-progress states last long enough to be seen.
		stub.books().setAudioRate(50000);
		check(chapters, 0);
		check(chapters, 1);
		click(catalog, R.id.CataLog_Download);
		// Downloads run one at a time: the first is in progress while the second waits.
		waitUntil("first downloading, second waiting",
				() -> row(chapters, 0).endsWith("[下载中]") && row(chapters, 1).endsWith("等待下载"));
		// Finished rows offer deletion instead.
		waitUntil("both finished", () -> row(chapters, 0).endsWith("[删除]") && row(chapters, 1).endsWith("[删除]"));
		// The files must match the served audio byte for byte.
		assertArrayEquals(served("book_id=1001&chapter_id=c1"), Files.readAllBytes(downloaded("1001_c1").toPath()));
		assertArrayEquals(served("book_id=1001&chapter_id=c2"), Files.readAllBytes(downloaded("1001_c2").toPath()));

		// Row 2 is the VIP chapter, which isn't bought, so the server refuses it and the row shows
		// an error.
		chapters.getAdapter().getView(2, null, chapters).findViewById(R.id.CataLogItem_Bt_DownLoad).performClick();
		waitUntil("refused", () -> row(chapters, 2).endsWith("[出错]"));
	}

	@Test
	public void theDownloadTabPausesResumesAndDeletesSelectedChapters() throws Exception {
		// Row 6 is 明朝故事, whose files use book id 1005.
		CataLogActivity catalog = openCatalog(6);
		stub.books().setAudioRate(16000);
		check(list(catalog), 0);
		click(catalog, R.id.CataLog_Download);

		main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		idle();
		DownLoadBooksActivity books = current(DownloadActivityGroup.group);
		waitUntil("book listed", () -> list(books).getAdapter().getCount() == 1);
		// The downloads tab shows the book's title with its count of downloading chapters.
		assertEquals("明朝故事 下载[1]", row(list(books), 0));
		clickRow(list(books), 0);
		DownLoadChapterActivity manager = current(DownloadActivityGroup.group);
		ListView rows = list(manager);
		// Waits for some bytes on disk, so the pause lands in the middle of the download.
		waitUntil("downloading", () -> rows.getAdapter().getCount() == 1 && row(rows, 0).endsWith("[下载中]")
				&& downloaded("1005_h1").length() > 0);

		// Pause with nothing selected only shows a toast.
		edit(manager, R.id.DownloadChapter_Bt_Pause);
		assertEquals("请选择需要操作的章节!", ShadowToast.getTextOfLatestToast());
		edit(manager, R.id.DownloadChapter_Bt_All);
		// The row text is the failure message if the select-all didn't stick.
		assertTrue(row(rows, 0), ((CheckBox) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.CataLogItem_CheckBox)).isChecked());
		edit(manager, R.id.DownloadChapter_Bt_Pause);
		waitUntil("paused", () -> row(rows, 0).endsWith("[暂停]"));
		// The download thread records the pause again as it ends; that reload clears the selection.
		waitUntil("thread ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> "1005_h1".equals(thread.getName())));
		long part = downloaded("1005_h1").length();
		byte[] whole = served("book_id=1005&chapter_id=h1");
		// The file is partial: longer than zero and shorter than the whole chapter.
		assertTrue(part > 0 && part < whole.length);

		// Rate 0 lets the resumed download finish quickly.
		stub.books().setAudioRate(0);
		edit(manager, R.id.DownloadChapter_Bt_All);
		edit(manager, R.id.DownloadChapter_Bt_DownLoad);
		waitUntil("finished", () -> row(rows, 0).endsWith("[删除]"));
		// Resuming must produce exactly the served bytes, with no duplicated or missing part.
		assertArrayEquals(whole, Files.readAllBytes(downloaded("1005_h1").toPath()));

		edit(manager, R.id.DownloadChapter_Bt_All);
		edit(manager, R.id.DownloadChapter_Bt_Delete);
		// Deleting the only chapter empties the manager, and going back shows no books.
		waitUntil("deleted", () -> rows.getAdapter().getCount() == 0);
		manager.onBackPressed();
		idle();
		DownLoadBooksActivity back = current(DownloadActivityGroup.group);
		waitUntil("no books left", () -> list(back).getAdapter().getCount() == 0);
	}

	@Test
	public void downloadedChaptersPlayFromTheFileAndAVipOneIsDecryptedFirst() throws Exception {
		login();
		// Credit 500 for the VIP purchase before opening the catalog.
		stub.billing().give("2001", 500);
		CataLogActivity catalog = openCatalog(1);
		ListView chapters = list(catalog);
		clickRow(chapters, 2);
		// Confirms the purchase of chapter 3.
		ShadowDialog.getLatestDialog().findViewById(R.id.InfoDialog_Bt_Left).performClick();
		waitUntil("bought", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));

		check(chapters, 0);
		check(chapters, 2);
		click(catalog, R.id.CataLog_Download);
		waitUntil("both finished", () -> row(chapters, 0).endsWith("[删除]") && row(chapters, 2).endsWith("[删除]"));
		byte[] vip = Files.readAllBytes(downloaded("1001_c3").toPath());
		// The downloaded VIP file starts with a 4-byte "SVIP" header; ISO-8859-1 maps each byte to
		// one character.
		assertEquals("SVIP", new String(vip, 0, 4, "ISO-8859-1"));

		// With the server stopped, both chapters can only play from their files.
		stub.stop();
		TextView title = (TextView) catalog.findViewById(R.id.CataLog_Player_Title);
		android.widget.SeekBar seekBar = (android.widget.SeekBar) catalog.findViewById(R.id.CataLog_Player_SeekBar);
		clickRow(chapters, 0);
		// Chapter 1 is 12 s long, so the seek bar's maximum is 12000 ms.
		waitUntil("local chapter 1", () -> "第  1  章".equals(title.getText().toString()) && seekBar.getMax() == 12000);
		clickRow(chapters, 2);
		// Chapter 3 is 8 s, which gives 8000; playing it proves the file was decrypted.
		waitUntil("decrypted chapter 3", () -> "第  3  章".equals(title.getText().toString()) && seekBar.getMax() == 8000);
	}
}
