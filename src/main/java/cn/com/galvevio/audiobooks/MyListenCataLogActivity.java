/*
 * Returns from a book catalog to the listened-books list when back is pressed. It brings up the
 * list again under its fixed id, slides it in from the right, and then destroys the catalog. The
 * catalog's id is read before the switch because starting the list changes which id is current.
 */
package cn.com.galvevio.audiobooks;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class MyListenCataLogActivity extends CataLogActivity{

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this,MyListenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		LocalActivityManager manager = MyListenActivityGroup.group.getLocalActivityManager();
		String currentId = manager.getCurrentId();
		Window w = manager.startActivity(MyListenActivity.class.getSimpleName(), intent);
		if (w!= null) {
			View view = w.getDecorView();
	        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
	        view.startAnimation(hyperspaceJump);
			MyListenActivityGroup.group.setContentView(view);
		}
		manager.destroyActivity(currentId, true);
	}
	
	
}
