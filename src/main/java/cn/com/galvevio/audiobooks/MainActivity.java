/*
 * Builds the app's main tab screen with four tabs, each of which hosts its own activity group, and
 * routes tab-switch requests from other screens. A broadcast whose action is this class's name
 * carries the target tab index in the "Tab" extra. The receiver hands that index to a handler,
 * which switches the tab on the main thread. On creation the file and account managers are
 * initialized and an update check starts; on destruction the receiver is removed and the media
 * player service is stopped.
 */
package cn.com.galvevio.audiobooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.ext.MainTabItem;
import cn.com.galvevio.audiobooks.ext.TabHostActivity;
import cn.com.galvevio.audiobooks.service.SinaMediaPlayerService;
import cn.com.galvevio.file.SinaFileManager;
import cn.com.galvevio.update.UpdateAsyncTask;
import cn.com.galvevio.utils.SinaUtils;
import cn.com.galvevio.weibo.Weibo2Manager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabHostActivity {
	/**
	 * Extra key read by the receiver; senders put the target tab index under it.
	 */
	public static final String Tab = "Tab";

	/**
	 * Tab order here is the tab index: 0 is the listened-books group, 1 the online group, 2 the
	 * download group, 3 the setup group. Null until prepare() fills it, so the position-based
	 * getters below depend on it having run.
	 */
	private List<MainTabItem> mItems;
	private MyHandler mHandler = null;
	private BroadcastReceiver myBroadcastReceiver;
	@Override
	protected void prepare() {
		MainTabItem home = new MainTabItem("我的听书",
				R.drawable.main_tab_mybooks_icon,
				R.drawable.main_tab_item_bg, new Intent(this,
						MyListenActivityGroup.class));
		MainTabItem info = new MainTabItem("在线书城",
				R.drawable.main_tab_online_icon,
				R.drawable.main_tab_item_bg, new Intent(this,
						OnlineActivityGroup.class));
		MainTabItem msg = new MainTabItem("下载管理",
				R.drawable.main_tab_download_icon,
				R.drawable.main_tab_item_bg, new Intent(this,
						DownloadActivityGroup.class));
		MainTabItem square = new MainTabItem("参数设置",
				R.drawable.main_tab_setup_icon,
				R.drawable.main_tab_item_bg, new Intent(this,
						SetupActivityGroup.class));
		mItems = new ArrayList<MainTabItem>();
		mItems.add(home);
		mItems.add(info);
		mItems.add(msg);
		mItems.add(square);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before the receiver is registered, because onReceive posts to
		// mHandler.
		initHandler();
		initManagers();
		registerMyReceiver();
		this.setCurrentTab(0);
		checkUpdate();
	}

	@Override
	protected void setTabItemTextView(TextView textView, int position) {
		textView.setPadding(3, 8, 3, 3);
		// The same list entry supplies title, background and icon, so a position must be below
		// getTabItemCount().
		textView.setText(mItems.get(position).getTitle());
		textView.setBackgroundResource(mItems.get(position).getBg());
		// The icon goes in the top slot, so it sits above the title.
		textView.setCompoundDrawablesWithIntrinsicBounds( 0, mItems.get(position).getIcon(), 0, 0); 


	}

	@Override
	protected String getTabItemId(int position) {
		// The title doubles as the tab id, so titles must differ from each other.
		return mItems.get(position).getTitle();
	}

	@Override
	protected Intent getTabItemIntent(int position) {
		return mItems.get(position).getIntent();
	}

	@Override
	protected int getTabItemCount() {
		return mItems.size();
	}

	@Override
	protected View getTop() {
		return null;
	}

	private void initManagers(){
		SinaFileManager.getInstance().init(getApplicationContext());
		Weibo2Manager.getInstance().initAccount(getApplicationContext());
	}
	
	private void checkUpdate(){
		new UpdateAsyncTask(this,true).execute();
	}
	
	private void initHandler(){
		mHandler = new MyHandler(this);
	}

	private void changeTab(int tab){
		setCurrentTab(tab);
	}
	
	private void registerMyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// The action is the full class name, which matches what MyListenActivity.goOnlineBooks
		// sends.
		intentFilter.addAction(this.getClass().getName());
		myBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra yields -1, which is passed on to setCurrentTab
				// unchanged.
				int tab = intent.getIntExtra(Tab, -1);
				SinaUtils.log(MainActivity.class,"registerImagesReceiver-Tab="+tab);
				// What 0 is the only case MyHandler acts on. For example, an extra of 1 ends in
				// changeTab(1), the online tab.
				Message msg = mHandler.obtainMessage(0);
				msg.arg1 = tab;
				mHandler.sendMessage(msg);
			}
		};
		registerReceiver(myBroadcastReceiver, intentFilter);
	}

	private void unRegisterReceiver() {
		if (myBroadcastReceiver != null) {
			unregisterReceiver(myBroadcastReceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
		// Stopping the service here ends playback along with the main screen.
		stopSinaMediaPlayerService();
	}
	
	private void stopSinaMediaPlayerService(){
		Intent intent = new Intent();
		intent.setClass(this,SinaMediaPlayerService.class);
		stopService(intent);
	}
	static class MyHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a destroyed activity alive. A cleared
		 * reference makes handleMessage drop the message.
		 */
		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch(msg.what){
				case 0:									//更新 Tab
					activity.changeTab(msg.arg1);
					break;
			}
		}
	}

}
