/*
 * onCreate sets the main layout, calls prepare, puts the optional top view into tab_top, and then
 * creates tabs 0 to getTabItemCount()-1 in order. prepare runs before every other hook, so
 * subclasses can build there the data the hooks read. mTabHost is set only in initTabs, so
 * setCurrentTab works only after onCreate.
 */
package cn.com.galvevio.audiobooks.ext;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;

/**
 * A tab screen built from its subclass: prepare() runs first, then one tab per getTabItemCount(),
 * each with a main_tab_item indicator filled by setTabItemTextView and showing getTabItemIntent.
 */
@SuppressWarnings("deprecation")
public abstract class TabHostActivity extends TabActivity {

	/**
	 * Null until onCreate has run.
	 */
	private TabHost mTabHost = null;

	protected abstract void prepare();

	protected abstract void setTabItemTextView(TextView textView, int position);

	protected abstract String getTabItemId(int position);

	protected abstract Intent getTabItemIntent(int position);

	protected abstract int getTabItemCount();

	/**
	 * A view shown above the tabs' content, or null for none.
	 */
	protected abstract View getTop();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The main layout must contain tab_top and the TabHost that getTabHost looks up.
		setContentView(R.layout.main);
		prepare();
		View top = getTop();
		// The cast requires tab_top to be a ViewGroup.
		if (top != null) {
			((ViewGroup) findViewById(R.id.tab_top)).addView(top);
		}
		initTabs();
	}

	private void initTabs() {
		mTabHost = getTabHost();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < getTabItemCount(); i++) {
			// Inflated without a parent, so layout params of the item's root are dropped.
			View indicator = inflater.inflate(R.layout.main_tab_item, null);
			setTabItemTextView((TextView) indicator.findViewById(R.id.tab_item_tv), i);
			// With intent content, the TabHost starts that activity through the screen's
			// LocalActivityManager when the tab is shown.
			TabHost.TabSpec spec = mTabHost.newTabSpec(getTabItemId(i)).setIndicator(indicator)
					.setContent(getTabItemIntent(i));
			mTabHost.addTab(spec);
		}
	}

	public void setCurrentTab(int index) {
		mTabHost.setCurrentTab(index);
	}
}
