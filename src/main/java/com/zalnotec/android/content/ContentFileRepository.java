/*
 * Keeps content files in external or internal app storage, chosen by an application-wide flag.
 * requestFile records a RepositoryRequest in the shared static list, registers the two receivers
 * when none are active, notes the file id and starts the service. The progress receiver updates
 * that request and notifies progress listeners. The completed receiver drops the id, the request
 * and any cancel request before notifying listeners. Request and listener lists, the lock and the
 * executor are static and shared by all instances, while the followed ids and both receivers
 * belong to each instance.
 */
package com.zalnotec.android.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalnotec.android.SerialExecutor;
import com.zalnotec.android.client.DownloaderIntentService;
import com.zalnotec.android.client.ZalnoTecApplication;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Downloads content files through DownloaderIntentService and follows them by local broadcasts;
 * each file id passed to requestFile is followed until its download completes.
 */
public class ContentFileRepository extends Repository {

    /**
     * Kept for the life of this instance; it is used to start DownloaderIntentService and to get
     * the LocalBroadcastManager that the receivers are registered with.
     */
    private Context thisContext;


    // Runs queued tasks one after another on the calling thread
    private static SerialExecutor Executor = new SerialExecutor(new Executor() {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    });
    /**
     * These lists are static, so every instance adds to and reads the same lists, unlike
     * requestedFileIds, which each instance keeps for itself.
     */
    private static ArrayList<RepositoryRequest> Requests = new ArrayList<RepositoryRequest>();
    private static ArrayList<RepositoryRequest> BufferedRequests = new ArrayList<RepositoryRequest>();
    private static ArrayList<RepositoryRequest> CancelRequests = new ArrayList<>();
    private static ArrayList<RepositoryFileDownloadedListener> FileDownloadedListeners = new ArrayList<RepositoryFileDownloadedListener>();
    private static ArrayList<RepositoryFileDownloadProgressedListener> FileDownloadProgressedListeners = new ArrayList<RepositoryFileDownloadProgressedListener>();
    private static ArrayList<RepositoryDownloadCancelledListener> DownloadCancelledListeners = new ArrayList<>();
    /**
     * The lock is fair and reentrant, so requestFile can hold it while calling getRequests, which
     * locks it again without blocking.
     */
    private static Lock Lock = new ReentrantLock(true);
    /**
     * Ids of the files the receivers react to. requestFile adds one, and its completed broadcast
     * removes it.
     */
    private ArrayList<Long> requestedFileIds = new ArrayList<Long>();

    public ContentFileRepository(Context context) {
        super(context);
        thisContext = context;

            Log.d("ContentFileRepository", "created");


    }

    @Override
    public String getRepositoryPath(Context context) {
        // External storage is used when the application flag is set; otherwise files go to the
        // app's private internal files directory. The flag is read on each call, so a change
        // affects later calls.
        return ZalnoTecApplication.getUseExternalStorage() ? context.getExternalFilesDir(null).getPath() : context.getFilesDir().getPath();
    }

    @Override
    public Lock getLock() {
        return Lock;
    }

    @Override
    public ArrayList<RepositoryRequest> getRequests() {

        Lock lock = getLock();
        lock.lock();
        // Returns the shared list itself; requestFile adds to it while still holding the lock.
        try {return Requests;}
        catch (Exception ex) {return new ArrayList<>();}
        finally { lock.unlock(); }

    }

    @Override
    public ArrayList<RepositoryRequest> getBufferedRequests() {

        Lock lock = getLock();

        lock.lock();
        try {return BufferedRequests;}
        catch (Exception ex) {return new ArrayList<>();}
        finally { lock.unlock(); }
    }

    @Override
    public void addOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener fileDownloadedListener) {

        Lock lock = getLock();

        lock.lock();
        try {
            // Duplicates are kept, so a listener added twice is called twice by the completed
            // receiver.
            FileDownloadedListeners.add(fileDownloadedListener);

            Log.d("addOnRepositoryFileDownloadedListener", "count is " + Integer.toString(FileDownloadedListeners.size()));

        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }

    @Override
    public ArrayList<RepositoryFileDownloadedListener> getFileDownloadListeners() {

         Lock lock = getLock();

        lock.lock();
        try {

            // The copy is taken under the lock, so the completed receiver can loop over it even if
            // a listener removes itself during the callback.
            return (ArrayList<RepositoryFileDownloadedListener>)FileDownloadedListeners.clone();
        }
        catch (Exception ex) {
            return new ArrayList<>();
        }
        finally { lock.unlock(); }
    }


    @Override
    public Executor getExecutor() {
        return Executor;
    }


    @Override
    public void addOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener fileDownloadProgressedListener) {
      Lock lock = getLock();

        lock.lock();
        try {
            FileDownloadProgressedListeners.add(fileDownloadProgressedListener);
            Log.d("addOnRepositoryFileDownloadProgressedListener", "count is " + Integer.toString(FileDownloadProgressedListeners.size()));

        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }

    @Override
    public ArrayList<RepositoryFileDownloadProgressedListener> getFileDownloadProgressedListeners() {
        Lock lock = getLock();

        lock.lock();
        try {

            return (ArrayList<RepositoryFileDownloadProgressedListener>)FileDownloadProgressedListeners.clone();
        }
        catch (Exception ex) {
            return new ArrayList<>();
        }
        finally { lock.unlock(); }
    }


    @Override
    public void addOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener downloadCancelledListener) {

        Lock lock = getLock();

        lock.lock();
        try {

            DownloadCancelledListeners.add(downloadCancelledListener);
        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }

    @Override
    public ArrayList<RepositoryRequest> getCancelRequests() {

        Lock lock = getLock();
        lock.lock();
        try {return CancelRequests;}
        catch (Exception ex) {return new ArrayList<>();}
        finally { lock.unlock(); }

    }

    @Override
    public ArrayList<RepositoryDownloadCancelledListener> getDownloadCancelledListeners() {
        Lock lock = getLock();

        lock.lock();
        try {

            return (ArrayList<RepositoryDownloadCancelledListener>)DownloadCancelledListeners.clone();
        }
        catch (Exception ex) {
            return new ArrayList<>();
        }
        finally { lock.unlock(); }
    }

    @Override
    public void removeOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener downloadCancelledListener) {

        Lock lock = getLock();

        lock.lock();
        try {
            DownloadCancelledListeners.remove(downloadCancelledListener);
        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }

    @Override
    public void removeOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener fileDownloadProgressedListener) {
        Lock lock = getLock();

        lock.lock();
        try {
            FileDownloadProgressedListeners.remove(fileDownloadProgressedListener);
            Log.d("removeOnRepositoryFileDownloadProgressedListener", Integer.toString(FileDownloadProgressedListeners.size()));
        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }

    @Override
    public void removeOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener fileDownloadedListener) {
        Lock lock = getLock();

        lock.lock();
        try {
            FileDownloadedListeners.remove(fileDownloadedListener);
            Log.d("removeOnRepositoryFileDownloadedListener", Integer.toString(FileDownloadedListeners.size()));
        }
        catch (Exception ex) {}
        finally { lock.unlock(); }
    }

    /**
     * This only asks DownloaderIntentService to cancel. requestedFileIds and the request and
     * cancel lists are left as they are here; the completed receiver clears them when a broadcast
     * with Status Cancelled arrives for this id. Both the object monitor and the static lock are
     * held while the intent is built and sent.
     */
    @Override
    synchronized public void cancelDownloadRequest(Long fileId , String extension) {
        Lock lock = getLock();

        lock.lock();
        try {

            // A null fileId throws here when unboxed and is swallowed by the catch, so no intent
            // is sent.
            Log.d("cancelDownloadRequest", "for fileId " + Long.toString(fileId));
            Intent cancelIntent = new Intent(thisContext, DownloaderIntentService.class);
            cancelIntent.putExtra("action", "Cancel");
            cancelIntent.putExtra("fileIdToBeCancelled", fileId);
            cancelIntent.putExtra("extensionCancelled", extension);

            thisContext.startService(cancelIntent);
        }
        catch (Exception ex) {}
        finally { lock.unlock(); }
    }


    /**
     * Handles DownloadProgressMessage broadcasts while at least one download is followed. It is
     * registered and unregistered as a pair with the completed receiver.
     */
    private BroadcastReceiver DownloadProgressMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The id is boxed to a Long, and contains compares with equals, so a followed id
            // matches by value, not by identity.
            Long fileId = intent.getLongExtra("fileId", 0);
            Long fileLength = intent.getLongExtra("fileLength", 0);
            Double total = intent.getDoubleExtra("total", 0);
            String extension = intent.getStringExtra("extension");

           if (requestedFileIds.contains(fileId)) {


                // The request is updated with the running total before the length check, so it
                // advances even when no listener is told.
                updateRequest(fileId, extension, total);

                // Listeners are told only when the broadcast carries a positive fileLength. With
                // the default of 0, for example, the request still gets the total but no listener
                // runs.
                if (fileLength != null && fileLength > 0)
                    for (RepositoryFileDownloadProgressedListener listener : getFileDownloadProgressedListeners())
                        listener.onRepositoryFileDownloadProgressed(fileId, extension);
            }

        }
    };


    /**
     * Handles DownloadCompletedMessage broadcasts, covering both finished and cancelled downloads.
     */
    private BroadcastReceiver DownloadCompletedMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Long fileId = intent.getLongExtra("fileId", 0);
            String extension = intent.getStringExtra("extension");
            String path = intent.getStringExtra("outputPath");
            Long fileLength = intent.getLongExtra("fileLength", 0);

            Log.d("DownloadCompletedMessageReceiver", "received for file id = " + Long.toString(fileId));
            Log.d("DownloadCompletedMessageReceiver", "requested file ids = " + requestedFileIds);

            // fileId is a Long, so this is remove(Object), which drops the first equal entry and
            // returns whether one was found; broadcasts for ids this instance is not following are
            // ignored. An id requested with two extensions is stored twice, so each completion
            // removes one copy and the receivers stay registered until both finish.
            if (requestedFileIds.remove(fileId)){

                // Once no followed file is left, both receivers are unregistered before any
                // listener runs, so later broadcasts are missed until the next requestFile
                // registers them again.
                if (requestedFileIds.isEmpty()) {
                    LocalBroadcastManager.getInstance(thisContext).unregisterReceiver(DownloadProgressMessageReceiver);
                    LocalBroadcastManager.getInstance(thisContext).unregisterReceiver(DownloadCompletedMessageReceiver);
                }

                // A cancelled download clears its cancel request and notifies the cancel
                // listeners. It then still falls through to remove the request and notify the
                // downloaded listeners with the broadcast's path and length.
                if (intent.getStringExtra("Status").equals("Cancelled")) {
                    removeCancelRequest(fileId, extension);
                    for (RepositoryDownloadCancelledListener listener : getDownloadCancelledListeners()) {
                        listener.onRepositoryDownloadCancelled(fileId, extension);
                        Log.d("downloadFile", "calling RepositoryDownloadCancelledListener");
                    }
                }

                removeRequest(fileId, extension, fileLength, path);

                Log.d("DownloadCompletedMessageReceiver", path);

                for (RepositoryFileDownloadedListener listener : getFileDownloadListeners()) {

                    listener.onRepositoryFileDownloaded(fileId, extension, fileLength, path);
                }
            }
        }
};


    /**
     * If getRequest finds a request for this id and extension, it is returned and nothing is
     * started. Otherwise, when the file does not exist, a new request is recorded, its download
     * started and the new request returned. When the file exists and nothing is pending, it
     * returns null. A null length throws NullPointerException at doubleValue, before any list,
     * receiver or service is touched, and the finally still releases the lock.
     */
    public RepositoryRequest requestFile(Long fileId, String extension, Long length,String itemName) {
        Lock lock = getLock();
        lock.lock();
        try {
            RepositoryRequest request = getRequest(fileId, extension);
            if (!fileExists(fileId, extension) && request == null) {

                ArrayList<RepositoryRequest> requests = getRequests();
                request = new RepositoryRequest(fileId, extension, length.doubleValue(),itemName);
                requests.add(request);

                // This path goes to the service as outputPath; the completed broadcast's own
                // outputPath is what the downloaded listeners receive.
                String outputPath = getFilePath(fileId, extension);

                // Receivers are registered when no download is followed yet; the completed
                // broadcast of the last followed id unregisters them.
                if (requestedFileIds.isEmpty()) {
                    LocalBroadcastManager.getInstance(this.thisContext).registerReceiver(DownloadCompletedMessageReceiver,new IntentFilter("DownloadCompletedMessage"));
                    LocalBroadcastManager.getInstance(this.thisContext).registerReceiver(DownloadProgressMessageReceiver, new IntentFilter("DownloadProgressMessage"));
                }

                Log.d("ContentFileRepository", "created");

                    Intent downloadIntent = new Intent(this.thisContext, DownloaderIntentService.class);
                    downloadIntent.putExtra("action", "Download");
                    downloadIntent.putExtra("fileId", fileId);
                    downloadIntent.putExtra("extension", extension);
                    downloadIntent.putExtra("fileLength", length);
                    downloadIntent.putExtra("outputPath", outputPath);
                    downloadIntent.putExtra("userName", userName);
                    downloadIntent.putExtra("password", password);
                    downloadIntent.putExtra("itemName", itemName);

                    // Added before the service starts so the first broadcasts for this file are
                    // matched.
                    requestedFileIds.add(fileId);
                    Log.d("requestFile", "requestFileIds = " + requestedFileIds);

                   // startService runs under the lock, so a requestFile call on another thread
                   // waits until this download has been handed to the service.
                   this.thisContext.startService(downloadIntent);
                }

            return request;
        }
        finally { lock.unlock(); }
    }

    /**
     * This only records a request in the shared buffered list; unlike requestFile, it starts no
     * download, registers no receiver and adds no followed id. It returns the request found by
     * getBufferedRequest, a new one, or null when the file already exists and none is buffered. A
     * null length throws NullPointerException.
     */
    public RepositoryRequest bufferRequest(Long fileId, String extension, Long length,String itemName) {
        Lock lock = getLock();
        lock.lock();
        try {
            RepositoryRequest request = getBufferedRequest(fileId, extension);
            if (!fileExists(fileId, extension) && request == null) {
                ArrayList<RepositoryRequest> bufferedRequests = getBufferedRequests();
                request = new RepositoryRequest(fileId, extension, length.doubleValue(),itemName);
                bufferedRequests.add(request);
            }
            return request;
        }
        finally { lock.unlock(); }
    }

}
