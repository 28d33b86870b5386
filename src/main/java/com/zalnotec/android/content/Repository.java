/*
 * Keeps a local directory of files named by file id, with an optional extension, and three request
 * lists that the subclass supplies: active downloads, buffered entries and cancel markers.
 * requestFile records an active request and passes a Runnable to the subclass executor. That
 * Runnable starts an AsyncTask whose background step streams the file from ConsumerDevicesClient
 * to disk, storing progress in the request. Its main-thread step then drops the request and
 * notifies listeners. A cancel works by adding a marker that the read loop polls between chunks.
 * Mutating methods take the subclass lock, and many are also synchronized on the instance.
 */
package com.zalnotec.android.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnotec.android.client.ZalnoTecApplication;
import com.zalnotec.android.portal.consumerdevices.ConsumerDevicesClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;

public abstract class Repository {
	/**
	 * Read once from the device settings preferences and passed to each ConsumerDevicesClient that
	 * downloadFile creates.
	 */
	protected String userName = "";
	protected String password = "";
	
	/**
	 * Root directory for every stored file, fixed by the subclass during construction.
	 */
	private String repositoryPath = "";
	/**
	 * Kept for building the download client on the background thread.
	 */
	private Context mContext;
	
	/**
	 * getRepositoryPath is called here, before any subclass field initializers run, so an override
	 * must not depend on subclass fields.
	 */
	public Repository(Context context) {
		// Missing credentials come back as empty strings.
		final SharedPreferences preferences = context.getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", Context.MODE_PRIVATE);
		this.userName = preferences.getString("USER_NAME", "");
        this.password = preferences.getString("PASSWORD", "");
		this.repositoryPath = getRepositoryPath(context);
		this.mContext = context;
	}
	
	/**
	 * The extension is appended directly, so it must carry its own dot. For example, id 42 with
	 * ".mp4" yields "42.mp4" when that file exists, and otherwise "42".
	 */
	public File getFile(Long fileId, String extension) {
		File path;
		if (extension != null) {
			// prefer the file named with its extension, otherwise fall back to the bare fileId name
			File fileWithExtension = new File(repositoryPath, String.format("%s%s", fileId, extension));		
			if (fileWithExtension.exists()) {
				path = fileWithExtension;
			} else {
				path = new File(repositoryPath, fileId.toString());
			}
        } else {
        	path = new File(repositoryPath, fileId.toString());
        }
		return path;
	}
	
	public abstract String getRepositoryPath(Context context);
	
	public String getFilePath(Long fileId, String extension) {
		return getFile(fileId, extension).getPath();
	}
	
	/**
	 * Because of the fallback in getFile, a file stored under the bare id also counts as present
	 * when an extension is given.
	 */
	public Boolean fileExists(Long fileId, String extension) {
		return getFile(fileId, extension).exists();
	}
	
	/**
	 * Returns the active request for the file, creating one and starting its download when the
	 * file is neither on disk nor already active. Returns null when the file is on disk and no
	 * request is active. fileLength must not be null when a request is created, since doubleValue
	 * is called on it.
	 */
	public RepositoryRequest requestFile(Long fileId, String extension, Long fileLength) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	RepositoryRequest request = getRequest(fileId, extension);
	    	if (!fileExists(fileId, extension) && request == null) {
		    	final ArrayList<RepositoryRequest> requests = getRequests();
		    	
		    	// The total size comes from fileLength, and the downloaded size starts at zero.
		    	request = new RepositoryRequest(fileId, extension, fileLength.doubleValue());
		    	// The request is listed before the task is scheduled, so the first updateRequest
		    	// from the download finds it.
		    	requests.add(request);
		    	
		    	Log.d("requestFile", "requests count = " + Integer.toString(requests.size()));
		    			
		    	// Neither name exists at this point, so getFile falls back and the download is
		    	// written under the bare id, such as "42" rather than "42.mp4". Later lookups
		    	// reach it through the same fallback.
		    	final String outputFileName = getFilePath(fileId, extension);
		    	getExecutor().execute(new RunnableAsyncTask(fileId, extension, fileLength, outputFileName));
	    	}
	    	return request;
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Records the file in the buffered list without starting any download. An existing buffered
	 * entry is returned, and null is returned when the file is already on disk.
	 */
	public RepositoryRequest bufferRequest(Long fileId, String extension, Long fileLength) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	RepositoryRequest request = getBufferedRequest(fileId, extension);
	    	if (!fileExists(fileId, extension) && request == null) {
		    	final ArrayList<RepositoryRequest> requests = getBufferedRequests();
		    	
		    	request = new RepositoryRequest(fileId, extension, fileLength.doubleValue());
		    	requests.add(request);
	    	}
	    	return request;
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Returns the oldest buffered entry, since entries are appended at the end, without removing
	 * it or taking the lock. Returns null when the list is empty.
	 */
	public RepositoryRequest getNextBufferedRequest() {
		RepositoryRequest bufferedRequest = null;
		ArrayList<RepositoryRequest> bufferedRequests = getBufferedRequests();
		if (bufferedRequests.size() > 0) {
			bufferedRequest = bufferedRequests.get(0);
		}
		return bufferedRequest;
	}

	/**
	 * Bytes go to a ".tmp" name and are renamed only once the read loop reaches the end. This is
	 * why fileExists treats the final name as complete. The result is always true, so callers
	 * cannot tell success from failure.
	 */
	private Boolean downloadFile(Long fileId, String extension, Long fileLength, String outputFileName) {
		String tempFileName = null;
    	InputStream input = null;
    	FileOutputStream output = null; 
    	try {
    		// A new client is made for each download with the credentials read in the constructor.
    		ConsumerDevicesClient client = new ConsumerDevicesClient(mContext, ZalnoTecApplication.getConsumerDevicesRootUrl(), userName, password);
   	    	input = client.download(fileId);	
   	    	tempFileName = outputFileName + ".tmp"; // send downloaded file to a temp name that won't have existing file found.  Then rename at end so the file is known to have completed download
   	    	output = new FileOutputStream(tempFileName);
    		
    	    byte[] data = new byte[1048576]; // use buffer size of 1M bytes
    	    // A double, to match the size fields of RepositoryRequest.
    	    Double total = 0.0;
    	    Integer count = input.read(data);
    	    while (count != -1) {
    	    	// The cancel flag is polled once per chunk, so a cancel takes effect within one
    	    	// buffer's worth of data. An empty stream ends before the first check.
    	    	if (shouldCancelDownload(fileId, extension)) {
    	    		Log.d("shouldCancelDownload", "received for fileId " + Long.toString(fileId));
    	    		if (client != null) {
    	    			client.abortConnection();
    	    		}
    	    		input.close();
    	    		throw new SocketException("download cancelled");
    	    	}
    	        total += count;
    	        output.write(data, 0, count);

    	        // The running total is stored on every chunk whether or not a length is known.
    	        // After three full reads it is 3145728.
    	        updateRequest(fileId, extension, total);
    	        // Progress listeners are only told when a positive length was given, as only then
    	        // can a fraction be formed.
    	        if (fileLength != null && fileLength > 0) {
    	        	for (RepositoryFileDownloadProgressedListener listener : getFileDownloadProgressedListeners()) {
    	    			listener.onRepositoryFileDownloadProgressed(fileId, extension);
    	    		}
    	        }
    	        count = input.read(data);// read data each time in loop until hit the end of data count
    	    }
    	    // rename temp filename to its original filename
    	    File tempFile = new File(tempFileName);
    	    File destinationName =  new File(outputFileName);
		    // Reached only when the read loop hits the end of the stream. A cancel or an error
		    // skips the rename, so the final name never holds a partial file.
		    tempFile.renameTo(destinationName);
    	} catch (SocketException socketError) {
    		try {
    			if (output != null) {
    				output.close();
    			}
    			if (input != null) {
    				input.close();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// A SocketException, thrown by the read after an abort or above on a cancel, is handled
    		// as the result of a cancel: the partial file is deleted, cancel listeners run, and the
    		// cancel marker is cleared.
    		Log.d("downloadFile", "socketexception due to cancel download request.abort");

    		// delete the temporary file
    		if (tempFileName != null) {
    			File outputFile = new File(tempFileName);
    			if (outputFile.exists()) {
    				try {
    					outputFile.delete();
    					Log.d("downloadFile", "delete outputFile");
    				} catch (Exception e) {
    					Log.d("downloadFile", "Exception deleting temp file");
    				}
    			}
    		}
    		// Cancel listeners run before the marker is cleared, so shouldCancelDownload still
    		// reports true while they run.
    		for (RepositoryDownloadCancelledListener listener : getDownloadCancelledListeners()) {
    			listener.onRepositoryDownloadCancelled(fileId, extension);
    			Log.d("downloadFile", "calling RepositoryDownloadCancelledListener");
    		}
    		
    		removeCancelRequest(fileId, extension);
    	} catch (Exception e) {
    		Log.d("Repository", "Error Downloading file " + fileId, e);
    	} catch (Throwable t) {
    		Log.d("Repository", "Error Downloading file " + fileId, t);
    	} finally {
    		Log.d("Repository", "Completing Download and reached Finally");
    		try {
    			if (input != null) {
    				input.close();
    			}
    			if (output != null) {
    				Log.d("Repository", "output not null after output.close");
    				output.close();
    			}
   				// delete the temporary file if it should still be present
    			File outputFile = new File(tempFileName);
        		if (outputFile.exists()) {
        			outputFile.delete();
        		}
    		}
    		catch (Exception fte) {
    			Log.d("Repository", "Exception during finally is " + fte.getMessage());
    		}
    	}
    	return true;
    }
	
	/**
	 * Scans the active list for a matching id and extension, comparing with equals. An exception
	 * in the scan, such as a stored null extension, is swallowed and gives null.
	 */
	public synchronized RepositoryRequest getRequest(Long fileId, String extension) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	final ArrayList<RepositoryRequest> requests = getRequests();
	    	for (RepositoryRequest request : requests) {
	    		if (request.getFileId().equals(fileId) && request.getExtension().equals(extension)) {
	    			return request;
	    		}
	    	}
    	} catch (Exception e) {
    		
    	} finally {
    		lock.unlock();
    	}
    	return null;
    }
	
	/**
	 * Same lookup as getRequest, over the buffered list.
	 */
	public synchronized RepositoryRequest getBufferedRequest(Long fileId, String extension) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	final ArrayList<RepositoryRequest> requests = getBufferedRequests();
	    	for (RepositoryRequest request : requests) {
	    		if (request.getFileId().equals(fileId) && request.getExtension().equals(extension)) {
	    			return request;
	    		}
	    	}
    	} catch (Exception e) {
    		
    	} finally {
    		lock.unlock();
    	}
    	return null;
    }
	
	/**
	 * True when the file is active or buffered. Cancel markers are not consulted.
	 */
	public synchronized Boolean hasBeenRequested(Long fileId, String extension) {
		Boolean isRequested = false;
		Boolean isBuffered = false;
		if ((getRequest(fileId, extension) != null)) {
			isRequested = true;
		}
		if ((getBufferedRequest(fileId, extension) != null)) {
			isBuffered = true;
		}
		if (!isRequested && !isBuffered) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Removes the active entry found by getRequest. With no match, nothing is removed. Any
	 * exception is logged, and the lock is still released.
	 */
	public synchronized void removeRequest(Long fileId, String extension, Long fileLength, String outputFileName) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	ArrayList<RepositoryRequest> requests = getRequests();
	    	
	    	for (RepositoryRequest request : requests) {
	    	}
	    	
    		RepositoryRequest requestToDelete = getRequest(fileId, extension);
    		requests.remove(requestToDelete);
    		
    	} catch (Exception e) {
    		Log.d("removeRequest", "Exception thrown - " + e.getMessage());
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Removes the buffered entry found by getBufferedRequest. With no match, nothing is removed.
	 */
	public synchronized void removeBufferedRequest(Long fileId, String extension) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	ArrayList<RepositoryRequest> requests = getBufferedRequests();
	    	
	    	RepositoryRequest requestToDelete = getBufferedRequest(fileId, extension);
    		requests.remove(requestToDelete);
    		
    		Log.d("removeBufferedRequest", Long.toString(fileId));
    		
    	} catch (Exception e) {
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Deletes whichever name getFile resolves. With an extension, that is "42.mp4" if present,
	 * otherwise "42".
	 */
	public void removeDownloadedFile(Long fileId, String extension) {
		File file = getFile(fileId, extension);
		file.delete();
	}
	
	/**
	 * Adds a marker only while a request for the file is active and none is marked yet, as the
	 * end of the download removes the one marker.
	 */
	public synchronized void cancelDownloadRequest(Long fileId, String extension) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	ArrayList<RepositoryRequest> requests = getCancelRequests();	    	
	    	if (getRequest(fileId, extension) != null && !shouldCancelDownload(fileId, extension)) {
	    		RepositoryRequest request = new RepositoryRequest(fileId, extension, 0.0);
	    		requests.add(request);
	    	}
	    	Log.d("cancelDownloadRequest", "for fileId " + Long.toString(fileId));
    	} catch (Exception e) {
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Affects only the buffered list, and returns true only when a buffered entry was found and
	 * removed. A running download needs cancelDownloadRequest instead.
	 */
	public synchronized boolean cancelBufferedRequest(Long fileId, String extension) {
    	Lock lock = getLock();
    	lock.lock();
    	boolean buffered = false;
    	
    	Log.d("cancelBufferedRequest", "for fileId " + Long.toString(fileId));
    	
    	try {
    		RepositoryRequest request = getBufferedRequest(fileId, extension);
			if (request != null) {
		    	Log.d("removeBufferedRequest", "for fileId " + Long.toString(fileId));
		    	removeBufferedRequest(fileId, extension);
		    	buffered = true;
		    }
    	} catch (Exception e) {
    	} finally {
    		lock.unlock();
    	}
    	
    	return buffered;
    }
	
	/**
	 * Removes at most one marker, the first match.
	 */
	public synchronized void removeCancelRequest(Long fileId, String extension) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	ArrayList<RepositoryRequest> requests = getCancelRequests();
	    	
	    	RepositoryRequest cancelRequest = null;
	    	for (RepositoryRequest request : requests) {
	    		if (request.getFileId().equals(fileId) && request.getExtension().equals(extension)) {
	    			cancelRequest = request;
	    			break;
	    		}
	    	}
	    	
	    	requests.remove(cancelRequest);
    	} catch (Exception e) {	
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Holds only the instance monitor, not the lock. It is called once per chunk from the download
	 * thread.
	 */
	public synchronized Boolean shouldCancelDownload(Long fileId, String extension) {
    	ArrayList<RepositoryRequest> requests = getCancelRequests();
    	for (RepositoryRequest request : requests) {
        	if (request.getFileId().equals(fileId) && request.getExtension().equals(extension)) {
        		return true;
        	}
    	}
    	return false;
    	
	}
	
	/**
	 * Sets the downloaded size of the matching active request. With no match, the exception from
	 * the null reference is swallowed and nothing changes.
	 */
	public synchronized void updateRequest(Long fileId, String extension, Double totalSize) {
    	Lock lock = getLock();
    	lock.lock();
    	
    	try {
	    	ArrayList<RepositoryRequest> requests = getRequests();
	    	
	    	RepositoryRequest requestToUpdate = null;
	    	for (RepositoryRequest request : requests) {
	    		if (request.getFileId().equals(fileId) && request.getExtension().equals(extension)) {
	    			requestToUpdate = request;
	    			break;
	    		}
	    	}
	    	
    		requestToUpdate.setDownloadedSize(totalSize);
    	} catch (Exception e) {
    		
    	} finally {
    		lock.unlock();
    	}
    }
	
	/**
	 * Each deliverable file has an equal share of 100. A file on disk counts in full. An active
	 * request, or else a buffered one, counts by its downloaded over total size. A file with
	 * neither is left out of the divisor.
	 */
	public synchronized Double calculatePercentage(ContentItem selectedItem) {
		Double totalPercentage = 0.0;

		final ContentFile[] contentFiles = selectedItem.getDeliverableFiles(true);

		ArrayList<RepositoryRequest> requests = new ArrayList<RepositoryRequest>();
		Integer downloadedCounter = 0;
		for (ContentFile contentFile : contentFiles) {
			Long fileId = contentFile.getFileId();
			String extension = contentFile.getExtension();
			if (fileExists(fileId, extension)) {
				downloadedCounter++;
			} else {
				RepositoryRequest request = getRequest(fileId, extension);
				if (request != null) {
					requests.add(request);
				} else {
					request = getBufferedRequest(fileId, extension);
					if (request != null) {
						requests.add(request);
					}
				}
			}
		}

		// Example: 2 files on disk and 2 requests at 50% and 0% give 25 per file, so 50 + 12.5 =
		// 62.5. With nothing counted, the result is 0.
		Double filePercentage = (downloadedCounter + requests.size() > 0) ? 100.0 / (downloadedCounter + requests.size()) : 0.0;
		totalPercentage = downloadedCounter * filePercentage;
		for (RepositoryRequest request : requests) {
			// Requests with no progress add nothing.
			if (request.getDownloadedSize() > 0) {
				Double progressedDownloaded = request.getDownloadedSize();
				Double progressedTotal = request.getTotalSize();
				Double percentageProgress = progressedDownloaded / progressedTotal;
				totalPercentage += filePercentage * percentageProgress;
			}
		}
		return totalPercentage;
	}

	/**
	 * The subclass owns these lists, and the methods here mutate them in place under getLock.
	 */
	public abstract ArrayList<RepositoryRequest> getRequests();
	public abstract ArrayList<RepositoryRequest> getBufferedRequests();
	public abstract ArrayList<RepositoryRequest> getCancelRequests();
	/**
	 * Runs the Runnable from requestFile, which only starts the AsyncTask. So this executor
	 * governs when a task is launched, not where the download runs.
	 */
	public abstract Executor getExecutor();
	/**
	 * Must be reentrant: requestFile holds it while calling getRequest, which locks it again.
	 */
	public abstract Lock getLock();
	public abstract void addOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener fileDownloadedListener);
	public abstract void removeOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener fileDownloadedListener);
	public abstract ArrayList<RepositoryFileDownloadedListener> getFileDownloadListeners();
	
	public abstract void addOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener repositoryFileDownloadProgressed);
	public abstract void removeOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener repositoryFileDownloadProgressed);
	public abstract ArrayList<RepositoryFileDownloadProgressedListener> getFileDownloadProgressedListeners();

	public abstract void addOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener repositoryDownloadCancelled);
	public abstract void removeOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener repositoryDownloadCancelled);
	public abstract ArrayList<RepositoryDownloadCancelledListener> getDownloadCancelledListeners();
	
	/**
	 * Parameters are, in order: id, extension, length (or null) and output path. onPostExecute
	 * runs on the main thread after every attempt, including cancelled or failed ones. It drops
	 * the active request and any cancel marker left for it, and notifies the downloaded listeners.
	 */
	private class RepositoryTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Filled in doInBackground and read later by onPostExecute on the main thread.
		 */
		private Long fileId = null;
	    private String extension = null;
	    private Long fileLength = null;
	    private String outputFileName;
	    @Override
	    protected Boolean doInBackground(String... params) {
	    	fileId = Long.valueOf(params[0]);
	    	extension = params[1];
	    	String lengthString = params[2];
	    	// A null length string leaves fileLength null, which turns off progress notifications
	    	// in downloadFile.
	    	if (lengthString != null) {
	    		fileLength = Long.valueOf(lengthString);
	    	}
	    	outputFileName = params[3];
	    	return downloadFile(fileId, extension, fileLength, outputFileName);
		}
	    
	    @Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Log.d("postexecute", fileId.toString());
			// The request is dropped even after a failure, so a later requestFile call can start
			// the download again.
			removeRequest(fileId, extension, fileLength, outputFileName);
			removeCancelRequest(fileId, extension);
			
			for (RepositoryFileDownloadedListener listener : getFileDownloadListeners()) {
				listener.onRepositoryFileDownloaded(fileId, extension, fileLength, outputFileName);
			}
		}
	}
	
	/**
	 * Carries the download arguments so that requestFile can hand them to the subclass executor as
	 * a plain Runnable.
	 */
	private class RunnableAsyncTask implements Runnable {
    	
    	private String outputPath;
    	private Long fileId;
    	private Long fileLength;
    	private String extension;
    	
    	public RunnableAsyncTask(Long fileId, String extension, Long fileLength, String outputPath) {
    		this.outputPath = outputPath;
    		this.fileId = fileId;
    		this.fileLength = fileLength;
    		this.extension = extension;
    	}
    	
		@Override
		public void run() {
			final RepositoryTask repositoryTask = new RepositoryTask();
	    	// AsyncTask must be started on the main thread, so the executor must run this there.
	    	// The length travels as a string or null, matching the parsing in doInBackground.
	    	repositoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileId.toString(), extension, (fileLength != null) ? fileLength.toString() : null, outputPath);
		}
    }
}
