/*
 * Gson deserializer that matches the portal's date string against a regex and builds a
 * java.util.Date from the millisecond number.
 */
package com.zalnotec.android.portal.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the portal's dates, "/Date(1357027200000)/" or "/Date(1357027200000+0100)/". The number
 * is milliseconds since 1970 UTC; the offset only names the server's zone, so it is skipped.
 */
public class DotNetDateJsonDeserializer implements JsonDeserializer<Date> {
	/**
	 * Group 1 holds the signed milliseconds and group 2 the optional offset. Because matches()
	 * needs the whole string, any surrounding text fails.
	 */
	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Matcher matcher = DATE.matcher(json.getAsString());
		if (!matcher.matches()) {
			// A string that doesn't match fails the parse instead of giving null.
			throw new JsonParseException("Not a .NET date: " + json.getAsString());
		}
		return new Date(Long.parseLong(matcher.group(1)));
	}
}
