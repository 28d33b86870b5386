/*
 * Shows the children of one content item as a flat list, with the parent's name as the title. The
 * item id arrives as an intent extra, and both the parent and its children are loaded from a
 * ContentCache built for the current user name. The children are sorted by track number and then
 * by name, and the sorted array is handed to ContentTypeListViewAdapter. Row clicks and the
 * context menu actions all go to HorizontalContentItemView. That row view reports whether it has
 * downloaded files or a download in progress, and it carries out the cancel and remove actions.
 */
package com.zalnotec.android.client;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentItem;

import java.util.Arrays;
import java.util.Comparator;

public class ContentItemActivity extends BaseRtmServiceActivity implements OnItemClickListener
{
	/**
	 * contentItem is the parent and supplies only the title; childItems is sorted in place and is
	 * the same array the adapter displays.
	 */
	private ContentItem	contentItem;
	private ContentItem[] childItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_item);
		setupActionBar();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras, because getExtras is dereferenced directly;
		// Bundle.getLong returns 0 when CONTENT_ID is absent.
		Long contentId = extras.getLong(Constants.CONTENT_ID);
		ContentCache contentCache = new ContentCache(getBaseContext(), getUserName());
		contentItem = contentCache.getContentItem(contentId);
		childItems = contentCache.getContentItemsByParentContentItemId(contentId);
		
		// Sort before the adapter is built, because the adapter is given this same array.
		// getTrackNumber must be non-null on every child, since compareTo is called on it.
		Arrays.sort(childItems, new Comparator<ContentItem>()
		{
			@Override
			public int compare(ContentItem lhs, ContentItem rhs)
			{
				// first order by track number
				int result = lhs.getTrackNumber().compareTo(rhs.getTrackNumber());
				// if same then order by name
				if (result == 0) result = lhs.getName().compareToIgnoreCase(rhs.getName());
				return result;
			}
		});
		
		// contentItem is dereferenced without a check, so the id must exist in the cache.
		setTitle(contentItem.getName());

		ListView listViewContentItems = (ListView)findViewById(R.id.list_view_content_item_children);
		listViewContentItems.setOnItemClickListener(this);
		ContentTypeListViewAdapter adapter = new ContentTypeListViewAdapter(getBaseContext(), android.R.layout.simple_list_item_1, childItems);
		listViewContentItems.setAdapter(adapter);
		registerForContextMenu(listViewContentItems);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
	    // getActionBar exists only from API 11, so the Up arrow is enabled only on those versions.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Up simply finishes this activity, returning to whatever screen started it rather
	        // than launching a parent.
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The cast assumes the adapter builds every row as a HorizontalContentItemView; the row
		// itself decides what a click does.
		HorizontalContentItemView item = (HorizontalContentItemView)view;
		item.onClicked();
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A ListView registered for context menus supplies AdapterContextMenuInfo, whose
        // targetView is the long-pressed row; either, both or neither item may be added.
        AdapterContextMenuInfo castedMenuInfo = (AdapterContextMenuInfo)menuInfo;
        HorizontalContentItemView targetView = (HorizontalContentItemView)castedMenuInfo.targetView;
        
        if (targetView.hasDownloadedFiles())
        	menu.add(0, R.id.menu_item_remove_content, 0, R.string.menu_item_text_remove_content);
        
        if (targetView.isDownloading())
        	menu.add(0, R.id.menu_item_cancel_download, 0, R.string.menu_item_text_cancel_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	// The two checks are independent ifs, and the method returns whatever the superclass
    	// returns even after handling an item here; the toast appears before the action runs.
    	if (item.getItemId() == R.id.menu_item_cancel_download)
    	{
    		Toast.makeText(getBaseContext(), "Cancelled download", Toast.LENGTH_SHORT).show();
    		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
    		HorizontalContentItemView contentItemView = (HorizontalContentItemView)menuInfo.targetView;
    		contentItemView.cancelDownload();
    	}
    	
    	if (item.getItemId() == R.id.menu_item_remove_content)
    	{
    		Toast.makeText(getBaseContext(), "Removed Content", Toast.LENGTH_SHORT).show();
    		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
    		HorizontalContentItemView contentItemView = (HorizontalContentItemView)menuInfo.targetView;
    		contentItemView.removeDownloadedFiles();
    	}
    	
        return super.onContextItemSelected(item);
    }	
}
