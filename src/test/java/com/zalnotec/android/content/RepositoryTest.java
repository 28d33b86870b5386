/*
 * Tests the Repository bookkeeping through ContentFileRepository. Its downloads are only recorded
 * as started services, so each test plays the service's part by sending the local broadcasts the
 * repository listens for. sendBroadcastSync delivers them before returning, so assertions can
 * follow at once. The request and buffer lists are static and are cleared before every test. The
 * last test uses ArtworkRepository, which downloads from a PortalStub on its own. Holding that
 * repository's monitor orders the cancel calls against the download's first cancel check.
 */
package com.zalnotec.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbemex.express.incredibleconnections.R;
import com.zalnotec.android.client.PortalTestSupport;
import com.zalnotec.android.stubs.PortalStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository.calculatePercentage and the request, buffer and cancel lists, through ContentFileRepository
 * (whose downloads run in DownloaderIntentService and report back by local broadcasts), and the base
 * class's own download through ArtworkRepository from the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentFileRepository repository = new ContentFileRepository(app);

	@Before
	public void clearLists() {
		// The lists are static, shared by every instance
		repository.getRequests().clear();
		repository.getBufferedRequests().clear();
	}

	/**
	 * Every file is named "<id>.mp3" and has length 100, to match the extras broadcast() sends.
	 */
	private static ContentFile file(long id, String type, String role) {
		ContentFile file = new ContentFile();
		file.setFileId(id);
		file.setName(id + ".mp3");
		file.setType(type);
		file.setRole(role);
		file.setLength(100);
		return file;
	}

	/**
	 * Carries the extras a download message has: file id, extension, length, the progress total, a
	 * status and the output path the repository itself gives.
	 */
	private void broadcast(String action, long fileId, double total, String status) {
		Intent intent = new Intent(action).putExtra("fileId", fileId).putExtra("extension", ".mp3").putExtra("fileLength", 100L)
				.putExtra("total", total).putExtra("Status", status).putExtra("outputPath", repository.getFilePath(fileId, ".mp3"));
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
	}

	@Test
	public void percentageOfFilesOnDiskAndRequested() throws Exception {
		// An item with no files gives 0.
		assertEquals(0.0, repository.calculatePercentage(new ContentItem()), 0);
		ContentItem album = new ContentItem();
		ContentItem track = new ContentItem();
		album.addContentFile(file(6001, "Audio", "Delivery"));
		album.addContentFile(file(6002, "Audio", "Delivery"));
		// The image thumbnail is not counted.
		album.addContentFile(file(6004, "Image", "Thumbnail"));
		track.addContentFile(file(6003, "Audio", "Delivery"));
		track.addContentFile(file(6005, "Audio", "Delivery"));
		album.setChildren(new ContentItem[] { track });
		// An empty file on disk counts 6001 as complete.
		new FileOutputStream(repository.getFile(6001L, ".mp3")).close();
		repository.requestFile(6002L, ".mp3", 100L, "Album");
		repository.bufferRequest(6003L, ".mp3", 100L, "Album");
		// 6002 is reported at 25. The counted files are 6001, 6002 and 6003, so (100 + 25 + 0) / 3
		// ≈ 41.67, which is written below as 100/3 × 1.25.
		broadcast("DownloadProgressMessage", 6002, 25, null);
		// 6001 done, 6002 a quarter, 6003 waiting; 6005 (not requested) and the thumbnail are left out
		assertEquals(100.0 / 3 * 1.25, repository.calculatePercentage(album), 1e-9);
	}

	@Test
	public void requestBufferAndCancel() throws Exception {
		List<String> heard = new ArrayList<String>();
		// Each listener records what it heard, so the order of the callbacks can be checked.
		RepositoryFileDownloadedListener downloaded = (id, extension, length, path) -> heard.add("downloaded " + id);
		RepositoryDownloadCancelledListener cancelled = (id, extension) -> heard.add("cancelled " + id);
		repository.addOnRepositoryFileDownloadedListener(downloaded);
		repository.addOnRepositoryDownloadCancelledListener(cancelled);
		try {
			RepositoryRequest request = repository.requestFile(7002L, ".mp3", 100L, "Song");
			// A second request for the same file returns the same request and starts no second
			// service, as the null below confirms.
			assertSame(request, repository.requestFile(7002L, ".mp3", 100L, "Song"));
			assertEquals(1, repository.getRequests().size());
			Intent download = shadowOf(app).getNextStartedService();
			assertEquals("Download", download.getStringExtra("action"));
			assertTrue(download.getStringExtra("outputPath").endsWith("/7002"));
			assertNull(shadowOf(app).getNextStartedService());

			// With 7001 already on disk, requestFile and bufferRequest both return null.
			new FileOutputStream(repository.getFile(7001L, ".mp3")).close();
			assertNull(repository.requestFile(7001L, ".mp3", 100L, "Song"));
			assertNull(repository.bufferRequest(7001L, ".mp3", 100L, "Song"));

			// Buffered requests wait in order; cancelling one only drops it
			RepositoryRequest buffered = repository.bufferRequest(7003L, ".mp3", 100L, "Song");
			// A buffered request also counts as requested.
			assertTrue(repository.hasBeenRequested(7003L, ".mp3"));
			assertSame(buffered, repository.getNextBufferedRequest());
			assertTrue(repository.cancelBufferedRequest(7003L, ".mp3"));
			assertNull(repository.getNextBufferedRequest());

			// An active download is cancelled through the service, which reports back
			assertFalse(repository.cancelBufferedRequest(7002L, ".mp3"));
			repository.cancelDownloadRequest(7002L, ".mp3");
			Intent cancel = shadowOf(app).getNextStartedService();
			assertEquals("Cancel", cancel.getStringExtra("action"));
			assertEquals(7002L, cancel.getLongExtra("fileIdToBeCancelled", 0));
			// The service's report with status Cancelled fires the cancelled listener and then the
			// downloaded one, and it removes the request.
			broadcast("DownloadCompletedMessage", 7002, 0, "Cancelled");
			assertEquals("[cancelled 7002, downloaded 7002]", heard.toString());
			assertFalse(repository.hasBeenRequested(7002L, ".mp3"));
		} finally {
			// Removed even when an assertion fails, so no listener stays registered for later
			// tests.
			repository.removeOnRepositoryFileDownloadedListener(downloaded);
			repository.removeOnRepositoryDownloadCancelledListener(cancelled);
		}
	}

	@Test
	public void eachRequestedFileIsFollowedToItsCompletion() {
		// Two requests are active at once; each completion removes only its own file.
		repository.requestFile(8001L, ".mp3", 100L, "Song");
		repository.requestFile(8002L, ".mp3", 100L, "Song");
		broadcast("DownloadCompletedMessage", 8001, 100, "Downloaded");
		assertFalse(repository.hasBeenRequested(8001L, ".mp3"));
		broadcast("DownloadCompletedMessage", 8002, 100, "Downloaded");
		assertTrue(repository.getRequests().isEmpty());
	}

	@Test
	public void cancelledDownloadIsDroppedAndLeavesNoMarker() throws Exception {
		// The base class downloads itself and polls the cancel markers
		PortalStub portal = new PortalStub();
		portal.start(Uri.parse(app.getString(R.string.url_portal)).getPort());
		try {
			// ArtworkRepository's download signs in with the user name and password stored here.
			app.getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", 0).edit()
					.putString("USER_NAME", PortalTestSupport.ANNA).putString("PASSWORD", PortalTestSupport.ANNA_PASSWORD).commit();
			ArtworkRepository artwork = new ArtworkRepository(app);
			// Holding the repository makes the download's first cancel check wait for both cancels
			synchronized (artwork) {
				artwork.requestFile(1000L, ".png", 1024L);
				artwork.cancelDownloadRequest(1000L, ".png");
				artwork.cancelDownloadRequest(1000L, ".png");
			}
			// Once the request has gone, the cancelled download has left no file.
			PortalTestSupport.waitFor(() -> artwork.getRequests().isEmpty());
			assertFalse(artwork.fileExists(1000L, ".png"));
			// A cancel with no download running stops no later download
			artwork.cancelDownloadRequest(1000L, ".png");
			// This request downloads in full, and the file's length equals the 1024 requested.
			artwork.requestFile(1000L, ".png", 1024L);
			PortalTestSupport.waitFor(() -> artwork.getRequests().isEmpty());
			assertEquals(1024, artwork.getFile(1000L, ".png").length());
		} finally {
			portal.stop();
		}
	}
}
