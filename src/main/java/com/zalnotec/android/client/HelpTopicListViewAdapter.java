/*
 * Turns an array of strings into help topics, building one HelpTopic per string up front. getItem
 * returns a topic's Id, and getView shows that topic's Title in an inflated row, so the id and the
 * title stay paired by position.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class HelpTopicListViewAdapter extends ArrayAdapter<String> {

	private ListView listView;
	private Context context;
	private HelpTopic[] helpTopics;
	
	public HelpTopicListViewAdapter(Context context, int textViewResourceId,	String[] objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		
		// This array runs parallel to objects, so every position that is valid for the superclass
		// also indexes it.
		helpTopics = new HelpTopic[objects.length];
		
		for (int i = 0; i < objects.length; i++) {
			this.helpTopics[i] = new HelpTopic(objects[i]);
		}
	}
	
	@Override
	public String getItem(int position){
		
		return this.helpTopics[position].Id;
	}

	public String getItemTitle(int position){
		return this.helpTopics[position].Title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(this.listView == null)
		{
			this.listView = (ListView) parent;
		}
		
		View resultView = convertView;
		
		// A recycled row is reused as it is and only a missing one is inflated; either way the
		// title text is rewritten for the new position.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resultView = inflater.inflate(R.layout.list_view_help_topic_item, parent, false);
		}
		
		TextView helpTopicItemTitle = (TextView) resultView.findViewById(R.id.help_topic_item_title);
		
		//Set the text on the title.
				
		helpTopicItemTitle.setText(this.getItemTitle(position));

		return resultView;
	}
}
