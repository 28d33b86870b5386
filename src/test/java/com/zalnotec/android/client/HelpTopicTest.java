/*
 * Checks how a help topic is named and laid out. The title comes from the topic id, with
 * underscores turned into spaces and each word capitalised. HelpTopicActivity builds one slide per
 * asset file under the topic's folder and takes each slide's index and title from its file name.
 * It also moves past the last slide and recreates the activity, checking that the topic finishes
 * and that the slides survive.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Help topic titles from their ids and slide names from their asset names.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTopicTest {

	@Test
	public void titleFromId() {
		// "using_the_playlist" becomes "Using The Playlist"; a single word is just capitalised.
		assertEquals("Using The Playlist", new HelpTopic("using_the_playlist").Title);
		assertEquals("Help", new HelpTopic("help").Title);
	}

	@Test
	public void slidesFromAssetNames() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, HelpTopicActivity.class).putExtra(Constants.HELP_TOPIC_ID, "using_the_playlist");
		HelpTopicActivity topic = Robolectric.buildActivity(HelpTopicActivity.class, intent).setup().get();
		assertEquals("Using The Playlist", topic.getTitle().toString());
		// "02_play_and_shuffle.png": index 2, title "play and shuffle"
		HelpTopicActivity.Slide slide = topic.slides[1];
		assertEquals("2 play and shuffle help_topics/using_the_playlist/02_play_and_shuffle.png", slide.getIndex() + " " + slide.getTitle() + " " + slide.getAsset());
		// A page's title is its slide's title, here slide 0's "add items".
		assertEquals("add items", topic.mSectionsPagerAdapter.getPageTitle(0));

		// Next on the last slide ends the topic; only getting_started marks the app launched
		topic.findViewById(R.id.button_next_slide).performClick();
		// The topic has two slides, so the second next press is on the last one.
		topic.findViewById(R.id.button_next_slide).performClick();
		assertTrue(topic.isFinishing());
		// The first-launch setting stays untouched because this topic is not getting_started.
		assertFalse(app.getSharedPreferences(Constants.APPLICATION_SETTINGS, 0).contains(Constants.APPLICATION_SETTINGS_FIRST_LAUNCH));
	}

	@Test
	public void rotationRecreatesTheSlides() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpTopicActivity.class).putExtra(Constants.HELP_TOPIC_ID, "using_the_playlist");
		// recreate() tears the activity down and rebuilds it as a rotation would; the rebuilt
		// adapter must still hold both slides.
		HelpTopicActivity topic = Robolectric.buildActivity(HelpTopicActivity.class, intent).setup().recreate().get();
		assertEquals(2, topic.mSectionsPagerAdapter.getCount());
	}
}
