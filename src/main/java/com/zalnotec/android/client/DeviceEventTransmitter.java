package com.zalnotec.android.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnotec.android.SerialExecutor;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.portal.consumerdevices.ConsumerDevicesClient;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;

import java.util.concurrent.Executor;

public class DeviceEventTransmitter {

	private Context mContext;
	private String userName;
	private String password;
	  /**
	   * Static, so shared by every instance. The inner executor runs each command on the calling
	   * thread, but that command only starts a DeviceEventTransmitterTask on
	   * AsyncTask.THREAD_POOL_EXECUTOR, where the sending happens.
	   */
	  private static SerialExecutor Executor = new SerialExecutor(new Executor() {
		    @Override
		    public void execute(Runnable command) {
		        command.run();
		    }
		});
	  
    public Executor getExecutor() {
        return Executor;        
    }
	
	  public DeviceEventTransmitter(Context context){    
		  // Credentials default to empty strings when nothing is stored.
		  SharedPreferences deviceSettings = context.getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", Context.MODE_PRIVATE);

		    userName = deviceSettings.getString("USER_NAME", ""); 
		    password = deviceSettings.getString("PASSWORD", "");
		    mContext = context;
	  }	
	  
	  	
		public void SendEvents(){
			if(ZalnoTecApplication.getDeviceEventLoggingEnabled()){
				this.getExecutor().execute(new RunnableAsyncTask());
			}
			else{
				Log.d("DET - SendEvents","device event logging disabled");
			}
		}
	  

	  private class DeviceEventTransmitterTask extends AsyncTask<Void, Void, Boolean> {		  
	      // True only in the task that set the static flag, so only that task clears it.
	      private boolean sending = false;
	      @Override
	      protected Boolean doInBackground(Void... args) {
	          ContentCache contentCache;
	          try {
	        	  contentCache = new ContentCache(mContext,userName);
	            ConsumerDevicesClient client = new ConsumerDevicesClient(mContext,ZalnoTecApplication.getConsumerDevicesRootUrl(),userName,password); 
	            Boolean breakout = false;
	            
	      		// The static flag stops two tasks from draining the queue at the same time. It is
	      		// checked and set under one lock, and cleared only in the onPostExecute of the task
	      		// that set it.
	      		synchronized (DeviceEventTransmitter.class) {
	      			if(!ContentCache.getSendingDeviceEvents()){
	      				ContentCache.setSendingDeviceEvents(true);
	      				sending = true;
	      			}
	      			else{
	      				//an AsyncTask is already sending the events. Don't want to overlap.
	      				breakout = true;
	      			}
	      		}
	            
	            // Sends events one at a time until the cache returns an event without a timestamp
	            // or a send fails.
	            while(!breakout){
	            	DeviceEvent e = contentCache.getDeviceEvent();
	            
	            	// An event with a null timestamp marks the end of the queue.
	            	if(e.getTimeStamp() != null){
		            	 Boolean deviceEventSent = true;
		        		 try {
		      				client.logDeviceEvent(e);
		      		      } catch (Throwable e1) {
		      		    	  e1.printStackTrace();  
		      		    	  //leave device event in queue to send later.
		      		    	deviceEventSent = false;
		      		  		breakout = true;//something went wrong.don't keep trying to send others.
		      		      }
		        		 
		        		 // An event is removed only after a successful send, so a failed event
		        		 // stays queued for the next run.
		        		 if(deviceEventSent){
		        			 contentCache.removeDeviceEvent(e);
		        		 }
	            	}
	            	else{
	            		breakout = true;
	            	}              
	            }
			} catch (Throwable t1) {
				t1.printStackTrace();
			}		
	          return null;
	      }	      
	      @Override
	      protected void onPostExecute(Boolean aBoolean) {
	          super.onPostExecute(aBoolean);
				// Runs after doInBackground even when it caught an exception, because that method
				// catches every Throwable.
				synchronized (DeviceEventTransmitter.class) {
					if (sending) {
						ContentCache.setSendingDeviceEvents(false);
					}
				}
	      }
	  }
	  
	  private class RunnableAsyncTask implements Runnable {
	      public RunnableAsyncTask() {
	      }
	      @Override
	      public void run() {	    	  
	    	  DeviceEventTransmitterTask transmitterTask = new DeviceEventTransmitterTask();
	    	  transmitterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	      }
	  }


}
