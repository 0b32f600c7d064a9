/*
 * Hosts the listened-books screens as embedded activities and shows the current one's window as
 * its own content. The static group field is set in onCreate, and the child screens use it to
 * switch windows.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class MyListenActivityGroup extends ActivityGroup {
	
	public static ActivityGroup group;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	group = this;
    	// MyListenActivity is started under its simple class name as id. MyListenCataLogActivity
    	// returns to it under that same id.
    	goFirstActivity();
    }
	
	@Override
	public void onBackPressed() {
		// Back is handed to the embedded activity when one is current. Otherwise the group handles
		// it itself.
		Activity mActivity =  group.getLocalActivityManager().getCurrentActivity();
		if(mActivity!= null){
			mActivity.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}
	
	
	
    public  void goFirstActivity(){
		Intent intent = new Intent(this,MyListenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Window w = group.getLocalActivityManager().startActivity(MyListenActivity.class.getSimpleName(), intent);
		View view = w.getDecorView();
		group.setContentView(view);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
