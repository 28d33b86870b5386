/*
 * ArrayAdapter that builds its rows in code and refills recycled rows for each position.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalnotec.android.content.ContentItem;

/**
 * One HorizontalContentItemView per content item, as the rows of ContentItemActivity.
 */
public class ContentTypeListViewAdapter extends ArrayAdapter<ContentItem>
{
	public ContentTypeListViewAdapter(Context context, int resource, ContentItem[] objects)
	{
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HorizontalContentItemView resultView;
		// Rows are built in code, so the layout resource given to the constructor is not inflated
		// here.
		if (convertView == null)
		{
			resultView = new HorizontalContentItemView(getContext());
		}
		else
		{
			// The cast holds because this adapter only ever hands out HorizontalContentItemView
			// rows for reuse.
			resultView = (HorizontalContentItemView)convertView;
		}

		// A recycled row still shows its old item until it is refilled here.
		resultView.setContentItem(getItem(position));
		return resultView;
	}
}
