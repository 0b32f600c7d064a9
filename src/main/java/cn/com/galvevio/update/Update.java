/*
 * Holds one package address, downloads that package into a fixed folder under the storage root
 * from SinaUtils.getAbsPathByRelpath, and then starts the system installer on the file.
 * downloadUpdateFile must succeed before installApp, because installApp only acts on the file that
 * the download set.
 */
package cn.com.galvevio.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.galvevio.http.SinaHttpClient;
import cn.com.galvevio.utils.SinaUtils;

import java.io.File;

/**
 * Downloads the new package and hands it to the system installer.
 */
public class Update {
	public static final String MimeType_Package = "application/vnd.android.package-archive";

	private String url = null;
	private File packageFile = null;

	public Update(String url) {
		this.url = url;
	}

	/**
	 * Returns false at once for a null address; otherwise it returns the result of
	 * SinaHttpClient.download.
	 */
	public boolean downloadUpdateFile(Context context) {
		if (url == null) {
			return false;
		}
		File dir = new File(SinaUtils.getAbsPathByRelpath(context, "sina/audiobook/update/"));
		dir.mkdirs();
		// Uses a fixed name, so every download targets the same file.
		packageFile = new File(dir, "audiobooks.apk");
		return SinaHttpClient.download(url, packageFile);
	}

	/**
	 * Does nothing unless downloadUpdateFile has run and its file exists.
	 */
	public void installApp(Context context) {
		if (packageFile != null && packageFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(packageFile), MimeType_Package);
			// Needed because the context passed in may not be an Activity, and starting an
			// activity from another kind of context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
