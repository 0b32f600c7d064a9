/*
 * Drives the store tab of MainActivity through the shared AppTest helpers and the stub book
 * server. It covers zone and category listings, the search screen, and a book's details and
 * catalog. Each test opens the store fresh. Several tests stop the stub partway through, to check
 * that a failed request shows the net_error toast or that data already loaded is still served.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvevio.audiobooks.client.SinaBook;

/** Browsing, searching, book details and the catalog list, from MainActivity's store tab. */
public class OnlineStoreTest extends AppTest {

	/**
	 * Flattens the adapter into one string of titles, each ending in a comma, with # before rows
	 * that are not books (zone headers). A whole listing can then be compared in one assertEquals;
	 * for example, a header followed by one book gives "#H,B,".
	 */
	static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			SinaBook book = (SinaBook) list.getAdapter().getItem(i);
			sb.append(book.isBook() ? "" : "#").append(book.getTitle()).append(",");
		}
		return sb.toString();
	}

	@Test
	public void zoneTabListsEachZoneUnderItsHeaderAndASecondVisitReadsTheCache() {
		OnlineBooksActivity store = openStore();
		// Two zones, each under its header row: three books in the first and two in the second,
		// seven rows in all.
		assertEquals("#热门推荐,三国演义,西游记,相声小段集,#最新上架,山村夜话,明朝故事,", titles(list(store)));
		assertEquals("热门推荐", row(list(store), 0));
		// A book row's text carries its episode count and its narrator.
		assertTrue(row(list(store), 1).contains("共4集 播音:袁先生"));

		// With the server stopped, switching to tab 2 must fail with the net error toast. Going
		// back to tab 0 must then fill the same seven rows without a request. The toast reset lets
		// the final null check prove that no second error occurred.
		stub.stop();
		GridView tabs = (GridView) store.findViewById(R.id.GridView_Online_Tabs);
		clickRow(tabs, 2);
		waitUntil("net error", () -> text(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		clickRow(tabs, 0);
		waitUntil("cached zone books", () -> list(store).getAdapter().getCount() == 7);
		// Waits a little longer so that a late failure toast would still be caught by the null
		// check.
		settle(200);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoryTabShowsThePickerAndThePickedCategorysBooks() {
		OnlineBooksActivity store = openStore();
		// Tab 1 is the category tab. It opens on a default category, shown in the category label,
		// and lists only that category's books.
		clickRow((GridView) store.findViewById(R.id.GridView_Online_Tabs), 1);
		waitUntil("novels", () -> "西游记,山村夜话,".equals(titles(list(store))));
		assertEquals(View.VISIBLE, store.findViewById(R.id.Online_CategoryViews).getVisibility());
		assertEquals("小说", ((TextView) store.findViewById(R.id.TextView_Online_Category)).getText());

		// Clicking the category label opens a popup listing three categories. Picking one closes
		// the popup, reloads the list and updates the label.
		click(store, R.id.Online_Category);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView cates = (ListView) popup.getContentView().findViewById(R.id.ListView_NewsPopupWindonw);
		assertEquals(3, cates.getAdapter().getCount());
		clickRow(cates, 1);
		assertFalse(popup.isShowing());
		waitUntil("history books", () -> "三国演义,明朝故事,".equals(titles(list(store))));
		assertEquals("历史", ((TextView) store.findViewById(R.id.TextView_Online_Category)).getText());
	}

	@Test
	public void searchListsMatchesSaysWhenNothingMatchesAndBackReturnsToTheStore() {
		OnlineBooksActivity store = openStore();
		click(store, R.id.Online_Search);
		SearchActivity search = current(OnlineActivityGroup.group);
		EditText input = (EditText) search.findViewById(R.id.Search_EditText_Input);

		// A two-word query must narrow the result to a single book, and the later author-name
		// query shows that authors are matched as well.
		input.setText("人民文学 西游");
		click(search, R.id.Search_SearchButton);
		waitUntil("matches", () -> "西游记,".equals(titles(list(search))));

		input.setText("罗贯中");
		click(search, R.id.Search_SearchButton);
		waitUntil("author match", () -> "三国演义,".equals(titles(list(search))));

		// A query with no match shows a toast and empties the list instead of keeping the previous
		// results.
		input.setText("没有这本书");
		click(search, R.id.Search_SearchButton);
		waitUntil("nothing found", () -> "没有搜索到相关书籍".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list(search).getAdapter().getCount());

		// Back from search must return the store's activity group to the store screen.
		search.onBackPressed();
		idle();
		assertTrue(current(OnlineActivityGroup.group) instanceof OnlineBooksActivity);
	}

	@Test
	public void blankSearchStartsNothing() {
		OnlineBooksActivity store = openStore();
		click(store, R.id.Online_Search);
		SearchActivity search = current(OnlineActivityGroup.group);
		// The server is stopped first, so any request the blank query started would end in a
		// toast. No toast and a hidden progress bar together show that a whitespace-only query is
		// ignored.
		stub.stop();
		((EditText) search.findViewById(R.id.Search_EditText_Input)).setText("   ");
		click(search, R.id.Search_SearchButton);
		settle(300);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, search.findViewById(R.id.Search_ProgressBar).getVisibility());
	}

	@Test
	public void detailsShowTheBookAndItsCoverAndTheCatalogListsTheFirstVolume() {
		// The price 5 appears with two digits and the currency suffix, in the same form FormatTest
		// checks.
		BookDetailsActivity details = openDetails(1);
		assertEquals("三国演义", ((TextView) details.findViewById(R.id.BookDetail_Title)).getText());
		assertEquals("东汉末年，群雄并起，魏蜀吴三分天下的故事。",
				((TextView) details.findViewById(R.id.BookDetail_Intro)).getText());
		String table = texts(details.findViewById(R.id.BookDetail_Items));
		assertTrue(table, table.contains("分类: 历史") && table.contains("作者: 罗贯中")
				&& table.contains("播音: 袁先生") && table.contains("整本价格: 5.00 U币"));
		assertEquals("购买下载", ((TextView) details.findViewById(R.id.BookDetail_BuyDownload)).getText());
		ImageView cover = (ImageView) details.findViewById(R.id.BookDetail_Cover);
		// The cover loads asynchronously, so the test waits for a drawable instead of asserting at
		// once.
		waitUntil("cover", () -> cover.getDrawable() != null);

		click(details, R.id.BookDetail_CheckCatalog);
		CataLogActivity catalog = current(OnlineActivityGroup.group);
		// The catalog lists the first volume's three chapters, each row starting with its chapter
		// number and whether it is free or VIP.
		waitUntil("chapters", () -> list(catalog).getAdapter().getCount() == 3);
		assertTrue(row(list(catalog), 0).startsWith("[第1章] 免费"));
		assertTrue(row(list(catalog), 2).startsWith("[第3章] VIP"));
	}

	@Test
	public void detailsWithTheServerDownSayNetError() {
		OnlineBooksActivity store = openStore();
		stub.stop();
		// Row 2 is a book, since row 0 is a zone header, so the click opens details. With the
		// server down, those details stay invisible.
		clickRow(list(store), 2);
		BookDetailsActivity details = current(OnlineActivityGroup.group);
		waitUntil("net error", () -> text(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, details.findViewById(R.id.BookDetail_Content).getVisibility());
	}
}
