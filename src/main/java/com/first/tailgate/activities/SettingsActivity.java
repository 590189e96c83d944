/*
 * Hosts the settings screen and acts as the click listener for the SettingsFragment it places in
 * the layout container on creation. Each button id is routed to one action: a Facebook or Twitter
 * connect/disconnect toggle, an in-app web page for the terms or privacy link that is pushed onto
 * the back stack, or an external viewer for the other two links. After a connect or disconnect
 * finishes, the new state is pushed back to the fragment through toggleConnectButton. The Facebook
 * client is created and restored in onCreate, and its login result returns through
 * onActivityResult.
 */
package com.first.tailgate.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.first.tailgate.R;
import com.first.tailgate.fragments.CustomWebViewFragment;
import com.first.tailgate.fragments.SettingsFragment;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.first.tailgate.twitter.Twitter;
import com.first.tailgate.twitter.TwitterSessionStore;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Activity for the settings
 * 
 */
public class SettingsActivity extends SherlockFragmentActivity implements
		SettingsFragment.OnSettingsClickedListener {

	/**
	 * Shared with the fragments through getFacebook; onActivityResult forwards login results to
	 * it.
	 */
	private Facebook mFacebook;
	/**
	 * Assigned once in onCreate and never reassigned, so it stays the SettingsFragment even while
	 * a web page replaces it on screen; the callbacks below rely on that when they cast it.
	 */
	private Fragment mSelectedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_example);
		setContentView(R.layout.activity_settings);

		// set up facebook instance
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		// The stored session is restored before any fragment or click handler asks isSessionValid.
		SessionStore.restore(mFacebook, getApplicationContext());

		// display default fragment
		mSelectedFragment = SettingsFragment.newInstance();
		// The web pages later replace this fragment and go on the back stack, so popping the stack
		// brings this one back.
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.linearlayout_settings, mSelectedFragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// stop displaying the home as up
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportFragmentManager().popBackStack();
			break;
		case R.id.menu_done:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null listener means the outcome of the token refresh is not reported here.
		mFacebook.extendAccessTokenIfNeeded(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login started by authorize returns through this activity; without this forward the SDK
		// could not finish login or call the DialogListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* ========== FACEBOOK METHODS ========== */

	public Facebook getFacebook() {
		return mFacebook;
	}

	@Override
	public void onSettingsLinkSelected(int id) {

		RemoteConfig rc = RemoteConfig.getInstance();

		if (id == R.id.button_facebook_connect) {
			// The button works as a toggle: no valid session starts login, a valid session starts
			// logout.
			if (!mFacebook.isSessionValid()) {
				// On success the token and its expiry are written under the keys access_token and
				// access_expires in this private preferences file.
				final SharedPreferences facebookPrefs = getSharedPreferences(
						getString(R.string.facebook_preferences), MODE_PRIVATE);
				mFacebook.authorize(SettingsActivity.this,
						new String[] { "publish_stream" },
						new Facebook.DialogListener() {
							@Override
							public void onFacebookError(
									FacebookError facebookError) {
							}

							@Override
							public void onError(DialogError error) {
							}

							@Override
							public void onComplete(Bundle values) {
								SharedPreferences.Editor editor = facebookPrefs.edit();
								editor.putString("access_token",
										mFacebook.getAccessToken());
								editor.putLong("access_expires",
										mFacebook.getAccessExpires());
								editor.commit();

								// Posting to the main looper keeps the button update on the UI
								// thread whichever thread delivers the callback.
								Handler refresh = new Handler(
										Looper.getMainLooper());
								refresh.post(new Runnable() {
									public void run() {
										((SettingsFragment) mSelectedFragment)
												.toggleConnectButton(
														R.id.button_facebook_connect,
														true);
									}
								});
							}

							@Override
							public void onCancel() {
							}
						});
			} else {
				// The progress dialog is dismissed in the logout onComplete callback.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage("Loading...");
				dialog.show();

				AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(
						mFacebook);
				// Logout runs off the UI thread, which is why onComplete posts its button update
				// through a main-looper Handler.
				asyncFacebookRunner.logout(getApplicationContext(),
						new AsyncFacebookRunner.RequestListener() {

							@Override
							public void onMalformedURLException(
									MalformedURLException e, Object obj) {
								e.printStackTrace();
							}

							@Override
							public void onIOException(IOException e, Object obj) {
								e.printStackTrace();
							}

							@Override
							public void onFileNotFoundException(
									FileNotFoundException e, Object obj) {
								e.printStackTrace();
							}

							@Override
							public void onFacebookError(
									FacebookError facebookError, Object obj) {
								facebookError.printStackTrace();
							}

							@Override
							public void onComplete(String response, Object obj) {
								// Clearing the stored session means a later SessionStore.restore
								// finds no session to reload.
								SessionStore
										.clear(getApplicationContext());
								dialog.dismiss();

								Handler refresh = new Handler(
										Looper.getMainLooper());
								refresh.post(new Runnable() {
									public void run() {
										((SettingsFragment) mSelectedFragment)
												.toggleConnectButton(
														R.id.button_facebook_connect,
														false);
									}
								});
							}
						});
			}
		} else if (id == R.id.button_twitter_connect) {
			// When Twitter is already authenticated, credentials are cleared and the button is
			// updated directly, since this runs on the UI thread; otherwise login starts and the
			// button flips in onAuthenticated.
			if (TwitterUtils.isAuthenticated(getApplicationContext())) {
				TwitterSessionStore.clearTwitterCredentials(this);
				((SettingsFragment) mSelectedFragment).toggleConnectButton(
						R.id.button_twitter_connect, false);
			} else {
				Twitter twitter = new Twitter(this);
				twitter.setAuthListener(new Twitter.TwitterAuthListener() {

					@Override
					public void onAuthenticated() {
						try {
							Handler refresh = new Handler(Looper
									.getMainLooper());
							refresh.post(new Runnable() {
								public void run() {
									((SettingsFragment) mSelectedFragment)
											.toggleConnectButton(
													R.id.button_twitter_connect,
													true);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure() {
					}
				});
				twitter.authenticate();
			}
		} else if (id == R.id.button_terms || id == R.id.button_privacy) {
			// The URL comes from RemoteConfig, for example button_privacy selects getPrivacyUrl.
			String url = null;
			switch (id) {
			case R.id.button_terms:
				url = rc.getTermsUrl();
				break;
			case R.id.button_privacy:
				url = rc.getPrivacyUrl();
				break;
			}
			// Display the information page
			CustomWebViewFragment fragment = CustomWebViewFragment.newInstance(url);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.linearlayout_settings, fragment);
			ft.addToBackStack(null);

			// Enabling up here pairs with the home case in onOptionsItemSelected, which pops this
			// page off the stack.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ft.commit();

		} else if (id == R.id.button_othercbs || id == R.id.button_settings_rate) {
			String url = null;
			switch (id) {
			case R.id.button_othercbs:
				url = rc.getOtherCBSUrl();
				break;
			case R.id.button_settings_rate:
				url = rc.getRateUrl();
				break;
			}

			// These links open in another app; FLAG_ACTIVITY_NO_HISTORY keeps that screen out of
			// the history once the user leaves it.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(i);
		}
	}

}
