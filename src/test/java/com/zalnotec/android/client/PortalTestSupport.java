/*
 * Base class for tests that need the portal. A PortalStub is started before each test on the port
 * taken from the app's url_portal string and stopped after it. Static helpers fill in and run the
 * sign-in and sync activities, waiting for their background work by polling. Subclasses inherit
 * the start and stop hooks, while other tests may call waitFor statically without them.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalbemex.express.incredibleconnections.R;
import com.zalnotec.android.stubs.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Starts the portal stand-in on the port the app's URL strings name, around each test, and drives
 * the app's own sign-in and sync screens.
 */
public abstract class PortalTestSupport {
	public static final String ANNA = "anna@example.com";
	public static final String ANNA_PASSWORD = "anna1234";

	protected PortalStub portal;

	@Before
	public void startPortal() throws Exception {
		portal = new PortalStub();
		// Parsing the app's own URL keeps the port the same as the one the app connects to.
		portal.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_portal)).getPort());
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/** Idles the main looper until the condition holds, while background threads work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// There is a 20-second deadline; each round idles the main looper so posted results land,
		// checks the condition, then sleeps 20 ms while background threads continue.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails with "timed out" only after a false check past the deadline, so a condition
			// that becomes true in the last round still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Fills in the sign-in screen, clicks sign in and waits until it finishes. */
	public static LoginActivity signIn(String email, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((Button) login.findViewById(R.id.sign_in_button)).performClick();
		// The wait ends on any of three outcomes: the screen finished, or either field shows an
		// error; the caller tells them apart.
		waitFor(() -> login.isFinishing() || ((EditText) login.findViewById(R.id.password)).getError() != null
				|| ((EditText) login.findViewById(R.id.email)).getError() != null);
		return login;
	}

	/** Signs Anna in through the sign-in screen and syncs her content into the cache. */
	public static void signInAndSync() throws Exception {
		assertTrue(signIn(ANNA, ANNA_PASSWORD).isFinishing());
		// Passing false asks for a sync that is not full.
		assertTrue(sync(false) == Activity.RESULT_OK);
	}

	/** Runs the sync screen until it finishes and gives its result code. */
	public static int sync(boolean full) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncActivity.class);
		intent.putExtra(Constants.PERFORM_FULL_SYNC, full);
		final ActivityController<SyncActivity> controller = Robolectric.buildActivity(SyncActivity.class, intent).setup();
		// The sync counts as done when the screen finishes or its progress view is hidden; the
		// result code is read in either case.
		waitFor(() -> controller.get().isFinishing() || controller.get().findViewById(R.id.sync_progress).getVisibility() == View.GONE);
		return shadowOf(controller.get()).getResultCode();
	}
}
