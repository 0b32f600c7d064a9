/*
 * Lists the books the user has listened to, read from the database, and reloads them on every
 * resume. A background task posts message 1 to show the progress bar, then message 0 with the
 * loaded list, then message 2 to hide the bar. The handler runs each of these on the main thread.
 * If the list ends up empty, a tip dialog offers to switch to the online tab by broadcasting to
 * MainActivity. Tapping a book opens its catalog inside MyListenActivityGroup.
 */
package cn.com.galvevio.audiobooks;

import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.adapter.ListenBookListAdapter;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableListenBookItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyListenActivity extends BaseListActivity {

	private MyHandler mHandler = null;
	private View progressBar = null;
	/**
	 * Created once, on first need, by initTipDialog and then reused. Dismissed in onDestroy.
	 */
	private Dialog dialog_Tip = null;
	private TextView tipDialog_Message = null;
	private Button tipDialog_GoBooks = null;								//去往书城
	private Button tipDialog_Cancel = null;									//取消
	
	/**
	 * Backs the adapter and is changed in place, only on the main thread through the handler, so
	 * the adapter always sees the current contents.
	 */
	private List<TableListenBookItem> list = new ArrayList<TableListenBookItem>();
	private ListenBookListAdapter mAdapter = null;
	private LoadListenBooksAsyncTask loadListenBooksAsyncTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initAdapter();
		initHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLoadList();
		if(dialog_Tip != null)
			dialog_Tip.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startLoadList();										//启动load list
	}

	/***初始化相关View*****/
	private void initViews(){
		setContentView(R.layout.list_view);
		((TextView)findViewById(R.id.ListView_Title)).setText(R.string.title_listened_books);
		progressBar = findViewById(R.id.ListView_ProgressBar);
	}
	
	/***初始化Adapter****/
	private void initAdapter(){
		mAdapter = new ListenBookListAdapter(MyListenActivity.this,list);			//初始化并设置Adpater
		this.getListView().setAdapter(mAdapter);
	}
	
	private void initHandler(){
		mHandler = new MyHandler(this);
	}

	private void initTipDialog(){										//初始化 TipDialog
		if(dialog_Tip == null){
			// Built on the parent context because this activity is embedded in an activity group.
			dialog_Tip = new Dialog(this.getParent(),R.style.Theme_CustomDialog);
			dialog_Tip.setContentView(R.layout.dialog_only_info);
			tipDialog_Message = (TextView)dialog_Tip.findViewById(R.id.InfoDialog_Message);
			tipDialog_GoBooks = (Button)dialog_Tip.findViewById(R.id.InfoDialog_Bt_Left);
			tipDialog_Cancel = (Button)dialog_Tip.findViewById(R.id.InfoDialog_Bt_Right);
			tipDialog_Message.setText(R.string.tip_my_books_null);
			tipDialog_GoBooks.setText(R.string.go_online_book);
			tipDialog_Cancel.setText(R.string.cancel);
			
			View.OnClickListener viewClickListner = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Either button closes the dialog. Only the left one also switches tabs.
					int id = v.getId();
					if(dialog_Tip!=null)
						dialog_Tip.dismiss();
					if(id == R.id.InfoDialog_Bt_Left){
						MyListenActivity.this.goOnlineBooks();
					}
				}
				
			};
			tipDialog_GoBooks.setOnClickListener(viewClickListner);
			tipDialog_Cancel.setOnClickListener(viewClickListner);
		}
	}
	
	private void goOnlineBooks(){						//发送广播切换Tab
		// The action and extra match MainActivity's receiver filter and key. The value 1 is the
		// index of the online tab in MainActivity's item list.
		Intent intent = new Intent(MainActivity.class.getName());
		intent.putExtra(MainActivity.Tab, 1);
		this.sendBroadcast(intent);
	}
	
	private void showTipDialog(){
		initTipDialog();
		if(dialog_Tip!= null){
			if(!dialog_Tip.isShowing()){
				dialog_Tip.show();
			}
		}
	}
	
	private void updateListViews(Message msg){
		// A null obj leaves the old list in place. A non-null list replaces the contents entirely,
		// and an empty one clears them.
		if(msg.obj!=null){
			list.clear();
			@SuppressWarnings("unchecked")
			List<TableListenBookItem> mList = (List<TableListenBookItem>)msg.obj;
			if(mList!= null && !mList.isEmpty())
				list.addAll(mList);
			mAdapter.notifyDataSetChanged();			//告诉更新UI,因为可能list请加改变
		}
		// Also runs when obj is null, so an empty list already on screen still brings up the tip.
		// showTipDialog skips the dialog if it is already showing.
		if(list.size() == 0){
			showTipDialog();
		}
	}

	private void setProgreesBarVisibility(int visibility){
		// Only touches the view when the visibility actually changes.
		if(progressBar.getVisibility()!=visibility){
			progressBar.setVisibility(visibility);
		}
	}
	
	/***********loading related method *********/
	private void prepareLoading(){
		Message msg = mHandler.obtainMessage(1);
		mHandler.sendMessage(msg);
	}
	
	private void loadingCompleted(){
		Message msg = mHandler.obtainMessage(2);
		mHandler.sendMessage(msg);
	}

	/**
	 * 启动Load
	 */
	private void startLoadList(){
		// A task can run only once, so a new one is made once the old one has finished. A task
		// that is still pending or running is left alone, so repeated resumes do not stack loads.
		if(loadListenBooksAsyncTask == null|| loadListenBooksAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			loadListenBooksAsyncTask = new LoadListenBooksAsyncTask();			//重新创建
			loadListenBooksAsyncTask.execute();
		}
	}
	
	private void stopLoadList(){
		if(loadListenBooksAsyncTask!= null){
			// With true, a running background thread is interrupted. onCancelled then hides the
			// progress bar instead of onPostExecute.
			loadListenBooksAsyncTask.cancel(true);					//如果 loadListenBooksAsyncTask 线程未执行完成，则取消
		}
	}
	
	private void notifyLoadListenBooksOver(List<TableListenBookItem> list){
		Message msg = mHandler.obtainMessage(0);
		msg.obj = list;
		mHandler.sendMessage(msg);
	}
	
	private class LoadListenBooksAsyncTask extends AsyncTask<Void, Integer, Integer>{
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		loadingCompleted();
    	}

    	@Override
    	protected void onPostExecute(Integer ret) {
    		loadingCompleted();
    	}

		@Override
		protected Integer doInBackground(Void... params) {
			// Called on the worker thread, so the progress bar is shown through a message to the
			// handler. The handler was created on the main thread in onCreate.
			prepareLoading();
			List<TableListenBookItem> list = DBManager.getInstance().getTableListenBookList(getApplicationContext());
			// A cancelled load delivers nothing, so a destroyed screen shows no tip.
			if(!isCancelled())
				notifyLoadListenBooksOver(list);
			// The Integer result is not used; onPostExecute only hides the progress bar.
			return null;
		}
	}

    /**
     * Dispatch codes: 0 delivers the loaded list, 1 shows the progress bar, and 2 hides it. A
     * collected activity drops the message.
     */
    static class MyHandler extends Handler {
		WeakReference<MyListenActivity> mActivity;

		MyHandler(MyListenActivity activity) {
			mActivity = new WeakReference<MyListenActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MyListenActivity activity = mActivity.get();
			if(activity == null){
				return;
			}
			switch(msg.what){
				case 0:									//完成load,更新listview
					activity.updateListViews(msg);
					break;
				case 1:									//prepare 加载progress显示
					activity.setProgreesBarVisibility(View.VISIBLE);
					break;
				case 2:									//加载完成，progress隐藏
					activity.setProgreesBarVisibility(View.GONE);
					break;
			}
		}
	}

    private void goCataLogActivity(int p){
    	// Guards against a position beyond the current list.
    	if(list.size()> p){
			TableListenBookItem item =  list.get(p);
			Intent intent = new Intent(this,MyListenCataLogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("BookID", item.getBook_id());
			LocalActivityManager manager = MyListenActivityGroup.group.getLocalActivityManager();
			// The current time in milliseconds serves as the id, so each tap starts a new embedded
			// catalog. The catalog's back handler destroys it again.
			Window w = manager.startActivity(new Date().getTime()+"",intent);
			if (w!= null) {
				View view = w.getDecorView();
		        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		        view.startAnimation(hyperspaceJump);
				// The catalog's window replaces the group's content, sliding in from the left.
				MyListenActivityGroup.group.setContentView(view);
			}
    	}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int p, long id) {
		super.onListItemClick(l, v, p, id);
		goCataLogActivity(p);
	}

}
