/*
 * Downloads one chapter's audio file on a background thread, appending to bytes already on disk,
 * and stores each status change through DBManager. run goes on only if the stored item is waiting.
 * A first request learns the content length and opens an append stream, then a second request with
 * a Range header streams the rest. A pause call from another thread sets a flag and aborts the
 * request, so the failure is stored as Pause, not Error.
 */
package cn.com.galvevio.audiobooks.service;

import android.content.Context;

import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.utils.SinaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownLoadChapterThread extends Thread {

	private String relativePath = "sina" + File.separatorChar + "audiobook" + File.separatorChar
			+ "download" + File.separatorChar;

	private Context context = null;

	private TableChapterItem item = null;

	private String url = null;

	private String fileName = null;

	private long fileLength = 0;

	/**
	 * Bytes already written; starts at the existing file length so a partial download resumes.
	 */
	private long finished = 0;

	/**
	 * Kept as a field so pause can abort the request in flight from another thread.
	 */
	private HttpGet httpGet = null;

	private File downLoadFile = null;

	private boolean isPause = false;

	private boolean isOver = false;

	private String key = null;

	/**
	 * The file name and the key both come from item.getKey(), so the file on disk is named by the
	 * chapter key.
	 */
	public DownLoadChapterThread(Context context, TableChapterItem item) {
		if (item != null) {
			this.context = context;
			this.item = item;
			this.url = item.getUrl(true);
			this.fileName = item.getKey();
			this.key = item.getKey();
		}

	}

	private void initDownLoadFile(Context context) {
		File downFilePath = new File(SinaUtils.getAbsPathByRelpath(context, relativePath));
		if (!downFilePath.exists()) {
			downFilePath.mkdirs();
		}
		downLoadFile = new File(downFilePath, fileName);
		if (!downLoadFile.exists()) {
			try {
				downLoadFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (downLoadFile.exists()) {
			finished = downLoadFile.length();
		}
	}

	public TableChapterItem getTableChapterItem() {
		return item;
	}

	/**
	 * The key match ignores case. Aborting makes the blocking execute or read throw, and the catch
	 * then records Pause because isPause is set.
	 */
	public void pause(String key) {
		if (key == null)
			return;

		if (this.key.equalsIgnoreCase(key)) {
			isPause = true;
			if (httpGet != null) {
				httpGet.abort();
			}
		}

	}

	private void setOver() {
		this.isOver = true;
	}

	public boolean isOver() {
		return isOver;
	}

	public String getKey() {
		return key;
	}

	@Override
	public void run() {

		// Re-reads the item from the database so the stored status decides whether to start.
		TableChapterItem item = DBManager.getInstance().getTableChapterItem(context, this.item);

		// status 1: waiting to be downloaded
		if (item != null && item.getStatus() == FileStatus.WaitingDownLoad) {

		} else {
			setOver();
			return;
		}

		initDownLoadFile(context);

		// stays true until the output stream has been opened
		boolean isError = true;

		// status 2: downloading
		updateStatus(item, FileStatus.DownLoading);

		FileOutputStream fos = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();

			httpGet = new HttpGet(url);

			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				downloadError(item);

				SinaUtils.log(getClass(), "下载出错了" + "----url=" + url + " name=" + fileName + " len=" + fileLength);

				return;
			} else {
				HttpEntity entity = response.getEntity();

				// Content length is -1 when the server does not send it, and the check below
				// treats that as an error.
				fileLength = entity.getContentLength();

				if (fileLength < 1000) {
					String result = EntityUtils.toString(entity);

					SinaUtils.log(getClass(), "下载文件信息-" + "url= " + url + " name=" + fileName + " len=" + fileLength + " msg="
							+ result);
				}

				if (fileLength <= 0) {
					downloadError(item);
					return;
				}

				SinaUtils.log(
						getClass(),
						"准备下载的文件-" + "URL： " + url + " name=" + fileName + fileName + " len=" + fileLength);

				// Append mode keeps the bytes already on disk so the ranged request can continue
				// after them.
				fos = new FileOutputStream(downLoadFile, true);

				// With isError false, the finally block leaves fos open for the second request.
				isError = false;
			}

		} catch (Exception e) {
			downloadError(item);
			e.printStackTrace();
			return;
		} finally {
			if (isError) {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (httpGet != null) {
					httpGet.abort();
				}

				setOver();
			}
		}

		try {

			int progress = 0;

			HttpClient httpClient = new DefaultHttpClient();

			httpGet = new HttpGet(url);

			// resume from the bytes already on disk
			httpGet.addHeader("Range", "bytes=" + finished + "-" + (fileLength - 1));

			HttpEntity entity = httpClient.execute(httpGet).getEntity();

			byte[] buffer = new byte[1024 * 8];

			InputStream is = entity.getContent();

			int len = 0;

			while (finished < fileLength) {
				len = is.read(buffer);

				finished += len;

				progress += len;

				fos.write(buffer, 0, len);

				// progress resets each time it passes a tenth of the file length, for example
				// beyond 10000 bytes of a 100000-byte file.
				if (Float.parseFloat(Integer.toString(progress)) / Float.parseFloat(Long.toString(fileLength)) > 0.1) {
					progress = 0;
				}
			}

			SinaUtils.log(getClass(), "下载作品成功_" + "URL=" + url + " name=" + fileName + fileName + " len=" + fileLength);

			// status 4: finished
			updateStatus(item, FileStatus.Finished);
		} catch (Exception e) {
			downloadError(item);
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (httpGet != null) {
				httpGet.abort();
			}

			setOver();
		}

	}

	private void downloadError(TableChapterItem item) {
		// status 3: paused, status 5: failed
		if (isPause) {
			updateStatus(item, FileStatus.Pause);
		} else {
			updateStatus(item, FileStatus.Error);
		}
		this.isOver = true;
	}

	/**
	 * Stores the file's absolute path in the item's json field alongside the status before saving.
	 */
	private void updateStatus(TableChapterItem item, int status) {
		if (item != null) {
			item.setStatus(status);
			item.setJson(downLoadFile.getAbsolutePath());
			DBManager.getInstance().updateTableChapterItem(context, item);
		}
	}

}
