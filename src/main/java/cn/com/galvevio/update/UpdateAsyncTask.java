/*
 * Runs the version check off the UI thread, then decides on the UI thread what to show.
 * doInBackground fetches and parses the server's version; onPostExecute compares its code with the
 * installed versionCode and either opens a yes/no dialog or, for a manual check only, shows a
 * toast. The download is never done here: Yes sends the package address to SinaService as an
 * Intent extra.
 */
package cn.com.galvevio.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.service.SinaService;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.SinaUtils;

/**
 * Asks the server for the newest version and offers it when it is newer than the installed one.
 * Yes hands the download to SinaService. An automatic check (isAuto) stays silent otherwise; one
 * asked for by hand says that there is nothing newer, or that the network failed.
 */
public class UpdateAsyncTask extends AsyncTask<Void, Integer, OnlineVersion> {
	private Context context = null;
	private boolean isAuto = false;

	public UpdateAsyncTask(Context context, boolean isAuto) {
		this.context = context;
		this.isAuto = isAuto;
	}

	@Override
	protected OnlineVersion doInBackground(Void... params) {
		// Runs on the background thread, so the network call doesn't block the UI.
		SinaHttpResponse sinaRes = AudioBooksClient.getInstance().getOnlineVersion();
		// Any status other than 200 becomes null, the same result as an unparseable reply.
		if (sinaRes.getStatusCode() == SinaHttpResponse.Success) {
			return OnlineVersion.parse(sinaRes.getJson());
		}
		return null;
	}

	@Override
	protected void onPostExecute(OnlineVersion onlineVersion) {
		// For example, server code 12 with installed 11 opens the dialog; 11 against 11 falls
		// through to the "newest" toast, and only for a manual check.
		if (onlineVersion != null && onlineVersion.getCode() > getCurrentVersionCode()) {
			showUpdateDialog(onlineVersion);
		} else if (!isAuto) {
			// A null here covers a failed request, a non-200 status and a reply that didn't parse.
			if (onlineVersion == null) {
				SinaUtils.toast(context, R.string.net_error);
			} else {
				SinaUtils.toast(context, R.string.newest);
			}
		}
	}

	private int getCurrentVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// With 0 as the installed code, any positive server code counts as newer.
			return 0;
		}
	}

	private void showUpdateDialog(final OnlineVersion onlineVersion) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// SinaService does the download; it receives the address through the ActionString
				// extra and the job kind through ActionType.
				Intent intent = new Intent(context, SinaService.class);
				intent.putExtra(SinaService.ActionType, SinaService.Type_Update);
				intent.putExtra(SinaService.ActionString, onlineVersion.getUrl());
				context.startService(intent);
			}
		};
		SinaUtils.getDialog_YesNo(context, R.drawable.icon_48, R.string.prompt, R.string.update, okListener).show();
	}
}
