/*
 * Checks GsonSerializer against the portal's wire format. It reads a UserInfo and bare Date values
 * from JSON strings. It writes a DeviceEvent holding one Property and compares the output as an
 * exact string, so key names, key order and omitted fields all count.
 */
package com.zalnotec.android.portal.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParseException;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;
import com.zalnotec.android.portal.consumerdevices.Property;
import com.zalnotec.android.portal.consumerdevices.UserInfo;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The portal's JSON: PascalCase keys both ways, dates read as /Date(ms)/ with or without a zone offset.
 */
public class GsonSerializerTest {
	private final GsonSerializer serializer = new GsonSerializer();

	@Test
	public void readsPascalCaseKeysAndDotNetDates() {
		UserInfo user = serializer.Deserialize("{\"FirstName\":\"Anna\",\"CreationDate\":\"/Date(1356998400000)/\"}", UserInfo.class);
		assertEquals("Anna", user.getFirstName());
		assertEquals(1356998400000L, user.getCreationDate().getTime());
		// The offset only names the server's zone: the milliseconds are UTC already
		assertEquals(1356998400000L, serializer.Deserialize("\"/Date(1356998400000+0100)/\"", Date.class).getTime());
		// A negative millisecond count with a negative offset still gives the count as written,
		// here one day before the epoch.
		assertEquals(-86400000L, serializer.Deserialize("\"/Date(-86400000-0500)/\"", Date.class).getTime());
	}

	@Test(expected = JsonParseException.class)
	public void rejectsOtherDates() {
		// An ISO string is not in the /Date(ms)/ form, so reading it must throw
		// JsonParseException.
		serializer.Deserialize("\"2013-01-01T00:00:00\"", Date.class);
	}

	@Test
	public void writesPascalCaseKeys() {
		DeviceEvent event = new DeviceEvent();
		event.setTimeStamp(new Date(1356998400000L));
		event.setEventId("Content Item Played");
		event.setContentItemId(101L);
		event.setProperties(new Property[] { new Property("FileId", "1001") });
		// The expected text is formatted in the JVM's default zone with this pattern, so the
		// assertion holds in any zone only if Serialize writes dates the same way.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(event.getTimeStamp());
		// A Property built from two strings is written with TypeName String and a StringValue, and
		// a field left unset must not appear at all.
		assertEquals("{\"TimeStamp\":\"" + timeStamp + "\",\"EventId\":\"Content Item Played\",\"ContentItemId\":101,"
				+ "\"Properties\":[{\"Name\":\"FileId\",\"TypeName\":\"String\",\"StringValue\":\"1001\"}]}", serializer.Serialize(event));
		// Serializing null gives a null reference, not the text null.
		assertNull(serializer.Serialize(null));
	}
}
