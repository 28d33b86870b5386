/*
 * Checks that signing in and syncing fills user ANNA's content cache with the right ids and asks
 * the portal for exactly the right items. Before each test the inherited PortalStub is replaced by
 * a subclass that records the ContentItemIds of every content-item-infos request. When `actions`
 * is set, that subclass answers the device-actions request itself; every other request goes on to
 * the stub's own handler. Each test then compares cachedIds and the recorded `fetched` list with
 * the expected id lists.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.RepositoryRequest;
import com.zalnotec.android.portal.consumerdevices.ContentItemInfo;
import com.zalnotec.android.portal.helpers.GsonSerializer;
import com.zalnotec.android.stubs.PortalStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sync against the portal, what it fetches, removes and the device actions it applies.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest extends PortalTestSupport {
	/**
	 * All six ids, sorted and with no spaces, which is the form both cachedIds and the recorded
	 * ContentItemIds take, so the strings compare directly.
	 */
	private static final String ALL = "[100,101,102,103,200,300]";
	/** The ContentItemIds of each content-item-infos request the portal received. */
	private final List<String> fetched = new CopyOnWriteArrayList<String>();
	/** When set, the portal's answer to the device-actions request. */
	private String actions;

	@Before
	public void recordFetches() throws Exception {
		// The inherited stub is stopped first, because the replacement must listen on the same
		// port the app's portal URL names.
		portal.stop();
		portal = new PortalStub() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The request body can be read only once, so it is read here in full and handed
				// back to super.handle as a fresh stream further down.
				byte[] body = exchange.getRequestBody().readAllBytes();
				if (exchange.getRequestURI().getPath().endsWith("/content-item-infos")) {
					// The JsonArray's toString is compact, for example "[100,101]", which matches
					// the ALL form.
					fetched.add(JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject().get("ContentItemIds").toString());
				}
				// With `actions` null, the device-actions request falls through to the stub's own
				// answer.
				if (actions != null && exchange.getRequestURI().getPath().endsWith("/device/actions")) {
					exchange.sendResponseHeaders(200, actions.length());
					exchange.getResponseBody().write(actions.getBytes("UTF-8"));
					exchange.close();
					return;
				}
				// A null output stream leaves the exchange's response stream unchanged; only the
				// consumed request body is replaced.
				exchange.setStreams(new ByteArrayInputStream(body), null);
				super.handle(exchange);
			}
		};
		portal.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_portal)).getPort());
	}

	@Test
	public void syncCachesOwnedContentAndAppliesDeviceAction() throws Exception {
		signInAndSync();
		assertEquals(ALL, cachedIds());
		// Every id is new; then the pending GetData action on 300 fetches it anew
		assertEquals(Arrays.asList(ALL, "[300]"), fetched);
		// After a successful sync, no API migration is pending and the stored API version equals
		// the application's.
		assertFalse(ZalnoTecApplication.getPerformApiMigration());
		assertEquals(ZalnoTecApplication.getApplicationApiVersion(), ZalnoTecApplication.getApiVersion());
	}

	@Test
	public void actionsOnAnAlbumKeepItsTracksAndAskForTheirFiles() throws Exception {
		// An album action and an ebook action at once: the test expects ebook 300 to leave the
		// cache while album 100 keeps its tracks 101 to 103.
		actions = "[{\"ContentItemId\":100,\"Mode\":2},{\"ContentItemId\":300,\"Mode\":3}]";
		signInAndSync();
		assertEquals("[100,101,102,103,200]", cachedIds());
		ContentFileRepository repository = new ContentFileRepository(RuntimeEnvironment.getApplication());
		List<Long> files = new ArrayList<Long>();
		for (RepositoryRequest request : repository.getRequests()) {
			files.add(request.getFileId());
		}
		// Only one file request is active at a time; the other track files wait among the buffered
		// requests.
		assertEquals(1, files.size());
		for (RepositoryRequest request : repository.getBufferedRequests()) {
			files.add(request.getFileId());
		}
		// Comparing as sets ignores which of 1001, 1002 and 1003 is active and which are buffered.
		assertEquals(new TreeSet<Long>(Arrays.asList(1001L, 1002L, 1003L)), new TreeSet<Long>(files));
	}

	@Test
	public void normalSyncFetchesNewIdsFullSyncAllAndUnownedAreRemoved() throws Exception {
		signInAndSync();
		ContentCache cache = new ContentCache(RuntimeEnvironment.getApplication(), ANNA);
		// Dropping 200 and adding item 999, which the portal does not list, sets up both halves of
		// a normal sync: fetch what is missing, remove what is not owned.
		cache.removeContent(200L);
		cache.addContentItem(new GsonSerializer().Deserialize("{ContentItemId:999,Name:'Gone',StoreName:'Books',ContentType:'eBook',AuthorName:'Nobody',Properties:[]}", ContentItemInfo.class));
		// Cleared so only the next sync's requests are counted.
		fetched.clear();

		assertEquals(Activity.RESULT_OK, sync(false));
		// The action was cleared by the first sync, so only 200 is fetched
		assertEquals(Arrays.asList("[200]"), fetched);
		// 200 is back, and 999 is gone because ALL does not contain it.
		assertEquals(ALL, cachedIds());

		fetched.clear();
		// A full sync asks for every owned id, not just the missing ones.
		assertEquals(Activity.RESULT_OK, sync(true));
		assertEquals(Arrays.asList(ALL), fetched);
	}

	/**
	 * The TreeSet sorts and removes duplicates, and toString gives "[100, 101, ...]", so the
	 * spaces are stripped to match ALL.
	 */
	private static String cachedIds() {
		TreeSet<Long> ids = new TreeSet<Long>();
		for (ContentItem item : new ContentCache(RuntimeEnvironment.getApplication(), ANNA).getContent()) {
			ids.add(item.getContentId());
		}
		return ids.toString().replace(" ", "");
	}
}
