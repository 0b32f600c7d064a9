/*
 * Exercises four pieces, all on book "1001": SinaService's handling of chapter status changes,
 * DownLoadChapterThread resuming a partial file, TableChapterHelper's row keying, and
 * AudioBooksClient.decryptFile. item builds the chapter that is sent or looked up, and row reads
 * its stored copy back. until polls a condition such as changed, which reads the service's private
 * task by reflection. context, idle, service, served, stub and login are inherited.
 */
package cn.com.galvevio.audiobooks.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;


import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableChapterHelper;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.Weibo2Manager;
import cn.com.galvevio.audiobooks.AppTest;

public class DownloadRulesTest extends AppTest {
	private static TableChapterItem item(String chapter, int num, int status) {
		TableChapterItem item = new TableChapterItem();
		item.setBook_id("1001");
		item.setChapter_id(chapter);
		item.setNum(num);
		item.setStatus(status);
		return item;
	}

	private TableChapterItem row(String chapter) {
		// Looks up with num and status 0. The asserts below expect stored statuses such as 1 and
		// 3, so they pass only if the row is found by book and chapter alone.
		return DBManager.getInstance().getTableChapterItem(context, item(chapter, 0, 0));
	}

	/** Waits without letting the host's clock run, so the service's download manager stays idle. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 250 rounds of 20 ms, about 5 seconds. On timeout it returns quietly, and
		// the asserts after it fail instead.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
	}

	/** True once the service has handled the last status change it was sent. */
	private static boolean changed(SinaService service) {
		// The field is read by name through reflection, so renaming it in SinaService breaks this
		// check.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(service, "changeStatusAsyncTask");
		return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
	}

	@Test
	public void theServiceQueuesPausesOrDeletesByTheChaptersStatus() throws Exception {
		String[] chapters = { "a", "b", "c", "d", "e" };
		// These are the starting statuses, one per chapter. The asserts below expect 0, 3 and 5 to
		// end at 1, 2 to end at 3, and 1 to delete the row.
		int[] from = { 0, 3, 5, 2, 1 };
		for (int i = 0; i < chapters.length; i++) {
			SinaService.doUpdateStatusAction(context, item(chapters[i], i + 1, from[i]));
		}
		// The service applies the changes off the test thread. So the wait covers three things
		// before anything is asserted: e's deletion, d's change to 3 and a finished task.
		until(() -> row("e") == null && row("d") != null && row("d").getStatus() == 3
				&& changed(service(SinaService.class)));
		// Only the three queued chapters wait; the deleted one does not.
		assertEquals(3, ((List<?>) ReflectionHelpers.getField(service(SinaService.class), "list_Waiting")).size());
		assertEquals(1, row("a").getStatus());
		assertEquals(1, row("b").getStatus());
		assertEquals(1, row("c").getStatus());
		assertEquals(3, row("d").getStatus());
		assertNull(row("e"));
	}

	@Test
	public void aStoppedServiceStartsNoMoreDownloads() throws Exception {
		// Started first, so that its download manager has run once before anything is queued.
		SinaService.doUpdateStatusAction(context, null);
		idle();
		SinaService service = service(SinaService.class);
		SinaService.doUpdateStatusAction(context, item("a", 1, 0));
		until(() -> changed(service));
		context.stopService(new Intent(context, SinaService.class));
		idle();
		// Lets time pass after the stop. A still-running download manager would start a thread for
		// chapter a during it, so none may exist afterwards and a's status must stay 1.
		idleFor(2000);
		assertNull(ReflectionHelpers.getField(service, "downLoadChapterThread"));
		assertEquals(1, row("a").getStatus());
	}

	@Test
	public void theThreadResumesFromTheBytesOnDisk() throws Exception {
		byte[] whole = served("book_id=1001&chapter_id=c1");
		File dir = new File(SinaUtils.getAbsPathByRelpath(context, "sina/audiobook/download/"));
		dir.mkdirs();
		// Only the first 30000 bytes are put in "1001_c1", so the thread must add the rest. The
		// file must end equal to the full served bytes, not longer.
		Files.write(new File(dir, "1001_c1").toPath(), Arrays.copyOf(whole, 30000));
		TableChapterItem item = item("c1", 1, 1);
		DBManager.getInstance().updateTableChapterItem(context, item);

		// run() is called on the test thread, so the download has ended before the asserts.
		new DownLoadChapterThread(context, item).run();
		assertEquals(4, row("c1").getStatus());
		assertArrayEquals(whole, Files.readAllBytes(new File(dir, "1001_c1").toPath()));
	}

	@Test
	public void aChapterRowIsKeyedByBookAndChapter() {
		TableChapterHelper helper = new TableChapterHelper().openWritableDatabase(context, 0);
		TableChapterItem first = item("c1", 1, 0);
		helper.update(first);
		first.setNum(9);
		first.setStatus(4);
		first.setJson("/path");
		// This update reuses book 1001 and chapter c1, so it replaces the row rather than adding
		// one. selectALL finds 2 rows, and the stored row takes status 4 and json "/path" but
		// keeps num 1, not 9.
		helper.update(first);
		TableChapterItem second = item("c2", 2, 0);
		second.setJson("/c2");
		helper.update(second);
		assertEquals(2, helper.selectALL("1001").size());
		assertEquals("/c2", helper.select("1001", "c2").getJson());
		TableChapterItem stored = helper.select("1001", "c1");
		assertEquals(1, stored.getNum());
		assertEquals(4, stored.getStatus());
		assertEquals("/path", stored.getJson());
		helper.close();
	}

	@Test
	public void decryptFileTurnsTheServersVipDownloadBackIntoItsAudio() throws Exception {
		login();
		// Money is added before pay("1001") so the purchase can go through. Chapter c3 is then
		// fetched with this account's uid and token.
		stub.billing().give("2001", 500);
		AudioBooksClient.getInstance().pay("1001");
		File encoded = new File(context.getCacheDir(), "c3.vip");
		File plain = new File(context.getCacheDir(), "c3.wav");
		String auth = Weibo2Manager.getInstance().getAccount().getUid();
		String token = Weibo2Manager.getInstance().getAccount().getToken();
		// quality=high asks for c3's encoded download, which is written here as the input file.
		Files.write(encoded.toPath(), served("book_id=1001&chapter_id=c3&quality=high&uid=" + auth + "&access_token=" + token));

		AudioBooksClient.getInstance().decryptFile(encoded.getPath(), plain.getPath());
		assertArrayEquals(served("book_id=1001&chapter_id=c3&quality=any&uid=" + auth + "&access_token=" + token),
				Files.readAllBytes(plain.toPath()));

		try {
			// Plain audio is not in the encoded form, so decryptFile must throw IOException.
			// Reaching fail means it accepted the file.
			AudioBooksClient.getInstance().decryptFile(plain.getPath(), encoded.getPath());
			fail("plain audio is not a VIP file");
		} catch (IOException expected) {
		}
	}
}
