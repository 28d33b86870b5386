/*
 * Holds the string and number constants shared across the client: intent extra names, settings
 * store and preference key names, content type and image labels, sort keys, device event names and
 * play modes. Related values are grouped into nested classes that hold only static final fields,
 * so callers read them as Constants.Group.NAME without any instance. Several values are matched
 * elsewhere as raw literals rather than through these fields, so the text of a value matters as
 * well as its name.
 */
package com.zalnotec.android.client;

public class Constants
{

	public class IntentExtra
	{
		public static final String FILE_TYPE = "File Type";
	}

	public class FileType
	{
		public static final String VIDEO = "Video";
		public static final String WIDEVINE_MEDIA = "Widevine Media";
	}

	public class Widevine
	{
		public static final String WV_CA_USER_DATA_KEY = "WVCAUserDataKey";
		public static final String WV_ASSET_URI_KEY = "WVAssetURIKey";
		public static final String WV_DEVICE_ID_KEY = "WVDeviceIDKey";
		public static final String WV_DRM_SERVER_KEY = "WVDRMServerKey";
		public static final String WV_PORTAL_KEY = "WVPortalKey";
	}

	/**
	 * Name of a settings store; the first-launch key below is built by appending a suffix to it,
	 * so editing this value also changes that derived key.
	 */
	public static final String APPLICATION_SETTINGS = "com.jalbemex.express.settings";
	/**
	 * Derived key, e.g. "com.jalbemex.express.settings.first_launch".
	 */
	public static final String APPLICATION_SETTINGS_FIRST_LAUNCH = APPLICATION_SETTINGS + ".first_launch";
	public static final String HELP_TOPIC_ID = "HELP_TOPIC_ID";
	public static final String SMALL_IMAGE = "Small Image";
	public static final String ORIGINAL_IMAGE = "Original Image";
	public static final String LARGE_IMAGE = "Large Image";
	public static final String IMAGE = "Image";
	public static final Integer SYNC_CONTENT_BATCH_COUNT = 10;
	public static final String PERFORM_FULL_SYNC = "PERFORM_FULL_SYNC";
	public static final String HAS_DATA_ACCESS = "HAS_DATA_ACCESS";
	public static final int MAX_CONCURRENT_DOWNLOADS = 1;
	/**
	 * ContentItemActivity reads CONTENT_ID with Bundle.getLong and ContentTypeActivity reads
	 * CONTENT_TYPE with getString, so whoever starts those activities must store a long and a
	 * String under these keys.
	 */
	public static final String CONTENT_ID = "ContentId";
	public static final String CONTENT_TYPE = "ContentType";
	public static final String MUSIC_ALBUM = "Music Album";
	public static final String MUSIC_TRACK = "Music Track";
	public static final String MOVIE = "Movie";
	public static final String E_BOOK = "eBook";
	public static final String MUSIC_ALBUM_DISPLAY_NAME = "Albums";
	public static final String MUSIC_TRACK_DISPLAY_NAME = "Tracks";

	// shared preferences
	public static final String USER_DEVICE_SETTINGS = "com.zalnotec.android.client.USER_DEVICE_SETTINGS";
	/**
	 * These key names carry no prefix of their own; they are short entry names distinct from the
	 * USER_DEVICE_SETTINGS store name above.
	 */
	public static final String USER_DEVICE_SETTINGS_USER_NAME = "USER_NAME";
	public static final String USER_DEVICE_SETTINGS_USER_TOKEN = "USER_TOKEN";
	public static final String USER_DEVICE_SETTINGS_PASSWORD = "PASSWORD";
	public static final String USER_DEVICE_SETTINGS_DEVICE_TOKEN = "DEVICE_TOKEN";
	public static final String USER_DEVICE_SETTINGS_USE_EXTERNAL_STORAGE = "USE_EXTERNAL_STORAGE";

	public class MimeType
	{
		public static final String WIDEVINE_MEDIA = "video/wvm";
	}

	public class HelpTopics
	{
		public static final String GETTING_STARTED = "getting_started";
	}

	public class DeviceEventType
	{
		public static final String CONTENT_ITEM_PLAYED = "Content Item Played";
		public static final String CONTENT_ITEM_FINISHED = "Content Item Finished";
		public static final String CONTENT_ITEM_FILE_DOWNLOADED = "Content Item File Downloaded";
		public static final String CONTENT_ITEM_FILE_STREAMED = "Content Item File Streamed";
		public static final String CONTENT_ITEM_PLAYBACK_STOPPED = "Content Item Playback Stopped";
	}

	public class Identifier
	{
		public static final String FILE_ID = "FileId";
	}

	/**
	 * ContentItemsExpandableListViewAdapter compares the sort against the literals "Name",
	 * "AuthorName", "Year" and "Genre" rather than these fields, so changing a value here without
	 * updating the adapter sends that sort to its default branch, where every item compares equal
	 * and all items share one group keyed 0.
	 */
	public class ContentSorts
	{
		public static final String ALPHABETICAL = "Name";
		public static final String YEAR = "Year";
		public static final String AUTHOR_NAME = "AuthorName";
		public static final String GENRE = "Genre";
	}

	public class PlayModes
	{
		public static final String PLAY_MODE = "PLAY MODE";
		public static final String STREAM = "STREAM";
		public static final String LOCAL = "LOCAL";
	}

}
