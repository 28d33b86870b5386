/*
 * The form is checked on the main thread, then UserLoginTask runs in the background. The task
 * authenticates against the portal, stores the credentials and user token, registers the device
 * when it has no token yet, and flags an API migration if one is needed. Its three-valued Boolean
 * drives the outcome: null re-shows the form with a password error, while true or false finishes
 * with HAS_DATA_ACCESS.
 */
package com.zalnotec.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalnotec.android.portal.consumerdevices.ConsumerDevicesClient;
import com.zalnotec.android.portal.consumerdevices.DeviceData;
import com.zalnotec.android.portal.consumerdevices.UserInfo;

import java.io.IOException;

/**
 * Signs the user in on the portal. Returns RESULT_OK with HAS_DATA_ACCESS true after a sign-in on
 * the portal, false when the portal can't be reached but the stored credentials match, and
 * RESULT_CANCELED when the user goes back.
 */
public class LoginActivity extends Activity
{
	private EditText emailView;
	private EditText passwordView;
	/**
	 * showProgress keeps exactly one of these two views visible.
	 */
	private View loginFormView;
	private View loginStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		emailView = (EditText)findViewById(R.id.email);
		passwordView = (EditText)findViewById(R.id.password);
		loginFormView = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
	}

	/**
	 * Checks the fields, showing the error on the first field at fault, then signs in.
	 */
	private void attemptLogin()
	{
		// Clears the errors from the previous attempt so only this attempt's errors show.
		emailView.setError(null);
		passwordView.setError(null);

		String email = emailView.getText().toString();
		String password = passwordView.getText().toString();
		EditText focusView = null;

		// Both fields are checked and both may show an error. The email check runs last, so it
		// takes the focus when both fail.
		if (TextUtils.isEmpty(password))
		{
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
		}
		else if (password.length() < 4)
		{
			// Reached for passwords of one to three characters, which are refused before any
			// network call.
			passwordView.setError(getString(R.string.error_invalid_password));
			focusView = passwordView;
		}

		if (TextUtils.isEmpty(email))
		{
			emailView.setError(getString(R.string.error_field_required));
			focusView = emailView;
		}
		else if (!email.contains("@"))
		{
			// Only the presence of "@" is checked, so "a@" passes.
			emailView.setError(getString(R.string.error_invalid_email));
			focusView = emailView;
		}

		if (focusView != null)
		{
			focusView.requestFocus();
			return;
		}

		// Shows the status view in place of the form until onPostExecute runs.
		showProgress(true);
		new UserLoginTask(email, password).execute();
	}

	private void showProgress(boolean show)
	{
		loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Gives true when signed in on the portal, false when signed in from the stored credentials
	 * only, and null when the sign-in failed.
	 */
	private class UserLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		private final String email;
		private final String password;

		UserLoginTask(String email, String password)
		{
			this.email = email;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// The client is built from the typed credentials, not the stored ones.
				ConsumerDevicesClient client = new ConsumerDevicesClient(getBaseContext(), ZalnoTecApplication.getConsumerDevicesRootUrl(), email, password);
				UserInfo info;
				try
				{
					info = client.authenticate();
				}
				catch (Throwable ex)
				{
					// An unreachable portal signs in offline with the credentials last stored
					if (ex.getCause() instanceof IOException)
					{
						// Typed credentials that match the stored ones give false, meaning signed
						// in without data access. Any mismatch gives null, the same as a wrong
						// password.
						return email.equals(ZalnoTecApplication.getUserName()) && password.equals(ZalnoTecApplication.getPassword()) ? false : null;
					}
					// Failures whose cause isn't an IOException are treated as a refused sign-in.
					return null;
				}
				// A reply without a token counts as a refusal.
				if (info == null || info.getToken() == null)
				{
					return null;
				}

				// commit writes synchronously, so the credentials and token are on disk before the
				// task goes on.
				getSharedPreferences(Constants.USER_DEVICE_SETTINGS, MODE_PRIVATE).edit()
					.putString(Constants.USER_DEVICE_SETTINGS_USER_NAME, email)
					.putString(Constants.USER_DEVICE_SETTINGS_PASSWORD, password)
					.putString(Constants.USER_DEVICE_SETTINGS_USER_TOKEN, info.getToken())
					.commit();

				// The device is registered once per user
				if (ZalnoTecApplication.getDeviceToken() == null)
				{
					// A failure here falls to the outer catch and yields null, although the
					// credentials were already stored above.
					ZalnoTecApplication.setDeviceToken(client.registerDevice(DeviceData.generateDeviceData(ZalnoTecApplication.getApiPlatform())).getToken());
				}

				// SyncActivity reads this flag to force a full sync, and clears it once that sync
				// succeeds.
				if (ZalnoTecApplication.getApiVersion() < ZalnoTecApplication.getApplicationApiVersion())
				{
					ZalnoTecApplication.setPerformApiMigration(true);
				}

				return true;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean hasDataAccess)
		{
			// Every null result, whatever its cause, is shown as a wrong password, and the form
			// comes back for another try.
			if (hasDataAccess == null)
			{
				showProgress(false);
				passwordView.setError(getString(R.string.error_incorrect_password));
				passwordView.requestFocus();
				return;
			}

			Intent data = new Intent();
			// Unboxed only after the null case has already returned.
			data.putExtra(Constants.HAS_DATA_ACCESS, hasDataAccess.booleanValue());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
