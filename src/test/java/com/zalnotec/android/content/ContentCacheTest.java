/*
 * Tests the SQLite-backed ContentCache through two instances, for users "anna" and "ben", opened
 * on the same application. They share rows, and per-user ownership decides what each one sees and
 * what removal deletes. Before each test, the items are read from the Items array of
 * stubs/portal/portal.json with the app's own GsonSerializer. Tests index that array directly:
 * infos[4] is movie 200 and infos[5] is ebook 300. Device events belong to whichever user name is
 * stored in the shared preferences, so those tests call signIn first.
 */
package com.zalnotec.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonParser;
import com.zalnotec.android.client.Constants;
import com.zalnotec.android.portal.consumerdevices.ContentItemInfo;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;
import com.zalnotec.android.portal.consumerdevices.FileInfo;
import com.zalnotec.android.portal.consumerdevices.Property;
import com.zalnotec.android.portal.helpers.GsonSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * ContentCache: adding, the owner filter, children, items without a store, removal of content and
 * files shared, the upgrade from version 1, and the device event queue. Items are the portal
 * stand-in's (album 100 with tracks 101-103, movie 200, ebook 300), read as the portal sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentCache anna = new ContentCache(app, "anna");
	private final ContentCache ben = new ContentCache(app, "ben");
	private ContentItemInfo[] infos;

	@Before
	public void readPortalItems() throws Exception {
		// A relative path, so the tests must run from the module root.
		String data = new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), "UTF-8");
		// The Items array is written back to a string and parsed by the app's serializer, so the
		// items are shaped as the app shapes portal replies.
		infos = new GsonSerializer().Deserialize(JsonParser.parseString(data).getAsJsonObject().get("Items").toString(), ContentItemInfo[].class);
	}

	/**
	 * Each name is followed by ';', so an empty array gives "".
	 */
	private static String names(ContentItem[] items) {
		StringBuilder sb = new StringBuilder();
		for (ContentItem item : items) {
			sb.append(item.getName()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void addAndOwnerFilter() {
		anna.addContentItems(infos);
		// Adding the same items twice still leaves six, so duplicates are not stored twice.
		anna.addContentItems(infos);
		// infos[5] is ebook 300; it is the only item ben owns.
		ben.addContentItem(infos[5]);
		assertEquals(6, anna.getContent().length);
		assertEquals("The Quiet Ledger;", names(ben.getContent()));
		// Item 200 exists in the shared tables, but ben does not own it, so he gets null.
		assertNull(ben.getContentItem(200L));
		assertEquals(0, ben.getContentByType(Constants.MUSIC_TRACK).length);

		ContentItem album = anna.getContentItem(100L);
		assertEquals("Blue Horizons - The Harbour Lights", album.toString());
		// Store, type, duration and child count are joined into one string so a single assertion
		// checks them all.
		assertEquals("Music/Music Album/570/3", album.getStore() + "/" + album.getContentType() + "/" + album.getDuration() + "/" + album.getChildCount());
		assertEquals(1262304000000L, album.getReleaseDate().getTime());
		assertEquals(1, album.getFiles().length);
		assertEquals("blue-horizons.png", album.getPreviewImage().getName());

		// Sorted by name, with files, categories and the track number property
		ContentItem[] tracks = anna.getContentByType(Constants.MUSIC_TRACK);
		assertEquals("Lanterns;Morning Tide;Salt Wind;", names(tracks));
		// The first track by name is checked: its track number property, its first category, and
		// its file's name and length.
		assertEquals("2 Jazz lanterns.mp3 3100", tracks[0].getTrackNumber() + " " + tracks[0].getCategories()[0] + " "
				+ tracks[0].getFiles()[0].getName() + " " + tracks[0].getFiles()[0].getLength());
	}

	@Test
	public void children() {
		// An item naming itself as parent is not its own child
		infos[5].setParentContentItemId(300L);
		anna.addContentItems(infos);
		ContentItem[] tracks = anna.getContentItemsByParentContentItemId(100L);
		assertEquals("Lanterns;Morning Tide;Salt Wind;", names(tracks));
		assertEquals("salt-wind.mp3 Jazz", tracks[2].getFiles()[0].getName() + " " + tracks[2].getCategories()[0]);
		// The ebook reports no children, and the lookup below gives null rather than an empty
		// array.
		assertEquals(0, (int) anna.getContentItem(300L).getChildCount());
		assertNull(anna.getContentItemsByParentContentItemId(300L));
		// Children are read for any user; categories only for their owners
		assertEquals(0, ben.getContentItemsByParentContentItemId(100L)[0].getCategories().length);
	}

	@Test
	public void itemWithoutStoreLeavesTheOthersListed() {
		// The track at infos[1] has no store; the other two tracks must still be listed with their
		// files and categories.
		infos[1].setStoreName(null);
		anna.addContentItems(infos);
		assertEquals("Morning Tide;Salt Wind;", names(anna.getContentByType(Constants.MUSIC_TRACK)));
		ContentItem[] tracks = anna.getContentItemsByParentContentItemId(100L);
		assertEquals("morning-tide.mp3 Jazz salt-wind.mp3 Jazz", tracks[0].getFiles()[0].getName() + " " + tracks[0].getCategories()[0]
				+ " " + tracks[1].getFiles()[0].getName() + " " + tracks[1].getCategories()[0]);
		// Each remaining child is read with exactly one file.
		for (ContentItem child : anna.getChildContent(100L)) {
			assertEquals(1, child.getFiles().length);
		}
	}

	@Test
	public void removalKeepsFileAnotherItemLinks() {
		// The movie now links the ebook's file as well, so that file row is shared by items 200
		// and 300.
		infos[4].setFiles(new FileInfo[] { infos[4].getFiles()[0], infos[5].getFiles()[0] });
		anna.addContentItems(infos);
		anna.removeContent(300L);
		// Removing 300 leaves the shared file on the movie, which still has both files.
		assertEquals(2, anna.getContentItem(200L).getFiles().length);
	}

	@Test
	public void removalKeepsContentOtherUsersOwn() {
		anna.addContentItems(infos);
		// Ben also owns 300, so anna's removal only hides it from her.
		ben.addContentItem(infos[5]);
		anna.removeContent(300L);
		assertNull(anna.getContentItem(300L));
		assertEquals("quiet-ledger.mobi", ben.getContentItem(300L).getFiles()[0].getName());

		// The last owner's removal drops the rows, children with it
		anna.removeContent(100L);
		// Only movie 200 is left for anna after the album and the ebook are removed.
		assertEquals("Harbour Nights;", names(anna.getContent()));
		assertNull(ben.getContentItemsByParentContentItemId(100L));
		// Ben was the last owner of 300, so its rows are dropped here.
		ben.removeContent(300L);
		// Added again (as a device action does), the item comes back with its file
		anna.addContentItem(infos[5]);
		// Adding it again recreates the file row as well as the item.
		assertEquals("quiet-ledger.mobi", anna.getContentItem(300L).getFiles()[0].getName());
	}

	@Test
	public void deviceEventRoundTrip() {
		signIn("anna");
		// The device token set here is stamped onto the stored event.
		anna.setDeviceToken("device-1");
		DeviceEvent event = new DeviceEvent();
		event.setEventId(Constants.DeviceEventType.CONTENT_ITEM_PLAYED);
		event.setContentItemId(101L);
		event.setProperties(new Property[] { new Property(Constants.Identifier.FILE_ID, "1001") });
		anna.addDeviceEvent(event);

		DeviceEvent stored = anna.getDeviceEvent();
		// The token, event id, content id and the one property are checked together in one string.
		assertEquals("device-1 Content Item Played 101 FileId=1001", stored.getDeviceToken() + " " + stored.getEventId() + " "
				+ stored.getContentItemId() + " " + stored.getProperties()[0].getName() + "=" + stored.getProperties()[0].getValue());
		// Events belong to the signed-in user
		signIn("ben");
		// With no event for the user, an event with a null timestamp comes back rather than null.
		assertNull(ben.getDeviceEvent().getTimeStamp());
		signIn("anna");
		anna.removeDeviceEvent(stored);
		assertNull(anna.getDeviceEvent().getTimeStamp());
	}

	@Test
	public void deviceEventKeepsEachProperty() {
		signIn("anna");
		DeviceEvent event = new DeviceEvent();
		event.setEventId(Constants.DeviceEventType.CONTENT_ITEM_PLAYED);
		event.setContentItemId(101L);
		event.setProperties(new Property[] { new Property(Constants.Identifier.FILE_ID, "1001"), new Property("Final Position", "10") });
		anna.addDeviceEvent(event);
		// One row per property: two properties give two rows.
		Cursor cursor = anna.getReadableDatabase().rawQuery("SELECT PropertyName FROM DeviceEventProperties", null);
		assertEquals(2, cursor.getCount());
		cursor.close();
	}

	@Test
	public void upgradeFromVersion1() {
		// Version 1 had neither users nor UserContent
		anna.addContentItems(infos);
		// Dropping both tables and setting the version to 1 imitates an old database; closing it
		// means the next open runs the upgrade.
		SQLiteDatabase db = anna.getWritableDatabase();
		db.execSQL("DROP TABLE User");
		db.execSQL("DROP TABLE UserContent");
		db.setVersion(1);
		db.close();

		ContentCache upgraded = new ContentCache(app, "anna");
		// The upgrade keeps all six content items.
		assertEquals(6, upgraded.getContent().length);
		// The user row the upgrade makes has no API version and no device token
		assertEquals(1, (int) upgraded.getApiVersion());
		assertNull(upgraded.getDeviceToken());
	}

	private void signIn(String userName) {
		// commit writes synchronously, so the cache's next call sees the new user.
		app.getSharedPreferences(Constants.USER_DEVICE_SETTINGS, 0).edit().putString(Constants.USER_DEVICE_SETTINGS_USER_NAME, userName).commit();
	}
}
