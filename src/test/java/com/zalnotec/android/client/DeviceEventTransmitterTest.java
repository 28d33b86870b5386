/*
 * Plays a downloaded track through the app-wide MediaPlayerController and follows the device
 * events this produces. Each play or stop stores an event in ContentCache, and
 * DeviceEventTransmitter posts it to the test portal. Once the post succeeds, the stored event
 * comes back without a timestamp. A static sending flag in ContentCache marks a transmitter at
 * work, and the waits poll on it together with the portal's received events. Stopping the portal
 * before the last stop makes that send fail, leaving the stop event stored.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Play and stop events go to the cache, DeviceEventTransmitter sends them to the portal and
 * drops them once sent; a send that fails leaves the event queued.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventTransmitterTest extends PortalTestSupport {

	@Test
	public void eventsAreSentAndDroppedAndKeptWhenTheSendFails() throws Exception {
		// The player is app-wide: end what an earlier test left playing
		final MediaPlayerController player = MediaPlayerController.getInstance();
		player.stop();
		player.setPreloadItemOnly(false);
		signInAndSync();
		// Starts with the flag clear, since every wait below expects it false once a send is over.
		ContentCache.setSendingDeviceEvents(false);
		Application app = RuntimeEnvironment.getApplication();
		final ContentCache cache = new ContentCache(app, ANNA);
		ContentItem track = cache.getContentItem(101L);
		String path = app.getFilesDir() + "/1001";
		// ShadowMediaPlayer only plays sources it has media info for: a 185000 ms duration with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(185000, 0));

		// As a tap on a downloaded track's row plays it
		player.playItem(track, path, "Audio", 1001L, null, false, PlayMode.Offline);
		// Both conditions matter: the event has arrived and the transmitter has released the flag,
		// so the next event is not racing it.
		waitFor(() -> portal.getEvents().size() == 1 && !ContentCache.getSendingDeviceEvents());
		player.stop();
		waitFor(() -> portal.getEvents().size() == 2 && !ContentCache.getSendingDeviceEvents());
		// After successful sends the cache's event has no timestamp, i.e. nothing is left to send.
		assertNull(cache.getDeviceEvent().getTimeStamp());
		JsonObject played = portal.getEvents().get(0);
		JsonObject stopped = portal.getEvents().get(1);
		assertEquals("Content Item Played", played.get("EventId").getAsString());
		assertEquals(101, played.get("ContentItemId").getAsLong());
		assertEquals(cache.getDeviceToken(), played.get("DeviceToken").getAsString());
		assertEquals("Content Item Playback Stopped", stopped.get("EventId").getAsString());
		// The stop event carries the final playback position as its first property.
		assertEquals("Final Position", stopped.getAsJsonArray("Properties").get(0).getAsJsonObject().get("Name").getAsString());

		player.playItem(track, path, "Audio", 1001L, null, false, PlayMode.Offline);
		waitFor(() -> portal.getEvents().size() == 3 && !ContentCache.getSendingDeviceEvents());
		portal.stop();
		// A failed send produces no portal event to wait on, so completion is detected by the
		// AsyncTask pool's completed-task count instead.
		final ThreadPoolExecutor sender = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final long sent = sender.getCompletedTaskCount();
		player.stop();
		waitFor(() -> sender.getCompletedTaskCount() > sent);
		// Idling the main looper lets the task's main-thread completion run before the cache is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		DeviceEvent queued = cache.getDeviceEvent();
		assertEquals("Content Item Playback Stopped", queued.getEventId());
		assertEquals("Final Position", queued.getProperties()[0].getName());
		// Still three: the portal was down, so the stop event stayed in the cache.
		assertEquals(3, portal.getEvents().size());
	}

	@Test
	public void aTaskThatFindsAnotherSendingLeavesTheFlagToIt() throws Exception {
		// As while another task is still sending
		ContentCache.setSendingDeviceEvents(true);
		final ThreadPoolExecutor sender = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final long sent = sender.getCompletedTaskCount();
		// SendEvents runs its work as a task on the AsyncTask pool, hence the completed-task wait.
		new DeviceEventTransmitter(RuntimeEnvironment.getApplication()).SendEvents();
		waitFor(() -> sender.getCompletedTaskCount() > sent);
		shadowOf(Looper.getMainLooper()).idle();
		// The flag stays set because this task found it set and left it to its owner.
		assertTrue(ContentCache.getSendingDeviceEvents());
		// Cleared so later tests do not find a sender apparently still at work.
		ContentCache.setSendingDeviceEvents(false);
	}
}
