/*
 * Drives the sign-in screen through the shared helpers against the portal started before each
 * test. The tests check what sign-in stores, which field shows which error, and how the screen
 * behaves once the portal is stopped. They also check that back cancels sign-in and closes the
 * main screen. Each call builds a fresh activity, but the application's stored credentials and
 * tokens carry over within a test, and the repeat and offline cases rely on that.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign in, its field checks, the portal's refusal, the offline sign-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends PortalTestSupport {

	@Test
	public void signInStoresCredentialsAndRegistersDeviceOnce() throws Exception {
		// The HAS_DATA_ACCESS extra is true here because the portal answered; the offline case
		// below expects it to be false.
		LoginActivity login = signIn(ANNA, ANNA_PASSWORD);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra(Constants.HAS_DATA_ACCESS, false));
		assertEquals(ANNA, ZalnoTecApplication.getUserName());
		assertEquals(ANNA_PASSWORD, ZalnoTecApplication.getPassword());
		assertEquals("user-token-anna", ZalnoTecApplication.getUserToken());
		String device = ZalnoTecApplication.getDeviceToken();
		assertNotNull(device);

		// A second sign-in with the same account must not register a new device, so the device
		// token read above must stay the same.
		assertTrue(signIn(ANNA, ANNA_PASSWORD).isFinishing());
		assertEquals(device, ZalnoTecApplication.getDeviceToken());
	}

	@Test
	public void fieldChecksAndWrongPasswordShowErrors() throws Exception {
		// In every case the screen stays open; only the last case reaches the portal, while the
		// first four are refused by the screen's own checks, e.g. "ann" is refused as an invalid
		// password where "anna1234" passes.
		assertError(signIn("", ANNA_PASSWORD), R.id.email, R.string.error_field_required);
		assertError(signIn("anna.example.com", ANNA_PASSWORD), R.id.email, R.string.error_invalid_email);
		assertError(signIn(ANNA, ""), R.id.password, R.string.error_field_required);
		assertError(signIn(ANNA, "ann"), R.id.password, R.string.error_invalid_password);
		assertError(signIn(ANNA, "anna9999"), R.id.password, R.string.error_incorrect_password);
	}

	@Test
	public void unreachablePortalSignsInOnlyWithStoredCredentials() throws Exception {
		// This sign-in, made while the portal runs, stores the credentials that the offline
		// attempts are compared against.
		assertTrue(signIn(ANNA, ANNA_PASSWORD).isFinishing());
		portal.stop();
		// With the portal down, a wrong password is still refused by comparing it with the stored
		// one, and the right one finishes with RESULT_OK but without data access.
		assertError(signIn(ANNA, "anna9999"), R.id.password, R.string.error_incorrect_password);
		LoginActivity login = signIn(ANNA, ANNA_PASSWORD);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(shadowOf(login).getResultIntent().getBooleanExtra(Constants.HAS_DATA_ACCESS, true));
	}

	@Test
	public void backCancelsSignInAndClosesApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Marks first launch as done, so that the main screen goes straight to requesting sign-in;
		// that request intent is read next.
		app.getSharedPreferences(Constants.APPLICATION_SETTINGS, 0).edit().putBoolean(Constants.APPLICATION_SETTINGS_FIRST_LAUNCH, false).commit();
		PurchasedContentActivity main = Robolectric.buildActivity(PurchasedContentActivity.class).setup().get();
		Intent request = shadowOf(app).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		login.onBackPressed();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		// Given the cancelled sign-in result, the main screen must finish as well.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	/**
	 * Passes only if the screen stayed open and the field's error equals the given string
	 * resource; a missing error becomes "null" through String.valueOf, so the assertion fails
	 * instead of throwing.
	 */
	private static void assertError(LoginActivity login, int field, int error) {
		assertFalse(login.isFinishing());
		assertEquals(login.getString(error), String.valueOf(((EditText) login.findViewById(field)).getError()));
	}
}
