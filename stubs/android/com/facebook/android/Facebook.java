// Stand-in for the Facebook SDK's Facebook class: the sign-in service is not rebuilt here.
// authorize grants a new random token at once, the session is that token and its expiry, and
// dialog writes its action and parameters to the log instead of showing Facebook's page.
package com.facebook.android;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * A Facebook session for one app id: an access token and the time it expires (0 for never).
 */
public class Facebook {

	static final String TAG = "Facebook";

	/** How long a granted token lasts. */
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Grants the permissions at once: a new token that expires in 60 days, reported through
	 * onComplete on the calling thread.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(UUID.randomUUID().toString().replace("-", ""));
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
		Log.i(TAG, "authorize app " + mAppId + " for " + String.join(",", permissions));
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/**
	 * Nothing to do: there is no Facebook app whose result comes back to the activity.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Pushes a valid session's expiry 60 days on from now; no network. The listener is unused
	 * (the callers pass null).
	 *
	 * @return true when the session was valid and got extended
	 */
	public boolean extendAccessTokenIfNeeded(Context context, Object listener) {
		if (!isSessionValid()) {
			return false;
		}
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
		return true;
	}

	/**
	 * Writes the dialog's action and parameters to the log and completes with an empty Bundle.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i(TAG, "dialog " + action + " " + describe(parameters));
		listener.onComplete(new Bundle());
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** The parameters as key=value text; byte arrays are given by their length. */
	static String describe(Bundle parameters) {
		StringBuilder text = new StringBuilder("{");
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				Object value = parameters.get(key);
				if (value instanceof byte[]) {
					value = ((byte[]) value).length + " bytes";
				}
				text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value);
			}
		}
		return text.append('}').toString();
	}

	/**
	 * Callbacks of authorize and dialog.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
