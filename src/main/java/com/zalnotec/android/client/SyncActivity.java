/*
 * onCreate decides the kind of sync and starts SyncTask. The task works in a fixed order: fetch
 * the owned ids, fetch the missing (or all) items in batches, remove cached items no longer owned,
 * apply the device actions and clear them, then record the API version if a migration was pending.
 * Any exception stops the sync at that point and shows the error; success finishes with RESULT_OK.
 */
package com.zalnotec.android.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.portal.consumerdevices.ConsumerDevicesClient;
import com.zalnotec.android.portal.consumerdevices.ContentAction;
import com.zalnotec.android.portal.consumerdevices.ContentActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Brings the content cache in line with the content the user owns on the portal, then applies the
 * device actions the portal holds for this device. A full sync (PERFORM_FULL_SYNC, or an API
 * migration) fetches every owned item again, a normal one only the items not yet cached.
 */
public class SyncActivity extends Activity
{
	private TextView statusView;
	private boolean fullSync;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);

		// The migration flag set by LoginActivity also forces a full sync.
		fullSync = getIntent().getBooleanExtra(Constants.PERFORM_FULL_SYNC, false) || ZalnoTecApplication.getPerformApiMigration();
		statusView = (TextView)findViewById(R.id.sync_status);
		statusView.setText(fullSync ? R.string.sync_status_action_all_content : R.string.sync_status_action_new_content);

		new SyncTask().execute();
	}

	/**
	 * Gives null when the sync succeeded, else the error to show.
	 */
	private class SyncTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				// Uses the stored credentials and device token, so a sign-in must have stored them
				// beforehand.
				ConsumerDevicesClient client = new ConsumerDevicesClient(getBaseContext(), ZalnoTecApplication.getConsumerDevicesRootUrl(), ZalnoTecApplication.getUserName(), ZalnoTecApplication.getPassword());
				String deviceToken = ZalnoTecApplication.getDeviceToken();
				ContentCache contentCache = new ContentCache(getBaseContext(), ZalnoTecApplication.getUserName());

				List<Long> ownedIds = Arrays.asList(client.getUserContent());
				ArrayList<Long> cachedIds = new ArrayList<Long>();
				for (ContentItem item : contentCache.getContent())
				{
					cachedIds.add(item.getContentId());
				}

				ArrayList<Long> newIds = new ArrayList<Long>();
				for (Long id : ownedIds)
				{
					// In a full sync every owned id is fetched again, cached or not.
					if (fullSync || !cachedIds.contains(id))
					{
						newIds.add(id);
					}
				}

				// Math.min clips the last batch. With a batch count of 50 and 120 ids, the calls
				// cover 0–50, 50–100 and 100–120.
				for (int i = 0; i < newIds.size(); i += Constants.SYNC_CONTENT_BATCH_COUNT)
				{
					List<Long> batch = newIds.subList(i, Math.min(i + Constants.SYNC_CONTENT_BATCH_COUNT, newIds.size()));
					contentCache.addContentItems(client.getContentItemInfos(batch.toArray(new Long[0]), deviceToken));
				}

				// Runs over the ids cached before this sync, so items added above aren't checked
				// again.
				for (Long id : cachedIds)
				{
					if (!ownedIds.contains(id))
					{
						contentCache.removeContent(id);
					}
				}

				// Every action drops the cached item with its children; GetData and GetDataAndFiles
				// fetch them anew
				ContentAction[] actions = client.getDeviceActions(deviceToken);
				for (ContentAction action : actions)
				{
					Long id = action.getContentItemId();
					// Children are collected before removeContent drops them, so they can be
					// fetched again together with the parent.
					ArrayList<Long> ids = new ArrayList<Long>(Arrays.asList(id));
					for (ContentItem child : contentCache.getChildContent(id))
					{
						ids.add(child.getContentId());
					}
					contentCache.removeContent(id);
					if (action.getContentActionType() == ContentActionType.Delete)
					{
						continue;
					}

					// Parent and children come back in one call.
					contentCache.addContentItems(client.getContentItemInfos(ids.toArray(new Long[0]), deviceToken));
					if (action.getContentActionType() == ContentActionType.GetDataAndFiles)
					{
						ContentItem item = contentCache.getContentItem(id);
						// The item read back from the cache gets its children set before its files
						// are requested.
						item.setChildren(contentCache.getChildContent(id));
						requestFiles(item);
					}
				}
				// Reached only after every action was applied; an exception above leaves the
				// actions on the portal for the next sync.
				client.clearDeviceActions(deviceToken, actions);

				// Reached only on full success, so a failed migration sync keeps the flag and runs
				// again.
				if (ZalnoTecApplication.getPerformApiMigration())
				{
					contentCache.setApiVersion(ZalnoTecApplication.getApplicationApiVersion());
					ZalnoTecApplication.setPerformApiMigration(false);
				}
				return null;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				// The exception message is placed into the sync_error string shown in the status
				// view.
				return getString(R.string.sync_error, ex.getMessage());
			}
		}

		/**
		 * Starts the download of the item's deliverable files, queueing them as
		 * HorizontalContentItemView does when a download is running.
		 */
		private void requestFiles(ContentItem item)
		{
			ContentFileRepository repository = new ContentFileRepository(getBaseContext());
			for (ContentFile file : item.getDeliverableFiles(true))
			{
				// The running-request count is read again for each file, so once
				// MAX_CONCURRENT_DOWNLOADS requests are running, the remaining files are buffered.
				if (repository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
				{
					repository.requestFile(file.getFileId(), file.getExtension(), file.getLength().longValue(), item.getName());
				}
				else
				{
					repository.bufferRequest(file.getFileId(), file.getExtension(), file.getLength().longValue(), item.getName());
				}
			}
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error == null)
			{
				setResult(RESULT_OK);
				finish();
				return;
			}

			// Stays open so the error can be read; back returns RESULT_CANCELED
			findViewById(R.id.sync_progress).setVisibility(View.GONE);
			statusView.setText(error);
			setResult(RESULT_CANCELED);
		}
	}
}
