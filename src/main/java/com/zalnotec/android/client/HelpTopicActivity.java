/*
 * Shows one help topic as a swipeable series of slide images. The topic id arrives as the
 * HELP_TOPIC_ID extra; it sets the title through HelpTopic and names the asset folder
 * help_topics/<id>. The pager adapter sorts that folder's files by name and turns them into Slide
 * objects, adding one radio button for each. Each page is a PlaceholderFragment that reads its
 * slide from the activity's slides array and decodes the image from assets. Next, previous and
 * skip buttons move through the pages, and leaving the getting_started topic records the
 * application launch before finishing.
 */
package com.zalnotec.android.client;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class HelpTopicActivity
	extends BaseRtmServiceActivity
	implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	public class Slide {
		
		private String title;
		private String asset;
		private int index;

		/**
		 * Parses names of the form index_word_word.ext: for "03_Menu_Options.png" the asset is
		 * subPath/03_Menu_Options.png, the index is 3 and the title is "Menu Options". A name
		 * without a numeric first part makes parseInt throw.
		 */
		public Slide(String subPath, String name) {
			this.asset = String.format("%s/%s", subPath, name);
			String[] nameSplit = name.split("\\.");
			String[] assetSplit = nameSplit[0].split("_");
			this.index = Integer.parseInt(assetSplit[0]);
			
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < assetSplit.length; i++) {
				if (i > 1) { sb.append(" "); }
				sb.append(assetSplit[i]);
			}
			
			this.title = sb.toString();
		}
		
		public int getIndex() {
			return this.index;
		}
		public void setIndex(int value) {
			this.index = value;
		}
		
		public String getTitle() {
			return this.title;
		}
		public void setTitle(String value) {
			this.title = value;
		}

		public String getAsset() {
			return this.asset;
		}

		public void setAsset(String value) {
			this.asset = value;
		}

		/**
		 * Slide is an inner class so that it can reach the activity's AssetManager; the caller
		 * must close the returned stream.
		 */
		public InputStream open() throws IOException {
			return getAssets().open(asset);
		}
	}
	
	String helpTopicId;
	HelpTopic helpTopic;
	
	RadioGroup pageSelection;
	ImageButton nextSlide;
	ImageButton previousSlide;
	Button skipSlides;
	
	/**
	 * Starts empty, so getCount returns 0 until the adapter finds slides.
	 */
	Slide[] slides = new Slide[0];

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_topic);
		// Show the Up button in the action bar
		setupActionBar();
		
		Intent intent = this.getIntent();
		// Must be set before the adapter is built, because the adapter constructor reads
		// helpTopicId to locate the slide folder.
		helpTopicId = intent.getExtras().getString("HELP_TOPIC_ID");
		helpTopic = new HelpTopic(helpTopicId);
		setTitle(helpTopic.Title);
		
		// Looked up before the adapter too, since the adapter constructor adds its radio buttons
		// here.
		pageSelection = (RadioGroup) findViewById(R.id.radio_button_page_selection);
		nextSlide = (ImageButton) findViewById(R.id.button_next_slide);
		nextSlide.setOnClickListener(this);
		previousSlide = (ImageButton) findViewById(R.id.button_previous_slide);
		previousSlide.setOnClickListener(this);
		skipSlides = (Button) findViewById(R.id.button_skip);
		skipSlides.setOnClickListener(this);

		// Create the adapter that will return a fragment for each section
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// No Up button is shown on the first application launch, as reported by the base activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !this.isFirstApplicationLaunch()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*** SectionsPagerAdapter ***/
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			try {
				// For the topic "getting_started" this lists help_topics/getting_started; a null
				// or empty listing leaves slides empty.
				String subPath = String.format("%s/%s", "help_topics", helpTopicId);
				String[] assetFiles = getAssets().list(subPath);
				if (assetFiles != null && assetFiles.length > 0) {
					Slide[] loadedSlides = new Slide[assetFiles.length];
					// Slide order comes from sorting the file names as text, not from the parsed
					// index.
					Arrays.sort(assetFiles);
					for (int i = 0; i < assetFiles.length; i++) {
						loadedSlides[i] = new Slide(subPath, assetFiles[i]);
						RadioButton radioButton = new RadioButton(getBaseContext());
						// Marks the first dot as pressed to match the pager's starting page.
						if (i == 0) { radioButton.setPressed(true); }
						pageSelection.addView(radioButton);
					}
					// slides is replaced only after every name has parsed; any exception is logged
					// and the previous array is kept.
					slides = loadedSlides;
				}
			}
			catch (Exception ex) {
				Log.d("HelpTopicActivity", "error loading sections adapter", ex);
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Fragment positions are 1-based, and onCreateView subtracts one to index into slides.
			return new PlaceholderFragment(position+1);
		}

		@Override
		public int getCount() {
			return slides.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return slides != null ? slides[position].title : null;
		}
	}
	
	/*** PlaceholderFragment ***/
	
	public static class PlaceholderFragment
		extends Fragment {
		
		private int position;
		
		// The framework re-creates a restored fragment with this constructor; the position then
		// comes from the arguments.
		public PlaceholderFragment() {
		}
		
		/**
		 * The position is also stored in the arguments, which survive re-creation through the
		 * empty constructor.
		 */
		public PlaceholderFragment(int position) {
			this.position = position;
			Bundle args = new Bundle();
			args.putInt("position", position);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_help_topic, container, false);
			position = getArguments().getInt("position");
			
			// Reads the hosting activity's slides, so the adapter must have loaded them before any
			// page is shown.
			Slide slide = ((HelpTopicActivity) getActivity()).slides[position-1];
			ImageView helpTopicImage = (ImageView) rootView.findViewById(R.id.imageHelpTopic);
			// try-with-resources closes the asset stream; on an IOException the image stays blank
			// and the view is still returned.
			try (InputStream slideStream = slide.open()) {
				Drawable slideDrawable = Drawable.createFromStream(slideStream, null);
				helpTopicImage.setImageDrawable(slideDrawable);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			return rootView;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Only the dot at the selected position is pressed, and all the others are cleared.
		int count = pageSelection.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton page = (RadioButton)pageSelection.getChildAt(i);
			if (i == position) { page.setPressed(true); }
			else { page.setPressed(false); }
		}
	}

	@Override
	public void onClick(View v) {
		Integer currentItem = mViewPager.getCurrentItem();
		Integer viewId = v.getId();
		
		if (viewId.intValue() == R.id.button_next_slide) {
			// Next on the last slide ends the topic instead of moving on, while previous on the
			// first slide does nothing.
			if (currentItem.intValue() == slides.length - 1) {
				finishHelpTopic();
			}
			else {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
		}
		else if (viewId.intValue() == R.id.button_previous_slide) {
			if (currentItem.intValue() != 0) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			}
		}
		else if (viewId.intValue() == R.id.button_skip) {
			finishHelpTopic();
		}
	}
	
	private void finishHelpTopic() {
		// Finishing the getting_started topic, whether by next on the last slide or by skip,
		// records the launch through setApplicationLaunched.
		if (helpTopicId.equals("getting_started")) {
			setApplicationLaunched();
		}
		finish();
	}
}
