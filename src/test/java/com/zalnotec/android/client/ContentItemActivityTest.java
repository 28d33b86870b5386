/*
 * Exercises the album screen over the data signInAndSync loads from the test portal: album 100,
 * "Blue Horizons", whose tracks include 101 and 102, with thumbnail file 1000. One test reaches
 * the album by tapping the Music Album list; the others open it directly by content id. They then
 * watch ArtworkRepository's request collections drain as the thumbnail downloads into the cache
 * dir. Those collections are app-wide, so each test empties them first. The playlist-row test
 * checks that a row rebound to another track reloads artwork when the file vanished between
 * bindings.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * A tap on an album lists its tracks by track number; the rows fetch the album's
 * thumbnail once into the cache dir and show it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentItemActivityTest extends PortalTestSupport {

	@Test
	public void albumTapListsTracksByTrackNumber() throws Exception {
		signInAndSync();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, ContentTypeActivity.class);
		intent.putExtra(Constants.CONTENT_TYPE, "Music Album");
		ExpandableListView albums = (ExpandableListView) Robolectric.buildActivity(ContentTypeActivity.class, intent).setup().get()
				.findViewById(R.id.expandable_list_view_content_items);
		// Flat position 0 is the first group's header, so position 1 and child view 1 are the
		// first album under it; 100 is passed as its row id.
		albums.performItemClick(albums.getChildAt(1), 1, 100);

		ContentItemActivity album = Robolectric.buildActivity(ContentItemActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Blue Horizons", album.getTitle());
		ListView tracks = (ListView) album.findViewById(R.id.list_view_content_item_children);
		StringBuilder titles = new StringBuilder();
		// Only rows laid out by the ListView are children; all three tracks fit, so all three are
		// read.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			titles.append(((TextView) tracks.getChildAt(i).findViewById(R.id.view_horizontal_content_item_title)).getText()).append(';');
		}
		// Track-number order, not the alphabetical order the content type screen uses for the same
		// three tracks.
		assertEquals("Salt Wind;Lanterns;Morning Tide;", titles.toString());
	}

	@Test
	public void rowsFetchTheAlbumThumbnailOnceAndShowIt() throws Exception {
		signInAndSync();
		final ArtworkRepository artwork = new ArtworkRepository(RuntimeEnvironment.getApplication());
		// Requests are app-wide: drop any that an earlier test left unfinished
		artwork.getRequests().clear();
		artwork.getBufferedRequests().clear();
		final ListView tracks = openAlbum();
		// Polls until the download work has emptied the request list, by which time the thumbnail
		// file has been written.
		waitFor(() -> artwork.getRequests().isEmpty());
		File thumbnail = artwork.getFile(1000L, ".png");
		// The file is named by id alone under the cache dir; the ".png" extension does not appear
		// in the path.
		assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "1000"), thumbnail);
		// 1024 is the size the test portal serves for file 1000.
		assertEquals(1024, thumbnail.length());
		assertShows(tracks, thumbnail);

		ListView again = openAlbum();
		// The thumbnail is already on disk, so reopening the album must queue no request.
		assertTrue(artwork.getRequests().isEmpty());
		assertShows(again, thumbnail);
	}

	@Test
	public void playlistRowReusedForAnotherTrackShowsItsDownloadedArtwork() throws Exception {
		signInAndSync();
		Application app = RuntimeEnvironment.getApplication();
		final ArtworkRepository artwork = new ArtworkRepository(app);
		artwork.getRequests().clear();
		artwork.getBufferedRequests().clear();
		File thumbnail = artwork.getFile(1000L, ".png");
		// A one-byte file makes the thumbnail look already present when the row is bound to track
		// 101.
		Files.write(thumbnail.toPath(), new byte[] { 1 });
		ContentCache cache = new ContentCache(app, ANNA);
		PlaylistItemView row = new PlaylistItemView(app);
		row.setContentItem(cache.getContentItem(101L));
		ImageView image = (ImageView) row.findViewById(R.id.view_playlist_item_artwork);
		Drawable first = image.getDrawable();

		// The cache dir was cleared, so the row's next track needs the thumbnail downloaded again
		assertTrue(thumbnail.delete());
		row.setContentItem(cache.getContentItem(102L));
		waitFor(() -> artwork.getRequests().isEmpty());
		BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
		// Not the same drawable object: binding track 102 replaced the image instead of keeping
		// the one from 101.
		assertNotSame(first, shown);
		// getCreatedFromPath shows the bitmap was decoded from the freshly downloaded file.
		assertEquals(thumbnail.getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
	}

	/**
	 * Opens album 100 directly by CONTENT_ID, skipping the content type list.
	 */
	private static ListView openAlbum() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentItemActivity.class);
		intent.putExtra(Constants.CONTENT_ID, 100L);
		return (ListView) Robolectric.buildActivity(ContentItemActivity.class, intent).setup().get().findViewById(R.id.list_view_content_item_children);
	}

	/**
	 * Every track row shows the album's single thumbnail, so all three must decode from the same
	 * path.
	 */
	private static void assertShows(ListView tracks, File thumbnail) {
		assertEquals(3, tracks.getChildCount());
		for (int i = 0; i < tracks.getChildCount(); i++) {
			BitmapDrawable shown = (BitmapDrawable) ((ImageView) tracks.getChildAt(i).findViewById(R.id.view_horizontal_content_item_artwork)).getDrawable();
			assertEquals(thumbnail.getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
		}
	}
}
