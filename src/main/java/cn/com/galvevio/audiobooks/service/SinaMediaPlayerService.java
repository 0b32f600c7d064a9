/*
 * Background audio player driven entirely by start intents that the static doAction and playAction
 * helpers build. Each intent may carry a new chapter list and index, which replace the stored
 * playlist, and a media action code that a ProcessMediaAsyncTask hands to processAction off the
 * main thread. play resolves the current chapter through getURL to a local file, a decrypted VIP
 * copy or a network URL, then prepares and starts the single MediaPlayer. While the playlist is
 * non-empty, a Handler runnable broadcasts position, duration and pause state every second under
 * the Action string and saves listening progress to the database. When a track completes, the next
 * chapter is requested through the same intent route.
 */
package cn.com.galvevio.audiobooks.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.URLUtil;

import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.audiobooks.client.BookChapter;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.utils.SinaUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 后台播放service
 *
 */
public class SinaMediaPlayerService extends Service {
	///////////////////////////////////////////////////////////////////////////////
	public static final String Action = SinaMediaPlayerService.class.getName();
	/**
	 * An incoming intent is processed only when ActionType equals Type_Media; any other value, or
	 * a missing extra, is ignored.
	 */
	public static final String ActionType = "ActionType";
	public static final int Type_UnKnown = 10;
	public static final int Type_Media = 11;
	/**
	 * processAction dispatches on these MediaAction codes; an unknown code only saves progress and
	 * does nothing else.
	 */
	public static final String MediaAction = "MediaAction";
	public static final int MediaAction_Unknown = 100;
	public static final int MediaAction_Play = 101;
	public static final int MediaAction_Pause = 102;
	public static final int MediaAction_Stop = 103;
	public static final int MediaAction_Release = 104;
	public static final int MediaAction_Previous = 105;
	public static final int MediaAction_Next = 106;
	public static final int MediaAction_Seek = 107;
	/**
	 * Set true in the broadcast when position is outside the chapter list, for example after stop
	 * has cleared it.
	 */
	public static final String IsStop = "IsStop";
	
	/**
	 * Incoming playlist and zero-based index; in the outgoing status broadcast Position is sent
	 * one-based instead.
	 */
	public static final String ChapterList = "ChapterList";
	public static final String Position = "Position";
	
	//返回的值
	public static final String ID = "ID";
	/**
	 * Outgoing keys: Max is the MediaPlayer duration in ms and Progress the current position in
	 * ms. As an incoming extra, Progress is a start or seek offset in ms, with -1 meaning none.
	 */
	public static final String IsPaused = "IsPaused";
	public static final String Max = "Max";
	public static final String Progress = "Progress";
	
	//播放URL
	public static final String URL_Path = "URL_Path";
	
	public static final int Resource_Internet = 11;
	public static final int Resource_File = 12;
	
	/**
	 * Created lazily by initMediaPlayer, reused via reset, and set to null only by release.
	 */
	private MediaPlayer mp = null;
	/**
	 * Set false by play, toggled by pause and set true by stop; reported in every status
	 * broadcast.
	 */
	private boolean isPaused = false;
	/**
	 * Shared by the background task thread and the main-thread status runnable; an empty list ends
	 * the once-a-second status loop.
	 */
	private List<BookChapter> chapterList = new ArrayList<BookChapter>();
	private int position = 0;
	/**
	 * Updated by getURL from the chapter being resolved and sent as the ID extra.
	 */
	private String book_id = null;
	private Handler mHandler = new Handler();
	/**
	 * Only the most recent task is kept, and starting a new one cancels the previous one.
	 */
	private ProcessMediaAsyncTask processMediaAsyncTask = null;
	/**
	 * A single instance is kept so removeCallbacks can find and drop any pending post of it.
	 */
	private SendPlayerStatusRunnable sendPlayerStatusRunnable = new SendPlayerStatusRunnable();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; commands only arrive through startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		SinaUtils.log(getClass(), "onCreate()");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SinaUtils.log(getClass(), "onStart()");
	}
	
	/*
	 * intent - The Intent supplied to startService
	 * flags - Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY
	 * startId - A unique integer representing this specific request to start
	 * return 2 的作用，当系统传回来的intent=null时，stop srevice。
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SinaUtils.log(getClass(), "onStartCommand()" + "  flags=" + flags + "  startId=" + startId);
		checkOnStartCommandIntent(intent);
		// START_NOT_STICKY: if the process is killed, the service is not recreated just to receive
		// a null intent.
		return START_NOT_STICKY;
	}
	
	private void checkOnStartCommandIntent(Intent intent){
		if(intent != null){
			int type = intent.getIntExtra(ActionType, Type_UnKnown);
			if(type == Type_Media){
				processMediaIntent(intent);
			}//end if
		}//end if intent != null
	}//end checkOnStartCommandIntent() method
	
	private void processMediaIntent(Intent intent){
		//获得动作
		int mediaAction = intent.getIntExtra(MediaAction, MediaAction_Unknown);
		// Offset in ms for Play or Seek; -1 when the extra is absent.
		int process = intent.getIntExtra(Progress, -1);
		Serializable obj = intent.getSerializableExtra(ChapterList);
		if(obj != null){
			// A payload that is not a list of BookChapter fails the cast, which is caught, so the
			// whole command is dropped.
			try {
				@SuppressWarnings("unchecked")
				List<BookChapter> mList = (ArrayList<BookChapter>) intent.getSerializableExtra(ChapterList);
				int p = intent.getIntExtra(Position, 0);
				processMedia(mList, p, mediaAction, process);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Without a list, the stored playlist and position are kept, so Pause, Next or Seek
			// act on the current playlist.
			processMedia(null, 0, mediaAction, process);
		}//end if obj==null
	}//end processMediaIntent() method
	
	/**
	 * synchronized so that replacing the list and swapping the task happen together relative to
	 * getURL and updateMyListen on other threads.
	 */
	private synchronized void processMedia(List<BookChapter> list, int p, int mediaAction, int process){
		
		// An empty list is treated like no list at all.
		if(list != null && !list.isEmpty()){
			chapterList.clear();
			chapterList.addAll(list);
			position = p;
		}//end if mList
		
		if(processMediaAsyncTask != null){
			// Requests cancellation of the previous task; processAction never checks isCancelled,
			// so a task already inside it keeps running.
			processMediaAsyncTask.cancel(true);
		}//end if processMediaAsyncTask != null
		processMediaAsyncTask = new ProcessMediaAsyncTask(mediaAction, process);
		// Default AsyncTask execution is serial on one background thread, so commands run in
		// arrival order.
		processMediaAsyncTask.execute();
	}//end processMedia() method
	
	/**
	 * Resolution order: the item's json field, replaced by a decrypted local file when the chapter
	 * is VIP, otherwise getUrl(false). An index past the list returns null, and play then does
	 * nothing.
	 */
	private synchronized String getURL(int p){
		String path = null;
		SinaUtils.log(getClass(), "p=" + p);
		if(chapterList.size() > p){
			TableChapterItem chapterItem = chapterList.get(p).getTableChapterItem();
			if(chapterItem != null){
				book_id = chapterItem.getBook_id();
				
				path = chapterItem.getJson();
				if(path != null){
					boolean isVip = chapterItem.isVip();
					if(isVip){
						// If decryption throws, getLocalPathOfVip returns its input unchanged.
						path = getLocalPathOfVip(path);
					}//end if isVip
					return path;
				}//end if path != null
				return chapterItem.getUrl(false);
			}//end if chapterItem != null
		}//end if chapterList.size() > p
		return path;
	}//end getURL() method
	
	private void processAction(int mediaAction, int process){
		// Non-play actions save progress before they change the player, so a pause, seek or stop
		// records where playback was.
		if(mediaAction != MediaAction_Play){
			updateMyListen();
		}
		
		switch (mediaAction) {
		case MediaAction_Play:
			play(process);
			// Right after starting, the position is usually under one second, which updateMyListen
			// skips; later saves come from the status runnable.
			updateMyListen();
			break;
		case MediaAction_Pause:
			pause();
			break;
		case MediaAction_Stop:
			stop();
			break;
		case MediaAction_Release:
			release();
			break;
		case MediaAction_Previous:
			previous();
			break;
		case MediaAction_Next:
			next();
			break;
		case MediaAction_Seek:
			seekTo(process);
			break;

		default:
			break;
		}//end switch()
	}//end processAction() method
	
	/**
	 * 更新听书记录
	 */
	private synchronized void updateMyListen(){
		if(chapterList.size() > position){
			BookChapter chapter = chapterList.get(position);
			if(mp != null){
				try {
					// Milliseconds are truncated to whole seconds; for example 65,400 ms gives 65.
					int second = mp.getCurrentPosition()/1000;
					// Saves only a positive second inside the chapter's length: 65 with a playtime
					// of 600 is saved, 0 is not.
					if(second > 0 && second <= chapter.getPlaytime_second()){
						DBManager.getInstance().updateTableListenBookItem(getApplicationContext(), chapter, chapterList.size(), second);
					}//end if second > 0
				} catch (Exception e) {
					//预防播放过程中，退书籍
					stopPlayerStatus();
					e.printStackTrace();
				}
			}//end if mp != null
		}//end if 播放
	}//end updateMyListen() method
	
	/**
	 * mseconds is the start offset; 0 or -1 starts from the beginning.
	 */
	private void play(int mseconds){
		String path = getURL(position);
		if(path != null){
			// Either creates a player with its listeners or resets the existing one to Idle, the
			// only state in which setDataSource is allowed.
			initMediaPlayer();
			if(mp != null){
				try {
					// Halts status ticks while the player is being reconfigured; sendPlayerStatus
					// restarts them after a successful start.
					stopPlayerStatus();
					// Network URLs go through a Uri with the application context; anything else is
					// passed as a file path.
					if(URLUtil.isNetworkUrl(path)){
						mp.setDataSource(getApplicationContext(), Uri.parse(path));
					}else{
						mp.setDataSource(path);
					}
					// prepare is synchronous and blocks while a stream buffers, which is why play
					// runs inside the AsyncTask.
					mp.prepare();
					mp.start();
					if(mseconds > 0){
						mp.seekTo(mseconds);
					}//end if mseconds > 0
					isPaused = false;
					sendPlayerStatus();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// Any setup failure goes through stop, which clears the playlist, broadcasts
					// IsStop and ends the service.
					stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					stop();
				} catch (IOException e) {
					e.printStackTrace();
					stop();
				}
			}//end if mp!=null
		}//end if path != null
	}//end play() method
	
	/**
	 * Acts as a toggle: the first Pause pauses, and a second Pause resumes from the same point.
	 */
	private void pause(){
		try {
			if(mp != null){
				SinaUtils.log(getClass(), "Before-this.isPaused=" + isPaused);
				if(!isPaused){
					mp.pause();
					isPaused = true;
				}else{
					mp.start();
					isPaused = false;
				}//end if !this.isPaused
				SinaUtils.log(getClass(), "After-this.isPaused=" + isPaused);
				sendPlayerStatus();
			}//end if mp != null
		} catch (Exception e) {
			e.printStackTrace();
		}
	}//end pause() method
	
	/**
	 * Does nothing when no player exists. The player is reset only while it is playing. The
	 * finally block always clears the playlist, so the next status broadcast carries IsStop and
	 * the runnable stops rescheduling; stopSelf then leads to onDestroy.
	 */
	private synchronized void stop(){
		if(mp !=null){
			try {
				if(mp.isPlaying()){
					mp.reset();
				}//end if this.mp.isPlaying()
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				isPaused = true;
				chapterList.clear();
				sendPlayerStatus();
				stopSelf();
			}
		}//end if mp != null
	}//end stop() method
	
	/**
	 * At index 0 nothing happens; from index 3, chapter 2 plays from its start.
	 */
	private void previous(){
		int p = position - 1;
		boolean result;
		if(p < 0){
			result = false;
		}else{
			result = true;
		}
		if(result){
			if(chapterList.size() > p){
				position = p;
				play(-1);
			}
		}//end if result
	}//end previous() method
	//播放下一
	private void next(){
		// Past the last chapter the service stops: with 5 chapters and position 4, p becomes 5 and
		// stop is called.
		int p = position + 1;
		boolean result = false;
		if(p >=0 && p < chapterList.size()){
			result = true;
		}
		if(result){
			if(chapterList.size() > p){
				position = p;
				play(-1);
			}
		}else{
			stop();
		}//end if result
	}//end next() method
	
	/**
	 * Setting the field to null makes the next play build a fresh player with its listeners
	 * attached.
	 */
	private void release(){
		if(mp != null){
			mp.release();
			mp = null;
		}
	}//end release() method
	
	/**
	 * Negative offsets, and offsets beyond the duration, are ignored.
	 */
	private void seekTo(int mseconds){
		if(mseconds >= 0 && mp != null){
			try {
				if(mseconds <= mp.getDuration()){
					mp.seekTo(mseconds);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//end if mseconds >= 0
	}//end seekTo() method
	
	private void initMediaPlayer(){
		if(mp == null){
			mp = new MediaPlayer();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Goes back through startService so the Next runs on a new async task, just
					// like a user command.
					doAction(SinaMediaPlayerService.this.getApplicationContext(), MediaAction_Next);
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					SinaMediaPlayerService.this.stop();
					// Returning false makes MediaPlayer also call the completion listener, which
					// sends Next; with the list already cleared by stop, that Next reaches stop
					// again.
					return false;
				}
			});
		}else{
			reset();
		}//end if mp == null
	}//end initMediaPlayer() method
	
	private void reset() {
		if(mp != null){
			try {
				mp.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//end if mp != null
	}// end reset() method
	
	/**
	 * Releases the given instance without clearing the field; it is used only from onDestroy.
	 */
	private void releaseMediaPlayer(MediaPlayer mp){
		if(mp != null){
			try {
				mp.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//end releaseMediaPlayer() method
	
	private static void doAction(Context context, List<BookChapter> list, int p, int mediaAction, int progress){
		Intent intent = new Intent();
		intent.putExtra(ActionType, Type_Media);
		intent.putExtra(MediaAction, mediaAction);
		intent.putExtra(Progress, progress);
		if(list != null && list.size() > 0){
			SinaUtils.log(SinaMediaPlayerService.class, " doAction-List.size()=" + list.size() + " p=" + p);
			// The list must implement Serializable at runtime, or this cast throws.
			intent.putExtra(ChapterList, (Serializable)list);
			intent.putExtra(Position, p);
		}
		intent.setClass(context, SinaMediaPlayerService.class);
		context.startService(intent);
	}//end doAction() method
	
	public static void doAction(Context context, int mediaAction, int progress){
		SinaUtils.log(SinaMediaPlayerService.class, " mediaAction=" + mediaAction + " progress=" +progress);
		doAction(context, null, 0, mediaAction, progress);
	}//end doAction() method
	
	public static void doAction(Context context, int mediaAction){
		SinaUtils.log(SinaMediaPlayerService.class, " mediaAction=" + mediaAction);
		// A progress of -1 means no start or seek offset.
		doAction(context, null, 0, mediaAction, -1);
	}
	
	public static void playAction(Context context, List<BookChapter> list, int p, int progress){
		// Sends nothing when p is not a valid index into list.
		if(list != null && list.size() > p){
			doAction(context, list, p, MediaAction_Play, progress);
		}//end if list.size() > p
	}//end playAction() method
	
	private synchronized void sendPlayerStatusBroadcast(){
		if(chapterList.size() > position){
			BookChapter chapter = chapterList.get(position);
			if(mp != null){
				try {
					int current = mp.getCurrentPosition();
					int total_seconds = chapter.getPlaytime_second();
					
					int current_seconds = current / 1000;
					// A broadcast is sent only while the position is within the chapter's stored
					// playtime.
					if(current_seconds <= total_seconds){
						Intent intent = new Intent();
						intent.setAction(Action);
						intent.putExtra(ID, book_id);
						intent.putExtra(Position, position + 1);
						intent.putExtra(IsPaused, isPaused);
						intent.putExtra(Max, mp.getDuration());
						intent.putExtra(Progress, current);
						sendBroadcast(intent);
					}//end if current_seconds <= total_seconds
				} catch (Exception e) {
					//预防播放过程中，退书籍
					stopPlayerStatus();
					e.printStackTrace();
				}
			}//end if mp != null
		}else{
			Intent intent = new Intent();
			intent.setAction(Action);
			intent.putExtra(IsStop, true);
			sendBroadcast(intent);
		}
	}//end sendPlayerStatusBroadcast() method
	
	private void sendPlayerStatus(){
		// Removing before posting keeps a single status loop running, and the first tick happens
		// immediately.
		mHandler.removeCallbacks(sendPlayerStatusRunnable);
		mHandler.post(sendPlayerStatusRunnable);
	}
	
	private void stopPlayerStatus(){
		mHandler.removeCallbacks(sendPlayerStatusRunnable);
	}//end stopPlayerStatus() method
	
	private final class SendPlayerStatusRunnable implements Runnable{

		@Override
		public void run() {
			sendPlayerStatusBroadcast();
			updateMyListen();
			if(chapterList.size() > 0){
				mHandler.postDelayed(this, 1000);
			}//end if chapterList.size() > 0
		}//end run() method
	}//end SendPlayerStatusRunnable class
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SinaUtils.log(getClass(), "onDestroy()");
		// Ticks are removed before the player is released, so a pending tick cannot query the
		// released player.
		stopPlayerStatus();
		releaseMediaPlayer(mp);
	}//end onDestroy() method
	
	/**
	 * Runs processAction off the main thread because play calls the blocking prepare.
	 */
	private class ProcessMediaAsyncTask extends AsyncTask<Void,  Integer, Integer>{
		private int action = MediaAction_Unknown;
		private int process = -1;
		
		public ProcessMediaAsyncTask(int mediaAction, int progress){
			action = mediaAction;
			this.process = progress;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			processAction(action, process);
			return null;
		}

	}//end inner AsyncTask
	
	private String getLocaiDirOfVip(){
		// Private app directory named vip, created by getDir if it does not exist.
		File f = this.getDir("vip", MODE_PRIVATE);
		return f.getPath();
	}//end getLocaiDirOfVip() method
	
	private String getLocalPathOfVip(String url){
		if(url != null){
			String dir = getLocaiDirOfVip();
			// Every VIP chapter is decrypted into this same file, which overwrites the previous
			// chapter.
			File playFile = new File(dir, "vipchapter.mp3");
			try {
				AudioBooksClient.getInstance().decryptFile(url, playFile.getAbsolutePath());
				url = playFile.getPath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}//end if url != null
		return url;
	}//end getLocalPathOfVip() method
	
}
