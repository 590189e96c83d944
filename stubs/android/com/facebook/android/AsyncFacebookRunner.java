// Stand-in for the Facebook SDK's AsyncFacebookRunner: the sign-in service is not rebuilt here.
// logout clears the session and request writes the call to the log; both report completion
// from another thread, as the real runner does.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Runs Facebook calls off the caller's thread.
 */
public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Clears the session's token and expiry, then reports onComplete from a new thread.
	 */
	public void logout(Context context, final RequestListener listener) {
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		Log.i(Facebook.TAG, "logout");
		complete(listener, "true", null);
	}

	/**
	 * Writes the call (graph path, or the "method" parameter when the path is null) to the log
	 * and reports onComplete from a new thread. Nothing is sent anywhere.
	 */
	public void request(String graphPath, Bundle parameters, String httpMethod,
			RequestListener listener, Object state) {
		Log.i(Facebook.TAG, "request " + httpMethod + " " + graphPath + " "
				+ Facebook.describe(parameters));
		complete(listener, "{}", state);
	}

	private static void complete(final RequestListener listener, final String response,
			final Object state) {
		new Thread(new Runnable() {
			public void run() {
				listener.onComplete(response, state);
			}
		}).start();
	}

	/**
	 * Callbacks of the runner's calls, made on the runner's thread.
	 */
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
