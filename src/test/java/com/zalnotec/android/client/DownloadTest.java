/*
 * Runs downloads end to end against the test portal. Row taps and the album action queue requests
 * in ContentFileRepository, which starts DownloaderIntentService for one file at a time and keeps
 * the rest buffered. The tests build that service themselves and call onHandleIntent on the test
 * thread. They then run the main looper so progress, notifications and completion broadcasts reach
 * the row. A finished download posts a "Content Item File Downloaded" event, and an album posts
 * one only once all its tracks are present. Cancel empties the buffer and stops the active file,
 * and a portal that is down ends the download as Failed.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.RepositoryFileDownloadedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A row fetches its files through DownloaderIntentService, with progress on the row and a
 * notification, and logs the download; cancel stops it; the context menu removes the files.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends PortalTestSupport {
	/**
	 * Created per test instance, but the repository's listener list is app-wide, as the setup
	 * below shows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentFileRepository repository = new ContentFileRepository(app);

	@Before
	public void deviceWithRoom() throws Exception {
		// Reports 1000 blocks, all free and available, for the data directory so a download finds
		// room on the device.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
		// Cleared so event sends are not held up by a flag an earlier test left set.
		ContentCache.setSendingDeviceEvents(false);
		// Rows of earlier tests' screens still listen to the app-wide repository
		for (RepositoryFileDownloadedListener listener : repository.getFileDownloadListeners()) {
			repository.removeOnRepositoryFileDownloadedListener(listener);
		}
		signInAndSync();
	}

	@Test
	public void rowTapDownloadsTrackThenRemoveDeletesIt() throws Exception {
		Intent intent = new Intent(app, ContentItemActivity.class);
		intent.putExtra(Constants.CONTENT_ID, 100L);
		ListView tracks = (ListView) Robolectric.buildActivity(ContentItemActivity.class, intent).setup().get().findViewById(R.id.list_view_content_item_children);
		View row = tracks.getChildAt(0);
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.view_horizontal_content_item_progress_bar);
		// Row id 101 is the track's content id; its audio file is 1001.
		tracks.performItemClick(row, 0, 101);
		// The progress bar shows as soon as the request is queued, before any service runs.
		assertEquals(View.VISIBLE, progress.getVisibility());

		Intent download = shadowOf(app).getNextStartedService();
		assertEquals("Download", download.getStringExtra("action"));
		assertEquals(1001, download.getLongExtra("fileId", 0));
		// onHandleIntent runs the whole download synchronously on the test thread.
		Robolectric.buildService(DownloaderIntentService.class, download).create().get().onHandleIntent(download);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted through the main looper; the loop runs at most ten tasks so a
		// missing notification fails the assertion below instead of looping forever.
		for (int i = 0; i < 10 && notifications.getActiveNotifications().length == 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// One decimal place here, unlike the two that DownloaderFullService shows.
		assertEquals("Salt Wind 100.0 %", notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		final ContentCache cache = new ContentCache(app, ANNA);
		// Waits until the event has reached the portal and the cache's stored event has lost its
		// timestamp, i.e. the send is done.
		waitFor(() -> portal.getEvents().size() == 1 && cache.getDeviceEvent().getTimeStamp() == null);
		assertEquals(0, notifications.getActiveNotifications().length);
		assertEquals(3000, repository.getFile(1001L, ".mp3").length());
		assertEquals(100, progress.getProgress());
		// After finishing, the bar keeps its value of 100 but is hidden.
		assertEquals(View.INVISIBLE, progress.getVisibility());
		JsonObject event = portal.getEvents().get(0);
		assertEquals("Content Item File Downloaded", event.get("EventId").getAsString());
		assertEquals(101, event.get("ContentItemId").getAsLong());
		assertEquals(cache.getDeviceToken(), event.get("DeviceToken").getAsString());

		// Removing through the context menu deletes the file, and the row's action icon returns to
		// the download drawable.
		pick(row, R.id.menu_item_remove_content);
		assertFalse(repository.fileExists(1001L, ".mp3"));
		assertEquals(R.drawable.ic_download, shadowOf(((ImageButton) row.findViewById(R.id.view_horizontal_content_item_action)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cancelOnAlbumDropsQueuedFilesAndStopsTheActiveOne() throws Exception {
		View row = albumRow();
		ImageButton action = (ImageButton) row.findViewById(R.id.view_horizontal_content_item_action);
		// The album action queues all three track files at once.
		action.performClick();
		// The first track starts, the other two wait
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(1001, download.getLongExtra("fileId", 0));
		assertEquals(2, repository.getBufferedRequests().size());

		pick(row, R.id.menu_item_cancel_download);
		assertTrue(repository.getBufferedRequests().isEmpty());
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("Cancel", cancel.getStringExtra("action"));
		// Cancelling must not start the next buffered file.
		assertNull(shadowOf(app).getNextStartedService());
		// The cancel reaches the service while the download still waits in its queue
		DownloaderIntentService service = Robolectric.buildService(DownloaderIntentService.class).create().get();
		service.onStartCommand(cancel, 0, 2);
		// Handled after the cancel, the queued download must not fetch the file.
		service.onHandleIntent(download);
		waitFor(() -> repository.getRequests().isEmpty());
		assertFalse(repository.fileExists(1001L, ".mp3"));
		assertEquals(View.VISIBLE, action.getVisibility());
		assertEquals(R.drawable.ic_download, shadowOf(action.getDrawable()).getCreatedFromResId());
		// A cancelled download logs no event.
		assertTrue(portal.getEvents().isEmpty());
	}

	@Test
	public void albumActionFetchesEachTrackInTurnAndLogsOnceAllAreThere() throws Exception {
		View row = albumRow();
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.view_horizontal_content_item_progress_bar);
		row.findViewById(R.id.view_horizontal_content_item_action).performClick();
		String shown = "";
		// Each finished file makes the repository start the next buffered one; the loop ends when
		// no further service start is recorded.
		for (Intent download; (download = shadowOf(app).getNextStartedService()) != null; ) {
			Robolectric.buildService(DownloaderIntentService.class, download).create().get().onHandleIntent(download);
			shadowOf(Looper.getMainLooper()).idle();
			// The row's progress covers the whole album
			shown += progress.getProgress() + " ";
		}
		// Album progress is files done over three, truncated: 1/3 gives 33, 2/3 gives 66 (not 67),
		// 3/3 gives 100.
		assertEquals("33 66 100 ", shown);
		waitFor(() -> portal.getEvents().size() == 1);
		// The single event names album 100, not any of its tracks.
		assertEquals(100, portal.getEvents().get(0).get("ContentItemId").getAsLong());
		assertTrue(repository.fileExists(1003L, ".mp3"));
	}

	@Test
	public void downloadWhileThePortalIsDownEndsAsFailed() throws Exception {
		final String[] status = new String[1];
		// Records the Status extra of the completion broadcast; a one-element array because the
		// anonymous class can only capture effectively final locals.
		BroadcastReceiver completed = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				status[0] = intent.getStringExtra("Status");
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(completed, new IntentFilter("DownloadCompletedMessage"));
		// Requests the file directly with its length of 3000 and its display name, bypassing any
		// screen.
		repository.requestFile(1001L, ".mp3", 3000L, "Salt Wind");
		Intent download = shadowOf(app).getNextStartedService();
		// The portal is stopped after the service intent is queued but before the download runs.
		portal.stop();
		Robolectric.buildService(DownloaderIntentService.class, download).create().get().onHandleIntent(download);
		// LocalBroadcastManager delivers on the main looper, so it is idled before the receiver is
		// unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(completed);
		assertEquals("Failed", status[0]);
		assertFalse(repository.fileExists(1001L, ".mp3"));
	}

	private View albumRow() {
		Intent intent = new Intent(app, ContentTypeActivity.class);
		intent.putExtra(Constants.CONTENT_TYPE, "Music Album");
		// Child 1 is the first album row under the first group header.
		return ((ExpandableListView) Robolectric.buildActivity(ContentTypeActivity.class, intent).setup().get().findViewById(R.id.expandable_list_view_content_items)).getChildAt(1);
	}

	/** Long-presses the row and picks the item from its context menu. */
	private static void pick(View row, int itemId) {
		// performLongClick returns true only if the long press was handled; Robolectric shows the
		// context menu as an AlertDialog.
		assertTrue(row.performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				// The dialog's list holds the menu items; clicking position i selects item i.
				items.performItemClick(null, i, i);
				return;
			}
		}
		fail("no menu item " + itemId);
	}
}
