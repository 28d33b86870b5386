package com.zalnotec.android.client;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one file per queued intent on the IntentService worker thread. It writes to a .tmp
 * file and renames it at the end. Cancel requests arrive through onStartCommand on the main
 * thread.
 */
public class DownloaderIntentService extends IntentService {

	private Handler handler;
	
	private String extension;
	private Long fileId;
	private Long fileLength;
	private String itemName;
	private String outputPath;
	private String userName;
	private String password;
	
	private float lastPercentage = 0;

	
	// we need to keep track of the notification ID to reuse it
	private static Integer downloadProgressNotificationID = 63999;
	// File ids whose download cancellation was requested
	private static List<Long> CancellationRequestFileIdList;
	
	public DownloaderIntentService() {
		super(DownloaderIntentService.class.getName());
		// With redelivery on, a start intent is delivered again if the process dies before
		// onHandleIntent returns.
		setIntentRedelivery(true);
	}
	
	public DownloaderIntentService(String name) {
		super(DownloaderIntentService.class.getName());
		
		setIntentRedelivery(true);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		// The list is static but is replaced each time the service is created, so cancel requests
		// do not outlive the service. It is written on the main thread and read on the worker
		// thread, so it is synchronized.
		CancellationRequestFileIdList = Collections.synchronizedList(new ArrayList<Long>());
	} 

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an "action" extra. Cancel intents still reach super and
		// get queued, so they also arrive at onHandleIntent.
		String action = intent.getStringExtra("action");
		if (action.equals("Cancel")) {
			Long fileIdToBeCancelled = intent.getLongExtra("fileIdToBeCancelled",  0);
			
			CancellationRequestFileIdList.add(fileIdToBeCancelled);
			
			Log.d("cancellationMessageReceiver", "fileId received = " + Long.toString(fileIdToBeCancelled));
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent workIntent) {
		
		// Cancel intents carry no outputPath, so they end here without a completion broadcast.
		if (workIntent.getStringExtra("outputPath") == null) {
			return;
		}
		
		Log.d("onHandleIntent", workIntent.getStringExtra("outputPath"));   
		
		fileId = workIntent.getLongExtra("fileId", 0);
		extension = workIntent.getStringExtra("extension");
        outputPath = workIntent.getStringExtra("outputPath"); 
		fileLength = workIntent.getLongExtra("fileLength",0); 
		itemName = workIntent.getStringExtra("itemName"); 
	    userName = workIntent.getStringExtra("userName");
	    password = workIntent.getStringExtra("password");
		 
	    String status = "";
	    // This catches a cancel that arrived while this intent waited in the queue. The check also
	    // consumes the request.
	    if (shouldCancelDownload(fileId, extension)) {
	    	status = "Cancelled";
	    }
	    else {
	    	status = downloadFile(fileId, extension, fileLength, outputPath);
	    }
	     						
		// Let listeners know the download is done.
		Intent intentDownloadCompletedResult = new Intent("DownloadCompletedMessage");
		intentDownloadCompletedResult.putExtra("Status", status);
		intentDownloadCompletedResult.putExtra("fileId", fileId);
		intentDownloadCompletedResult.putExtra("outputPath", outputPath);
		intentDownloadCompletedResult.putExtra("fileLength", fileLength);
		intentDownloadCompletedResult.putExtra("extension", extension);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentDownloadCompletedResult);
    }
	
	
	/**
	 * Returns "Downloaded", "Cancelled" or "Failed", which listeners read from the completion
	 * broadcast.
	 */
	private String downloadFile(Long fileId, String extension, Long fileLength, String outputFileName) {
		String status = "Downloaded";
		ConsumerDevicesClient client = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		String tempOutputFileName = null;
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
        try
        {		
            client = new ConsumerDevicesClient(getBaseContext(), ZalnoTecApplication.getConsumerDevicesRootUrl(), userName, password);
            inputStream = client.download(fileId);
           
            // Create an output stream with extension .tmp
            tempOutputFileName = outputFileName + ".tmp";
            outputStream = new FileOutputStream(tempOutputFileName);
            // 1 MiB buffer. A read may fill only part of it, so only count bytes are written.
            byte data[] = new byte[1048576];
   		 	Double total =  Double.valueOf(0);
   		 	// The field outlives one intent, so it is reset here. That makes the first chunk
   		 	// always send an update.
   		 	lastPercentage = 0;
   		 	
   		 	// The first read comes before the loop, so each chunk is checked for cancellation
   		 	// before it is written, and an empty stream writes nothing.
   		 	int count = inputStream.read(data);
   		 	while(count != -1) {
   		 		
   		 		// Stop if a cancellation was requested for this file
   		 		if (shouldCancelDownload(fileId, extension)) {
   		 			Log.d("shouldCancelDownload", "received for fileId " + Long.toString(fileId));
   		 			// abort connection and break out of the loop
   		 			if (client != null) {
   		 				client.abortConnection();
   		 			}
   		 			inputStream.close();
   		 			status = "Cancelled";
   		 			break;
   		 		}
   		 		
   		 	    total += count;
   		 	    
   		 	 outputStream.write(data, 0, count);   
   		 	    
   		 	 	// Example: 5,242,880 of 104,857,600 bytes gives 5.0. Updates go out on the first
   		 	 	// chunk, then every 0.5 points or more. fileLength must be positive for the
   		 	 	// percentage to be finite.
   		 	 	float percentageSoFar = (float)(total/fileLength) * 100;
   		 	 		
   		 	 	// Do this every 0.5 percent
   		 	 	if (	(percentageSoFar - lastPercentage) >= 0.5 || 
 		 				(lastPercentage == 0))
   		 	 	{
   		 	 		// Send an intent
   		 	 		Intent intentProgressUpdate = new Intent("DownloadProgressMessage");
   		 	 		intentProgressUpdate.putExtra("fileId", fileId);
   		 	 		intentProgressUpdate.putExtra("fileLength", fileLength);
   		 	 		intentProgressUpdate.putExtra("total", total);
   		 	 		intentProgressUpdate.putExtra("extension", extension);
   		 	 		LocalBroadcastManager.getInstance(this).sendBroadcast(intentProgressUpdate);
   		 	 			
   		 	 		lastPercentage = percentageSoFar;
   		 	    
   		 	 		// also sent notification for download
	   		 		String percentageDownloadedString = String.format(Locale.US, "%.1f", (float)(total/fileLength) * 100);
	   		 		// The handler was created in onCreate, so the notification is built and posted
	   		 		// on the main thread.
	   		 		handler.post(new Runnable() {
					
						@Override
						public void run() {
						
							// Show the download progress notification
		 	 				NotificationCompat.Builder mBuilder =
		 	 				        new NotificationCompat.Builder(DownloaderIntentService.this)
		 	 				        .setContentTitle(getResources().getString(R.string.Media_Downloader))
		 	 				        .setStyle(new NotificationCompat.BigTextStyle().bigText("Downloading item - " +  itemName + " , " + percentageDownloadedString + " % complete"))
		 	 				        .setOngoing(true)
		 	 				        .setContentText(itemName + " " + percentageDownloadedString + " %")
		 	 				.setSmallIcon(R.drawable.download_notification_icon);
		 	 			
		 	 				// The same tag and ID are used each time, so each update replaces the
		 	 				// previous notification.
		 	 				mNotificationManager.notify("downloadProgress", downloadProgressNotificationID, mBuilder.build());
						}
					});
   		 	 	}
			    
   		 	 	// read the next chunk
   		 	 	count = inputStream.read(data);
   		 	 	 // Only -1 marks the end of the stream.
   		 	 	 if (count == -1){
   		 	 		   /*now its complete*/
		     		   break;
		     	 }
   		 	}  
   		 	
   		 	// Rename the temp file to the output file
	    	File tmpFile = new File(tempOutputFileName);
	    	File fileToCopyInto = new File(outputFileName);
	    	// Only an uncancelled download is renamed. After a successful rename the .tmp file no
	    	// longer exists, so the finally block leaves the output file alone.
	    	if (!status.equals("Cancelled")) {
	    		tmpFile.renameTo(fileToCopyInto);
	    	}
	    	
        } 
        catch (SocketException e) {
        	try {
        		// A SocketException counts as a cancellation: the partial .tmp file is removed and
        		// the status becomes Cancelled.
        		if (outputStream != null) {
        			outputStream.close();
        		}
        		if (inputStream != null) {
        			inputStream.close();
        		}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	Log.d("downloadFile","socketexception due to cancel download request.abort");
        	
        	// delete the output temp file if it exists.
        	File tmpFile = new File(outputFileName + ".tmp");
	        if (tmpFile.exists())
	        {
	        	try {
	        		tmpFile.delete();
	        		Log.d("downloadFile", "delete outputFile"); 
	        	}
	        	catch (Exception exDelete) {
        			Log.d("downloadFile", "Exception deleting temp file");
	        	}
	        }
	        status = "Cancelled";
        }
        catch (Throwable ex)
        {
            Log.d("DownloaderIntentService", "Error Downloading file " + fileId, ex);
            status = "Failed";
        } 
        finally 
        {
        	Log.d("DownloaderIntentService", "Completing Download and reached Finally");
            try
            {
	            if (inputStream != null) {
					inputStream.close();
				}
	            if (outputStream != null) {
	            	Log.d("Repository", "output not null after output.close");
					outputStream.close();
	            }
	            
	            // Removes any .tmp file left by a failed or cancelled download.
	            File tmpFile = new File(tempOutputFileName);
	            if (tmpFile.exists())
	            {
	            	tmpFile.delete();
	            }
            }
            catch (Exception e1) {
            	Log.d("Repository", "Exception during finally is " + e1.getMessage());
            }
         }
           
	    // Cancel the notification here before exiting
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				 // Posted through the same handler queue, so this runs after any progress
				 // notification already posted.
				 mNotificationManager.cancel("downloadProgress", downloadProgressNotificationID); 
			}
		});
		
        return status;
	}
	
	/**
	 * Consumes the request: a matching id is removed, so one cancel affects one check. fileId is a
	 * Long, so remove(Object) is used, not remove(int index). extension is not used.
	 */
	private static boolean shouldCancelDownload(Long fileId, String extension) {
		boolean shouldCancel = false;
		
		if (CancellationRequestFileIdList.isEmpty() == false) {
			
			if (CancellationRequestFileIdList.contains(fileId)) {
				CancellationRequestFileIdList.remove(fileId);
				shouldCancel = true;
			}
		}
		
		return shouldCancel;
	}
}
