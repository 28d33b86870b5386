/*
 * ArrayAdapter that builds PlaylistItemView rows in code and refills recycled rows for each
 * position.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalnotec.android.content.ContentItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One PlaylistItemView per playlist item. The items are copied into a list of the adapter's own,
 * so PlaylistActivity can remove them.
 */
public class PlaylistListViewAdapter extends ArrayAdapter<ContentItem>
{
	public PlaylistListViewAdapter(Context context, int resource, ContentItem[] objects)
	{
		// An ArrayAdapter backed by an Arrays.asList view throws on remove, which the ArrayList
		// copy avoids. Removals also leave the caller's array unchanged.
		super(context, resource, new ArrayList<ContentItem>(Arrays.asList(objects)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PlaylistItemView resultView;
		if (convertView == null)
		{
			resultView = new PlaylistItemView(getContext());
		}
		else
		{
			// The cast holds because this adapter only makes PlaylistItemView rows.
			resultView = (PlaylistItemView)convertView;
		}

		resultView.setContentItem(getItem(position));
		return resultView;
	}
}
