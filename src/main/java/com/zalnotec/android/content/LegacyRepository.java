/*
 * Downloads content files into a local folder and tracks their progress. requestFile records a
 * request in a shared list and hands a runnable to the subclass's executor. That runnable starts
 * an AsyncTask whose background step streams the file into a temporary file, renames it, and
 * updates the request's downloaded size after each chunk. When the task ends, it drops the request
 * and any cancel marker. Cancelling adds a marker to a second shared list, which the download loop
 * polls. The subclass supplies both lists, the lock that guards them, the executor, the folder
 * path and the listener lists.
 */
package com.zalnotec.android.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnotec.android.service.file.FileServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;

public abstract class LegacyRepository {
	private String repositoryPath;
	private String userName;
	private String password;
	
	/**
	 * Credentials default to empty strings when none are stored.
	 */
	public LegacyRepository(Context context) {
		SharedPreferences userCredentials = context.getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", Context.MODE_PRIVATE);
		userName = userCredentials.getString("USER_NAME", "");
		password = userCredentials.getString("PASSWORD", "");
		// getRepositoryPath runs from this constructor, before any subclass field initializers, so
		// a subclass implementation must not depend on its own instance fields.
		this.repositoryPath = getRepositoryPath(context);
	}
	
	/**
	 * Carries the request arguments to the executor; run only builds and starts the AsyncTask,
	 * which does the download.
	 */
	private class RunnableAsyncTask implements Runnable  {
		private Long rootId = null;
		private Long contentId = null;
		private String fileName = null;
		private Long fileLength = null;
		private String outputPath = null;
		
		public RunnableAsyncTask(Long rootId, Long contentId, String fileName, Long fileLength, String outputPath) {
			this.outputPath = outputPath;
			this.rootId = rootId;
			this.contentId = contentId;
			this.fileLength = fileLength;
			this.fileName = fileName;
		}
		
		@Override
		public void run() {
			RepositoryTask task = new RepositoryTask();
			// The AsyncTask takes String parameters, so the ids and length are turned into strings
			// here and parsed back in doInBackground; a missing length travels as null.
			task.execute(rootId.toString(), contentId.toString(), fileName, (fileLength != null ? fileLength.toString() : null), outputPath);
		}
		
	}
	
	/**
	 * Keeps the parsed arguments in fields so that onPostExecute can find the same request to
	 * remove.
	 */
	private class RepositoryTask extends AsyncTask<String, Void, Boolean> {
		private Long rootId = null;
		private Long contentId = null;
		private String fileName = null;
		private Long fileLength = null;
		private String outputFileName = null;
		
		@Override
		protected Boolean doInBackground(String... params) {
			// The parameter order must match the execute call in run: root id, content id, file
			// name, length or null, output path.
			rootId = Long.valueOf(params[0]);
			contentId = Long.valueOf(params[1]);
			fileName = params[2];
			String len = params[3];
			if(len != null) {
				fileLength = Long.valueOf(len);
			}
			outputFileName = params[4];
			return downloadFile(rootId, contentId, fileName, fileLength, outputFileName);
		}

		/**
		 * Runs on the main thread after the download ends. Dropping the request and any cancel
		 * marker left for it lets the same file be requested again.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			removeRequest(rootId, contentId, fileName);
			removeCancelRequest(rootId, contentId, fileName);
			for(RepositoryFileDownloadedListener listener:getFileDownloadListeners()) {
			}
		}
	}
	
	/**
	 * Files are stored flat under the folder by file name alone; the root and content ids passed
	 * to the path methods do not change the location.
	 */
	public File getFile(String fileName) {
		return new File(repositoryPath, fileName);
	}
	
	public String getFilePath(Long rootId, Long contentId, String fileName) {
		return getFile(fileName).getPath();
	}
	
	public Boolean fileExists(Long rootId, Long contentId, String fileName) {
		return getFile(fileName).exists();
	}
	
	/**
	 * Returns the pending request when one exists, a new request after queuing its download, or
	 * null when the file is already on disk and nothing is pending. The check and the add run
	 * under the lock, so two callers asking for the same file cannot both queue a download.
	 */
	public LegacyRepositoryRequest requestFile(Long rootId, Long contentId, String fileName, Long fileLength) {
		Lock lock = getLock();
        lock.lock();
        try {
			LegacyRepositoryRequest request = getRequest(rootId, contentId, fileName);
			if(!fileExists(rootId, contentId, fileName) && request == null) {
				ArrayList<LegacyRepositoryRequest> requests = getRequests();
				
				request = new LegacyRepositoryRequest(rootId, contentId, fileName, (double) fileLength);
				requests.add(request);
				// The final path is computed here; downloadFile writes next to it with a .tmp
				// suffix and renames the file at the end.
				String filePath = getFilePath(rootId, contentId, fileName);
				getExecutor().execute(new RunnableAsyncTask(rootId, contentId, fileName, fileLength, filePath));
			}
			return request;
        } finally {
        	lock.unlock();
        }
	}
	
	/**
	 * Returns false only when an exception occurs. A cancelled download returns true after its
	 * temporary file is deleted, and the later rename then has no file to move.
	 */
	private Boolean downloadFile(Long rootId, Long contentId, String fileName, Long fileLength, String outputFileName) {
		InputStream input = null;
		FileOutputStream output = null;
    	try {
    		FileServiceClient client = new FileServiceClient(userName, password);
    		input = client.getFile(rootId, contentId, fileName);
    		// download into a temporary file that is renamed once complete
    		String tempOutputFileName = outputFileName + ".tmp";
    		output = new FileOutputStream(tempOutputFileName);
    		
    		// Reads in chunks of up to 1 MiB. The cancel check and the progress update run once
    		// per chunk, so a cancel takes effect within one chunk.
    		byte data[] = new byte[1048576];
    		Integer bytesRead = 0;
    		// A running byte count, kept as a Double to match the request's downloaded size.
    		Double total = 0.0;
    		
    		while ((bytesRead = input.read(data)) != -1) {
    			// The stream is closed before the partial file is deleted. The marker is dropped
    			// here so that it cannot cancel a later request for the same file.
    			if(shouldCancelDownload(rootId, contentId, fileName)) {
    				output.close();
    				File outputFile = new File(tempOutputFileName);
    				if(outputFile.exists()) { outputFile.delete(); }
    				for(RepositoryDownloadCancelledListener listener:getDownloadCancelledListeners()) {
    				}
    				removeCancelRequest(rootId, contentId, fileName);
					break;
    			} else {
	                total += bytesRead;
	                output.write(data, 0, bytesRead);
	                // Stores the running total on the matching request, where calculatePercentage
	                // reads it.
	                updateRequest(rootId, contentId, fileName, total);
	                if(fileLength != null && fileLength > 0) {
	                	for(RepositoryFileDownloadProgressedListener listener:getFileDownloadProgressedListeners()) {
	                	}
	                }
    			}
            }
    		File outputFile = new File(tempOutputFileName);
    		outputFile.renameTo(new File(outputFileName));
    	} catch (Exception ex) {
    		Log.d("Repository", "Error Downloading file " + fileName, ex);
    		// Deletes the partial temporary file so that a failed download leaves none behind.
    		new File(outputFileName + ".tmp").delete();
    		return false;
		} finally {
            // The output may already be closed on the cancel path; closing it again, and any error
            // from closing, are ignored.
            try {
                if (input != null) { input.close(); }
                if (output != null) { output.close(); }
            } catch (Exception ex) {}
        }
    	return true;
	}
	
	/**
	 * Matches on all three keys and returns the first match. Returns null when nothing matches or
	 * when the list access throws.
	 */
	public synchronized LegacyRepositoryRequest getRequest(Long rootId, Long contentId, String fileName) {
		Lock lock = getLock();
        lock.lock();
        try {
        	ArrayList<LegacyRepositoryRequest> requests = getRequests();
        	for(LegacyRepositoryRequest request:requests) {
        		if(request.getRootId().equals(rootId) && request.getContentId().equals(contentId) && request.getFileName().equals(fileName)) {
        			return request;
        		}
        	}
        } catch (Exception ex) {
        } finally {
        	lock.unlock();
        }
        return null;
	}
	
	public synchronized Boolean hasBeenRequested(Long rootId, Long contentId, String fileName) {
		LegacyRepositoryRequest request = getRequest(rootId, contentId, fileName);
		return request != null ? true : false;
	}
	
	/**
	 * When nothing matches, remove receives null and the list is left as it was.
	 */
	private synchronized void removeRequest(Long rootId, Long contentId, String fileName) {
		Lock lock = getLock();
        lock.lock();
        try {
        	ArrayList<LegacyRepositoryRequest> requests = getRequests();
        	LegacyRepositoryRequest foundRequest = getRequest(rootId, contentId, fileName);
        	requests.remove(foundRequest);
        } catch (Exception ex) {
        } finally {
        	lock.unlock();
        }
	}
	
	/**
	 * Deletes only the final file; the ids are not used, and the .tmp file of a running download
	 * is left alone.
	 */
	public void removeDownloadedFile(Long rootContentId, Long contentId, String fileName) {
		File file = getFile(fileName);
		file.delete();
	}
	
	/**
	 * Only records a marker, while a request for the file is active and none is marked yet. The
	 * download loop notices it at its next chunk, or the end of the download removes it. The
	 * length is irrelevant, so it is 0.0.
	 */
	public synchronized void cancelDownloadRequest(Long rootContentId, Long contentId, String fileName) {
		Lock lock = getLock();
        lock.lock();
        try {
        	ArrayList<LegacyRepositoryRequest> requests = getCancelRequests();
        	if(getRequest(rootContentId, contentId, fileName) != null && !shouldCancelDownload(rootContentId, contentId, fileName)) {
        		requests.add(new LegacyRepositoryRequest(rootContentId, contentId, fileName, 0.0));
        	}
        } catch (Exception ex) {
        } finally {
        	lock.unlock();
        }
	}
	
	/**
	 * Removes only the first matching marker; cancelDownloadRequest adds at most one marker per
	 * file while its request is active.
	 */
	private synchronized void removeCancelRequest(Long rootId, Long contentId, String fileName) {
		Lock lock = getLock();
        lock.lock();
        try {
        	ArrayList<LegacyRepositoryRequest> requests = getCancelRequests();
        	LegacyRepositoryRequest foundRequest = null;
        	for(LegacyRepositoryRequest request:requests) {
        		if(request.getRootId().equals(rootId) && request.getContentId().equals(contentId) && request.getFileName().equals(fileName)) {
        			foundRequest = request;
        			break;
        		}
        	}
        	requests.remove(foundRequest);
        } catch (Exception ex) {
        } finally {
        	lock.unlock();
        }
	}
	
	/**
	 * Polled by the download loop once per chunk; returns true when any marker matches all three
	 * keys.
	 */
	public synchronized Boolean shouldCancelDownload(Long rootContentId, Long contentId, String fileName) {
		ArrayList<LegacyRepositoryRequest> requests = getCancelRequests();
		for(LegacyRepositoryRequest request:requests) {
			if(request.getContentId().equals(contentId) && 
				request.getRootId().equals(rootContentId) && 
				request.getFileName().equals(fileName)) return true;
		}
		return false;
    }
	
	/**
	 * Matches on the root id and file name only. When nothing matches, the null dereference is
	 * caught and the size is dropped.
	 */
	public synchronized void updateRequest(Long rootId, Long contentId, String fileName, Double totalSize) {
		Lock lock = getLock();
        lock.lock();
        try {
        	ArrayList<LegacyRepositoryRequest> requests = getRequests();
        	LegacyRepositoryRequest foundRequest = null;
        	for(LegacyRepositoryRequest request:requests) {
        		if(request.getRootId().equals(rootId) && request.getFileName().equals(fileName)) {
        			foundRequest = request;
        			break;
        		}
        	}
        	foundRequest.setDownloadedSize(totalSize);
        } catch (Exception ex) {
        } finally {
        	lock.unlock();
        }
	}
	
	/**
	 * Each deliverable file gets an equal share. Files neither on disk nor requested are left out
	 * of the divisor. For example, 3 files on disk and 1 half done give 25 * 3 + 25 * 0.5 = 87.5.
	 * With no such files, the result is 0.
	 */
	public synchronized Double calculatePercentage(ContentItem contentItem) {
		Double percentage = 0.0;
		
		Long rootContentId = contentItem.getRootContentId();
		// An item with no root id is treated as its own root, so its files are looked up under its
		// own content id.
		if(rootContentId == null) rootContentId = contentItem.getContentId();
		
		ContentFile[] contentFiles = contentItem.getDeliverableFiles(true);
		ArrayList<LegacyRepositoryRequest> requests = new ArrayList<LegacyRepositoryRequest>();
		int existingFileCount = 0;
		for(ContentFile contentFile:contentFiles) {
			Long contentId = contentFile.getContentId();
			String fileName = contentFile.getName();
			if(fileExists(rootContentId, contentId, fileName)) {
				existingFileCount++;
			} else {
				LegacyRepositoryRequest request = getRequest(rootContentId, contentId, fileName);
				if(request != null) {
					requests.add(request);
				}
			}
		}
		
		// Guards the division: with no files on disk or requested, the share is 0.0 and the loop
		// below adds nothing.
		Double chunkPercentage = (requests.size() + existingFileCount > 0) ? (100.0 / (requests.size() + existingFileCount)) : 0.0;
		percentage = chunkPercentage * existingFileCount;
		for(LegacyRepositoryRequest request:requests) {
			// A request that has not yet written a chunk adds nothing. For example, with 2 tracked
			// files, one at 30 of 60 bytes adds 50 * 0.5 = 25.
			if(request.getDownloadedSize() > 0) {
				Double downloadPercentage = (request.getDownloadedSize() / request.getTotalSize());
				percentage += (chunkPercentage * downloadPercentage);
			}
		}
		
		return percentage;
	}
	
	public abstract void addOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener listener);
	public abstract void removeOnRepositoryFileDownloadProgressedListener(RepositoryFileDownloadProgressedListener listener);
	public abstract void addOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener listener);
	public abstract void removeOnRepositoryDownloadCancelledListener(RepositoryDownloadCancelledListener listener);
	public abstract void addOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener listener);
	public abstract void removeOnRepositoryFileDownloadedListener(RepositoryFileDownloadedListener listener);
	public abstract String getRepositoryPath(Context context);
	/**
	 * Must return the same mutable list on every call, shared by all callers, because requests are
	 * added to and removed from the returned list.
	 */
	public abstract ArrayList<LegacyRepositoryRequest> getRequests();
	/**
	 * Like getRequests, this must return one shared, mutable list of cancel markers.
	 */
	public abstract ArrayList<LegacyRepositoryRequest> getCancelRequests();
	public abstract ArrayList<RepositoryFileDownloadedListener> getFileDownloadListeners();
	public abstract ArrayList<RepositoryFileDownloadProgressedListener> getFileDownloadProgressedListeners();
	public abstract ArrayList<RepositoryDownloadCancelledListener> getDownloadCancelledListeners();
	/**
	 * Guards both lists. It is locked again while already held, as when requestFile calls
	 * getRequest, so it must be reentrant.
	 */
	public abstract Lock getLock();
	/**
	 * Runs the RunnableAsyncTask instances that requestFile queues.
	 */
	public abstract Executor getExecutor();
}
