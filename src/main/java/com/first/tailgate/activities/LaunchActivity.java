/*
 * Runs once at startup: it initializes the shared image loader on the main thread, then loads the
 * remote configuration from R.string.remote_config_url in a background AsyncTask. Only after that
 * task returns does it start MainActivity and finish itself, so MainActivity opens with both
 * ready.
 */
package com.first.tailgate.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.first.tailgate.R;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's start: sets up the image loader and loads the remote configuration before
 * MainActivity reads them.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... urls) {
				// The load reads over the network, so it runs off the main thread. Its boolean
				// result is ignored, so MainActivity starts even when the load failed.
				RemoteConfig.getInstance().load(urls[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				startActivity(new Intent(LaunchActivity.this, MainActivity.class));
				finish();
			}
		}.execute(getString(R.string.remote_config_url));
	}
}
