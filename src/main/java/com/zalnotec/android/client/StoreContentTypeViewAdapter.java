/*
 * Feeds an ExpandableListView from two parallel arrays: stores[i] names group i and
 * contentTypes[i] lists its content types, so contentTypes needs at least stores.length rows.
 * Group rows show the store name. Child rows show a display name and an icon for each content
 * type.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Groups are the stores, children the content types of each store, both indexed as given. A
 * store whose row is null has no children.
 */
public class StoreContentTypeViewAdapter extends BaseExpandableListAdapter
{
	private LayoutInflater inflater;
	private String[] stores;
	private String[][] contentTypes;

	public StoreContentTypeViewAdapter(Context context, String[] stores, String[][] contentTypes)
	{
		inflater = LayoutInflater.from(context);
		this.stores = stores;
		this.contentTypes = contentTypes;
	}

	@Override
	public int getGroupCount()
	{
		return stores.length;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A null row counts as zero children, so the list never asks getChild or getChildView
		// about it.
		return contentTypes[groupPosition] == null ? 0 : contentTypes[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return stores[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return contentTypes[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions, so they change whenever the arrays do.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		// False because the ids above are positions, not identities.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View resultView = convertView;
		if (resultView == null)
		{
			// Inflated only when there is no row to reuse.
			resultView = inflater.inflate(R.layout.item_store, parent, false);
		}
		((TextView)resultView.findViewById(R.id.storeHeader)).setText(stores[groupPosition]);

		// Stores stay expanded, as the content type screen's groups do
		((ExpandableListView)parent).expandGroup(groupPosition);
		return resultView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		View resultView = convertView;
		if (resultView == null)
		{
			resultView = inflater.inflate(R.layout.item_content_type, parent, false);
		}

		String contentType = contentTypes[groupPosition][childPosition];
		String displayName = contentType;
		// Only the two music types get their own display names; any other type shows its raw
		// string.
		if (contentType.equals(Constants.MUSIC_ALBUM))
		{
			displayName = Constants.MUSIC_ALBUM_DISPLAY_NAME;
		}
		else if (contentType.equals(Constants.MUSIC_TRACK))
		{
			displayName = Constants.MUSIC_TRACK_DISPLAY_NAME;
		}
		((TextView)resultView.findViewById(R.id.content_type_text)).setText(displayName);

		// An unknown type gives null, which is mapped to resource 0 and clears the image of a
		// reused row.
		Integer image = InterfaceHelper.getContentTypeImageResource(contentType);
		((ImageView)resultView.findViewById(R.id.content_type_image)).setImageResource(image == null ? 0 : image);
		return resultView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// True so the list reports clicks on content types.
		return true;
	}
}
