/*
 * Plays movies through the app's real screens. Each test signs in and syncs, opens the Movie
 * screen of ContentTypeActivity, and then taps or long-presses the movie row. It then builds the
 * VideoActivity from the intent the app started. The fake surface holder does not fire its
 * callbacks on its own, so surface() calls surfaceCreated or surfaceDestroyed as the system would.
 * tearDown destroys the surface before PlaybackTest stops playback. The tests check the player's
 * data source, the full-screen toggle, the playback position across recreate, and the outcome of
 * DRM rights for streaming.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/**
 * A downloaded movie plays in VideoActivity, and a movie streams from the portal
 * once the DRM engine holds rights bought with the portal's play token.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends PortalTestSupport {
	/**
	 * Null until startVideo runs; tearDown uses this to tell whether there is a surface to
	 * destroy.
	 */
	private ActivityController<VideoActivity> video;

	@Before
	public void setUp() {
		PlaybackTest.watchPlayers();
	}

	@After
	public void tearDown() {
		if (video != null) {
			// Only when a VideoActivity was built, because surface() looks up that activity's
			// surface view.
			surface(false);
		}
		PlaybackTest.stopPlayback();
	}

	/** Anna's Videos screen, with her movie as the row below its group header. */
	private static ExpandableListView movies() throws Exception {
		signInAndSync();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentTypeActivity.class).putExtra(Constants.CONTENT_TYPE, "Movie");
		return (ExpandableListView) Robolectric.buildActivity(ContentTypeActivity.class, intent).setup().get()
				.findViewById(R.id.expandable_list_view_content_items);
	}

	/** Starts the VideoActivity the app asked for and tells it of its surface, as the host does. */
	private void startVideo() {
		// The intent the tap or menu pick started is reused, so the activity receives exactly the
		// extras the app put on it.
		video = Robolectric.buildActivity(VideoActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		surface(true);
	}

	private void surface(boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.get().findViewById(R.id.surface_view_video)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that adds or removes callbacks does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	/**
	 * Depth-first search for the view whose click listener is a FullScreenButtonOnClickListener;
	 * it returns null when no view in the tree has one.
	 */
	private static View fullScreenButton(View view) {
		if (shadowOf(view).getOnClickListener() instanceof FullScreenButtonOnClickListener) {
			return view;
		}
		// For a view that is not a ViewGroup the loop condition fails at once, so leaves end the
		// recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = fullScreenButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Long-presses the movie row and picks Stream from its context menu. */
	private static void stream(ExpandableListView list) {
		// Child 0 is the group header, so the movie row is child 1.
		list.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The menu is matched by item id rather than by position, so the order of the menu
			// entries does not matter.
			if (((MenuItem) items.getItem(i)).getItemId() == R.id.menu_item_stream_content) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	@Test
	public void downloadedMovieTapPlaysOnSurfaceAndKeepsPositionAcrossRotation() throws Exception {
		ExpandableListView list = movies();
		String path = PlaybackTest.download(2001);
		// Row position 1, with id 200, the movie's content id.
		list.performItemClick(list.getChildAt(1), 1, 200);
		startVideo();
		waitFor(() -> PlaybackTest.player != null && PlaybackTest.player.isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(PlaybackTest.player).getDataSource());

		View toggle = null;
		// The full-screen button is searched for in every window the window manager holds, not
		// only in the activity's own view tree; the first one found is kept.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(video.get().getWindowManager())).getViews()) {
			toggle = toggle != null ? toggle : fullScreenButton(view);
		}
		// The first click hides the action bar and the second brings it back.
		toggle.performClick();
		assertFalse(video.get().getActionBar().isShowing());
		toggle.performClick();
		// The action bar slides back in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(video.get().getActionBar().isShowing());

		// Seek to 30000 ms, then destroy the surface, recreate the activity and create the surface
		// again. The position is compared in whole seconds: 30000 / 1000 = 30.
		MediaPlayerController.getInstance().seekTo(30000);
		PlaybackTest.idle();
		surface(false);
		video.recreate();
		surface(true);
		waitFor(() -> MediaPlayerController.getInstance().isPlaying());
		assertEquals(30, MediaPlayerController.getInstance().getCurrentPosition() / 1000);
	}

	@Test
	public void leavingDownloadedMovieWhileItsRightsAreCheckedDoesNotCrash() throws Exception {
		ExpandableListView list = movies();
		PlaybackTest.download(2001);
		list.performItemClick(list.getChildAt(1), 1, 200);
		startVideo();
		// Leaves by pressing Home while the rights check may still be running. Each DrmRequest
		// thread is then joined, so its result arrives after the activity is gone.
		shadowOf(video.get()).clickMenuItem(android.R.id.home);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof MediaPlayerController.DrmRequest) {
				thread.join();
			}
		}
		PlaybackTest.idle();
		// After the late DRM result, nothing has started playing.
		assertFalse(MediaPlayerController.getInstance().isPlaying());
	}

	@Test
	public void streamMenuPlaysStreamWithRightsFromPortalToken() throws Exception {
		// The stream address the player is expected to open for file 2001.
		DataSource url = DataSource.toDataSource(RuntimeEnvironment.getApplication().getString(R.string.url_portal) + "/api/consumer-devices/files/stream/2001");
		// Registers that address with the shadow player: a duration of 200000 ms and no
		// preparation delay, so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(url, new ShadowMediaPlayer.MediaInfo(200000, 0));
		stream(movies());
		startVideo();
		waitFor(() -> PlaybackTest.player != null && PlaybackTest.player.isPlaying());
		assertEquals(url, shadowOf(PlaybackTest.player).getDataSource());
		assertTrue(ShadowToast.showedToast("Rights Installed"));
	}

	@Test
	public void streamWithoutPlayTokenGetsNoRightsAndDoesNotPlay() throws Exception {
		stream(movies());
		// The portal is stopped after Stream is picked but before the activity starts, so no play
		// token can be fetched.
		portal.stop();
		startVideo();
		waitFor(() -> ShadowToast.showedToast("Error code 6"));
		// The player was never given a data source.
		assertNull(shadowOf(PlaybackTest.player).getDataSource());
	}
}
