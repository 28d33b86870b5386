/*
 * Talks to DownloaderFullService the way a bound client would: it binds, takes the Messenger from
 * the binder, and sends MSG_DOWNLOAD_ITEM messages. Each message's data bundle names the file, its
 * destination path and the user's credentials. The service's handler runs on its own download
 * thread, so the test idles that thread's looper to finish each download before checking the
 * notification and the file. The notification's removal shows only after the main looper is idled
 * as well.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A bound client's MSG_DOWNLOAD_ITEM fetches the file from the portal to the given path
 * with a progress notification, off the main thread; a file the portal refuses leaves nothing at
 * the path.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderFullServiceTest extends PortalTestSupport {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void downloadItemMessageFetchesTheFile() throws Exception {
		DownloaderFullService service = Robolectric.buildService(DownloaderFullService.class).create().get();
		// The Messenger is read directly from the service's mMessenger field through the binder.
		Messenger messenger = ((DownloaderFullService.DownloaderBinder) service.onBind(new Intent(app, DownloaderFullService.class))).getService().mMessenger;

		Looper downloads = service.downloadThread.getLooper();
		File lanterns = download(messenger, downloads, 1002L, "Lanterns");
		// Two decimal places; the notification is still active until the main looper runs.
		assertEquals("Lanterns 100.00 %", text());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.getActiveNotifications().length);
		// 3100 bytes is the size the test portal serves for file 1002.
		assertEquals(3100, lanterns.length());

		// The portal refuses id 9999, so nothing should be written.
		File refused = download(messenger, downloads, 9999L, "Missing");
		assertFalse(refused.exists());
		// Neither the destination nor its ".tmp" sibling is left behind.
		assertFalse(new File(refused.getPath() + ".tmp").exists());
	}

	/** Sends MSG_DOWNLOAD_ITEM and lets the service's handler take it on its own looper. */
	private File download(Messenger messenger, Looper downloads, long fileId, String itemName) throws Exception {
		File file = new File(app.getFilesDir(), fileId + ".mp3");
		Message message = Message.obtain(null, DownloaderFullService.MSG_DOWNLOAD_ITEM);
		Bundle data = message.getData();
		data.putLong("fileId", fileId);
		data.putString("extension", ".mp3");
		// The same length, 3100, is sent for both files, including the refused one.
		data.putLong("fileLength", 3100);
		data.putString("outputPath", file.getPath());
		data.putString("userName", ANNA);
		data.putString("password", ANNA_PASSWORD);
		data.putString("itemName", itemName);
		messenger.send(message);
		// Idling the download looper runs the queued message, and with it the download, on this
		// thread.
		shadowOf(downloads).idle();
		return file;
	}

	private String text() {
		return notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
