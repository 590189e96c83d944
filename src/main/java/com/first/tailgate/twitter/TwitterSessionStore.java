package com.first.tailgate.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Twitter OAuth credentials in their own preferences file.
 * 
 */
public class TwitterSessionStore {

	private static final String PREFERENCES = "twitter_preferences";
	private static final String TOKEN = "oauth_token";
	private static final String TOKEN_SECRET = "oauth_token_secret";

	/**
	 * Stores the token and token secret of a signed-in user.
	 * @param oAuthDTO Credentials to store.
	 * @param context Context to work.
	 */
	public static void saveTwitterOAuth(OAuthDTO oAuthDTO, Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(TOKEN, oAuthDTO.getToken());
		editor.putString(TOKEN_SECRET, oAuthDTO.getTokenSecret());
		editor.commit();
	}

	/**
	 * Fills the credentials from the store; null where none are stored.
	 * @param oAuthDTO Credentials to fill.
	 * @param context Context to work.
	 */
	public static void restoreTwitterOAuth(OAuthDTO oAuthDTO, Context context) {
		SharedPreferences prefs = getPreferences(context);
		oAuthDTO.setToken(prefs.getString(TOKEN, null));
		oAuthDTO.setTokenSecret(prefs.getString(TOKEN_SECRET, null));
	}

	/**
	 * Removes the stored credentials.
	 * @param context Context to work.
	 */
	public static void clearTwitterCredentials(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove(TOKEN);
		editor.remove(TOKEN_SECRET);
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
