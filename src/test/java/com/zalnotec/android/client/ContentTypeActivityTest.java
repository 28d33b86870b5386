/*
 * Opens the content type screen for "Music Track" after a sync and reads the groups from the
 * ExpandableListView's adapter after each click on the sort header. The adapter is fetched from
 * the list again after every click rather than held. With the three synced tracks, name sorting
 * gives one group per initial letter, while the year, author and genre sorts each put all three
 * tracks in one group.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zalnotec.android.content.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The items of one content type, grouped and sorted by name; the sort header regroups them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTypeActivityTest extends PortalTestSupport {

	@Test
	public void listsTheTypeByNameAndTheSortHeaderRegroups() throws Exception {
		signInAndSync();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentTypeActivity.class);
		intent.putExtra(Constants.CONTENT_TYPE, "Music Track");
		ContentTypeActivity activity = Robolectric.buildActivity(ContentTypeActivity.class, intent).setup().get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandable_list_view_content_items);
		assertEquals("Music Track", activity.getTitle());
		// getGroup yields the header letter; each letter holds one track.
		assertEquals("L[Lanterns] M[Morning Tide] S[Salt Wind] ", groups(list.getExpandableListAdapter()));
		activity.findViewById(R.id.content_item_sort_year).performClick();
		// The release date's year in the device's time zone
		Calendar released = Calendar.getInstance();
		// The year is computed with Calendar in the default zone, not written out, so the
		// assertion holds wherever the tests run.
		released.setTimeInMillis(1262304000000L);
		assertEquals(released.get(Calendar.YEAR) + "[Lanterns,Morning Tide,Salt Wind] ", groups(list.getExpandableListAdapter()));
		activity.findViewById(R.id.content_item_sort_author).performClick();
		// All three tracks share an author whose name starts with T, so one group.
		assertEquals("T[Lanterns,Morning Tide,Salt Wind] ", groups(list.getExpandableListAdapter()));
		activity.findViewById(R.id.content_item_sort_genre).performClick();
		assertEquals("Jazz[Lanterns,Morning Tide,Salt Wind] ", groups(list.getExpandableListAdapter()));
		activity.findViewById(R.id.content_item_sort_alphabetical).performClick();
		// Sorting by name again restores the three letter groups.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
	}

	/**
	 * Formats each group as header[name,name] followed by a space, with names read from the
	 * ContentItem children.
	 */
	private static String groups(ExpandableListAdapter adapter) {
		StringBuilder text = new StringBuilder();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			text.append(adapter.getGroup(group)).append('[');
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				text.append(child > 0 ? "," : "").append(((ContentItem) adapter.getChild(group, child)).getName());
			}
			text.append("] ");
		}
		return text.toString();
	}
}
