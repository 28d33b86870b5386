package com.zalnotec.android.client;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalnotec.android.portal.consumerdevices.ConsumerDevicesClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each MSG_DOWNLOAD_ITEM is downloaded inside handleMessage, on the service's own download thread
 * rather than the main thread, so later messages wait until the current download returns.
 */
public class DownloaderFullService extends Service {
   		private NotificationManager mNotificationManager;
	    private Handler handler = new Handler();
	    /**
	     * All downloads share this ID and the "downloadProgress" tag, so each update replaces the
	     * single progress notification.
	     */
	    private static Integer downloadProgressNotificationID = 63999;
	    private Long fileId;
	    private String extension;
	    private Long fileLength;
	    private String outputPath;
	    private String itemName;
	    /**
	     * Static, so shared across service instances. An entry is removed the first time it is
	     * matched, so one request cancels one download.
	     */
	    private static ArrayList<Long> CancellationRequestFileIdList = new ArrayList<Long>();
	    
	    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
	    static final int MSG_REGISTER_CLIENT = 1;
	    static final int MSG_UNREGISTER_CLIENT = 2;
	    static final int MSG_DOWNLOAD_ITEM = 3;
	    // Runs the IncomingHandler, so network I/O stays off the main thread.
	    HandlerThread downloadThread;
	    Messenger mMessenger;
	    
	    // Binder given to clients
	    private final IBinder mBinder = new DownloaderBinder();
	    	    
	    // Binder class to allow for binding to the service from the calling activities
	    public class DownloaderBinder extends Binder {
	    	DownloaderFullService getService() {
	            // Return this instance of DownloaderFullService so clients can call public methods
	            return DownloaderFullService.this;
	        }
	    }
	    
	    @SuppressLint("HandlerLeak")
	    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
	        IncomingHandler(Looper looper) {
	            super(looper);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) 
	            {
		            case MSG_REGISTER_CLIENT:
		                mClients.add(msg.replyTo);
		                break;
		            case MSG_UNREGISTER_CLIENT:
		                mClients.remove(msg.replyTo);
		                break;
		            case MSG_DOWNLOAD_ITEM:
	                	// Grab the parameters we need to get the file.
	                	Bundle msgData = msg.getData();
	                	fileId = msgData.getLong("fileId");
	                	extension = msgData.getString("extension");
	                	// getLong gives 0 for a missing key. With fileLength 0, the percentage
	                	// formats as "Infinity" or "NaN".
	                	fileLength = msgData.getLong("fileLength");
	                	outputPath = msgData.getString("outputPath");
	                	userName = msgData.getString("userName");
	                	password = msgData.getString("password");
	                	itemName = msgData.getString("itemName");
	                	
		            	downloadFile(fileId, extension,	fileLength,	outputPath);
		            	break;
	                default:
	                    super.handleMessage(msg);
	            }
	        }
	    }
	    
	    @Override
	    public void onCreate() {
	    	mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        	// Shows a placeholder notification before any download starts.
        	showProgressNotification("nothing", "0");
	    	downloadThread = new HandlerThread("DownloaderFullService");
	    	downloadThread.start();
	    	mMessenger = new Messenger(new IncomingHandler(downloadThread.getLooper()));
	    	super.onCreate();
	    }

	    @Override
	    public void onDestroy() {
	    	// Messages already sent are still handled before the thread ends.
	    	downloadThread.quitSafely();
	    	super.onDestroy();
	    }
	    
	    @Override
	    public IBinder onBind(Intent intent) {
	        return mBinder;
	    }
	    private String userName ;
	    private String password ;
	    private void showProgressNotification(String itemName, String percentageDownloaded)
		{		
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setContentTitle(getResources().getString(R.string.Media_Downloader))
			        .setStyle(new NotificationCompat.BigTextStyle()
			        .bigText("Downloading item - " + itemName + " , " + percentageDownloaded + " % complete"))
			        .setOngoing(true)
			        .setContentText(itemName + " " + percentageDownloaded + " %")
			        .setSmallIcon(R.drawable.download_notification_icon);
			mNotificationManager.notify("downloadProgress", downloadProgressNotificationID, mBuilder.build());
		}
		    
		private String downloadFile(final Long fileId, String extension, final Long fileLength, String outputPath) {
	    	// A cancel or SocketException makes this "Cancelled", any other failure "Failed".
	    	String result = "Downloaded";
	    	InputStream is = null;
	        FileOutputStream output = null;
	        String outputPathTemp = null;
	        final NotificationManager mNotificationManager  = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
	        	    	
			try {
				ConsumerDevicesClient con = new ConsumerDevicesClient(getBaseContext(), ZalnoTecApplication.getConsumerDevicesRootUrl(), userName, password);
				is = con.download(fileId) ;		
				// Data goes to outputPath + ".tmp" and is renamed only after a full, uncancelled
				// read, so outputPath never holds a partial file.
				outputPathTemp = outputPath + ".tmp";
				output = new FileOutputStream(outputPathTemp);
				
	        	byte data[] = new byte[1024*1024];
				
	        	Double total = 0.0d;
				// The first read happens before the loop, so an empty stream writes nothing and the
				// while condition tests the count of the read made at the end of each pass.
				int count = is.read(data);
				boolean cancelled = false;

				while(count != -1) {
					// Cancellation is checked once per chunk of up to 1 MiB, so a cancel takes
					// effect at the next chunk boundary.
					if(!shouldCancelDownload(fileId,extension))
					{
						
						total += count;
						output.write(data, 0, count);				
						
						Intent intent = new Intent("DownloadProgressMessage");
				        // add data to the Intent
				        intent.putExtra("fileId", fileId);
				        intent.putExtra("fileLength", fileLength);
				        intent.putExtra("total", total);
				        intent.putExtra("extension", extension);
				        
			        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
			        	// Locale.US keeps '.' as the decimal separator. Example: total 524288 of
			        	// fileLength 2097152 gives "25.00".
			        	String percentageDownloaded = String.format(Locale.US,"%.2f",((float)(total/fileLength))*100.0f);
			        	showProgressNotification(itemName, percentageDownloaded);
	
			        	count = is.read(data) ;				
					}
					else	
					{
						Log.d("shouldCancelDownload", "received for fileId " + Long.toString(fileId));
						if(con != null)
						{
							con.abortConnection();	
						}

						is.close();
						cancelled = true;
						result = "Cancelled";
						break;
					}
				}
				
				//If control is still here after while loop and nothing cancelled it then this is a valid download
				if (!cancelled) {
		            File renameFile = new File(outputPathTemp);
		            renameFile.renameTo(new File(outputPath));
				}
			} catch (SocketException se) {
				//If we forcibly close, we'll generate a socket exception..
				try{
		 			// Reached when the aborted connection makes a read fail. The partial temp file
		 			// is removed and the result becomes "Cancelled".
		 			if (output != null) {
		 				output.close();
		 			}
		 			if (is != null) {
		 				is.close();
		 			}
		 		}catch(IOException u){u.printStackTrace();}
		 		
		 		Log.d("downloadFile", "socketexception due to cancel download request.abort");
		 		File socketErrorFile = new File(outputPath + ".tmp");
		 		if (socketErrorFile.exists () ) {
		 			try {
		 				socketErrorFile.delete () ;
		 				Log.d("downloadFile", "delete outputFile");
		 			}
		 			catch (Exception ex) {
		 				Log.d("downloadFile", "Exception deleting temp file");
		 			}
		 		}
		 		result = "Cancelled";
			} catch (Exception e) {
				Log.d("DownloaderIntentService", "Error Downloading file " + fileId,e);
				result = "Failed";
			}
			catch (Throwable t) {
				Log.d("DownloaderIntentService", "Error Downloading file " + fileId,t);
				result = "Failed";
			}
			finally{
				Log.d("DownloaderIntentService", "Completing Download and reached Finally");
				try{
					//dispose of streams and delete output temp file if not null.
					if (is != null ) {
						is.close();
					}
					if(output != null) {
						Log.d("Repository", "output not null after output.close");
						output.close();
					}
		 			// After a successful rename the temp file no longer exists, so this only
		 			// removes leftovers from cancelled or failed downloads.
		 			File tmpFile = new File(outputPathTemp);
		 			if (tmpFile.exists () ) {
		 				tmpFile.delete () ;
		 			}

				}
				catch(Exception ex) {
					Log.d("Repository", "Exception during finally is " + ex.getMessage());
				}
			}   
			
			// Download process is complete so cancel the notification for it.
        	handler.post(new Runnable() {
	   	         @Override
	   	         public void run() {
	   	        	 mNotificationManager.cancel("downloadProgress", downloadProgressNotificationID);
	   	         }
   	        });
			
			return result;
	    }
	    
	    private static boolean shouldCancelDownload(Long fileId,String extension){

	    	if(!CancellationRequestFileIdList.isEmpty() && CancellationRequestFileIdList.contains(fileId))
	    	{
	    		// The ID is removed so a later download of the same file is not cancelled by this
	    		// request.
	    		CancellationRequestFileIdList.remove(fileId);
	    		return true;
	    	}
	    	
	    	return false;
	    }
}
