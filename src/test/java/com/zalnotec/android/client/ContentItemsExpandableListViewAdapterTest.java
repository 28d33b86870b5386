/*
 * Builds ContentItemsExpandableListViewAdapter directly over four hand-made items and prints its
 * groups as "[header ids...]" strings, one test per sort constant. The items cover the edge cases:
 * a lowercase name, a name starting with a digit, a null name, a missing author, a missing release
 * date and a missing category. Every groups call replaces the adapter field, so getSections must
 * be read after groups and applies to that sort only.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalnotec.android.content.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/**
 * Sorting and grouping of the content type screen's list, for each sort of the sort header.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentItemsExpandableListViewAdapterTest {
	/**
	 * Item 3 has no author, date or genre; item 4 has no name; items 2 and 4 share the year 2012
	 * to show a stable sort.
	 */
	private ContentItem[] items = { item(1, "apple", "Abba", 1999, "Jazz"), item(2, "Avocado", "Zed", 2012, "Blues"),
			item(3, "42 Days", null, 0, null), item(4, null, "Mara", 2012, "Jazz") };
	private ContentItemsExpandableListViewAdapter adapter;

	private static ContentItem item(long id, String name, String author, int year, String genre) {
		ContentItem item = new ContentItem();
		item.setContentId(id);
		item.setName(name);
		item.setAuthor(author);
		// Year 0 means no release date; month index 5 is June, since GregorianCalendar months
		// start at 0, so a time-zone shift cannot move the year.
		item.setReleaseDate(year == 0 ? null : new GregorianCalendar(year, 5, 15).getTime());
		if (genre != null) {
			item.addCategory(genre);
		}
		return item;
	}

	/** Each group as [key ids...], in order. */
	private String groups(String sort) {
		adapter = new ContentItemsExpandableListViewAdapter(RuntimeEnvironment.getApplication(), 0, items, sort);
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			sb.append('[').append(adapter.getGroup(g));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// getChildId yields the content id, so each group lists the ids of its items.
				sb.append(' ').append(adapter.getChildId(g, c));
			}
			sb.append(']');
		}
		return sb.toString();
	}

	@Test
	public void byName() {
		// No name first under a blank header, digits under "#", letters ignore case
		assertEquals("[ 4][# 3][A 1 2]", groups(Constants.ContentSorts.ALPHABETICAL));
		// The sections mix types: the blank and "#" headers are Strings, the letter header is the
		// Character 'A'.
		assertArrayEquals(new Object[] { "", "#", 'A' }, adapter.getSections());
	}

	@Test
	public void byYear() {
		// Newest first, no date last; equal years keep their order
		assertEquals("[2012 2 4][1999 1][ 3]", groups(Constants.ContentSorts.YEAR));
	}

	@Test
	public void byAuthor() {
		// Item 3's null author sorts first under a blank header; the others group by the author's
		// first letter.
		assertEquals("[ 3][A 1][M 4][Z 2]", groups(Constants.ContentSorts.AUTHOR_NAME));
	}

	@Test
	public void byGenre() {
		// First category; none sorts first as UNCATEGORISED; no fast-scroll sections
		assertEquals("[UNCATEGORISED 3][Blues 2][Jazz 1 4]", groups(Constants.ContentSorts.GENRE));
		assertEquals(0, adapter.getSections().length);
		// Two without a category compare equal and keep their order
		items = new ContentItem[] { item(5, "Echo", null, 0, null), item(6, "Delta", null, 0, null) };
		assertEquals("[UNCATEGORISED 5 6]", groups(Constants.ContentSorts.GENRE));
	}

	@Test
	public void unknownSortKeepsOneGroup() {
		// An unrecognised sort string gives one group, whose header prints as 0, holding all items
		// in array order.
		assertEquals("[0 1 2 3 4]", groups("Popularity"));
	}
}
