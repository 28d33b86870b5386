/*
 * Covers the main screen once a user is signed in. signedInMain clears the first-launch flag and
 * starts the screen, and signedIn answers its sign-in and sync requests by running those screens
 * through the shared helpers and passing back their results. Tests then inspect the content list,
 * the menu actions, help, and the playlist saved per user at logout.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.PlaylistController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The main screen after sign-in and sync, its menu, help, and the playlist
 * kept across logout.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasedContentActivityTest extends PortalTestSupport {

	@Test
	public void listsStoresWithContentTypesAndOpensOne() throws Exception {
		// The Videos item cached first: the next sync caches the Music and Books items after it
		signInAndSync();
		// The cache is keyed by user name; content 100 and 300 are dropped so that the sync in
		// signedInMain adds them back.
		ContentCache cache = new ContentCache(RuntimeEnvironment.getApplication(), ANNA);
		cache.removeContent(100L);
		cache.removeContent(300L);
		PurchasedContentActivity main = signedInMain();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.purchased_content_list_view);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		String shown = "";
		// Builds "Group:child,child," for each group so that the whole list compares as one
		// string.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			shown += adapter.getGroup(g) + ":";
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				shown += ((TextView) adapter.getChildView(g, c, false, null, list).findViewById(R.id.content_type_text)).getText() + ",";
			}
		}
		assertEquals("Music:Albums,Tracks,Videos:Movie,Books:eBook,", shown);
		ImageView icon = (ImageView) adapter.getChildView(1, 0, false, null, list).findViewById(R.id.content_type_image);
		// Child (1, 0) is the Movie type, and its icon must come from ic_movies.
		assertEquals(R.drawable.ic_movies, shadowOf(icon.getDrawable()).getCreatedFromResId());

		list.expandGroup(1);
		// Group 1 must be expanded so that its child has a flat position to click.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent type = shadowOf(main).getNextStartedActivity();
		assertEquals(ContentTypeActivity.class.getName(), type.getComponent().getClassName());
		assertEquals(Constants.MOVIE, type.getStringExtra(Constants.CONTENT_TYPE));
	}

	@Test
	public void mainMenuItems() throws Exception {
		PurchasedContentActivity main = signedInMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_change_password));
		assertEquals("Change password clicked", ShadowToast.getTextOfLatestToast());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_about));
		assertEquals(main.getString(R.string.app_name) + " - Version 1.0", ShadowToast.getTextOfLatestToast());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_sync));
		Intent sync = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
		// The menu item asks for a full sync.
		assertTrue(sync.getBooleanExtra(Constants.PERFORM_FULL_SYNC, false));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_webstore));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(main.getString(R.string.url_webstore), web.getDataString());

		// Logout finishes the screen and starts a new main screen, which, with no user signed in,
		// requests sign-in.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_logout));
		assertTrue(main.isFinishing());
		PurchasedContentActivity next = Robolectric.buildActivity(PurchasedContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpListsTopicsAndOpensOne() throws Exception {
		PurchasedContentActivity main = signedInMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_help));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) help.findViewById(R.id.list_view_help_topics);
		String[] topics = help.getResources().getStringArray(R.array.help_topics);
		assertEquals(topics.length, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Intent topic = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpTopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(topics[1], topic.getStringExtra(Constants.HELP_TOPIC_ID));
	}

	@Test
	public void playlistIsKeptForTheUserAcrossLogout() throws Exception {
		PurchasedContentActivity main = signedInMain();
		// Content 101 is read from the synced cache; the playlist is cleared first so that it
		// holds only this track.
		ContentItem track = new ContentCache(main, ANNA).getContentItem(101L);
		PlaylistController.getInstance().clearCurrentPlaylist();
		PlaylistController.getInstance().getCurrentPlaylist().addItem(track);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_item_logout));
		assertTrue(new File(main.getFilesDir(), "anna-example.com.plist").exists());
		assertEquals(0, PlaylistController.getInstance().getCurrentPlaylist().getItemCount());

		ContentFile file = track.getDeliverableFiles(false)[0];
		String path = new ContentFileRepository(main).getFile(file.getFileId(), file.getName()).getPath();
		// Registers the track's first deliverable file as 185000 ms media, so the restored
		// now-playing item can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(185000, 0));
		// Signing in again restores the saved playlist, hands the same object to the media
		// controller and loads its track.
		signedIn(Robolectric.buildActivity(PurchasedContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		assertEquals(track.getContentId(), PlaylistController.getInstance().getCurrentPlaylist().getItems()[0].getContentId());
		assertSame(PlaylistController.getInstance().getCurrentPlaylist(), MediaPlayerController.getInstance().getPlaylist());
		assertEquals(track.getContentId(), MediaPlayerController.getInstance().getNowPlaying().getContentId());
		// Preloaded, not playing
		assertEquals(PlayState.Paused, MediaPlayerController.getInstance().getPlayState());
	}

	/** Starts the main screen past first launch and answers its sign-in and sync through those screens. */
	private static PurchasedContentActivity signedInMain() throws Exception {
		// commit() writes synchronously, so the flag is set before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.APPLICATION_SETTINGS, 0).edit()
				.putBoolean(Constants.APPLICATION_SETTINGS_FIRST_LAUNCH, false).commit();
		return signedIn(Robolectric.buildActivity(PurchasedContentActivity.class).setup().get());
	}

	private static PurchasedContentActivity signedIn(PurchasedContentActivity main) throws Exception {
		// The screen's first started activity is its sign-in request; the answer is the sign-in
		// screen's own result intent, which carries the data-access extra.
		Intent login = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, shadowOf(signIn(ANNA, ANNA_PASSWORD)).getResultIntent());
		// A successful sign-in makes the main screen request a sync; running it with the requested
		// flag and returning OK completes the startup.
		Intent sync = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, sync(sync.getBooleanExtra(Constants.PERFORM_FULL_SYNC, false)));
		shadowOf(main).receiveResult(sync, Activity.RESULT_OK, null);
		return main;
	}
}
