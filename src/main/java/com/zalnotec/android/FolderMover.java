/*
 * An AsyncTask walks the source folder on a background thread and reduces the outcome to one
 * Boolean. onPostExecute then turns that Boolean into a toast on the main thread.
 */
package com.zalnotec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Moves the files that stand directly in a folder into another one, off the main thread. Each
 * file is copied, then deleted, since the two folders may be on different file systems.
 */
public class FolderMover {

	/**
	 * Context for the toast in onPostExecute.
	 */
	private Context context;

	public FolderMover(Context context) {
		this.context = context;
	}

	/**
	 * Returns at once. When the move is done the user is told through the context given to the
	 * constructor, which outlives the calling screen.
	 */
	public void MoveFolder(final String oldPath, final String newPath, Context context) {
		// The thread pool lets the move run beside other AsyncTasks instead of waiting in the
		// default serial queue.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... args) {
				// A failed file turns this false but doesn't end the loop, so the remaining files
				// are still moved.
				Boolean moved = true;
				for (File file : new File(oldPath).listFiles()) {
					// Directories are skipped and not entered.
					if (file.isFile()) {
						try {
							// REPLACE_EXISTING overwrites a file of the same name in the target.
							// The delete is reached only after the copy returned, because an
							// IOException jumps past it.
							Files.copy(file.toPath(), new File(newPath, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
							file.delete();
						} catch (IOException e) {
							Log.d("FolderMover", "could not move " + file.getName(), e);
							moved = false;
						}
					}
				}
				return moved;
			}

			@Override
			protected void onPostExecute(Boolean moved) {
				Toast.makeText(FolderMover.this.context, moved ? "Content files moved" : "Some content files could not be moved", Toast.LENGTH_LONG).show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
