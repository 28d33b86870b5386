/*
 * Drives a first launch under Robolectric and checks what the user sees. It finds the launcher
 * activity through the package manager and starts it, then expects it to open the getting-started
 * help topic. It pages through that topic's slides with next, previous and skip. Finally it brings
 * the launcher back to the front and expects the sign-in screen. Each step reads the shadow
 * application's record of started intents, which comes back in the order the intents were issued.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.jalbemex.express.incredibleconnections.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: launches the activity the manifest names as launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends PortalTestSupport {

	@Test
	@SuppressWarnings("unchecked")
	public void firstLaunchShowsGettingStartedThenSignIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the test follows whichever activity is
		// declared as launcher instead of naming one.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start and resume; the help activity the launcher starts during them
		// is recorded by the shadow application, not run.
		ActivityController<? extends Activity> main = Robolectric.buildActivity(launcher, launch).setup();

		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpTopicActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(Constants.HelpTopics.GETTING_STARTED, help.getStringExtra(Constants.HELP_TOPIC_ID));

		HelpTopicActivity topic = Robolectric.buildActivity(HelpTopicActivity.class, help).setup().get();
		ViewPager pager = (ViewPager) topic.findViewById(R.id.pager);
		// The slide count is the number of asset files, so adding an image to that folder moves
		// the pager and radio-group expectations together.
		int slides = app.getAssets().list("help_topics/getting_started").length;
		assertEquals(slides, pager.getAdapter().getCount());
		assertEquals(slides, ((RadioGroup) topic.findViewById(R.id.radio_button_page_selection)).getChildCount());
		topic.findViewById(R.id.button_next_slide).performClick();
		// Next moves from slide 0 to 1, which needs the topic to have at least two slides.
		assertEquals(1, pager.getCurrentItem());
		topic.findViewById(R.id.button_previous_slide).performClick();
		assertEquals(0, pager.getCurrentItem());
		topic.findViewById(R.id.button_skip).performClick();
		assertTrue(topic.isFinishing());

		// Returning to the launcher after the topic ends triggers its next start; nothing here
		// signs in, so that start is expected to be LoginActivity.
		main.pause().stop().restart();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
