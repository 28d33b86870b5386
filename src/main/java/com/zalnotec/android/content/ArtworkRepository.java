/*
 * Supplies the Repository base class with the storage folder, lock, executor, request lists and
 * listener lists for artwork kept in the app's cache directory. All of this state sits in static
 * fields, so every ArtworkRepository instance shares one set of lists and one lock, separate from
 * those of ContentFileRepository. Each accessor takes the shared lock. The request-list getters
 * hand back the live lists, while the listener getters hand back copies so a caller can loop over
 * them while listeners are added or removed.
 */
package com.zalnotec.android.content;

import android.content.Context;

import com.zalnotec.android.SerialExecutor;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ArtworkRepository extends Repository {
    // Runs queued tasks one after another on the calling thread
    private static SerialExecutor Executor = new SerialExecutor(new Executor() {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    });
    /**
     * These are the live lists returned by getRequests, getBufferedRequests and getCancelRequests.
     * Those getters release the lock as they return, so a caller's later changes to a list are
     * guarded only if it holds getLock() itself.
     */
    private static ArrayList<RepositoryRequest> Requests = new ArrayList<RepositoryRequest>();
    private static ArrayList<RepositoryRequest> BufferedRequests = new ArrayList<RepositoryRequest>();
    private static ArrayList<RepositoryRequest> CancelRequests = new ArrayList<>();
    private static ArrayList<RepositoryFileDownloadedListener> FileDownloadedListeners = new ArrayList<RepositoryFileDownloadedListener>();
    private static ArrayList<RepositoryFileDownloadProgressedListener> FileDownloadProgressedListeners = new ArrayList<RepositoryFileDownloadProgressedListener>();
    private static ArrayList<RepositoryDownloadCancelledListener> DownloadCancelledListeners = new ArrayList<>();
    /**
     * The lock is fair, so waiting threads get it roughly in arrival order. It is also reentrant,
     * so a thread that already holds it can call these getters without deadlocking.
     */
    private static Lock Lock = new ReentrantLock(true);

    public ArtworkRepository(Context context) {
        super(context);
    }

    @Override
    public String getRepositoryPath(Context context) {
    // Android may delete cache files when storage runs low, so artwork stored here can disappear
    // between runs.
    return context.getCacheDir().getPath();
    }

    @Override
    public Lock getLock() {
        return Lock;
    }

    @Override
    public ArrayList<RepositoryRequest> getRequests() {
        Lock lock = getLock();

        lock.lock();
        // The list itself is returned, not a copy. The catch yields a fresh empty list only if an
        // exception escapes the try.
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
            // The list keeps duplicates, and each remove call drops only the first matching entry.
            FileDownloadedListeners.add(fileDownloadedListener);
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
        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }

    @Override
    public ArrayList<RepositoryFileDownloadedListener> getFileDownloadListeners() {
        Lock lock = getLock();

        lock.lock();
        try {

            // This is a shallow copy made under the lock, so iterating it cannot hit
            // ConcurrentModificationException when a listener is removed during the loop.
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
        // Like getRequests, this hands out the shared list itself.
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
            // Removing a listener that was never added leaves the list unchanged.
            FileDownloadProgressedListeners.remove(fileDownloadProgressedListener);
        }
        catch (Exception ex){}
        finally { lock.unlock(); }
    }



}
