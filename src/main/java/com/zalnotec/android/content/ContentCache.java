package com.zalnotec.android.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalnotec.android.client.ZalnoTecApplication;
import com.zalnotec.android.portal.consumerdevices.ContentItemInfo;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;
import com.zalnotec.android.portal.consumerdevices.FileInfo;
import com.zalnotec.android.portal.consumerdevices.Property;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ContentCache extends SQLiteOpenHelper {
	private static final String DatabaseName = "com.redtcouhmedia.android.content.database";
	private static final int DatabaseVersion = 4;

	private static final String PRAGMA_TABLE_INFO = "PRAGMA table_info(%s);";

	private static final String AUTHOR_TABLE = "Author";
	private static final String AUTHOR_TABLE_ID = "AuthorId";

	private static final String CATEGORY_TABLE = "Category";
	private static final String CATEGORY_TABLE_ID = "CategoryId";

	private static final String CONTENT_TYPE_TABLE = "ContentType";
	private static final String CONTENT_TYPE_TABLE_ID = "ContentTypeId";

	private static final String STORE_TABLE = "Store";
	private static final String STORE_TABLE_ID = "StoreId";

	private static final String CONTENT_ITEM_TABLE = "ContentItem";

	private static final String FILE_TABLE = "File";
	private static final String FILE_TABLE_ID = "FileId";

	private static final String CONTENT_ITEM_FILE_TABLE = "ContentItemFile";

	private static final String CATEGORY_CONTENT_TABLE = "CategoryContent";

	private static final String USER_TABLE = "User";
	private static final String USER_TABLE_ID = "UserId";
	private static final String USER_TABLE_API_VERSION = "ApiVersion";

	private static final String USER_CONTENT_TABLE = "UserContent";

	private static final String DEVICE_EVENTS_TABLE = "DeviceEvents";

	private static final String DEVICE_EVENT_PROPERTIES_TABLE = "DeviceEventProperties";

	// Create table SQL Strings
	private static final String CREATE_AUTHOR_TABLE = "CREATE TABLE "
			+ AUTHOR_TABLE + " ( " + AUTHOR_TABLE_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT);";

	private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE "
			+ CATEGORY_TABLE + " ( " + CATEGORY_TABLE_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT);";

	private static final String CREATE_CONTENT_TYPE_TABLE = "CREATE TABLE "
			+ CONTENT_TYPE_TABLE + " ( " + CONTENT_TYPE_TABLE_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT);";

	private static final String CREATE_STORE_TABLE = "CREATE TABLE "
			+ STORE_TABLE + " ( " + STORE_TABLE_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT);";

	private static final String CREATE_CONTENT_ITEM_TABLE = "CREATE TABLE "
			+ CONTENT_ITEM_TABLE + " ( " + "ContentItemId"
			+ " INTEGER PRIMARY KEY, " + "ParentContentItemId" + " NUMERIC, "
			+ "StoreId" + " INTEGER, " + "ContentTypeId" + " INTEGER, "
			+ "AuthorId" + " INTEGER, " + "Name" + " TEXT, " + "SortName"
			+ " TEXT, " + "RootPublisher" + " TEXT, " + "Publisher" + " TEXT, "
			+ "ReleaseDate" + " NUMERIC, " + "TrackNumber" + " NUMERIC, "
			+ "CdNumber" + " NUMERIC, " + "Duration" + " NUMERIC, " + "Rating"
			+ " TEXT, " + "Rights" + " TEXT);";

	private static final String CREATE_FILE_TABLE = "CREATE TABLE "
			+ FILE_TABLE + " ( " + FILE_TABLE_ID
			+ " INTEGER PRIMARY KEY, " + "Name" + " TEXT, " + "FileType"
			+ " TEXT, " + "FileRole" + " TEXT, " + "Hash" + " TEXT, " + "Size"
			+ " NUMERIC, " + "CreationDate" + " NUMERIC);";

	private static final String CREATE_CONTENT_ITEM_FILES_TABLE = "CREATE TABLE "
			+ CONTENT_ITEM_FILE_TABLE
			+ " ( "
			+ "ContentItemId"
			+ " INTEGER, " + FILE_TABLE_ID + " INTEGER);";

	private static final String CREATE_CONTENT_ITEM_PROPERTIES_TABLE = "";

	private static final String CREATE_CATEGORY_CONTENT_TABLE = "CREATE TABLE "
			+ CATEGORY_CONTENT_TABLE + " ( " + CATEGORY_TABLE_ID
			+ " INTEGER, " + "ContentId" + " INTEGER);";

	private static final String CREATE_USER_TABLE = "CREATE TABLE "
			+ USER_TABLE + " (" + USER_TABLE_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + "UserName" + " TEXT, "
			+ "DeviceToken" + " TEXT, " + USER_TABLE_API_VERSION + " INTEGER)";

	private static final String CREATE_USER_CONTENT_TABLE = "CREATE TABLE "
			+ USER_CONTENT_TABLE + " (" + "UserId" + " INTEGER, "
			+ "ContentItemId" + " INTEGER)";

	private static final String CREATE_DEVICE_EVENTS_TABLE = "CREATE TABLE "
			+ DEVICE_EVENTS_TABLE + " (" +
			"TimeStamp DATETIME DEFAULT (STRFTIME(\'%Y-%m-%d %H:%M:%f\', \'NOW\')) PRIMARY KEY, " +
			"UserName TEXT, " +
			"EventId TEXT, " +
			"ContentItemId INTEGER" + ")"
			;
	
	private static final String CREATE_DEVICE_EVENT_PROPERTIES_TABLE = "CREATE TABLE "
			+ DEVICE_EVENT_PROPERTIES_TABLE + " (" +
			"TimeStampText TEXT, " +
			"UserName TEXT, " +
			"EventId TEXT, " +
			"PropertyName TEXT, " +
			"PropertyValue TEXT, " +
			"PRIMARY KEY (TimeStampText, PropertyName)" + ")"
			;
	
	// Alter table SQL Strings
	private static final String ALTER_USER_TABLE_ADD_API_VERSION = "ALTER TABLE "
			+ USER_TABLE + " ADD COLUMN " + USER_TABLE_API_VERSION + " INTEGER";

	private String SELECT_USER_ID = "SELECT " + USER_TABLE_ID + " FROM "
			+ USER_TABLE + " WHERE UserName=?";

	private String SELECT_IF_USER_EXISTS = "SELECT NULL FROM " + USER_TABLE
			+ " WHERE UserName=?";

	private String SELECT_IF_CONTENTITEM_EXISTS = "SELECT NULL FROM "
			+ CONTENT_ITEM_TABLE + " WHERE ContentItemId=?";

	private String SELECT_IF_USER_OWNS_CONTENTITEM = "SELECT NULL FROM "
			+ USER_CONTENT_TABLE + " WHERE ContentItemId=? and "
			+ USER_TABLE_ID + "=?";

	private String SELECT_IF_FILE_EXISTS = "SELECT NULL FROM " + FILE_TABLE
			+ " WHERE " + FILE_TABLE_ID + "=?";

	private String SELECT_IF_CONTENT_ITEM_IS_ASSOCIATED_WITH_FILE = "SELECT NULL FROM "
			+ CONTENT_ITEM_FILE_TABLE
			+ " WHERE ContentItemId=? AND "
			+ FILE_TABLE_ID + "=?";

	/**
	 * This is the shared select list for content queries; callers append JOINs and a WHERE. Store
	 * and ContentType use inner joins, so an item with a null StoreId or ContentTypeId never
	 * appears. Author is an outer join and may be null. ChildCount excludes the item itself
	 * because an item may list its own id as its parent.
	 */
	private String STUB_SELECT_CONTENT_ITEM = "SELECT CI.ContentItemId, "
			+ "CI.ParentContentItemId, "
			+ "CI.StoreId, "
			+ "CI.ContentTypeId, "
			+ "CI.Name, "
			+ "CI.RootPublisher, "
			+ "CI.Publisher, "
			+ "CI.AuthorId, "
			+ "CI.ReleaseDate, "
			+ "CI.TrackNumber, "
			+ "CI.CdNumber, "
			+ "CI.Duration, "
			+ "CI.Rating, "
			+ "CI.Rights, "
			+ "S.Name as 'Store', "
			+ "CT.Name as 'ContentType', "
			+ "A.Name as 'Author', "
			+ "(SELECT COUNT(*) FROM "
			+ CONTENT_ITEM_TABLE
			+ " CH "
			+ "WHERE CH.ParentContentItemId = CI.ContentItemId AND CH.ContentItemId <> CI.ContentItemId) AS 'ChildCount' "
			+ "FROM " + CONTENT_ITEM_TABLE + " CI "
			+ "LEFT OUTER JOIN " + AUTHOR_TABLE + " A on CI.AuthorId = A."
			+ AUTHOR_TABLE_ID + " " + "JOIN " + STORE_TABLE + " S on CI."
			+ STORE_TABLE_ID + " " + "= S." + STORE_TABLE_ID + " " + "JOIN "
			+ CONTENT_TYPE_TABLE + " CT on CI." + CONTENT_TYPE_TABLE_ID + " "
			+ "= CT." + CONTENT_TYPE_TABLE_ID + " ";

	private String SELECT_CONTENT_ITEM_BY_USER_ID = String.format(
			"%s " + "JOIN " + USER_CONTENT_TABLE
					+ " UC on UC.ContentItemid = CI.ContentItemid"
					+ " WHERE CI.ContentItemid=? AND UC."
					+ USER_TABLE_ID + "=? ", STUB_SELECT_CONTENT_ITEM);

	private String SELECT_CONTENT_ITEMS_BY_USER_ID = String.format("%s "
			+ "JOIN " + USER_CONTENT_TABLE
			+ " UC on UC.ContentItemid = CI.ContentItemid"
			+ " WHERE UC." + USER_TABLE_ID + "=? ", STUB_SELECT_CONTENT_ITEM);

	/**
	 * The "<> ?" excludes an item that is its own parent, so callers bind the parent id twice.
	 * There is no user filter: children are returned whether or not the current user owns them.
	 */
	private String SELECT_CONTENT_ITEM_BY_PARENT_CONTENT_ITEM_ID = String
			.format("%s WHERE CI.ParentContentItemId=? AND CI.ContentItemId <> ?",
					STUB_SELECT_CONTENT_ITEM);

	private String SELECT_CONTENT_ITEMS_BY_CONTENT_TYPE = String.format(
			"%s " + "JOIN " + USER_CONTENT_TABLE
					+ " UC on UC.ContentItemId = CI.ContentItemId"
					+ " WHERE CT.Name=? AND UC." + USER_TABLE_ID + "=?",
			STUB_SELECT_CONTENT_ITEM);

	private String STUB_SELECT_CONTENT_ITEM_FILES = "SELECT CIF.ContentItemId, "
			+ "F." + FILE_TABLE_ID + ", "
			+ "F.Name, " + "F.FileType, " + "F.FileRole, "
			+ "F.Hash, " + "F.Size, " + "F.CreationDate " + "FROM "
			+ FILE_TABLE + " F " + "JOIN " + CONTENT_ITEM_FILE_TABLE
			+ " CIF on CIF." + FILE_TABLE_ID + " = F." + FILE_TABLE_ID + " ";

	private String SELECT_CONTENT_ITEMS_FILES_BY_CONTENT_TYPE = String.format(
			"%s " + "JOIN " + CONTENT_ITEM_TABLE
					+ " CI ON CIF.ContentItemId = CI.ContentItemId"
					+ " " + "JOIN " + STORE_TABLE + " S on CI." + STORE_TABLE_ID + " = S." + STORE_TABLE_ID
					+ " " + "JOIN " + CONTENT_TYPE_TABLE + " CT on CI."
					+ CONTENT_TYPE_TABLE_ID + " = CT." + CONTENT_TYPE_TABLE_ID
					+ " " + "JOIN " + USER_CONTENT_TABLE
					+ " UC on UC.ContentItemId = CI.ContentItemId"
					+ " " + "WHERE CT.Name=? AND UC." + USER_TABLE_ID + "=?",
			STUB_SELECT_CONTENT_ITEM_FILES);

	private String SELECT_CONTENT_ITEM_FILES = String.format(
			"%s WHERE CIF.ContentItemId=?", STUB_SELECT_CONTENT_ITEM_FILES);

	private String SELECT_CONTENT_ITEM_FILES_BY_PARENT_CONTENT_ITEM_ID = String.format(
			"%s " + "JOIN " + CONTENT_ITEM_TABLE
					+ " CI on CI.ContentItemId = CIF.ContentItemId"
					+ " " + "JOIN " + STORE_TABLE + " S on CI." + STORE_TABLE_ID + " = S." + STORE_TABLE_ID
					+ " WHERE CI.ParentContentItemId=? AND CI.ContentItemId<>?",
			STUB_SELECT_CONTENT_ITEM_FILES);

	private static Boolean sendingDeviceEvents;

	private Long contentCacheUserId;
	private String userName;
	private String deviceToken;
	private Integer apiVersion;

	/**
	 * Creates an instance of the ContentCache for the specified user.
	 * If the user does not exist, it is created on first use.
	 * 
	 * @param context
	 *            Android Activity Context
	 * @param userName
	 *            Portal User Name
	 */
	public ContentCache(Context context, String userName) {
		// Every instance opens the same database file. The version number passed here decides when
		// onUpgrade runs.
		super(context, DatabaseName, null, DatabaseVersion);
		this.userName = userName;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Enable foreign key constraints
		db.execSQL("PRAGMA foreign_keys=ON;");

		db.execSQL(CREATE_AUTHOR_TABLE);
		db.execSQL(CREATE_CATEGORY_TABLE);
		db.execSQL(CREATE_CONTENT_TYPE_TABLE);
		db.execSQL(CREATE_STORE_TABLE);
		db.execSQL(CREATE_CONTENT_ITEM_TABLE);
		db.execSQL(CREATE_FILE_TABLE);
		db.execSQL(CREATE_CONTENT_ITEM_FILES_TABLE);
		db.execSQL(CREATE_CATEGORY_CONTENT_TABLE);
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_USER_CONTENT_TABLE);
		db.execSQL(CREATE_DEVICE_EVENTS_TABLE);
		db.execSQL(CREATE_DEVICE_EVENT_PROPERTIES_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps run in ascending order, so a version 1 database gets upgradeV2 and then upgradeV3
		// in the same call.
		if (oldVersion < 2 && newVersion >= 2) {
			this.upgradeV2(db);
		}

		if (oldVersion < 3 && newVersion >= 3) {
			this.upgradeV3(db);
		}

		if (oldVersion < 4 && newVersion >= 4) {
			this.upgradeV4(db);
		}
	}

	// Database upgrade for version 2
	private void upgradeV2(SQLiteDatabase db) {
		// CREATE_USER_TABLE already includes the ApiVersion column, so after this step upgradeV3
		// finds the column and skips its ALTER.
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_USER_CONTENT_TABLE);

		// Create the original user and copy old content to the UserContent
		// table
		ContentValues values = new ContentValues();
		values.put("UserName", userName);
		db.insert(USER_TABLE, USER_TABLE_ID, values);
		Long userId = this.getUserId(db);

		// Copy all existing content to the UserContent table
		Cursor cursor = db.rawQuery("SELECT ContentItemId from ContentItem",
				new String[] {});
		if (cursor.moveToFirst()) {
			do {
				values = new ContentValues();
				values.put(USER_TABLE_ID, userId);
				values.put("ContentItemId", cursor.getLong(0));
				db.insert(USER_CONTENT_TABLE, USER_TABLE_ID, values);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	// Database upgrade for version 3
	private void upgradeV3(SQLiteDatabase db) {
		boolean apiVersionExists = false;

		// Check if the api version column exists
		Cursor cursor = db.rawQuery(String.format(PRAGMA_TABLE_INFO, USER_TABLE), new String[] {});
		if (cursor.moveToFirst()) {
			do {
				apiVersionExists = cursor.getString(1).equalsIgnoreCase(USER_TABLE_API_VERSION);
			} while (!apiVersionExists && cursor.moveToNext());
		}

		// Add the api version column to the user table and set api version to 1 for all existing users
		if (!apiVersionExists) {
			// ALTER TABLE ADD COLUMN fails when the column already exists, which is why the check
			// above guards it.
			db.execSQL(ALTER_USER_TABLE_ADD_API_VERSION);
			db.execSQL("UPDATE " + USER_TABLE + " SET " + USER_TABLE_API_VERSION + " = 1");
		}
		cursor.close();
	}

	// Database upgrade for version 4
	private void upgradeV4(SQLiteDatabase db) {
		// The properties of one event share its timestamp, so the key takes the property name too.
		// The rows kept so far are copied into the new table.
		db.execSQL("ALTER TABLE " + DEVICE_EVENT_PROPERTIES_TABLE + " RENAME TO OldDeviceEventProperties");
		db.execSQL(CREATE_DEVICE_EVENT_PROPERTIES_TABLE);
		db.execSQL("INSERT INTO " + DEVICE_EVENT_PROPERTIES_TABLE + " SELECT * FROM OldDeviceEventProperties");
		db.execSQL("DROP TABLE OldDeviceEventProperties");
	}

	// Retrieves the idColumn value for a record with a name value matching
	// name in
	// the tableName table.
	// Table MUST have columns idColumn and Name
	// Function returns null if no records match the criteria.
	private Integer getReferenceTableId(SQLiteDatabase db, String tableName,
			String idColumnName, String name) {
		// Table and column names cannot be bound as parameters, so they are formatted into the SQL
		// and must come from this class's constants. Only the name value is bound.
		String SELECT_ID_FROM_REFERENCE_TABLE_BY_NAME = "SELECT %s FROM %s WHERE name=?";

		Cursor c = db.rawQuery(String.format(
				SELECT_ID_FROM_REFERENCE_TABLE_BY_NAME, idColumnName, tableName), new String[] { name });
		Integer result = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	// Retrieves or creates the idColumn value for a record with a name value
	// matching name in
	// the tableName table.
	// Table MUST have columns idColumn and name

	// Function returns the newly created id if the matching record does not
	// exist
	private Integer getOrCreateReferenceTableId(SQLiteDatabase db,
			String tableName, String idColumnName, String name) {
		// A null name yields a null id, and the referencing column is stored as NULL.
		if (name == null)
			return null;

		Integer result = this.getReferenceTableId(db, tableName, idColumnName, name);

		if (result == null) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			db.insert(tableName, "name", values);
			// The id is read back by name after the insert. If the insert stored nothing, the
			// result stays null.
			result = this.getReferenceTableId(db, tableName, idColumnName, name);
		}
		return result;
	}

	private Long getOrCreateContentCacheUser(SQLiteDatabase db) {
		// The id is cached per instance after the first lookup. userName is set only in the
		// constructor, so the cached id stays tied to the same user.
		if (this.contentCacheUserId == null) {
			// Check if the passed database object is null
			if (db == null)
				db = this.getReadableDatabase();

			if (!this.doesUserExist(db, this.userName)) {
				// Create a new content cache user
				ContentValues values = new ContentValues();
				values.put("UserName", this.userName);
				values.put(USER_TABLE_API_VERSION, ZalnoTecApplication.getApplicationApiVersion());
				db.insert(USER_TABLE, USER_TABLE_ID, values);
			}

			// Get and set the content cache user id
			Cursor cursor = db.rawQuery(SELECT_USER_ID, new String[] { this.userName });
			// After the insert above, the user's row is expected to exist, so the first row holds
			// its id.
			cursor.moveToNext();
			this.contentCacheUserId = cursor.getLong(0);
			cursor.close();
		}

		return this.contentCacheUserId;
	}

	private Long getUserId() {
		return this.getOrCreateContentCacheUser(null);
	}

	private Long getUserId(SQLiteDatabase db) {
		return this.getOrCreateContentCacheUser(db);
	}

	private boolean doesTableEntryExist(SQLiteDatabase db, String query,
			String[] parameters) {
		boolean entryExists = false;
		if (db == null)
			db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, parameters);
		// SELECT NULL only tests whether a row exists; moveToNext returns false on an empty
		// result. A connection opened here for a null db is not closed by this method.
		entryExists = cursor.moveToNext();
		cursor.close();
		return entryExists;
	}

	private boolean doesContentItemExist(Long contentId) {
		return this.doesTableEntryExist(null, SELECT_IF_CONTENTITEM_EXISTS,
				new String[] { contentId.toString() });
	}

	private boolean doesContentItemExist(SQLiteDatabase db, Long contentId) {
		return this.doesTableEntryExist(db, SELECT_IF_CONTENTITEM_EXISTS,
				new String[] { contentId.toString() });
	}

	private boolean doesUserExist(String userName) {
		return this.doesTableEntryExist(null, SELECT_IF_USER_EXISTS,
				new String[] { userName });
	}

	private boolean doesUserExist(SQLiteDatabase db, String userName) {
		return this.doesTableEntryExist(db, SELECT_IF_USER_EXISTS,
				new String[] { userName });
	}

	private boolean doesFileExist(Long fileId) {
		return this.doesTableEntryExist(null, SELECT_IF_FILE_EXISTS,
				new String[] { fileId.toString() });
	}

	private boolean doesFileExist(SQLiteDatabase db, Long fileId) {
		return this.doesTableEntryExist(db, SELECT_IF_FILE_EXISTS,
				new String[] { fileId.toString() });
	}

	private boolean doesUserOwnContentItem(Long contentId, Long userId) {
		return this.doesTableEntryExist(null, SELECT_IF_USER_OWNS_CONTENTITEM,
				new String[] { contentId.toString(), userId.toString() });
	}

	private boolean isContentItemAssociatedWithFile(Long contentId, Long fileId) {
		return this.doesTableEntryExist(null,
				SELECT_IF_CONTENT_ITEM_IS_ASSOCIATED_WITH_FILE, new String[] {
						contentId.toString(), fileId.toString() });
	}

	private boolean isContentItemAssociatedWithFile(SQLiteDatabase db,
			Long contentId, Long fileId) {
		return this.doesTableEntryExist(db,
				SELECT_IF_CONTENT_ITEM_IS_ASSOCIATED_WITH_FILE, new String[] {
						contentId.toString(), fileId.toString() });
	}

	/**
	 * Writes the item row, its category links and its file links on the caller's connection.
	 * Author, Store and ContentType names are resolved or created first so their ids can be stored
	 * on the item.
	 */
	private void insertContentItemInfo(SQLiteDatabase db,
			ContentItemInfo contentItemInfo) {
		// Get or create the database ids for the reference tables: Author,
		// Store, ContentType
		Integer authorId = this.getOrCreateReferenceTableId(db, AUTHOR_TABLE,
				AUTHOR_TABLE_ID, contentItemInfo.getAuthorName());
		Integer storeId = this.getOrCreateReferenceTableId(db, STORE_TABLE,
				STORE_TABLE_ID, contentItemInfo.getStoreName());
		Integer contentTypeId = this.getOrCreateReferenceTableId(db,
				CONTENT_TYPE_TABLE, CONTENT_TYPE_TABLE_ID, 	contentItemInfo.getContentType());

		ContentValues values = new ContentValues();
		values.put("Name", contentItemInfo.getContentName());
		values.put("ContentItemId", contentItemInfo.getContentItemId());
		values.put("ParentContentItemId", contentItemInfo.getParentContentItemId());
		values.put(STORE_TABLE_ID, storeId);
		values.put(CONTENT_TYPE_TABLE_ID, contentTypeId);
		values.put("RootPublisher", contentItemInfo.getOrganizationName());
		values.put("Publisher", contentItemInfo.getPublisherName());
		values.put(AUTHOR_TABLE_ID, authorId);
		// A missing release date is stored as 0, which createContentItemFromCursor reads back as
		// null.
		values.put("ReleaseDate",
				contentItemInfo.getReleaseDate() == null ? 0 : contentItemInfo.getReleaseDate().getTime());
		values.put("Rating", contentItemInfo.getMaturityRating());
		Property property;
		// Three property names all feed Duration, and if several are present the last one in the
		// array wins. Property names not listed here are ignored.
		for (int i = 0; i < contentItemInfo.getProperties().length; i++) {
			property = contentItemInfo.getProperties()[i];
			if (property.getName().equals("Album Length"))
				values.put("Duration", property.getValue());
			else if (property.getName().equals("Track Length"))
				values.put("Duration", property.getValue());
			else if (property.getName().equals("Duration"))
				values.put("Duration", property.getValue());
			else if (property.getName().equals("CD Number"))
				values.put("CdNumber", property.getValue());
			else if (property.getName().equals("Track Number"))
				values.put("TrackNumber", property.getValue());
		}

		db.insert("ContentItem", "Name", values);

		// Add the categories associated with this content
		ArrayList<Integer> contentCategories = this.getContentCategories(db,
				contentItemInfo.getContentItemId());
		String[] categories = contentItemInfo.getCategories();
		Integer categoryId;
		if (categories != null) {
			for (int i = 0; i < categories.length; i++) {
				categoryId = this.getOrCreateReferenceTableId(db,
						CATEGORY_TABLE, CATEGORY_TABLE_ID, 	categories[i]);
				if (!contentCategories.contains(categoryId)) {
					values = new ContentValues();
					values.put(CATEGORY_TABLE_ID, categoryId);
					values.put("ContentId", contentItemInfo.getContentItemId());
					db.insert(CATEGORY_CONTENT_TABLE, CATEGORY_TABLE_ID, values);
				}
			}
		}

		// Add the files associated with this content
		FileInfo[] files = contentItemInfo.getFiles();
		// Files are shared by FileId across content items. The File row is inserted only when
		// absent, and the link row only when this item is not yet linked to that file.
		if (files != null) {
			FileInfo file;
			for (int i = 0; i < files.length; i++) {
				file = files[i];
				boolean insert = false;

				// Does the file already exist?
				if (!this.doesFileExist(db, file.getFileId()))
					this.insertFile(db, file);

				// If the file is not associated with this content, add it
				if (insert || !this.isContentItemAssociatedWithFile(db, contentItemInfo.getContentItemId(), file.getFileId())) {
					this.insertContentItemFile(db,
							contentItemInfo.getContentItemId(),
							file.getFileId());
				}

			}
		}
	}

	private void insertUserContentItem(SQLiteDatabase db, Long contentItemId,
			Long userId) {
		ContentValues values = new ContentValues();
		values.put("ContentItemId", contentItemId);
		values.put(USER_TABLE_ID, userId);
		db.insert(USER_CONTENT_TABLE, USER_TABLE_ID, values);
	}

	private void insertFile(SQLiteDatabase db, FileInfo file) {
		ContentValues values = new ContentValues();
		values.put(FILE_TABLE_ID, file.getFileId());
		values.put("Name", file.getName());
		values.put("FileType", file.getFileType());
		values.put("FileRole", file.getFileRole());
		values.put("Hash", file.getHash());
		values.put("Size", file.getSize());
		values.put("CreationDate", file.getCreationDate().getTime());
		db.insert(FILE_TABLE, FILE_TABLE_ID, values);
	}

	private void insertContentItemFile(SQLiteDatabase db, Long contentId,
			Long fileId) {
		ContentValues values = new ContentValues();
		values.put("ContentItemId", contentId);
		values.put(FILE_TABLE_ID, fileId);
		db.insert(CONTENT_ITEM_FILE_TABLE, null, values);
	}

	/**
	 * Adds an array of {@link ContentItemInfo} records to the local content
	 * cache
	 * 
	 * @param contentItems
	 *            Array of {@link ContentItemInfo} records
	 */
	public void addContentItems(ContentItemInfo[] contentItems) {
		if (contentItems == null || contentItems.length <= 0)
			return;

		for (int i = 0; i < contentItems.length; i++)
			this.addContentItem(contentItems[i]);
	}

	/**
	 * Adds a {@link ContentItemInfo} to the local content cache
	 * 
	 * @param contentItemInfo
	 *            {@link ContentItemInfo} to add to the local content cache
	 */
	public void addContentItem(ContentItemInfo contentItemInfo) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			// If the content item does not exist, insert it
			boolean contentExists = this.doesContentItemExist(db,
					contentItemInfo.getContentItemId());
			if (!contentExists)
				this.insertContentItemInfo(db, contentItemInfo);

			// If the user does not already own the content item, add it to the
			// UserContent table
			boolean userOwnsContent = this.doesUserOwnContentItem(
					contentItemInfo.getContentItemId(), this.getUserId(db));
			if (!userOwnsContent)
				this.insertUserContentItem(db,
						contentItemInfo.getContentItemId(), this.getUserId(db));
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}

	/**
	 * Gets a content item from the local content cache with the specified
	 * contentId
	 * 
	 * @param contentId
	 *            The record id of the {@link ContentItem} to retrieve
	 * @return {@link ContentItem} matching the specified contentId
	 */
	public ContentItem getContentItem(Long contentId) {
		ContentItem contentItem = null;
		SQLiteDatabase db = this.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(SELECT_CONTENT_ITEM_BY_USER_ID,
					new String[] { contentId.toString(),
							this.getUserId(db).toString() });

			// No row means the item is absent or not owned by this user. The exception is caught
			// below, so callers receive null rather than an exception.
			if (cursor.moveToFirst()) {
				contentItem = this.createContentItemFromCursor(cursor);
			} else {
				cursor.close();
				throw new NoContentRightsException(userName, contentId);
			}
			cursor.close();

			// Get the content item files associated with this content item
			cursor = db.rawQuery(SELECT_CONTENT_ITEM_FILES,
					new String[] { contentId.toString() });
			if (cursor.moveToFirst()) {
				do {
					contentItem.addContentFile(createContentItemFileFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("ContentCache", ex.toString());
		} finally {
			// Close the database
			if (db != null)
				db.close();
		}
		return contentItem;
	}

	/**
	 * Gets all content associated with the specified rootContentId
	 * 
	 * @param rootContentId
	 *            The record id of the parent {@link ContentItem}
	 * @return An array of {@link ContentItem} records with a
	 *         ParentContentItemId matching rootContentId
	 */
	public ContentItem[] getChildContent(Long rootContentId) {
		// Items are keyed by ContentId so that file rows can be attached to them. The returned
		// array follows Hashtable order, not any sort.
		Hashtable<Long, ContentItem> contentItemsTable = new Hashtable<Long, ContentItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// Get all of the content items associated with the specified
			// RootContentId
			Cursor cursor = db.rawQuery(
					SELECT_CONTENT_ITEM_BY_PARENT_CONTENT_ITEM_ID, new String[] {
							rootContentId.toString(), rootContentId.toString() });

			ContentItem cI;
			// Load all of the content items into the hashtable container
			if (cursor.moveToFirst())
				do {
					cI = this.createContentItemFromCursor(cursor);
					contentItemsTable.put(cI.getContentId(), cI);
				} while (cursor.moveToNext());
			cursor.close();

			// Get all of the content item files and assign them to the proper
			// content item
			cursor = db.rawQuery(
					SELECT_CONTENT_ITEM_FILES_BY_PARENT_CONTENT_ITEM_ID,
					new String[] { rootContentId.toString(),
							rootContentId.toString() });

			ContentFile cif;
			// Both queries use the same parent filter, so each file row's ContentItemId is
			// expected to be in the table already.
			if (cursor.moveToFirst()) {
				do {
					// Create the ContentFile object
					cif = this.createContentItemFileFromCursor(cursor);

					// Get the content item from the hashtable
					cI = contentItemsTable.get(cif.getContentId());
					// Add the file to the ContentItem
					cI.addContentFile(cif);
					// Replace the modified content item in the hashtable
					contentItemsTable.put(cif.getContentId(), cI);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("ContentCache", ex.toString());
		} finally {
			// Close the database object
			if (db != null)
				db.close();
		}

		// Convert the hashtable to a ContentItem array and return
		return contentItemsTable.values().toArray(new ContentItem[0]);
	}

	// Get the categories associated with a ContentId
	private ArrayList<Integer> getContentCategories(SQLiteDatabase db,
			Long contentId) {
		Cursor cursor = db.rawQuery(
				"SELECT CategoryId FROM CategoryContent WHERE ContentId=?",
				new String[] { contentId.toString() });
		ArrayList<Integer> results = new ArrayList<Integer>(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				results.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return results;
	}

	/**
	 * Retrieves all {@link ContentItem} records of the user in the local
	 * content cache
	 * 
	 * @return Array of {@link ContentItem} records
	 */
	public ContentItem[] getContent() {
		return this.getContent(null);
	}

	/**
	 * The connection is closed in finally, including one passed in by the caller.
	 */
	private ContentItem[] getContent(SQLiteDatabase db) {
		if (db == null)
			db = this.getReadableDatabase();

		ContentItem[] results = null;
		try {
			Cursor cursor = db.rawQuery(
					SELECT_CONTENT_ITEMS_BY_USER_ID,
					new String[] { this.getUserId(db).toString() });
			
			// Load all of the content items into the result array
			ContentItem cI;
			// The array is sized from the row count and filled by cursor position, so index i
			// holds row i. On an error the result may be null or partly filled.
			results = new ContentItem[cursor.getCount()];
			if (cursor.moveToFirst()) {
				do {
					cI = this.createContentItemFromCursor(cursor);
					results[cursor.getPosition()] = cI;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("Error retrieving content items", ex.toString());
		} finally {
			// Close the database
			if (db != null)
				db.close();
		}
		return results;
	}

	/**
	 * Gets all content associated with the specified parentContentItemId
	 * 
	 * @param parentContentItemId
	 *            The record id of the parent {@link ContentItem}
	 * @return An array of {@link ContentItem} records with a
	 *         ParentContentItemId matching parentContentItemId, sorted by name
	 */
	public ContentItem[] getContentItemsByParentContentItemId(Long parentContentItemId) {
		Hashtable<Long, ContentItem> contentItemsTable = new Hashtable<Long, ContentItem>();
		// Get or create the content cache user
		this.getOrCreateContentCacheUser(null);
		// The user id was resolved just before this line, so the later getUserId(db) reads the
		// cached value instead of inserting a user.
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// Get all of the content items associated with the specified
			// RootContentId
			Cursor cursor = db
					.rawQuery(
							SELECT_CONTENT_ITEM_BY_PARENT_CONTENT_ITEM_ID,
							new String[] { parentContentItemId.toString(), parentContentItemId.toString() });

			ContentItem cI;
			// Load all of the content items into the hashtable container
			if (cursor.moveToFirst())
				do {
					cI = this.createContentItemFromCursor(cursor);
					contentItemsTable.put(cI.getContentId(), cI);
				} while (cursor.moveToNext());
			cursor.close();

			// Returns null, not an empty array, when the parent has no children; the finally block
			// still closes the connection.
			if (contentItemsTable.size() == 0)
				return null;

			// Get all ContentFiles associated with the items
			cursor = db
					.rawQuery(
							SELECT_CONTENT_ITEM_FILES_BY_PARENT_CONTENT_ITEM_ID,
							new String[] { parentContentItemId.toString(), parentContentItemId.toString() });

			ContentFile cif;
			Hashtable<Long, ArrayList<ContentFile>> fileTable = new Hashtable<Long, ArrayList<ContentFile>>();
			ArrayList<ContentFile> files;
			if (cursor.moveToFirst())
				do {
					// Create the ContentFile object
					cif = this.createContentItemFileFromCursor(cursor);

					files = new ArrayList<ContentFile>();
					if (fileTable.containsKey(cif.getContentId()))
						files = fileTable.get(cif.getContentId());

					files.add(cif);
					fileTable.put(cif.getContentId(), files);
				} while (cursor.moveToNext());
			cursor.close();

			ArrayList<ContentFile> contentFiles;
			ArrayList<ContentFile> contentArtwork = new ArrayList<ContentFile>();
			Iterator<Map.Entry<Long, ArrayList<ContentFile>>> cfi = fileTable
					.entrySet().iterator();
			Map.Entry<Long, ArrayList<ContentFile>> fileEntry;
			Long id;

			// Assign the corresponding ContentFile to its ContentItem
			while (cfi.hasNext()) {
				fileEntry = cfi.next();
				id = fileEntry.getKey();
				contentFiles = fileEntry.getValue();
				cI = null;
				if (contentFiles != null) {
					// Get the content item from the hashtable
					cI = contentItemsTable.get(id);
					// Replace the item array with the modified array
					cI.setFiles(contentFiles.toArray(new ContentFile[] {}));
					// Replace the modified content item in the hashtable
					contentItemsTable.put(id, cI);
				}
			}

			Iterator<Map.Entry<Long, ContentItem>> cii = contentItemsTable
					.entrySet().iterator();
			Map.Entry<Long, ContentItem> itemEntry;
			files = contentArtwork;

			// Add artworkfiles to ContentItems if needed
			while (cii.hasNext()) {
				itemEntry = cii.next();
				id = itemEntry.getKey();
				cI = itemEntry.getValue();
				for (ContentFile artwork : files) {
					cI.addContentFile(artwork);
				}
				contentItemsTable.put(id, cI);
			}

			// Get all categories associated with the returned records
			cursor = db
					.rawQuery(
							"SELECT C.ContentItemId, CAT.Name FROM Category CAT JOIN CategoryContent CC ON CAT.CategoryId = CC.CategoryId JOIN ContentItem C ON C.ContentItemId = CC.ContentId JOIN ContentType CT on C.ContentTypeId = CT.ContentTypeID JOIN UserContent UC on UC.ContentItemId = C.ContentItemId WHERE C.ParentContentItemId=? AND UC.UserId=?",
							new String[] { parentContentItemId.toString(),
									this.getUserId(db).toString() });

			Long contentId;
			String category;
			// The category query is limited to items this user owns, but the item query is not, so
			// category rows for items missing from the table are skipped.
			if (cursor.moveToFirst()) {
				do {
					contentId = cursor.getLong(0);
					category = cursor.getString(1);
					cI = contentItemsTable.get(contentId);

					if (cI != null) {
						cI.addCategory(category);
						contentItemsTable.put(contentId, cI);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("ContentCache", "Error loading content by RootContentId", ex);
		} finally {
			// Close the database object
			if (db != null)
				db.close();
		}

		// Convert the hashtable to an array
		ContentItem[] items = new ContentItem[contentItemsTable.size()];

		// The do-while runs only on a non-empty table, because nextElement on an empty enumeration
		// would throw.
		if (contentItemsTable.size() > 0) {
			items = new ContentItem[contentItemsTable.size()];
			// Copy from hashtable to array
			Enumeration<ContentItem> list = contentItemsTable.elements();
			int counter = 0;
			do {
				items[counter] = list.nextElement();
				counter++;
			} while (list.hasMoreElements());
		}

		// Sort results if they are returned
		if (items.length > 0) {
			// Sorts case-insensitively by name, with null names placed first.
			Arrays.sort(items, new Comparator<ContentItem>() {
				public int compare(ContentItem lhs, ContentItem rhs) {
					try {
						if(lhs.getName() == null)
							return -1;
						else if(rhs.getName() == null)
							return 1;
						else
							return lhs.getName().compareToIgnoreCase(rhs.getName());
					} catch (Exception ex) {
						Log.d("ContentCache", "Error sorting content", ex);
						return 0;
					}
				}
			});
		}

		return items;
	}

	/**
	 * The three queries must share the same filter so that every file and category row points at
	 * an item already in the table. An unmatched row would fail on the null lookup and end in the
	 * catch.
	 */
	private ContentItem[] getContentItems(SQLiteDatabase db,
			String contentSql, String[] contentParameters, String filesSql,
			String[] filesParameters, String categorySql,
			String[] categoryParameters) {
		ContentItem[] items = null;
		// Prepare the hash table to store the content items
		Hashtable<Long, ContentItem> contentItemsTable = new Hashtable<Long, ContentItem>();
		// Get or create the content cache user
		this.getOrCreateContentCacheUser(null);
		SQLiteDatabase localDb = this.getReadableDatabase();
		try {
			// Load the content items
			Cursor cursor = localDb.rawQuery(contentSql, contentParameters);
			if (cursor.moveToFirst()) {
				ContentItem contentItem;
				do {
					contentItem = this.createContentItemFromCursor(cursor);
					contentItemsTable.put(contentItem.getContentId(),
							contentItem);
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Get all content files for the SelectionArgs
			ContentFile contentFile;
			cursor = localDb.rawQuery(filesSql, filesParameters);
			Hashtable<Long, ArrayList<ContentFile>> fileTable = new Hashtable<Long, ArrayList<ContentFile>>();
			ArrayList<ContentFile> files;
			if (cursor.moveToFirst()) {
				do {
					// Create the ContentFile object
					contentFile = this.createContentItemFileFromCursor(cursor);

					files = new ArrayList<ContentFile>();
					if (fileTable.containsKey(contentFile.getContentId()))
						files = fileTable.get(contentFile.getContentId());

					files.add(contentFile);
					fileTable.put(contentFile.getContentId(), files);
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Associate the files with their content
			Iterator<Map.Entry<Long, ArrayList<ContentFile>>> cfi = fileTable
					.entrySet().iterator();
			Map.Entry<Long, ArrayList<ContentFile>> f;
			Long id;
			ContentItem item;
			while (cfi.hasNext()) {
				f = cfi.next();
				id = f.getKey();
				files = f.getValue();

				// Get the content item from the hashtable
				item = contentItemsTable.get(id);
				// Replace the item array with the modified
				item.setFiles(files.toArray(new ContentFile[] {}));
				// Replace the modified content item in the hashtable
				contentItemsTable.put(id, item);
			}

			cursor = localDb.rawQuery(categorySql, categoryParameters);
			Long contentId;
			String category;
			if (cursor.moveToFirst()) {
				do {
					contentId = cursor.getLong(0);
					category = cursor.getString(1);
					item = contentItemsTable.get(contentId);
					item.addCategory(category);
				} while (cursor.moveToNext());
			}
			cursor.close();

			items = new ContentItem[contentItemsTable.size()];
			// Copy from hashtable to array
			Enumeration<ContentItem> list = contentItemsTable.elements();
			int counter = 0;
			do {
				items[counter] = list.nextElement();
				counter++;
			} while (list.hasMoreElements());
		} catch (Exception ex) {
			Log.d("ContentCache", "Error loading content by type", ex);
		} finally {
			// Close the database object
			if (localDb != null)
				localDb.close();
		}

		// Sort results if they are returned
		Arrays.sort(items, new Comparator<ContentItem>() {
			public int compare(ContentItem lhs, ContentItem rhs) {
				try {
					if(lhs.getName() == null)
						return -1;
					else if(rhs.getName() == null)
						return 1;
					else
						return lhs.getName().compareToIgnoreCase(rhs.getName());
				} catch (Exception ex) {
					Log.d("ContentCache", "Error sorting content", ex);
					return 0;
				}
			}
		});

		return items;
	}

	/**
	 * Gets the content items and files for items matching the specified
	 * contentType
	 * 
	 * @param contentType
	 *            name of the content type of the records to retrieve
	 * @return Array of {@link ContentItem} records matching the specified
	 *         contentType
	 */
	public ContentItem[] getContentByType(String contentType) {
		// The same contentType and user id are bound to all three queries, which keeps their
		// result sets aligned.
		return this.getContentItems(null, SELECT_CONTENT_ITEMS_BY_CONTENT_TYPE, new String[] { contentType, this.getUserId().toString() },
				SELECT_CONTENT_ITEMS_FILES_BY_CONTENT_TYPE,
				new String[] { contentType, this.getUserId().toString() },
				"SELECT C.ContentItemId, CAT.Name FROM Category CAT JOIN CategoryContent CC ON CAT.CategoryId = CC.CategoryId JOIN ContentItem C ON C.ContentItemId = CC.ContentId JOIN Store S on C.StoreId = S.StoreId JOIN ContentType CT on C.ContentTypeId = CT.ContentTypeID JOIN UserContent UC on UC.ContentItemId = C.ContentItemId WHERE CT.Name=? AND UC.UserId=?",
				new String[] { contentType, this.getUserId().toString() });
	}

	/**
	 * Removes a content item from the local content cache
	 * 
	 * @param contentId
	 *            The record id of the content item to remove
	 */
	public void removeContent(Long contentId) {
		SQLiteDatabase db = null;
		try {
			// Delete the UserContent reference for this user
			db = this.getWritableDatabase();
			// Only this user's link is removed first. The user is matched by name in SQL rather
			// than by the cached id.
			db.execSQL("DELETE FROM UserContent WHERE ContentItemId=? AND UserId=(SELECT UserId FROM User WHERE UserName=?)",
					new Object[] { contentId, userName });

			Cursor cursor = db.rawQuery(
					"SELECT COUNT(*) FROM UserContent WHERE ContentItemId=?",
					new String[] { contentId.toString() });

			Long count = null;
			if (cursor.moveToFirst()) {
				count = cursor.getLong(0);
				cursor.close();
				// Other users still own the item, so the shared rows are kept.
				if (count != null && count > 0) {
					return;
				}
			}
		} catch (Exception ex) {
			Log.d("ContentCache", "Error deleting content from the cache", ex);
		} finally {
			if (db != null)
				db.close();
		}

		// If no user is associated with this content item, delete the record
		db = null;
		try {
			db = this.getWritableDatabase();
			// Get and remove any child content items
			Cursor cursor = db
					.rawQuery(
							"SELECT CI.ContentItemId FROM ContentItem CI WHERE CI.ParentContentItemId=? AND CI.ContentItemId<>?",
							new String[] { contentId.toString(), contentId.toString() });
			Long cId;
			// Each child goes through removeContent, so it loses this user's link and is deleted
			// only if no other user still owns it.
			if (cursor.moveToFirst()) {
				do {
					cId = cursor.getLong(0);
					removeContent(cId);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("ContentCache", "Error deleting content from the cache", ex);
		} finally {
			if (db != null)
				db.close();
		}

		db = null;
		try {
			// Delete remaining references of the content item
			db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT CIF.FileId FROM ContentItemFile CIF WHERE CIF.ContentItemId=?",
					new String[] { contentId.toString() });

			Long fId;
			// Iterate through the file list and delete associated files
			if (cursor.moveToFirst()) {
				do {
					fId = cursor.getLong(0);
					// Deletes the File rows linked to this item and to no other cached item; the
					// ContentItem row is deleted after the loop.
					db.delete(FILE_TABLE, FILE_TABLE_ID + "=? AND " + FILE_TABLE_ID
							+ " NOT IN (SELECT CIF.FileId FROM ContentItemFile CIF JOIN ContentItem CI ON CI.ContentItemId = CIF.ContentItemId WHERE CI.ContentItemId<>?)",
							new String[] { fId.toString(), contentId.toString() });
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Delete the ContentItem record
			db.delete(CONTENT_ITEM_TABLE, "ContentItemId=?",
					new String[] { contentId.toString() });
		} catch (Exception ex) {
			Log.d("ContentCache", "Error deleting content from the cache", ex);
		} finally {
			if (db != null)
				db.close();
		}
	}

	public Integer getApiVersion() {
		// The value is cached after the first read. It defaults to 1 when the user has no row or no
		// value.
		if (this.apiVersion == null) {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				Cursor c = db.rawQuery("SELECT " + USER_TABLE_API_VERSION
						+ " FROM " + USER_TABLE + " WHERE UserName=?",
						new String[] { this.userName });
				if (c.moveToFirst()) {
					Integer apiVersion = c.isNull(0) ? null : c.getInt(0);
					this.apiVersion = apiVersion != null ? apiVersion : 1;
				} else {
					this.apiVersion = 1;
				}
				c.close();
			} catch (Exception ex) {
				// No error handling
			} finally {
				db.close();
			}
		}
		return this.apiVersion;
	}

	public void setApiVersion(Integer apiVersion) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Makes sure the user row exists before updating it by id.
		this.getOrCreateContentCacheUser(db);
		ContentValues values = new ContentValues();
		values.put(USER_TABLE_API_VERSION, apiVersion);
		db.update(USER_TABLE, values, USER_TABLE_ID + "=?",
				new String[] { this.getUserId().toString() });
		db.close();
	}

	/**
	 * Gets the notification token associated with the logged in user
	 * 
	 * @return Notification token associated with the logged in user
	 */
	public String getDeviceToken() {
		if (this.deviceToken == null) {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				Cursor c = db.rawQuery("SELECT DeviceToken FROM " + USER_TABLE
						+ " WHERE UserName=?", new String[] { this.userName });
				if (c.moveToFirst()) {
					// A NULL column, a user without a token, reads as null
					this.deviceToken = c.isNull(0) ? null : c.getString(0);
				}
				c.close();
			} catch (Exception ex) {
				// No error handling
			} finally {
				db.close();
			}
		}
		return this.deviceToken;
	}

	/**
	 * Sets the notification token for the logged in user
	 * 
	 * @param deviceToken
	 *            Receiver notification token
	 */
	public void setDeviceToken(String deviceToken) {
		SQLiteDatabase db = this.getWritableDatabase();
		this.getUserId(db);
		ContentValues values = new ContentValues();
		values.put("DeviceToken", deviceToken);
		db.update(USER_TABLE, values, USER_TABLE_ID + "=?",
				new String[] { this.getUserId().toString() });
		db.close();
	}

	/**
	 * Column indexes follow the select list of STUB_SELECT_CONTENT_ITEM. 0 to 13 are ContentItem
	 * columns, 14 to 16 are the joined Store, ContentType and Author names, and 17 is ChildCount.
	 * Adding or reordering a selected column means updating every index here.
	 */
	private ContentItem createContentItemFromCursor(Cursor c) {
		ContentItem item = new ContentItem();
		item.setContentId(c.getLong(0));
		item.setRootContentId(c.getLong(1));
		item.setStoreId(c.getInt(2));
		item.setContentTypeId(c.getInt(3));
		item.setName(c.getString(4));
		item.setRootPublisher(c.getString(5));
		item.setPublisher(c.getString(6));
		item.setAuthorId(c.getInt(7));
		Long date = c.getLong(8);
		// 0 stands for "no release date", mirroring insertContentItemInfo, so a release date
		// exactly at the epoch reads back as null.
		item.setReleaseDate(date == 0 ? null : new Date(date));
		item.setTrackNumber(c.getInt(9));
		item.setCdNumber(c.getInt(10));
		item.setDuration(c.getInt(11));
		item.setRating(c.getString(12));
		item.setRights(c.getString(13));
		item.setStore(c.getString(14));
		item.setContentType(c.getString(15));
		item.setAuthor(c.getString(16));
		item.setChildCount(c.getInt(17));
		return item;
	}

	/**
	 * Indexes follow STUB_SELECT_CONTENT_ITEM_FILES: 0 ContentItemId, 1 FileId, 2 Name, 3
	 * FileType, 4 FileRole, 5 Hash, 6 Size. CreationDate at index 7 is not read.
	 */
	private ContentFile createContentItemFileFromCursor(Cursor c) {
		ContentFile item = new ContentFile();
		item.setContentId(c.getLong(0));
		item.setFileId(c.getLong(1));
		item.setName(c.getString(2));
		item.setType(c.getString(3));
		item.setRole(c.getString(4));
		item.setLength(c.getInt(6));
		item.setMD5(c.getString(5));

		return item;
	}

	public void addDeviceEvent(DeviceEvent deviceEvent) {
		final String SELECT_DEVICE_EVENT_BY_ROWID =  "SELECT TimeStamp FROM DeviceEvents WHERE rowid = ?";

		SQLiteDatabase db = null;
		
		// When event logging is off, nothing is opened or written.
		if (!ZalnoTecApplication.getDeviceEventLoggingEnabled())
			return;

		try {
			db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			// UserName comes from the application, not from this cache's userName. getDeviceEvent
			// and removeDeviceEvent filter on the same application value.
			values.put("UserName", ZalnoTecApplication.getUserName());
			values.put("EventId", deviceEvent.getEventId()); 
			values.put("ContentItemId", deviceEvent.getContentItemId());
			Long rowId = db.insert("DeviceEvents", "UserName", values);
		
			int propertiesCount = 0;
			if (deviceEvent.getProperties() != null)
				propertiesCount = deviceEvent.getProperties().length; 
			// The timestamp comes from the column default rather than from this code, so it is
			// read back by rowid. Property rows then carry the exact stored text. Properties are
			// written only when the event row was actually inserted.
			if ((rowId != -1) && propertiesCount > 0) {
				// write properties
				// get timestamp for this entry
				Cursor cursor = db.rawQuery(
						SELECT_DEVICE_EVENT_BY_ROWID,
						new String[] { Long.toString(rowId) });
				
			   if (cursor.moveToFirst()) { 	
				   String timeStampDate = cursor.getString(0);
				   Log.d("addDeviceEvent","readback timestamp date is " + timeStampDate);
					for (int ii = 0; ii < propertiesCount; ii++ ) {
						values = new ContentValues();
						values.put("TimeStampText", timeStampDate);
						values.put("EventId", deviceEvent.getEventId());
						values.put("PropertyName", deviceEvent.getProperties()[ii].getName());
						values.put("PropertyValue", deviceEvent.getProperties()[ii].getValue());
						db.insert("DeviceEventProperties", "EventId", values);
						}
			   }
			   cursor.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
			Log.d("addDeviceEvent","Exception is " + ex.getMessage()); 
		} 
		finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}

	public DeviceEvent getDeviceEvent() {
		DeviceEvent deviceEvent = new DeviceEvent();
		final String SELECT_DEVICE_EVENTS_BY_USERNAME = "SELECT TimeStamp,UserName,EventId,ContentItemId FROM DeviceEvents WHERE UserName=?";
		final String SELECT_EVENT_PROPERTIES_BY_TIMESTAMP = "SELECT EventId, PropertyName, PropertyValue FROM DeviceEventProperties WHERE TimeStampText = ?";

		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(
					SELECT_DEVICE_EVENTS_BY_USERNAME,
					new String[] { ZalnoTecApplication.getUserName() });
			Log.d("getDeviceEvent","Event Count is " + cursor.getCount());
			
			Date dt; 
			String timeStampDate;
			// Only the first row is used, and the query has no ORDER BY, so which pending event
			// comes first is left to SQLite. With no rows, the returned DeviceEvent keeps its
			// defaults and gets no device token.
			if (cursor.moveToFirst()) {
				deviceEvent.setDeviceToken(ZalnoTecApplication.getDeviceToken());
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
						Locale.getDefault());
				timeStampDate =cursor.getString(0);
				Log.d ("getDeviceEvent","read date is " + timeStampDate);
			
				// The stored text is UTC from 'NOW' but is parsed in the default time zone. The
				// resulting Date only has to format back to the same text in removeDeviceEvent,
				// where it is used as a key.
				dt =sdf.parse(timeStampDate);
				Calendar t = new GregorianCalendar();
				t.setTime(dt);
				deviceEvent.setTimeStamp(t.getTime());
				deviceEvent.setEventId(cursor.getString(2));
				deviceEvent.setContentItemId(cursor.getLong(3));
			
				Cursor propertiesCursor = db.rawQuery(
						SELECT_EVENT_PROPERTIES_BY_TIMESTAMP,
						new String[] { timeStampDate });
				if (propertiesCursor.moveToFirst()) {
					Property[] properties = new Property[1];
					
						// Only the first property row is read
						Log.d("eventId read from Props",propertiesCursor.getString(0));
						Log.d("current eventid",deviceEvent.getEventId());
						// A property is attached only when its EventId equals the event's;
						// otherwise the event is returned with no properties set.
						if (propertiesCursor.getString(0).equals(deviceEvent.getEventId())) {
							properties[0] = new Property();
							properties[0].setName(propertiesCursor.getString(1));
							properties[0].setValue(propertiesCursor.getString(2));
							deviceEvent.setProperties(properties);
							Log.d("setting Property ", deviceEvent.getProperties()[0].getName() + " to " + deviceEvent.getProperties()[0].getValue()); 
						}
				}
				else {
					Log.d("getDeviceEvent-Properties","query returned no rows");
				}
				propertiesCursor.close();
			}
			else {
				Log.d("getDeviceEvent","query returned no rows"); 
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			Log.d("getDeviceEvent","exception is " + ex.getMessage()); 
			
			
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return deviceEvent;
	}

	public void removeDeviceEvent(DeviceEvent deviceEvent) {
		SQLiteDatabase db = null;
		final String SELECT_EVENT_PROPERTIES_BY_TIMESTAMPTEXT = "TimeStampText = ?";
		
		try {
			db = this.getWritableDatabase();
			// delete the device event properties
			final  String SELECT_DEVICE_EVENTS_BY_USERNAME_AND_TIMESTAMP = "UserName=? AND Timestamp=?";
			// The pattern matches the text written by STRFTIME('%Y-%m-%d %H:%M:%f'), e.g. seconds
			// 07.250 give "12:30:07.250". The Date came from getDeviceEvent parsing that same text
			// in the default time zone, so formatting it here in the same zone reproduces the
			// stored key exactly. If the pattern or the zone changes in only one of the two
			// methods, both deletes below match nothing.
			SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
					Locale.getDefault());
			Date dt = deviceEvent.getTimeStamp();
			String timeStampDate = sdf.format(dt); 
			Log.d("event.timestamp",timeStampDate);
			
			int propertyDeleteCount = db.delete (
					DEVICE_EVENT_PROPERTIES_TABLE,
					SELECT_EVENT_PROPERTIES_BY_TIMESTAMPTEXT,
					new String[] { timeStampDate });
			Log.d("removeDeviceEvent","deletedPropertyCount = " + Integer.toString(propertyDeleteCount));
			
			// Properties are deleted first, keyed by the same timestamp text that identifies the
			// event row.
			db.delete(DEVICE_EVENTS_TABLE,
					SELECT_DEVICE_EVENTS_BY_USERNAME_AND_TIMESTAMP,
					new String[] { ZalnoTecApplication.getUserName(), sdf.format(deviceEvent.getTimeStamp()) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			Log.d("removeDeviceEvent","Exception is " + ex.getMessage()); 
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}

	/**
	 * This is a process-wide flag shared by all instances. It reads as false until it is first
	 * set.
	 */
	public static Boolean getSendingDeviceEvents() {
		if (sendingDeviceEvents == null) 
			setSendingDeviceEvents(false);
		return sendingDeviceEvents;
	}
	
	public static void setSendingDeviceEvents(Boolean value) {
		sendingDeviceEvents = value;
	}
}
