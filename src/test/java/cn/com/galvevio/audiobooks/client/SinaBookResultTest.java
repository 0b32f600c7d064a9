/*
 * Parses a page of books. For a zone larger than one, the list starts with a non-book header row
 * named after the zone, and entries without book_id are dropped. A failed status or a missing
 * paging field gives a null list.
 */
package cn.com.galvevio.audiobooks.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import host.AppHost;

public class SinaBookResultTest extends AppHost {
	private static final String Page = "{\"total\":3,\"start\":0,\"count\":3,\"status\":{\"code\":%d},\"data\":["
			+ "{\"book_id\":\"1\",\"title\":\"A\"},{\"title\":\"no id\"},{\"book_id\":\"3\",\"title\":\"C\"}]}";

	@Test
	public void aZoneOfSeveralGetsAHeaderRowAndEntriesWithoutIdAreSkipped() {
		List<SinaBook> list = new SinaBookResult(String.format(Page, 0), 2, "热门").getBookList();
		assertEquals(3, list.size());
		assertFalse(list.get(0).isBook());
		assertEquals("热门", list.get(0).getTitle());
		assertEquals("1", list.get(1).getBook_id());
		assertEquals("3", list.get(2).getBook_id());

		// With a zone size of 1 no header row is added, leaving just the two books that have ids.
		assertEquals(2, new SinaBookResult(String.format(Page, 0), 1, "热门").getBookList().size());
	}

	@Test
	public void aFailedStatusOrAMissingPagingFieldGivesNoList() {
		assertNull(new SinaBookResult(String.format(Page, 1)).getBookList());
		// Removing total alone is enough to lose the whole list.
		assertNull(new SinaBookResult(String.format(Page, 0).replace("\"total\":3,", "")).getBookList());
	}
}
