/*
 * Lists the help topics from the help_topics string array and opens HelpTopicActivity for the
 * tapped one. The tapped string is passed unchanged as the HELP_TOPIC_ID extra, which
 * HelpTopicActivity uses both for its title and for its slide folder. The Up button just finishes
 * this activity.
 */
package com.zalnotec.android.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class HelpActivity 
	extends Activity
	implements AdapterView.OnItemClickListener {

	HelpTopicListViewAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// Show the Up button in the action bar.
		setupActionBar();
		
		// Each entry serves as a topic id: HelpTopicActivity builds both its title and its asset
		// path from it.
		String[] helpTopics = getResources().getStringArray(R.array.help_topics);
		adapter = new HelpTopicListViewAdapter(getBaseContext(), android.R.layout.simple_list_item_1, helpTopics);
		
		ListView listView = (ListView) findViewById(R.id.list_view_help_topics);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.invalidate();
		
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb on, so older versions show no Up button.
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
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// getItem gives the array string at the tapped position.
		String helpTopicId = adapter.getItem(position);
		
		Intent helpTopicIntent = new Intent(this, HelpTopicActivity.class);
		helpTopicIntent.putExtra("HELP_TOPIC_ID", helpTopicId);
		helpTopicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(helpTopicIntent);
	}
}
