/*
 * Inflates a radio group of sort options and listens for changes to it. The checked button is
 * mapped to one of the Constants.ContentSorts values, which is passed straight to the host
 * activity.
 */
package com.zalnotec.android.client;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

/**
 * Sort header of the content type screen. Each choice tells the activity, which must implement
 * OnSortChangedListener, the new sort; alphabetical starts chosen.
 */
public class ContentItemSortingFragment extends Fragment implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * The host activity must implement this, because onCheckedChanged casts getActivity() to it
	 * and would otherwise throw ClassCastException.
	 */
	public interface OnSortChangedListener
	{
		void onSortChanged(String sort);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_content_item_sorting, container, false);
		((RadioGroup)view.findViewById(R.id.sorting_options)).setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Any id other than year, author or genre, including the alphabetical button, falls back
		// to alphabetical.
		String sort = Constants.ContentSorts.ALPHABETICAL;
		if (checkedId == R.id.content_item_sort_year)
		{
			sort = Constants.ContentSorts.YEAR;
		}
		else if (checkedId == R.id.content_item_sort_author)
		{
			sort = Constants.ContentSorts.AUTHOR_NAME;
		}
		else if (checkedId == R.id.content_item_sort_genre)
		{
			sort = Constants.ContentSorts.GENRE;
		}

		((OnSortChangedListener)getActivity()).onSortChanged(sort);
	}
}
