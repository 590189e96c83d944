package com.first.tailgate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.first.tailgate.R;

/**
 * Keeps the Facebook session in the preferences file where the login flows write it
 * (R.string.facebook_preferences, "access_token" and "access_expires").
 * 
 */
public class SessionStore {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "access_expires";

	/**
	 * Sets the stored token and expiry on the Facebook instance; with none stored the session
	 * is left empty.
	 * @param session Facebook instance to restore.
	 * @param context Context to work.
	 * @return true if the restored session is valid, false otherwise.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = getPreferences(context);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	/**
	 * Removes the stored Facebook session.
	 * @param context Context to work.
	 */
	public static void clear(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove(TOKEN);
		editor.remove(EXPIRES);
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(
				context.getString(R.string.facebook_preferences), Context.MODE_PRIVATE);
	}
}
