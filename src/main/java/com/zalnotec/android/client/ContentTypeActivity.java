/*
 * Lists every cached content item of one type, grouped and sorted by name at first, under a title
 * and icon taken from that type. The type name comes from the starting intent, and the items come
 * from a ContentCache built for the current user. Sort changes arrive through onSortChanged, which
 * re-sorts the same adapter and attaches it to the list again. Child clicks and the context menu
 * actions, which are cancel, remove and stream, all go to HorizontalContentItemView; group headers
 * get no menu items.
 */
package com.zalnotec.android.client;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalnotec.android.client.ContentItemSortingFragment.OnSortChangedListener;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentItem;

public class ContentTypeActivity extends BaseRtmServiceActivity implements OnSortChangedListener, OnChildClickListener
{
	private String	contentType;
	private ContentItemsExpandableListViewAdapter	adapter;
	private ExpandableListView	expandableListViewContentItems;

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_type);
        setupActionBar();
		
		// The type string serves as the cache query, the window title and the key for the action
		// bar icon.
		contentType = getIntent().getExtras().getString(Constants.CONTENT_TYPE);
		setTitle(contentType);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Integer contentTypeImage = InterfaceHelper.getContentTypeImageResource(contentType);
			// InterfaceHelper can return null for a type, and the default icon then stays.
			if (contentTypeImage != null)
				getActionBar().setIcon(contentTypeImage);
		}
		
		ContentCache contentCache = new ContentCache(getBaseContext(), getUserName());
		ContentItem[] contentItems = contentCache.getContentByType(contentType);
		// Starts with the alphabetical sort; the adapter sorts this array in place.
		adapter = new ContentItemsExpandableListViewAdapter(getBaseContext(), android.R.layout.simple_list_item_1, contentItems, Constants.ContentSorts.ALPHABETICAL);
		expandableListViewContentItems = (ExpandableListView)findViewById(R.id.expandable_list_view_content_items);
		expandableListViewContentItems.setOnChildClickListener(this);
		expandableListViewContentItems.setAdapter(adapter);
		expandableListViewContentItems.invalidate();
		registerForContextMenu(expandableListViewContentItems);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
	{
		HorizontalContentItemView item = (HorizontalContentItemView)view;
		item.onClicked();
		// Returning true marks the click as consumed.
		return true;
	}
	
	private void loadContentItems(String sort) {
		// setSort rebuilds the groups but does not notify observers, so setting the adapter again
		// is what makes the list rebuild its rows.
		adapter.setSort(sort);
		expandableListViewContentItems.setAdapter(adapter);
		expandableListViewContentItems.invalidate();
	}	

	@Override
	public void onSortChanged(String sort) {
		loadContentItems(sort);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListContextMenuInfo castedMenuInfo = (ExpandableListContextMenuInfo)menuInfo;
        
        // Group headers are filtered out by comparing the exact class with LinearLayout; any other
        // target view is cast to HorizontalContentItemView, so a header root of a different class
        // would fail that cast.
        if (castedMenuInfo.targetView.getClass() != LinearLayout.class)
        {
	        HorizontalContentItemView targetView = (HorizontalContentItemView)castedMenuInfo.targetView;
	        
	        if (targetView.hasDownloadedFiles())
	        	menu.add(0, R.id.menu_item_remove_content, 0, R.string.menu_item_text_remove_content);
	        
	        if (targetView.isDownloading())
	        	menu.add(0, R.id.menu_item_cancel_download, 0, R.string.menu_item_text_cancel_download);
	        
	        // Streaming is offered only for movies, and only while the application-wide streaming
	        // flag is on.
	        if (targetView.isMovie() && ZalnoTecApplication.getStreamingEnabled())
	        	menu.add(0, R.id.menu_item_stream_content, 0, R.string.menu_item_text_stream_content);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	// The ids are checked in independent ifs, and the superclass result is returned even for
    	// items handled here.
    	if (item.getItemId() == R.id.menu_item_cancel_download)
    	{
    		Toast.makeText(getBaseContext(), "Cancelled download", Toast.LENGTH_SHORT).show();
    		ExpandableListContextMenuInfo menuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
    		HorizontalContentItemView contentItemView = (HorizontalContentItemView)menuInfo.targetView;
    		contentItemView.cancelDownload();
    	}
    	
    	if (item.getItemId() == R.id.menu_item_remove_content)
    	{
    		Toast.makeText(getBaseContext(), "Removed Content", Toast.LENGTH_SHORT).show();
    		ExpandableListContextMenuInfo menuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
    		HorizontalContentItemView contentItemView = (HorizontalContentItemView)menuInfo.targetView;
    		contentItemView.removeDownloadedFiles();
    	}
    	
    	if (item.getItemId() == R.id.menu_item_stream_content)
    	{
    		Toast.makeText(getBaseContext(), "Streaming", Toast.LENGTH_SHORT).show();
    		ExpandableListContextMenuInfo menuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
    		HorizontalContentItemView contentItemView = (HorizontalContentItemView)menuInfo.targetView;
    		contentItemView.streamContent();
    	}
    	
        return super.onContextItemSelected(item);
    }
}
