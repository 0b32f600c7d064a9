/*
 * Base tab model holding a name plus resource ids for two background drawables and two text
 * colors, preset in the constructor to the title tab resources.
 */
package cn.com.galvevio.audiobooks.ext;

import cn.com.galvevio.audiobooks.R;

public class TabItem {

	private String name = null;

	private int over = 0;

	private int down = 0;

	private int colorOver = 0;

	private int colorDown = 0;

	/**
	 * Because the constructor runs init, subclasses such as OnlineTabItem start with these
	 * defaults until a setter replaces them.
	 */
	public TabItem() {
		init();
	}

	private void init() {
		over = R.drawable.title_tab_over;
		down = R.drawable.title_tab_down;

		colorOver = R.color.title_tab_color_over;
		colorDown = R.color.title_tab_color_down;

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOver() {
		return over;
	}

	public void setOver(int over) {
		this.over = over;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getColorOver() {
		return colorOver;
	}

	public void setColorOver(int colorOver) {
		this.colorOver = colorOver;
	}

	public int getColorDown() {
		return colorDown;
	}

	public void setColorDown(int colorDown) {
		this.colorDown = colorDown;
	}

}
