package com.first.tailgate.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in. Gets a request token, shows Twitter's authorization page in a dialog and,
 * when the page returns to the callback URL, exchanges its verifier for an access token, which
 * is kept in TwitterSessionStore.
 * 
 */
public class Twitter {

	/** Where the authorization page sends the user back, with oauth_verifier. */
	public static final String CALLBACK_URL = "tailgatefan://twitter-callback";

	/**
	 * Told on the UI thread how the sign-in ended.
	 */
	public interface TwitterAuthListener {
		void onAuthenticated();
		void onFailure();
	}

	private Activity mActivity;
	private TwitterAuthListener mAuthListener;
	private twitter4j.Twitter mTwitter;
	private RequestToken mRequestToken;
	private Dialog mDialog;

	public Twitter(Activity activity) {
		mActivity = activity;
	}

	public void setAuthListener(TwitterAuthListener listener) {
		mAuthListener = listener;
	}

	/**
	 * Starts the sign-in; the credentials are stored even when no listener is set.
	 */
	public void authenticate() {
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		new RequestTokenAsyncTask().execute();
	}

	/**
	 * Shows the authorization page in a dialog and catches its return to the callback URL.
	 */
	private void showAuthorizationDialog(String url) {
		WebView webView = new WebView(mActivity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL))
					return false;
				mDialog.dismiss();
				// A denied authorization comes back without a verifier
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null)
					onFailure();
				else
					new AccessTokenAsyncTask().execute(verifier);
				return true;
			}
		});
		mDialog = new Dialog(mActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(webView);
		mDialog.show();
		webView.loadUrl(url);
	}

	private void onFailure() {
		if (mAuthListener != null)
			mAuthListener.onFailure();
	}

	private class RequestTokenAsyncTask extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return mTwitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken == null || mActivity.isFinishing()) {
				onFailure();
				return;
			}
			mRequestToken = requestToken;
			showAuthorizationDialog(requestToken.getAuthorizationURL());
		}
	}

	private class AccessTokenAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
				OAuthDTO oAuthDTO = new OAuthDTO();
				oAuthDTO.setToken(accessToken.getToken());
				oAuthDTO.setTokenSecret(accessToken.getTokenSecret());
				TwitterSessionStore.saveTwitterOAuth(oAuthDTO, mActivity.getApplicationContext());
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result)
				onFailure();
			else if (mAuthListener != null)
				mAuthListener.onAuthenticated();
		}
	}
}
