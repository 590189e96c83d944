package com.first.tailgate.twitter;

import android.content.Context;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Twitter utils class.
 * 
 */
public class TwitterUtils {

	/**
	 * Checks if a user is authenticated on twitter.
	 * @param context Context to work.
	 * @return true if authenticated, false otherwise.
	 */
	public static boolean isAuthenticated(Context context) {

		OAuthDTO oAuthDTO = new OAuthDTO();
		TwitterSessionStore.restoreTwitterOAuth(oAuthDTO, context);

		String token = oAuthDTO.getToken();
		String secret = oAuthDTO.getTokenSecret();

		// Authenticated only when both token and secret are non-null and non-empty; either one
		// missing or empty gives false.
		return !(null == token || null == secret || token.equals("") || secret
				.equals(""));
	}

	/**
	 * Sends tweet to Twitter
	 * @param context Context to work.
	 * @param message Message for tweet
	 * @throws Exception
	 */
	public static void sendTweet(Context context, String message)
			throws Exception {

		OAuthDTO oAuthDTO = new OAuthDTO();
		// Credentials are restored from the session store on every call rather than cached, so a
		// newly stored session is used by the next tweet.
		TwitterSessionStore.restoreTwitterOAuth(oAuthDTO, context);

		String token = oAuthDTO.getToken();
		String secret = oAuthDTO.getTokenSecret();

		AccessToken a = new AccessToken(token, secret);
		// A new Twitter instance is built per call, so the consumer and access tokens set here
		// stay with this call only.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(a);

		twitter.updateStatus(message);
	}

	/**
	 * Sends tweet with image to Twitter
	 * @param context Context to work.
	 * @param message Message for tweet
	 * @param image Image for tweet.
	 * @throws TwitterException
	 */
	public static void sendTweetWithImage(Context context, String message, File image)
			throws TwitterException {

		OAuthDTO oAuthDTO = new OAuthDTO();
		TwitterSessionStore.restoreTwitterOAuth(oAuthDTO, context);

		String token = oAuthDTO.getToken();
		String secret = oAuthDTO.getTokenSecret();

		AccessToken a = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(a);

		StatusUpdate statusUpdate = new StatusUpdate(message);
		// The file is read when updateStatus sends it, so it must still exist at that point.
		statusUpdate.setMedia(image);
		twitter.updateStatus(statusUpdate);
	}
}
