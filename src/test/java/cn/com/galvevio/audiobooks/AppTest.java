/*
 * Gives the Robolectric tests one path through the app: start MainActivity, pick a tab, and open
 * the store, a book's details or its catalog. Each open step waits until the screen has loaded its
 * data from the stub server. Tab positions are fixed: 1 is the store and 3 is setup. login and
 * served talk to the stubs directly, so a test can prepare the server without going through the
 * UI.
 */
package cn.com.galvevio.audiobooks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;

import cn.com.galvevio.weibo.Weibo2Manager;
import host.AppHost;

/** The steps a user takes from MainActivity that several tests share. */
public abstract class AppTest extends AppHost {
	/**
	 * The Robolectric application, shared by the login helper and the file paths.
	 */
	protected final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by openTab; every open helper replaces it with a freshly started MainActivity.
	 */
	protected MainActivity main;

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** What a row of a list shows. */
	protected static String row(ListView list, int position) {
		// Builds a fresh row view with no recycled view, so the text reflects the adapter's
		// current data.
		return texts(list.getAdapter().getView(position, null, list));
	}

	protected void openTab(int tab) {
		main = startMain();
		// Clicks the tab view itself, as a finger would, and then lets queued work run.
		main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
		idle();
	}

	protected OnlineBooksActivity openStore() {
		openTab(1);
		OnlineBooksActivity store = current(OnlineActivityGroup.group);
		// The store's first tab lists 7 books once it has loaded.
		waitUntil("zone books", () -> list(store).getAdapter().getCount() == 7);
		return store;
	}

	/**
	 * Opens the details of a row of the store's first tab: 1 三国演义 (5.00, chapters of 12, 10 and
	 * 8 s, the last VIP), 2 西游记, 5 山村夜话 (two free chapters of 6 s), 6 明朝故事 (8 s, then VIP).
	 */
	protected BookDetailsActivity openDetails(int row) {
		clickRow(list(openStore()), row);
		BookDetailsActivity details = current(OnlineActivityGroup.group);
		// The details content becomes visible only after the book has loaded.
		waitUntil("details", () -> details.findViewById(R.id.BookDetail_Content).getVisibility() == View.VISIBLE);
		return details;
	}

	protected CataLogActivity openCatalog(int row) {
		click(openDetails(row), R.id.BookDetail_CheckCatalog);
		CataLogActivity catalog = current(OnlineActivityGroup.group);
		// Waits until at least one chapter has loaded.
		waitUntil("chapters", () -> list(catalog).getAdapter().getCount() > 0);
		return catalog;
	}

	protected SetupActivity openSetup() {
		openTab(3);
		return current(SetupActivityGroup.group);
	}

	/** Logs in as the sign-in stand-in's reader@example.com, uid 2001. */
	protected void login() {
		// The response is ignored; a test that needs the login checks it through the screens.
		Weibo2Manager.getInstance().login(context, "reader@example.com", "listen123");
	}

	/** The audio the book server sends for a query of book 1001 or another. */
	protected byte[] served(String query) throws IOException {
		// Goes straight to the stub over HTTP, bypassing the app, to get the exact bytes a
		// download should contain.
		InputStream is = new URL(stub.url() + "/audio?" + query).openStream();
		try {
			return is.readAllBytes();
		} finally {
			is.close();
		}
	}
}
