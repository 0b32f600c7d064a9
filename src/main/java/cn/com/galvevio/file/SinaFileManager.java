/*
 * An image cache keyed by the MD5 hex of each URL. init must run first, since it sets the folder.
 * setImageBitmap either decodes the cached file at once on the caller's thread, or starts a thread
 * that downloads the file and then broadcasts action. The caller's receiver calls setImageBitmap
 * again on that broadcast, and the file is found this time.
 */
package cn.com.galvevio.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cn.com.galvevio.http.SinaHttpClient;
import cn.com.galvevio.utils.SinaUtils;

import java.io.File;
import java.security.MessageDigest;

/**
 * Keeps downloaded images in the app's cache folder, one file per URL.
 */
public class SinaFileManager {
	/**
	 * Extra name carrying the URL in the broadcast.
	 */
	public static final String FileURL = "fileURL";
	/**
	 * Extra name carrying the progress in the broadcast; always 100 here.
	 */
	public static final String ProgressBarState = "progressBarState";

	private static SinaFileManager sinaFileManager = null;

	private File imageDir = null;

	public static synchronized SinaFileManager getInstance() {
		if (sinaFileManager == null) {
			sinaFileManager = new SinaFileManager();
		}
		return sinaFileManager;
	}

	private SinaFileManager() {
	}

	public void init(Context context) {
		imageDir = new File(context.getCacheDir(), "images");
		// mkdirs returns false when the folder already exists; the result is ignored.
		imageDir.mkdirs();
	}

	/**
	 * Shows the cached image of url at once. Without one (or when isForceDownload), the image is
	 * downloaded in the background and then action is broadcast with fileURL and progressBarState
	 * 100, so the caller can call again to show it.
	 */
	public void setImageBitmap(Context context, ImageView imageView, String url, String action,
			boolean isForceDownload) {
		File file = new File(imageDir, getFileName(url));
		// A forced call skips the cache even when the file exists, and the download then replaces
		// it.
		if (!isForceDownload && file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// decodeFile gives null for a file that is not a valid image, and the code then falls
			// through to download it again.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		// Passes the application context, so the thread does not hold on to the caller's activity.
		download(context.getApplicationContext(), url, action, file);
	}

	private void download(final Context context, final String url, final String action, final File file) {
		// Each call starts its own thread, so two calls for one URL download it twice.
		new Thread() {
			@Override
			public void run() {
				if (SinaHttpClient.download(url, file)) {
					Intent intent = new Intent(action);
					intent.putExtra(FileURL, url);
					intent.putExtra(ProgressBarState, 100);
					context.sendBroadcast(intent);
				} else {
					// Nothing is broadcast on failure, so the ImageView keeps what it showed.
					SinaUtils.log(SinaFileManager.class, "download failed: " + url);
				}
			}
		}.start();
	}

	private static String getFileName(String url) {
		try {
			StringBuilder sb = new StringBuilder();
			// 16 bytes become 32 lowercase hex digits; for example byte -1 masked with 0xff
			// becomes 255, written "ff".
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Used only if MD5 or UTF-8 is unavailable; it gives up to 8 hex digits.
			return Integer.toHexString(url.hashCode());
		}
	}
}
