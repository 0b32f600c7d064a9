/*
 * Hosts the online book screens as embedded activities, starting with OnlineBooksActivity under
 * its simple class name. It publishes itself in the static group field so child screens can switch
 * windows. Back presses go to the current embedded activity, or to the group itself when there is
 * none. Each branch is logged.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.com.galvevio.utils.SinaUtils;

public class OnlineActivityGroup extends ActivityGroup {
	
	public static ActivityGroup group;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	group = this;
    	goFirstActivity();
    }

	@Override
	public void onBackPressed() {
		SinaUtils.log(getClass(),"onBackPressed()");
		Activity mActivity =  group.getLocalActivityManager().getCurrentActivity();
		if(mActivity!= null){
			SinaUtils.log(getClass(),"子 Activity的onBackPressed");
			mActivity.onBackPressed();
		}else{
			SinaUtils.log(getClass(),"super的onBackPressed");
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public  void goFirstActivity(){
		Intent intent = new Intent(this,OnlineBooksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Window w = group.getLocalActivityManager().startActivity(OnlineBooksActivity.class.getSimpleName(), intent);
		View view = w.getDecorView();
		group.setContentView(view);
    }
    
	
}
