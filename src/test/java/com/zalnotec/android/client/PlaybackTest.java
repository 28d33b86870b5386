/*
 * Exercises playback end to end. The album's tracks are written where the file repository looks
 * and registered with Robolectric's media player shadow as 200000 ms media. Taps on list rows,
 * action buttons, the media controls footer and the playlist screen then drive the process-wide
 * MediaPlayerController and PlaylistController. The shadow's create listener keeps the latest
 * player, so tests can check its data source and state, and idling the main looper delivers its
 * prepared and completion callbacks. Both controllers outlive each test, so tearDown destroys any
 * playlist screen and clears playback.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A tap on a downloaded track plays its file, the media controls footer follows it;
 * the action button fills the playlist, which PlaylistActivity shows and edits.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PortalTestSupport {
	/** The host's player the app created last. */
	static MediaPlayer player;
	/** PlaylistActivity polls on the serial AsyncTask executor until it is destroyed. */
	private ActivityController<PlaylistActivity> playlistScreen;

	/**
	 * Runs before every test, so that player only ever refers to a player created during that
	 * test.
	 */
	@Before
	public void setUp() {
		watchPlayers();
	}

	@After
	public void tearDown() {
		// Only the tests that open the playlist screen set this field; destroying the screen ends
		// the polling that the field's comment describes.
		if (playlistScreen != null) {
			playlistScreen.destroy();
		}
		stopPlayback();
	}

	/**
	 * Replaces any earlier listener; every MediaPlayer the app creates afterwards overwrites
	 * player, so a test sees the one made for its latest load.
	 */
	static void watchPlayers() {
		player = null;
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	/** The controller is one for the process: it is left with nothing loaded and an empty playlist. */
	static void stopPlayback() {
		// Both singletons survive between tests; without this, one test's now-playing item and
		// playlist would carry into the next.
		MediaPlayerController.getInstance().terminateAllActivity();
		PlaylistController.getInstance().clearCurrentPlaylist();
	}

	/** Puts a file where the repository keeps downloads, and tells the host's player its media. */
	static String download(long fileId) throws Exception {
		// Uses the same lookup the app uses, with a null name, and writes one byte so the file
		// exists; the shadow answers from the registered MediaInfo, which is 200000 ms long with
		// no preparation delay.
		File file = new ContentFileRepository(RuntimeEnvironment.getApplication()).getFile(fileId, null);
		Files.write(file.toPath(), new byte[] { 1 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
		return file.getPath();
	}

	/** Signs Anna in and downloads her album's tracks. */
	private static void downloadTracks() throws Exception {
		signInAndSync();
		// Creates three files, 1001 through 1003; a tap on the first row of album() plays 1001.
		for (long fileId = 1001; fileId <= 1003; fileId++) {
			download(fileId);
		}
	}

	/** The album's tracks, downloaded. */
	private static ContentItemActivity album() throws Exception {
		downloadTracks();
		// Content id 100 is the album whose rows the tests tap; setup() takes the activity through
		// create and resume, so the list rows exist.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentItemActivity.class).putExtra(Constants.CONTENT_ID, 100L);
		return Robolectric.buildActivity(ContentItemActivity.class, intent).setup().get();
	}

	/** Runs what the main looper has queued, e.g. the host player's prepared callback. */
	static void idle() {
		// Without this, posted callbacks such as prepared or completion stay queued and the
		// player's state does not change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View action(ListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.view_horizontal_content_item_action);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each name is followed by ';', so two items give "Salt Wind;Lanterns;" and an empty playlist
	 * gives "".
	 */
	private static String names(Playlist playlist) {
		StringBuilder names = new StringBuilder();
		for (ContentItem item : playlist.getItems()) {
			names.append(item.getName()).append(';');
		}
		return names.toString();
	}

	@Test
	public void rowTapPlaysDownloadedTrack() throws Exception {
		ContentItemActivity activity = album();
		ListView list = (ListView) activity.findViewById(R.id.list_view_content_item_children);
		// The row tap loads the downloaded file, and playback starts only once idle() runs the
		// queued prepared callback.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();

		assertEquals(DataSource.toDataSource(new ContentFileRepository(activity).getFilePath(1001L, null)), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals("Salt Wind", text(activity, R.id.view_media_controls_title));
		assertEquals("The Harbour Lights", text(activity, R.id.view_media_controls_author));
		// Only the playing row gets the now-playing background colour; the second row must have a
		// different one.
		int playing = activity.getColor(R.color.content_item_now_playing_background_color);
		assertEquals(playing, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertTrue(playing != ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

		View playPause = activity.findViewById(R.id.view_media_controls_play_pause);
		// Pause and resume take effect at once, without idling.
		playPause.performClick();
		assertFalse(player.isPlaying());
		playPause.performClick();
		assertTrue(player.isPlaying());

		activity.findViewById(R.id.view_media_controls_playlist).performClick();
		assertEquals(PlaylistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void actionButtonBuildsPlaylistThatPlaylistActivityShows() throws Exception {
		ContentItemActivity activity = album();
		ListView list = (ListView) activity.findViewById(R.id.list_view_content_item_children);
		action(list, 0).performClick();
		// Each click on row 1 toggles it, added and then removed, so after these two clicks only
		// the first track remains.
		action(list, 1).performClick();
		action(list, 1).performClick();
		assertEquals("Salt Wind;", names(PlaylistController.getInstance().getCurrentPlaylist()));
		action(list, 1).performClick();
		idle();
		assertEquals("Salt Wind;Lanterns;", names(PlaylistController.getInstance().getCurrentPlaylist()));
		// The first item added is only loaded, not started
		assertFalse(player.isPlaying());
		assertEquals("Salt Wind", text(activity, R.id.view_media_controls_title));
		// Next moves to the second item and starts it playing, unlike the first load.
		activity.findViewById(R.id.view_media_controls_next).performClick();
		idle();
		assertEquals("Lanterns", text(activity, R.id.view_media_controls_title));
		assertTrue(player.isPlaying());
		activity.findViewById(R.id.view_media_controls_previous).performClick();
		idle();
		assertEquals("Salt Wind", text(activity, R.id.view_media_controls_title));

		// Writing the artwork file gives the now-playing image view something to show.
		File artwork = new ArtworkRepository(activity).getFile(1000L, null);
		Files.write(artwork.toPath(), new byte[] { 1 });
		// Kept in the field so that tearDown destroys it.
		playlistScreen = Robolectric.buildActivity(PlaylistActivity.class).setup();
		final PlaylistActivity playlist = playlistScreen.get();
		ListView rows = (ListView) playlist.findViewById(R.id.list_view_playlist_items);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Salt Wind", text(playlist, R.id.view_playlist_now_playing_title));
		assertNotNull(((ImageView) playlist.findViewById(R.id.view_playlist_now_playing_artwork)).getDrawable());
		SeekBar seekBar = (SeekBar) playlist.findViewById(R.id.view_playlist_now_playing_seek_bar);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		// A drag to 90 followed by a release: 90 s of the 200 s track shows as 1:30, with 200 − 90
		// = 110 s shown as 1:50 remaining.
		seek.onProgressChanged(seekBar, 90, true);
		seek.onStopTrackingTouch(seekBar);
		// waitFor is needed because the labels change through the screen's polling, not on the
		// release itself.
		waitFor(() -> text(playlist, R.id.view_playlist_now_playing_position).equals("1:30")
				&& text(playlist, R.id.view_playlist_now_playing_remainder).equals("1:50"));
		// A tap released without a drag seeks to where the bar stands, not to the last drag
		seekBar.setProgress(20);
		seek.onStartTrackingTouch(seekBar);
		seek.onStopTrackingTouch(seekBar);
		// Seeing 0:20 rather than 1:30 again proves that the release used the bar's current
		// progress.
		waitFor(() -> text(playlist, R.id.view_playlist_now_playing_position).equals("0:20"));

		// Tapping the second playlist row switches the now-playing title once its prepare has run.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		idle();
		assertEquals("Lanterns", text(playlist, R.id.view_playlist_now_playing_title));

		MediaPlayerController mediaPlayerController = MediaPlayerController.getInstance();
		View shuffle = playlist.findViewById(R.id.view_playlist_shuffle_button);
		// Shuffle toggles on and then off; repeat cycles from Off to RepeatOne to Repeat and back
		// to Off, so three clicks return to the start.
		shuffle.performClick();
		assertTrue(mediaPlayerController.getPlaylist().getShouldShuffle());
		shuffle.performClick();
		assertFalse(mediaPlayerController.getPlaylist().getShouldShuffle());
		View repeat = playlist.findViewById(R.id.view_playlist_repeat_button);
		repeat.performClick();
		assertEquals(Playlist.PlaylistRepeat.RepeatOne, mediaPlayerController.getPlaylist().getRepeat());
		repeat.performClick();
		assertEquals(Playlist.PlaylistRepeat.Repeat, mediaPlayerController.getPlaylist().getRepeat());
		repeat.performClick();
		assertEquals(Playlist.PlaylistRepeat.Off, mediaPlayerController.getPlaylist().getRepeat());
	}

	private static int playPauseIcon(Activity activity, int id) {
		// Identifies an icon by the drawable resource it was created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void destroyedFooterAndPlaylistScreenNoLongerFollowPlayback() throws Exception {
		downloadTracks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentItemActivity.class).putExtra(Constants.CONTENT_ID, 100L);
		// These two screens are set up and destroyed before anything plays, so they must not react
		// to later playback.
		ActivityController<ContentItemActivity> closedAlbum = Robolectric.buildActivity(ContentItemActivity.class, intent).setup();
		ActivityController<PlaylistActivity> closedPlaylist = Robolectric.buildActivity(PlaylistActivity.class).setup();
		// The footer title is recorded before playback, to show later that the destroyed footer
		// kept it.
		String footerTitle = text(closedAlbum.get(), R.id.view_media_controls_title);
		closedAlbum.destroy();
		closedPlaylist.destroy();

		ContentItemActivity activity = Robolectric.buildActivity(ContentItemActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view_content_item_children);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		// Only the live footer switches to the pause icon; the destroyed footer keeps its old
		// title and play icon, and the destroyed playlist screen keeps an empty title.
		assertEquals(R.drawable.ic_media_control_pause, playPauseIcon(activity, R.id.view_media_controls_play_pause));
		assertEquals(footerTitle, text(closedAlbum.get(), R.id.view_media_controls_title));
		assertEquals(R.drawable.ic_media_control_play, playPauseIcon(closedAlbum.get(), R.id.view_media_controls_play_pause));
		assertEquals("", text(closedPlaylist.get(), R.id.view_playlist_now_playing_title));
		assertEquals(R.drawable.ic_media_control_play, playPauseIcon(closedPlaylist.get(), R.id.view_playlist_play_pause_button));
	}

	/** Adds the album's first two tracks to the playlist with their action buttons and plays. */
	private void playFirstOfTwoTracks() throws Exception {
		ContentItemActivity activity = album();
		ListView list = (ListView) activity.findViewById(R.id.list_view_content_item_children);
		action(list, 0).performClick();
		action(list, 1).performClick();
		idle();
		// Adding the first item only loads it, so this click is what starts playback.
		activity.findViewById(R.id.view_media_controls_play_pause).performClick();
	}

	@Test
	public void swipeRemovesPlayingItemAndPlaybackMovesOnThenClearAsks() throws Exception {
		playFirstOfTwoTracks();

		playlistScreen = Robolectric.buildActivity(PlaylistActivity.class).setup();
		PlaylistActivity playlist = playlistScreen.get();
		ListView rows = (ListView) playlist.findViewById(R.id.list_view_playlist_items);
		long time = SystemClock.uptimeMillis();
		// This down/up pair is a horizontal swipe of 290 pixels over 50 ms on the first row; the
		// item click and two seconds of idling let the removal complete.
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 300, 10, 0));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Removing the playing item moves playback on to the next one, which keeps playing.
		assertEquals("Lanterns;", names(PlaylistController.getInstance().getCurrentPlaylist()));
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Lanterns", MediaPlayerController.getInstance().getNowPlaying().getName());
		assertTrue(player.isPlaying());

		shadowOf(playlist).clickMenuItem(R.id.playlist_clear);
		// The negative answer keeps the playlist; only the positive answer, after the prompt text
		// is checked, clears it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(playlist).clickMenuItem(R.id.playlist_clear);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(playlist.getString(R.string.clear_playlist_prompt), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(0, PlaylistController.getInstance().getCurrentPlaylist().getItemCount());
		// Clearing also drops the now-playing item and blanks the screen's title.
		assertNull(MediaPlayerController.getInstance().getNowPlaying());
		assertEquals("", text(playlist, R.id.view_playlist_now_playing_title));
	}

	@Test
	public void albumActionButtonAddsAndRemovesAllItsTracks() throws Exception {
		downloadTracks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentTypeActivity.class).putExtra(Constants.CONTENT_TYPE, "Music Album");
		ExpandableListView list = (ExpandableListView) Robolectric.buildActivity(ContentTypeActivity.class, intent).setup().get()
				.findViewById(R.id.expandable_list_view_content_items);
		// Row 1 is the album; one click adds all its tracks in order and loads the first without
		// playing it, and a second click removes them all.
		action(list, 1).performClick();
		idle();
		assertEquals("Salt Wind;Lanterns;Morning Tide;", names(PlaylistController.getInstance().getCurrentPlaylist()));
		assertEquals("Salt Wind", MediaPlayerController.getInstance().getNowPlaying().getName());
		assertFalse(player.isPlaying());
		action(list, 1).performClick();
		assertEquals("", names(PlaylistController.getInstance().getCurrentPlaylist()));
	}

	@Test
	public void finishedTrackGoesOnToTheNextAndTheLastEndsPlayback() throws Exception {
		playFirstOfTwoTracks();
		// 201 s is just past the 200000 ms registered in download(), so the first track completes
		// and the second starts; another 201 s ends the last track, after which nothing is now
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
		assertEquals("Lanterns", MediaPlayerController.getInstance().getNowPlaying().getName());
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
		assertNull(MediaPlayerController.getInstance().getNowPlaying());
		assertFalse(player.isPlaying());
	}
}
