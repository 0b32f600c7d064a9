/*
 * Background service handling two kinds of start command: toggling a chapter's download state and
 * fetching an app update. Status toggles carry a serialized TableChapterItem; an AsyncTask writes
 * it to the database, steps its status, and appends it to list_Waiting if it became waiting. A
 * runnable on MyHandler polls every 800 ms and keeps at most one DownLoadChapterThread running,
 * taking the first waiting item once the previous thread is over. Update requests pass through
 * MyHandler to an UpdateThread that shows a notification while downloading and, on success, posts
 * back so installation runs on the handler's thread.
 */
package cn.com.galvevio.audiobooks.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.galvevio.audiobooks.MainActivity;
import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.client.SinaBook;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.update.Update;
import cn.com.galvevio.utils.SinaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SinaService
 * 接收发出的事件，来启动action
 * Handler 封装了具体各事件的动作
 *
 */
public class SinaService extends Service {
	///////////////////////////////////////////////////////////////////////////
	public static final String ActionType = SinaService.class.getSimpleName() + "_ActionType";
	/**
	 * ActionString carries the update URL; ActionObject carries the TableChapterItem to toggle.
	 */
	public static final String ActionString = SinaService.class.getSimpleName() + "_ActionString";
	public static final String ActionObject = SinaService.class.getSimpleName() + "_ActionObject";
	
	public static final int Type_UnKnown = 0;
	public static final int Type_ChangeStatus = 1;
	public static final int Type_Update = 2;
	/**
	 * Private because only UpdateThread sends it, to hand a finished download back to MyHandler.
	 */
	private static final int Type_UpdateOver = 3;
	
	private MyHandler mHandler = null;
	/**
	 * Wrapped as a synchronized list because the AsyncTask thread adds to it while the main thread
	 * iterates it.
	 */
	private List<TableChapterItem> list_Waiting = Collections.synchronizedList(new ArrayList<TableChapterItem>());
	/**
	 * Current or last download thread; a new one starts only after this one reports isOver.
	 */
	private DownLoadChapterThread downLoadChapterThread = null;
	private ManagerDownLoadRunnable managerDownLoadRunnable = new ManagerDownLoadRunnable();
	private ChangeStatusAsyncTask changeStatusAsyncTask = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SinaUtils.log(getClass(), "onCreate()");
		// The handler must exist before startDownLoadManager posts the polling runnable.
		initHandler();
		startDownLoadManager();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SinaUtils.log(getClass(), "onStart()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the 800 ms polling loop and interrupts any update thread.
		mHandler.removeCallbacks(managerDownLoadRunnable);
		stopUpdate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SinaUtils.log(getClass(), "onStartCommand()"+"  flags="+flags+"  startId="+startId);
		checkOnStartCommandIntent(intent);
		// START_REDELIVER_INTENT: if the process is killed, the last intent is delivered again, so
		// a status toggle or update may be applied a second time.
		return START_REDELIVER_INTENT;
	}
	
	private void initHandler(){
		
		mHandler = new MyHandler();
	}//end initHandler() method
	
	private void checkOnStartCommandIntent(Intent intent) {
		if(intent != null){
			int actionType = intent.getIntExtra(ActionType, Type_UnKnown);
			switch (actionType) {
			case Type_ChangeStatus:
				changeStatus(intent);
				break;
			case Type_Update:
				String url = intent.getStringExtra(SinaService.ActionString);
				SinaUtils.log(getClass(), "url=========" + url);
				
				// The update is started from MyHandler.handleMessage rather than directly here.
				notifyStartUpdate(Type_Update, url);
				break;
				
			default:
				break;
			}
		}//end if intent != null
	}//end checkOnStartCommandIntent() method
	
private void notifyStartUpdate(int what, String url){
		//通知Handler开始更新
		Message msg = mHandler.obtainMessage(what);
		msg.getData().putString(SinaService.ActionString, url);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Only the running download thread is told to pause, matched by the item's key; with no
	 * thread, nothing happens.
	 */
	private void pause(TableChapterItem item){
		if(item != null){
			if(downLoadChapterThread != null){
				downLoadChapterThread.pause(item.getKey());
			}
		}
	}//end pause() method
	
	/**
	 * Returns early while a download is still running. Once it is over, its item is removed from
	 * the queue and the first WaitingDownLoad item gets a new thread named by its key.
	 */
	private void startDownLoadThread(){
		if(list_Waiting.size() > 0){
			if(downLoadChapterThread != null){
				//如果downLoadChapterThread不是over的，继续下载
				if(!downLoadChapterThread.isOver()){
					//down load
					return;
				}
				list_Waiting.remove(downLoadChapterThread.getTableChapterItem());
			}//end if downLoadChapterThread != null
			// Iterating a synchronizedList requires holding its lock, which also blocks concurrent
			// adds during the scan.
			synchronized (list_Waiting) {//防止delete和改变状态时出现的问题
				for(TableChapterItem item : list_Waiting){
					// 1: waiting
					if(item.getStatus() == FileStatus.WaitingDownLoad){
						downLoadChapterThread = new DownLoadChapterThread(getApplicationContext(), item);
						downLoadChapterThread.setName(item.getKey());
						downLoadChapterThread.start();
						// Stops after one start, so downloads run one at a time.
						break;
					}//end if item.status == Waiting
				}//end for
			}//end synchronized
		}//end if list_Waiting.size() >0
	}//end startDownLoadThread() method
	
	public void startDownLoadManager(){
		// Removing before posting prevents two polling loops.
		mHandler.removeCallbacks(managerDownLoadRunnable);
		mHandler.post(managerDownLoadRunnable);
	}//end startDownLoadManager() method
	
	private final class ManagerDownLoadRunnable implements Runnable{

		@Override
		public void run() {
			startDownLoadThread();
			// Reschedules unconditionally, so polling continues until onDestroy removes it.
			mHandler.postDelayed(this, 800);
		}
		
	}//end ManagerDownLoadRunnable class
	
	private void changeStatus(Intent intent){
		Bundle b = intent.getExtras();
		if(b != null){
			Serializable o = b.getSerializable(ActionObject);
			// Extras without a TableChapterItem are ignored.
			if(o != null && o instanceof TableChapterItem){
				TableChapterItem item = (TableChapterItem)o;
				//起线程 不然会引起ANR错误
				startChangeStatusAsyncTask(item);
			}
		}
	}//end changeStatus() method
	
	private void startChangeStatusAsyncTask(TableChapterItem item){
		changeStatusAsyncTask = new ChangeStatusAsyncTask(item);
		changeStatusAsyncTask.execute();
	}//end startChangeStatusAsyncTask() method
	
	/**
	 * Each call advances the item's status one step, depending on the status the item carries when
	 * it is sent.
	 */
	public static void doUpdateStatusAction(Context context, TableChapterItem item){
		Intent intent = new Intent();
		intent.putExtra(ActionType, Type_ChangeStatus);
		intent.putExtra(ActionObject, item);
		intent.setClass(context, SinaService.class);
		context.startService(intent);
	}//end doUpdateStatusAction() method
	
	private class ChangeStatusAsyncTask extends AsyncTask<Void, Integer, SinaBook>{

		private TableChapterItem item = null;
		public ChangeStatusAsyncTask(TableChapterItem item){
			this.item = item;
		}//end construct
		
		@Override
		protected SinaBook doInBackground(Void... arg0) {
			if(item == null){
				return null;
			}
			// The item is first stored as received, before its status is stepped.
			DBManager.getInstance().updateTableChapterItem(getApplicationContext(), item);
			//set chapter'status
			int status = item.getStatus();
			// Transitions: Normal, Pause or Error become WaitingDownLoad; DownLoading becomes
			// Pause; WaitingDownLoad is deleted from the database and becomes Normal.
			if(status == FileStatus.Normal || status == FileStatus.Pause
					|| status == FileStatus.Error){
				// back to waiting (1)
				item.setStatus(FileStatus.WaitingDownLoad);
				DBManager.getInstance().updateTableChapterItem(getApplicationContext(), item);
			}else if(status == FileStatus.DownLoading){
				// loading (2): pause the thread and store status 3
				pause(item);//暂停时并没有更改章节的状态
				item.setStatus(FileStatus.Pause);
				DBManager.getInstance().updateTableChapterItem(getApplicationContext(), item);
			}else if(status == FileStatus.WaitingDownLoad){
				pause(item);
				//删库前 先经过停止线程操作
				DBManager.getInstance().deleteTableChapterItem(getApplicationContext(), item);
				item.setStatus(FileStatus.Normal);//已删除，不再等待下载
			}
			// Only items that ended up waiting join the queue, where the polling runnable picks
			// them up.
			if(item.getStatus() == FileStatus.WaitingDownLoad){
				list_Waiting.add(item);
			}
			return null;
		}//end doInBackground() method
		
		
	}//end ChangeStatusAsyncTask class

	/**
	 * Runs the blocking update download off the main thread, with a notification shown for its
	 * duration.
	 */
	public class UpdateThread extends Thread{

		private Update update = null;
		public UpdateThread(String url){
			update = new Update(url);
		}
		
		@Override
		public void run() {
			//start notification
			starUpdateNotification("");
			// A false result skips installation, but the notification is still cancelled.
			boolean isSuccess = update.downloadUpdateFile(SinaService.this);
			//cancel notification
			cancelUpdateNotification();
			if(isSuccess){//notify installApp
				//通知安装
				notifyUpdateDownLoadOver(update);
			}//end if isSuccess
		}//end run() method
		
	}//end UpdateThread class
	
	
	/**
	 * Latest update thread; startUpdate interrupts it before replacing it.
	 */
	private UpdateThread updateThread = null;
	
	private void startUpdate(Message msg){
		if(msg != null){
			String url = msg.getData().getString(SinaService.ActionString);
			startUpdate(url);
		}
	}//end startUpdate() method
	
	private void stopUpdate(){
		if(updateThread != null){
			SinaUtils.log(getClass(), "stopUpdate()");
			updateThread.interrupt();
		}//end if updateThread != null
	}//end stopUpdate() method
	
	private void startUpdate(String url){
		if(updateThread != null){
			updateThread.interrupt();
		}//end if updateThread != null
		updateThread = new UpdateThread(url);
		updateThread.start();
	}//end startUpdate() method
	
	private void notifyUpdateDownLoadOver(Update update){
		//通知安装
		Message msg = mHandler.obtainMessage(Type_UpdateOver);
		// The Update object travels in msg.obj so installApp can reach it on the handler's thread.
		msg.obj = update;
		mHandler.sendMessage(msg);
	}//end notifyUpdateDownLoadOver() method
	
	private void installApp(Message msg){
		if(msg.obj != null){
			Update update = (Update)msg.obj;
			if(update != null){
				update.installApp(SinaService.this);
			}//end if update != null
		}//end if obj != null
	}//end installApp() method
	
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{
		
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Type_Update:
				startUpdate(msg);
				break;
			case Type_UpdateOver:
				installApp(msg);
				break;
			default:
				break;
			}
		}//end handleMessage() method
		
	}//end MyHandler class
	//////////////////////////////////////////////////////////////////////////////////////
	//NotificationManager 
	private NotificationManager updateNM = null;
	/**
	 * A fixed notification ID lets cancelUpdateNotification remove the same notification it
	 * showed.
	 */
	private final int Icon_ID = R.drawable.icon_48;
	private final int Notification_ID_Update = 1000;
	
	private void starUpdateNotification(String fileName){
		if(updateNM == null){
			updateNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}//end if updateNM == null
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses any matching
		// pending intent and replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String contentTitle = "正在下载新浪听书...";
		String contentText = fileName;
		Notification notification = new Notification.Builder(SinaService.this).setSmallIcon(Icon_ID)
				.setTicker("下载新浪听书").setWhen(System.currentTimeMillis()).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).build();
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		updateNM.notify(Notification_ID_Update, notification);
	}//end starUpdateNotification
	
	private void cancelUpdateNotification(){
		if(updateNM != null){
			// Does nothing if no update notification was ever shown.
			updateNM.cancel(Notification_ID_Update);
		}
	}//end cancelUpdateNotification() method
	//////////////////////////////////////////////////////////////////////////////////////
}
