/*
 * Checks Playlist navigation with three items, a, b and c, whose only field set is the content id,
 * which the playlist matches on. item(1) is therefore a different object that matches a. The tests
 * cover getNext under Off, Repeat and RepeatOne with and without shuffle, getPrevious from the
 * now-playing item, and moveItem at the edges.
 */
package com.zalnotec.android.content;

import static com.zalnotec.android.content.Playlist.PlaylistRepeat.Repeat;
import static com.zalnotec.android.content.Playlist.PlaylistRepeat.RepeatOne;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playlist.getNext / getPrevious under Off, Repeat, RepeatOne and shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final ContentItem a = item(1), b = item(2), c = item(3);
	private final Playlist playlist = new Playlist();

	/**
	 * Sets only the content id.
	 */
	static ContentItem item(long id) {
		ContentItem item = new ContentItem();
		item.setContentId(id);
		return item;
	}

	@Before
	public void fill() {
		playlist.addItem(a);
		playlist.addItem(b);
		playlist.addItem(c);
	}

	@Test
	public void nextInOrder() {
		// Off ends after the last item; an item not in the list (matched by content id) restarts at the first
		assertSame(b, playlist.getNext(item(1)));
		assertNull(playlist.getNext(c));
		assertSame(a, playlist.getNext(item(9)));
		assertNull(playlist.getNext(null));
		assertNull(new Playlist().getNext(a));
		playlist.setRepeat(Repeat);
		assertSame(a, playlist.getNext(c));
		playlist.setRepeat(RepeatOne);
		// RepeatOne gives back the same item.
		assertSame(c, playlist.getNext(c));
	}

	@Test
	public void nextShuffled() {
		playlist.setShouldShuffle(true);
		for (Playlist.PlaylistRepeat repeat : new Playlist.PlaylistRepeat[] { Playlist.PlaylistRepeat.Off, Repeat }) {
			playlist.setRepeat(repeat);
			// Shuffle is random, so 20 draws each must give some item other than c, under both Off
			// and Repeat.
			for (int i = 0; i < 20; i++) {
				ContentItem next = playlist.getNext(c);
				assertNotNull(next);
				assertNotSame(c, next);
			}
		}
		playlist.setRepeat(RepeatOne);
		assertSame(c, playlist.getNext(c));
		Playlist one = new Playlist();
		one.addItem(a);
		one.setShouldShuffle(true);
		// In a one-item list under shuffle, the only choice is the item itself.
		assertSame(a, one.getNext(a));
	}

	@Test
	public void previous() {
		assertNull(new Playlist().getPrevious());
		playlist.setNowPlaying(c);
		// Without shuffle, the item before c is b.
		assertSame(b, playlist.getPrevious());
		// no wrap at the first item, not even under Repeat; an item not in the list gives the first
		playlist.setRepeat(Repeat);
		playlist.setNowPlaying(a);
		assertSame(a, playlist.getPrevious());
		playlist.setNowPlaying(item(9));
		assertSame(a, playlist.getPrevious());
		playlist.setRepeat(RepeatOne);
		playlist.setNowPlaying(c);
		assertSame(c, playlist.getPrevious());
		// shuffle returns getNext's pick: RepeatOne the same item, Off another item
		playlist.setShouldShuffle(true);
		assertSame(c, playlist.getPrevious());
		playlist.setRepeat(Playlist.PlaylistRepeat.Off);
		playlist.setNowPlaying(a);
		// Shuffle under Off gives another item, so a is never returned for a.
		assertNotSame(a, playlist.getPrevious());
		// no now-playing item: null, as getNext(null)
		playlist.setShouldShuffle(false);
		playlist.setNowPlaying(null);
		assertNull(playlist.getPrevious());
	}

	@Test
	public void moveItem() {
		// a position equal to the size, and any position in an empty list, insert without throwing
		playlist.moveItem(a, 3);
		assertEquals(3, playlist.getItemCount());
		Playlist empty = new Playlist();
		// Position 1 is past the end of the empty list, yet the item lands at index 0.
		empty.moveItem(a, 1);
		assertSame(a, empty.getItems()[0]);
	}
}
