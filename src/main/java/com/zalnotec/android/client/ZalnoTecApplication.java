package com.zalnotec.android.client;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalnotec.android.FolderMover;
import com.zalnotec.android.content.ContentCache;

import java.io.File;

/**
 * This class is used in place of the standard Application class in order to make the context and utility
 * functions available to the application.
 * 
 * Represents the application and provides available properties at a high level
 * 
 */
public class ZalnoTecApplication extends Application {

	//Make the context available as a singleton
	private static ZalnoTecApplication instance;
	/**
	 * Held only in memory, so it goes back to false whenever the process starts again; it is never
	 * saved to preferences.
	 */
	private static boolean performApiMigration=false;
	/**
	 * The API version this build targets. getApiVersion instead reports the version stored in the
	 * content cache for the current user.
	 */
	private static int applicationApiVersion=2;

	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	public static Context getContext() {
		// This is null until onCreate has run, so every static getter here depends on the
		// application having been created.
		return instance;
	}

	/**
	 * Returns the API user name; basically the name of the client application to the API
	 * @return
	 */
	public static String getApiUserName(){
		return getContext().getString(R.string.api_user_name);
	}
	
	/**
	 * Returns the API password; basically a shared secret allowing authentication of an application to the API
	 * @return
	 */
	public static String getApiPassword(){
		return getContext().getString(R.string.api_password);
	}
	
	/**
	 * Returns the stored user name, or NULL if there is none.
	 * @return
	 */
	public static String getUserName(){
		// All user and device settings share this one private preferences file, and each missing
		// key reads as null.
		SharedPreferences userCredentialsPreferences =  getContext().getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", MODE_PRIVATE);
		return userCredentialsPreferences.getString("USER_NAME", null);
	}
	
	/**
	 * Returns the purchase record token associated with the current authenticated user, or NULL if not authenticated or no current user.
	 * @return String
	 */
	public static String getUserToken(){
		SharedPreferences userCredentialsPreferences =  getContext().getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", MODE_PRIVATE);
		return userCredentialsPreferences.getString("USER_TOKEN", null);
	}
		
	/**
	 * Returns the password for the current authenticated user or NULL if not authenticated or no current user.
	 * @return
	 */
	public static String getPassword(){
		SharedPreferences userCredentialsPreferences =  getContext().getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", MODE_PRIVATE);
		return userCredentialsPreferences.getString("PASSWORD", null);
	}
	
	/**
	 * Returns the device token associated with this device for the current authenticated user, or NULL if not authenticated or no current user.
	 * @return
	 */
	public static String getDeviceToken(){
		
		SharedPreferences userCredentialsPreferences =  getContext().getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", MODE_PRIVATE);
		String deviceToken=userCredentialsPreferences.getString("DEVICE_TOKEN", null);
		
		// An older build kept the token in preferences. Copy it into the content cache before
		// removing the key so the token is not lost. Removing it means the copy happens only once.
		if(deviceToken!=null){
			//This is an old setting, so migrate it to the content cache
			setDeviceToken(deviceToken);
			SharedPreferences.Editor editor = userCredentialsPreferences.edit();
			editor.remove("DEVICE_TOKEN");
			editor.apply();
		}
		
		// The content cache is opened for the stored user name, which may be null when no user is
		// signed in.
		ContentCache contentCache = new ContentCache(getContext(),getUserName());
		return contentCache.getDeviceToken();
	}
	
	/**
	 * Returns the API version that the data for this account/device was last retrieved from
	 * @return int
	 */
	public static int getApiVersion(){
		
		String userName=ZalnoTecApplication.getUserName();
		ContentCache contentCache = new ContentCache(getContext(),userName);
		return contentCache.getApiVersion();		
	}
	
	/**
	 * Returns the application's intended API version
	 * @return int
	 */
	public static int getApplicationApiVersion(){
		return applicationApiVersion;
	}
	
	/**
	 * Returns the API platform name of this application
	 * @return
	 */
	public static String  getApiPlatform(){
		return getContext().getString(R.string.api_platform);
	}
	
	/**
	 * Returns whether or not device event logging is enabled in the application
	 * @return
	 */
	public static boolean getDeviceEventLoggingEnabled(){
		return getContext().getResources().getBoolean(R.bool.device_event_logging_enabled);		
	}
	
	/**
	 * Returns whether or not help slides are enabled in the application
	 * @return
	 */
	public static boolean getHelpEnabled(){
		return getContext().getResources().getBoolean(R.bool.help_slides_enabled);	
	}
	
	/**
	 * Returns whether or not streaming content is enabled in the application
	 * @return
	 */
	public static boolean getStreamingEnabled(){
		return getContext().getResources().getBoolean(R.bool.menu_item_stream_content_visible);	
	}
	
	/**
	 * Sets the device token for the current user in the content cache
	 * @param token
	 */
	 @SuppressLint("NewApi")
	public static void setDeviceToken(String token){
		 
		ContentCache contentCache = new ContentCache(getContext(),getUserName());
		contentCache.setDeviceToken(token);
	}
	 
	 public static boolean setUseExternalStorage(boolean useExternal, Context context){
		SharedPreferences userDeviceSettings = getContext().getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", MODE_PRIVATE);
		SharedPreferences.Editor userDeviceSettingsEditor = userDeviceSettings.edit();
		String oldPath;
		String newPath;
		// For example, true moves files from getFilesDir to getExternalFilesDir(null).
		if(useExternal){
			oldPath = getContext().getFilesDir().getPath();
			newPath= getContext().getExternalFilesDir(null).getPath();
		} else {
			oldPath = getContext().getExternalFilesDir(null).getPath();
			newPath = getContext().getFilesDir().getPath();
		}
		 
		// The total counts only the direct entries of the old store.
		Long filesSize=Long.valueOf(0);
		File oldStore= new File(oldPath);

		for (File file : oldStore.listFiles()) {
			filesSize=filesSize+file.length();
		}
	    File newStore = new File(newPath);
	    Long newStoreSpace=newStore.getFreeSpace();
	    
	    // Nothing is moved when the target has less free space than that total.
	    if(newStoreSpace<filesSize) return false; // no space to move to new store!
	    
	    // Saved only once the move fits, so a refusal leaves the setting as it was.
	    userDeviceSettingsEditor.putBoolean("USE_EXTERNAL_STORAGE", useExternal);
	    userDeviceSettingsEditor.apply();
	    FolderMover mover = new FolderMover(getContext());
	    // Returns true once the move has been handed to FolderMover.
	    mover.MoveFolder(oldPath,newPath, context);
	    
	    return true;
	 }
	 
	public static boolean getUseExternalStorage(){
		
		SharedPreferences userCredentialsPreferences =  getContext().getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", MODE_PRIVATE);
		return userCredentialsPreferences.getBoolean("USE_EXTERNAL_STORAGE", false);
	}

	/**
	 * Returns whether or not the API migration should be performed during sync
	 * @return the performApiMigration
	 */
	public static boolean getPerformApiMigration() {
		return performApiMigration;
	}

	/**
	 * Sets whether or not the API migration should be performed during sync
	 * @param shouldPerform whether the API migration should be performed
	 */
	public static void setPerformApiMigration(boolean shouldPerform) {
		performApiMigration = shouldPerform;
	}
	
	 @Override
	 public void onCreate() {
		super.onCreate();
		// The instance is set after super.onCreate. The static accessors must not be used before
		// this point.
		instance = this;
	 }
	 
	 public static String getFileServiceUrl()
	 {
		 return instance.getString(R.string.url_service_file);
	 }
	 
	 public static String getDeviceServiceUrl()
	 {
		 return instance.getString(R.string.url_service_device);
	 }

	 public static String getConsumerDevicesRootUrl()
	 {
		 return instance.getString(R.string.url_service_consumer_devices);
	 }

	 public static String getDrmServiceUrl()
	 {
		 return instance.getString(R.string.url_service_drm);
	 }
	 
	 public static String getWidevinePortal()
	 {
		 return instance.getString(R.string.widevine_portal);
	 }
	 
	 public static String getWidevineEmmUri()
	 {
		 return instance.getString(R.string.url_service_widevine_getemms);
	 }
	 
	 public static String getPortalRootUrl()
	 {
		 return instance.getString(R.string.url_portal);
	 }
	 
}
