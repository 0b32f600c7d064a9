/*
 * Static helpers that the screens share: debug logging, toasts, a yes/no dialog, opening the
 * in-app browser, time and size formatting, hiding the keyboard, reading assets, and choosing a
 * storage root. getAbsPathByRelpath picks external storage when it is mounted, so downloads and
 * update packages land there first. No helper keeps state between calls.
 */
package cn.com.galvevio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.com.galvevio.audiobooks.BuildConfig;
import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SinaUtils {

	/**
	 * Logs only in debug builds, tagged with the simple class name.
	 */
	public static void log(Class<?> c, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(c.getSimpleName(), msg);
		}
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A yes/no dialog whose yes button runs okListener and whose no button only closes it. An icon,
	 * title or message id of 0 leaves that part out.
	 */
	public static Dialog getDialog_YesNo(Context context, int icon, int title, int message,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (icon != 0) {
			builder.setIcon(icon);
		}
		if (title != 0) {
			builder.setTitle(title);
		}
		if (message != 0) {
			builder.setMessage(message);
		}
		// The no button has no listener, so pressing it only dismisses the dialog.
		builder.setPositiveButton(R.string.ok, okListener);
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Opens the app's own WebActivity, passing title and url as extras.
	 */
	public static void openMyWebBrowser(Context context, String title, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra(WebActivity.Title, title);
		intent.putExtra(WebActivity.URL, url);
		context.startActivity(intent);
	}

	/**
	 * 125 gives "02:05"; an hour or more adds the hours, 3725 giving "01:02:05". Negative counts as 0.
	 */
	public static String secToTime(int second) {
		if (second < 0) {
			second = 0;
		}
		// For 3725: hour 1, minute 125 / 60 = 2, sec 5.
		int hour = second / 3600;
		int minute = second % 3600 / 60;
		int sec = second % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, sec);
		}
		// Under an hour the minutes are at most 59, so two digits always suffice.
		return String.format("%02d:%02d", minute, sec);
	}

	/**
	 * Measures a view that has not been laid out yet, so its measured size can be read.
	 */
	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			// Views without params are measured as full-width and wrap-content.
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED, so a fixed width is measured exactly and match or
		// wrap is left unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A positive height is kept exactly; otherwise the view takes its natural height.
		if (p.height > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public static int getDisPlayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skips quietly when there is no input service or no view.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Reads an asset as UTF-8 text; fallback when it cannot be read.
	 */
	public static String getStringFromAssets(Context context, String name, String fallback) {
		try {
			InputStream is = context.getAssets().open(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4 KB chunks until end of stream, so assets of any size are read whole.
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// Decodes the bytes only after they are all read, so a multibyte character split
			// across chunks still decodes correctly.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return fallback;
		}
	}

	/**
	 * The path under external storage when it is mounted, else under the app's files folder.
	 */
	public static String getAbsPathByRelpath(Context context, String relpath) {
		File root = context.getFilesDir();
		// The external root is chosen whenever it is mounted; otherwise files go to internal
		// storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = Environment.getExternalStorageDirectory();
		}
		return new File(root, relpath).getAbsolutePath();
	}
}
