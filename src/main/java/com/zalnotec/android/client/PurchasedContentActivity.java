/*
 * Main screen that lists purchased content as an expandable list of stores, each with its content
 * types beneath it. onStart sends the user to login first; the login result leads either to a sync
 * activity or straight to showContent, and a sync result also ends in showContent. showContent
 * groups the cached content once, restores the user's saved playlist once and fills the list.
 * Tapping a content type opens ContentTypeActivity for it. The loginAttempted, syncAttempted,
 * playlistLoaded and playlistPreserved flags carry this progress across recreation through the
 * saved instance state. The current playlist is serialized to a per-user file on logout and when
 * the activity finishes, and read back on the next showContent.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.zalnotec.android.ActivityRequestCode;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PurchasedContentActivity extends BaseRtmServiceActivity implements ExpandableListView.OnChildClickListener
{
	/**
	 * Bundle keys for the four progress flags, written in onSaveInstanceState and read in
	 * onRestoreInstanceState.
	 */
	private static final String SYNC_ATTEMPTED = "sync_attempted";
	private static final String LOGIN_ATTEMPTED = "login_attempted";
	private static final String PLAYLIST_LOADED = "playlist loaded";
	private static final String PLAYLIST_PRESERVED = "playlist preserved";
	
	/**
	 * generateMaps rebuilds the grouping only while this is false; unlike the other flags, it is
	 * not kept in the saved state.
	 */
	private Boolean mapIsGenerated = false;
	private Boolean loginAttempted = false;
	private Boolean syncAttempted = false;
	private Boolean playlistLoaded = false;
	private Boolean playlistPreserved = false;
	/**
	 * Group i of the list is stores[i] and its children are contentTypes[i]; generateMaps replaces
	 * both.
	 */
	private String[] stores = new String[0];
	private String[][] contentTypes = new String[0][0];
	/**
	 * Filled by generateMaps with one row per content type, each holding that type's items.
	 */
	private ContentItem[][] contentItems = new ContentItem[0][0];
	
	/**
	 * Display order of the known stores in the list.
	 */
	private static final String[] StoreOrder = new String[]{ "Music", "Videos", "Books" };
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The system calls onRestoreInstanceState only after onStart, so the flags are also
        // restored here for onStart to see; the later system call rereads the same bundle.
        onRestoreInstanceState(savedInstanceState);
        setContentView(R.layout.activity_purchased_content);
    }
	 
    @Override
    protected void onStart() 
    {
        // On a first launch with help on, only the getting-started help is shown, and login is not
        // started on this pass.
        if(isFirstApplicationLaunch() && helpEnabled())
        {
        	Context context = getBaseContext();
        	Log.d("first launch", "is app's first launch");
        	Intent helpTopicIntent = new Intent(this, HelpTopicActivity.class);
        	helpTopicIntent.putExtra("HELP_TOPIC_ID", "getting_started");
        	// The intent is started from the base context rather than from this activity, and a
        	// non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        	helpTopicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(helpTopicIntent);
        }
        else if(!loginAttempted)
        {	
        	// Only until a login result has come back; onActivityResult sets loginAttempted for
        	// every result except cancel.
        	Intent loginIntent = new Intent(this, LoginActivity.class);
        	startActivityForResult(loginIntent, ActivityRequestCode.LOGIN.intValue());
        }
        else if(syncAttempted)
        {
        	// Reached when the activity returns to view after login and sync; the list gets a new
        	// adapter each time.
        	showContent();
        }
        
        super.onStart();
    }
    
    /**
     * Reads the application-wide help setting on each call.
     */
    private boolean helpEnabled()
    {
		boolean enabled = false;
		
		if(ZalnoTecApplication.getHelpEnabled())
		{
			Log.d("helpEnabled", "true returned");
			enabled = true;
		}
		
    	return enabled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	// Null on a fresh start, when every flag keeps its false default.
    	if(savedInstanceState != null)
    	{
    		loginAttempted = savedInstanceState.getBoolean(LOGIN_ATTEMPTED, false);
    		syncAttempted = savedInstanceState.getBoolean(SYNC_ATTEMPTED, false);
    		playlistLoaded = savedInstanceState.getBoolean(PLAYLIST_LOADED, false);
    		playlistPreserved = savedInstanceState.getBoolean(PLAYLIST_PRESERVED, false);
    		
    		super.onRestoreInstanceState(savedInstanceState);
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
    	// Only when the activity is really ending, not when it is recreated for a configuration
    	// change, so the playlist and player survive recreation.
    	if(isFinishing())
    	{
	    	// Preserving must come before clearing; in the reverse order an empty playlist would
	    	// be seen and the saved file deleted.
	    	preservePlaylist();
	    	PlaylistController.getInstance().clearCurrentPlaylist();
	    	MediaPlayerController.getInstance().terminateAllActivity();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	outState.putBoolean(LOGIN_ATTEMPTED, loginAttempted);
    	outState.putBoolean(SYNC_ATTEMPTED, syncAttempted);
    	outState.putBoolean(PLAYLIST_LOADED, playlistLoaded);
    	outState.putBoolean(PLAYLIST_PRESERVED, playlistPreserved);
    	
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if(item.getItemId() == R.id.main_menu_item_logout)
    	{
    		Toast.makeText(this.getBaseContext(), "Logout clicked", Toast.LENGTH_SHORT).show();
    		// Cleared so that preservePlaylist writes the file again even if it already ran in
    		// this instance.
    		playlistPreserved = false;
    		preservePlaylist();
	    	PlaylistController.getInstance().clearCurrentPlaylist();
	    	MediaPlayerController.getInstance().terminateAllActivity();
    		// The new instance starts with every flag false, so it has no login recorded.
    		finish();
    		startActivity( new Intent(this, PurchasedContentActivity.class));
    	}
    	else if(item.getItemId() == R.id.main_menu_item_change_password)
    	{
    		Toast.makeText(this.getBaseContext(), "Change password clicked", Toast.LENGTH_SHORT).show();
    	}
    	else if(item.getItemId() == R.id.main_menu_item_preferences)
    	{
    		Intent intent = new Intent(this, SettingsActivity.class);
    		// Uses the sync request code, so returning from settings runs onSyncSuccess and
    		// rebuilds the list.
    		startActivityForResult(intent, ActivityRequestCode.SYNC.intValue());
    		Toast.makeText(this.getBaseContext(), "Preferences clicked", Toast.LENGTH_SHORT).show();
    	}
    	else if(item.getItemId() == R.id.main_menu_item_sync)
    	{
    		Toast.makeText(this.getBaseContext(), "Sync clicked", Toast.LENGTH_SHORT).show();
    		beginFullSync();
    	}
    	else if(item.getItemId() == R.id.main_menu_item_help)
    	{
    		if(helpEnabled())
    		{
    			Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                Log.d("onOptionsItemSelected", "helpEnabled is true");
    		}
    	}
    	else if(item.getItemId() == R.id.main_menu_item_webstore)
    	{
      		String url = getString(R.string.url_webstore);
      		Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
    		startActivity(i);
    	}
    	else if(item.getItemId() == R.id.main_menu_item_about)
    	{
    		try 
    		{
				String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				String appName = getString(R.string.app_name);
				Toast.makeText(getBaseContext(), appName + " - Version " + appVersion,Toast.LENGTH_LONG).show();
			} 
    		catch (PackageManager.NameNotFoundException e) 
    		{
				e.printStackTrace();
			}
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	super.onActivityResult(requestCode, resultCode, data);
    	// For login results, cancel ends this activity and any other result records the attempt.
    	// Only RESULT_OK with HAS_DATA_ACCESS true goes on to a sync; every other case shows the
    	// cached content at once.
    	if(requestCode == ActivityRequestCode.LOGIN.intValue())
    	{
    		if(resultCode == RESULT_CANCELED)
    		{
    			finish();
    		}
    		else
    		{
    			onLoginAttempted();
    			if(resultCode == RESULT_OK)
	    		{
	    			// An OK result must carry extras, since they are read without a null check.
	    			Bundle extras = data.getExtras();
	    			if(extras.getBoolean("HAS_DATA_ACCESS"))
	    			{
	    				Log.d("sync", "started");
	    				beginSync();
	    			}
	    			else
	    			{
	    				showContent();
	    			}
	    		}
	    		else
	    		{
	    			showContent();
	    		}
    		}
    	}
    	else if(requestCode == ActivityRequestCode.SYNC.intValue())
    	{
    		// Any result from the sync or settings activity, cancel included, is handled as a
    		// successful sync.
    		onSyncSuccess();
    	}
	}
    
    /**
     * Begins a sync operation.
     */
    private void beginSync()
    {
    	Intent syncIntent = new Intent(this, SyncActivity.class);
    	startActivityForResult(syncIntent, ActivityRequestCode.SYNC.intValue());
    }
    
    /**
     * Begins a full sync operation.
     */
    private void beginFullSync()
    {
    	Intent syncIntent = new Intent(this, SyncActivity.class);
    	// The only difference from beginSync is this extra.
    	syncIntent.putExtra("PERFORM_FULL_SYNC", true);
    	startActivityForResult(syncIntent, ActivityRequestCode.SYNC.intValue());
    }
    
    private void onLoginAttempted()
    {
    	loginAttempted = true;
    }
    
    /**
     * Called when a sync operation is successful.  Local content will be displayed
     * after this occurs. 
     */
    private void onSyncSuccess()
    {
    	syncAttempted = true;
    	showContent();
    }
	 
    /**
     * Called when local content is ready to be displayed.
     */
    private void showContent()
    {
    	// The maps come first so that stores and contentTypes are ready for the adapter, and the
    	// playlist restore runs before the list is attached.
    	generateMaps();
    	loadPreservedPlaylist();
    	
    	ExpandableListView storeMapView = (ExpandableListView)findViewById(R.id.purchased_content_list_view);
    	storeMapView.setOnChildClickListener(this);
    	// The adapter gets only the store names and the content types; contentItems is not passed.
    	storeMapView.setAdapter(new StoreContentTypeViewAdapter(this.getBaseContext(), stores, contentTypes));
    }
    
    /**
     * When the user last logged out, if a playlist was still in existence it was preserved
     * so that the user could resume listening.
     * 
     * This method searches for a preserved playlist file, loads the playlist object, sets the playlist 
     * in the both the PlaylistController and the MediaPlayerController, and commands the MediaPlayerController
     * to preload the first item in the playlist so that it is ready to play.
     */
    private void loadPreservedPlaylist()
    {
    	// Runs once per instance and saved state. The flag is set at the end even when nothing was
    	// read, so a failed load is not retried.
    	if(!playlistLoaded)
    	{
    		String playlistPath = null;
        	String userName = ZalnoTecApplication.getUserName();
        	userName = userName.replace('@', '-');
        	
        	
        	Context context = this.getBaseContext(); 
    		// Same path as in preservePlaylist: the files dir, then the user name with '@'
    		// replaced by '-', then ".plist", so user@host gives user-host.plist.
    		playlistPath = context.getFilesDir().getPath() + '/' + userName + ".plist";
    		File srcFile = new File(playlistPath);
    		
    		Playlist playlist = null;
    		
    		if(srcFile.exists())
    		{
    			FileInputStream is_playlist = null;
    			try 
    			{
    				is_playlist = new FileInputStream(srcFile);
    			} catch (FileNotFoundException e) 
    			{
    				e.printStackTrace();
    			}
    			if(is_playlist != null)
    			{
    				ObjectInputStream ois_playlist;
    				try 
    				{
    					ois_playlist = new ObjectInputStream(is_playlist);
    					try 
    					{
    						// A read error is only logged and leaves the controller's playlist as
    						// it was.
    						playlist = (Playlist) ois_playlist.readObject();
    						PlaylistController.getInstance().setCurrentPlaylist(playlist);
    					} catch (ClassNotFoundException e) 
    					{
    						e.printStackTrace();
    					}
    				} 
    				catch (StreamCorruptedException e) 
    				{
    					e.printStackTrace();
    				} catch (IOException e) 
    				{
    					e.printStackTrace();
    				}
    				finally
    				{
    					// Only the file holds a resource; the object stream over it has none of its own.
    					try 
    					{
    						is_playlist.close();
    					} catch (IOException e) 
    					{
    						e.printStackTrace();
    					}
    				}
    		        
    		        // Tests the controller's current playlist, which is the one just read only
    		        // when readObject succeeded.
    		        if(PlaylistController.getInstance().getCurrentPlaylist().getItemCount() > 0)
        	        {
        	        	MediaPlayerController.getInstance().setPlaylist(playlist);
    	           	 	MediaPlayerController.getInstance().setPreloadItemOnly(true);
    	           	 	
    	           	 	// Only the first item's first deliverable file is handed to the player.
    	           	 	ContentItem firstItem = PlaylistController.getInstance().getCurrentPlaylist().getItems()[0];
    	           	 	
    	           	 	ContentFile[] files = firstItem.getDeliverableFiles(false);
    	           	 	if(files != null && files.length > 0)
    	           	 	{
    	           	 		ContentFile firstFile = files[0];
    	           	 		
    	           	 		ContentFileRepository contentFileRepository = new ContentFileRepository(context);
    	           	 		// Local path of that file in the content repository, built from its id
    	           	 		// and name.
    	           	 		File filePath = contentFileRepository.getFile(firstFile.getFileId(), firstFile.getName());
    	           	 		
    	           	 		MediaPlayerController.getInstance().playItem
    	           	 		(
    	           	 			firstItem, 
    	           	 			filePath.getPath(), 
    	           	 			firstFile.getType(), 
    	           	 			firstFile.getFileId(), 
    	           	 			null, 
    	           	 			true, 
    	           	 			PlayMode.Offline
    	           	 		);
    	           	 	}
        	        }
    			}
    		}
    		
    		playlistLoaded = true;	
    	}
    }
    
    /**
     * Builds a set of hierarchical maps used to populate our ExpandableList view.
     * The key value in the top level is the store name.  At level two the keys are
     * content types within that store.  The final level of stores is an items map. 
     * The key values are the content types, and the values are all content items within
     * each content type.
     */
    private void generateMaps()
    {
    	// Worked order: cached items from the stores Books, Music, Music first place Books at 0.
    	// Music then goes in front of it, because Music's StoreOrder index 0 is below the 2 of
    	// Books, which gives Music, Books.
    	if(!mapIsGenerated)
    	{
    		Log.d("PurchasedContentActivity", "generating maps");
    		
    		ContentCache contentCache = new ContentCache(this.getBaseContext(), getUserName());
    		ContentItem[] contentItems = contentCache.getContent();
    		
    		ArrayList<String> stores = new ArrayList<String>();
    		Hashtable<String, ArrayList<String>> storeMap = new Hashtable<String, ArrayList<String>>();
    		Hashtable<String, ArrayList<ContentItem>> itemsMap = new Hashtable<String, ArrayList<ContentItem>>();
    		
    		for(int contentItemIndex = 0; contentItemIndex < contentItems.length; contentItemIndex++)
    		{
    			ContentItem item = contentItems[contentItemIndex];
    			
    			String itemStore = item.getStore();
    			String itemContentType = item.getContentType();
    			
    			// Fresh lists for each item; they are kept only when the store or the content type
    			// is new.
    			ArrayList<String> contentTypes = new ArrayList<String>(StoreOrder.length);
    			ArrayList<ContentItem> itemsInContentType = new ArrayList<ContentItem>();
    			
    			if(!stores.contains(itemStore))
				{
					// Goes after the stores that come before it in StoreOrder. A store that
					// StoreOrder doesn't list (indexOf -1) goes first.
					List<String> order = Arrays.asList(StoreOrder);
					int index = 0;
					while(index < stores.size() && order.indexOf(stores.get(index)) < order.indexOf(itemStore))
					{
						index++;
					}
					stores.add(index, itemStore);
					// Kept at once, so the store's next item finds its list even when this
					// item's type is not displayable.
					storeMap.put(itemStore, contentTypes);
				}
    			else
    			{
    				contentTypes = storeMap.get(itemStore);
    			}
    			
    			if(InterfaceHelper.getIsDisplayableContentType(itemContentType))
    			{
	    			// itemsMap is keyed by content type alone, so a type shared by two stores
	    			// collects both stores' items in one list, while each store's list still names
	    			// the type.
	    			if(!contentTypes.contains(itemContentType))
	    			{
	    				storeMap.put(itemStore, contentTypes);
	    				contentTypes.add(itemContentType);
	    				itemsMap.put(itemContentType, itemsInContentType);
	    			}
	    			
	    			// Appends to the type's list, whether it was just created or already existed.
	    			itemsInContentType  = itemsMap.get(itemContentType);
	    			itemsInContentType.add(item);
	    			itemsMap.put(itemContentType, itemsInContentType);
    			}
    		}
    		
    		this.stores = stores.toArray(new String[0]);
    		// Rows line up with this.stores by index. A store with no displayable content type
    		// gets an empty row.
    		this.contentTypes = new String[stores.size()][];
    		
    		// Every store in this.stores has an entry in storeMap, so each key below is found and
    		// every row is set.
    		Iterator<Map.Entry<String, ArrayList<String>>> storeMapIterator = storeMap.entrySet().iterator();
    		while(storeMapIterator.hasNext())
    		{
    			Map.Entry<String, ArrayList<String>> storeMapEntry = storeMapIterator.next();
    			String storeKey = storeMapEntry.getKey();
    			
    			int storeMapIndex = 0;
    			for(int i=0; i<this.stores.length; i++)
    			{
    				if(this.stores[i].equals(storeKey))
    				{
    					storeMapIndex = i;
    					break;
    				}
    			}
    			
    			ArrayList<String> storeMapValue = storeMapEntry.getValue();
    			String[] value = storeMapValue.toArray(new String[0]);
    			this.contentTypes[storeMapIndex] = value;
    		}
    		
    		// Rows follow Hashtable iteration order, which matches neither stores nor
    		// contentTypes, so a row's index does not tell which type it holds.
    		int itemsMapIndex = 0;
    		Iterator<Map.Entry<String, ArrayList<ContentItem>>> itemsMapIterator = itemsMap.entrySet().iterator();
    		this.contentItems = new ContentItem[itemsMap.size()][];
    		while(itemsMapIterator.hasNext())
    		{
    			Map.Entry<String, ArrayList<ContentItem>> itemsMapEntry = itemsMapIterator.next();

    			ArrayList<ContentItem> itemsMapValue = itemsMapEntry.getValue();
    			ContentItem[] value = itemsMapValue.toArray(new ContentItem[0]);
    			this.contentItems[itemsMapIndex] = value;
    			
    			itemsMapIndex++;
    		}
    	}
    }

	/**
	 * groupPosition and childPosition index contentTypes as it was given to the adapter, so the
	 * child's content type name is passed on as the ContentType extra. Returning true marks the
	 * click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
	{
		Intent contentTypeIntent = new Intent(this, ContentTypeActivity.class);
		contentTypeIntent.putExtra("ContentType", this.contentTypes[groupPosition][childPosition]);
		startActivityForResult(contentTypeIntent, ActivityRequestCode.CONTENT_TYPE.intValue());
		
		return true;
	}
	
	/**
	 * When the user decides to log out, we preserve the current playlist.
	 * We save it uniquely so that it can be reloaded when that user logs back in.
	 */
	private void preservePlaylist()
	{
		// Writes at most once until playlistPreserved is cleared, as logout does. With no user
		// name, nothing is written and the flag stays false.
		if(!playlistPreserved)
    	{
			String userName = ZalnoTecApplication.getUserName();
			
			if(userName != null)
			{
		    	String playlistPath = null;
		    	userName = userName.replace('@', '-');
		    	
		    	Context context = this.getBaseContext(); 
		    	playlistPath = context.getFilesDir().getPath() + '/' + userName + ".plist";
				Playlist playlist = PlaylistController.getInstance().getCurrentPlaylist();
				
				// An empty playlist deletes any earlier file, so this user's next login restores
				// nothing.
				if(playlist.getItemCount() > 0) 
				{
					FileOutputStream os_playlist = null;
					try 
					{
						// Opening the stream truncates any existing file for this user.
						os_playlist = new FileOutputStream(playlistPath);							
					} catch (FileNotFoundException e) 
					{
						e.printStackTrace();
					}
					
					if(os_playlist != null)
					{
						ObjectOutputStream oos_playlist;
						try 
						{
							oos_playlist = new ObjectOutputStream(os_playlist);
							oos_playlist.writeObject(playlist);
						} catch (IOException e) 
						{
							e.printStackTrace();
						}
						finally
						{
							// Only the file holds a resource; writeObject has already passed all its
							// bytes on to it.
							try 
							{
								os_playlist.close();
							} catch (IOException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}
				else
				{
					File playlistFile = new File(playlistPath);
					if(playlistFile.exists())
					{
						playlistFile.delete();
					}
				}
				
				// Set even if the write failed, so no new write is tried until the flag is reset.
				playlistPreserved = true;
			}
    	}
	}
}
