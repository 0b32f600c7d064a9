/*
 * Its values are fixed once built: the constructor sets title, icon, bg and intent, and only
 * getters follow.
 */
package cn.com.galvevio.audiobooks.ext;

import android.content.Intent;

/**
 * One tab of the main screen: its title, icon and background resources and the screen it shows.
 */
public class MainTabItem {
	private String title = null;
	private int icon = 0;
	private int bg = 0;
	/**
	 * The screen the tab hosts when it is selected.
	 */
	private Intent intent = null;

	public MainTabItem(String title, int icon, int bg, Intent intent) {
		this.title = title;
		this.icon = icon;
		this.bg = bg;
		this.intent = intent;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public int getBg() {
		return bg;
	}

	public Intent getIntent() {
		return intent;
	}
}
