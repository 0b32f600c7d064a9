/*
 * The start example (README): launches MainActivity on the Robolectric host, prints the tabs and
 * what the first screen shows, and writes a picture of the window to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.galvevio.audiobooks.MainActivity;
import cn.com.galvevio.audiobooks.MyListenActivityGroup;
import cn.com.galvevio.audiobooks.R;

/**
 * A single test that starts MainActivity and lets 1.5 seconds of real time pass for the stub's
 * replies. It then prints the tab titles, the current screen of the listen group with its list
 * rows, and any dialogs still showing, and draws the decor view into a PNG. NATIVE graphics mode
 * is needed for the drawing to produce real pixels. The qualifiers fix the screen at 360 by 640 dp
 * at mdpi, which sets the window size and so the picture size. Nothing is asserted; the output is
 * for reading.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppHost {

	@Test
	public void start() throws Exception {
		MainActivity main = startMain();
		settle(1500);

		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each indicator is a main_tab_item inflated by TabHostActivity, so tab_item_tv exists
			// in it.
			TextView tv = (TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_item_tv);
			// A separator goes only between titles, giving "A | B | C".
			titles.append(i == 0 ? "" : " | ").append(tv.getText());
		}
		System.out.println("Tabs: " + titles);

		Activity first = MyListenActivityGroup.group.getLocalActivityManager().getCurrentActivity();
		System.out.println("Current tab " + main.getTabHost().getCurrentTab() + ": "
				+ first.getClass().getSimpleName() + ", title "
				+ ((TextView) first.findViewById(R.id.ListView_Title)).getText());
		ListView list = (ListView) first.findViewById(android.R.id.list);
		System.out.println("Rows: " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh through the adapter, so rows scrolled off screen are printed
			// too.
			System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Keeps only the dialogs still showing, leaving out those already dismissed.
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
			}
		}

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		FileOutputStream fos = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Picture: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
