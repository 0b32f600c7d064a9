/*
 * Wraps one private shared-preferences file; each getter supplies its own default, and the setter
 * stores under the ConfigKey constant's name. Renaming a constant therefore loses the value stored
 * under the old name.
 */
package cn.com.galvevio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the settings page's switches in one shared-preferences file.
 */
public class ConfigUtils {
	/**
	 * Changing this name starts a new, empty file, and every switch falls back to its default.
	 */
	private static final String Preferences_Name = "config";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Preferences_Name, Context.MODE_PRIVATE);
	}

	/**
	 * On until the user turns it off.
	 */
	public static boolean isAutoContinedPlay(Context context) {
		return getSharedPreferences(context).getBoolean(ConfigKey.AutoPlay.name(), true);
	}

	public static boolean isSleepMode(Context context) {
		// Off until the user turns it on.
		return getSharedPreferences(context).getBoolean(ConfigKey.SleepMode.name(), false);
	}

	/**
	 * A null key writes nothing.
	 */
	public static void setBooleanSharedPreferences(Context context, ConfigKey key, boolean value) {
		if (key != null) {
			// commit writes before returning, so a read right after sees the new value; its
			// boolean result is not checked.
			getSharedPreferences(context).edit().putBoolean(key.name(), value).commit();
		}
	}
}
