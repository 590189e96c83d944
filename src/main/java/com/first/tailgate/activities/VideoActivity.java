/*
 * Plays the video of a MainFeedItem passed in the intent, in a VideoView with a custom
 * VideoController, and keeps its position and paused state across recreation. The action bar hides
 * itself: showActionBar shows it and queues a FADE_OUT message on mHandler that hides it after
 * 3000 ms, and taps on the video show or hide it. The share menu opens a share dialog whose choice
 * comes back to onShareItemClicked, which posts to Facebook or asks the user to log in, opens a
 * tweet dialog or asks the user to log in to Twitter, or starts an email chooser. Each of these
 * choices is logged as an analytics event through mTracker, which is set in onStart.
 */
package com.first.tailgate.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.first.tailgate.R;
import com.first.tailgate.dialogfragments.DialogHelper;
import com.first.tailgate.dialogfragments.ShareDialogFragment;
import com.first.tailgate.dialogfragments.TweetDialogFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.twitter.Twitter;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;
import com.first.tailgate.widgets.VideoController;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Activity for playing videos
 * 
 */
public class VideoActivity extends SherlockFragmentActivity implements
		ShareDialogFragment.OnShareDialogClickedListener,
		TweetDialogFragment.TweetDialogListener {

	/**
	 * Bundle key for the playback position in ms, written in onSaveInstanceState and read in
	 * onCreate.
	 */
	private static final String POSITION_INSTANCE_STATE = "pos";
	/**
	 * Bundle key for the paused flag, which is true when the video was not playing at save time.
	 */
	private static final String VIDEO_STATE = "state";
	/**
	 * Message code that the handler turns into hideActionBar.
	 */
	private static final int FADE_OUT = 1;
	/**
	 * Delay in ms before the action bar fades out.
	 */
	private static final int sDefaultTimeout = 3000;

	private VideoView videoView;
	/**
	 * Tracks whether the action bar is visible; hideActionBar checks it, so a repeated hide does
	 * nothing.
	 */
	private boolean mShowing;
	/**
	 * When true, onCreate skips starting playback.
	 */
	private boolean mPaused;
	/**
	 * Position in ms to seek to once the player is prepared; it stays 0 when there is no saved
	 * state.
	 */
	private int mPos = 0;
	private Facebook mFacebook;
	/**
	 * Its link is replaced with the URL-decoded form in onCreate, so the shares below use the
	 * decoded link.
	 */
	private MainFeedItem mMfi;
	/**
	 * Assigned in onStart; the share handlers log events through it.
	 */
	private Tracker mTracker;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hideActionBar();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_example_Overlay);
		setContentView(R.layout.activity_video);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState != null) {
			mPos = savedInstanceState.getInt(POSITION_INSTANCE_STATE);
			mPaused = savedInstanceState.getBoolean(VIDEO_STATE);
		}

		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		SessionStore.restore(mFacebook, getApplicationContext());

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar_video);

		// The link arrives URL-encoded and is decoded below before it is parsed.
		mMfi = getIntent().getParcelableExtra(
				getString(R.string.bundle_video_mfi));
		String videoLink = mMfi.link;
		try {

			videoView = (VideoView) findViewById(R.id.videoview);
			final VideoController mediaController = new VideoController(this);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					// The saved position is applied once the player is prepared, at the same
					// moment the loading spinner is hidden and the controller is shown.
					mp.seekTo(mPos);
					progressBar.setVisibility(View.GONE);
					mediaController.show();
				}
			});
			mediaController.setAnchorView(videoView);
			// For example "%3A%2F%2F" becomes "://"; writing the result back to mMfi.link lets the
			// email share reuse the decoded form.
			videoLink = URLDecoder.decode(videoLink, "UTF-8");
			mMfi.link = videoLink;

			Uri video = Uri.parse(videoLink);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);
			videoView.requestFocus();

			// A video that was paused when state was saved stays paused after recreation.
			if (!mPaused) {
				videoView.start();
			}

			videoView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// A tap while the bar is hidden shows it and restarts the fade-out timer.
					if (!mShowing) {
						showActionBar();
					} else {
						// A tap while the bar is visible hides it. Returning false leaves the event
						// unconsumed, so the VideoView still toggles its media controller.
						if (event.getAction() == MotionEvent.ACTION_DOWN && mShowing) {
							hideActionBar();
						}
					}
					return false;
				}
			});

			// Showing the bar at start starts the first 3000 ms countdown.
			showActionBar();

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(this);
		mTracker = EasyTracker.getTracker();
		// The screen name is built from the title, so a title "Highlights" is logged as
		// "/videos/Highlights".
		mTracker.trackView(String.format("/videos/%s", mMfi.title));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result of the login started from the share prompt so the SDK can finish it.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows action bar and sets a delayed {@link Message} to hide the action
	 * bar
	 */
	private void showActionBar() {
		mShowing = true;
		getSupportActionBar().show();
		// The message is obtained before removeMessages, and the pending FADE_OUT is cleared
		// before this one is queued, so each call restarts the countdown instead of adding a
		// second hide.
		Message msg = mHandler.obtainMessage(FADE_OUT);
		mHandler.removeMessages(FADE_OUT);
		mHandler.sendMessageDelayed(msg, sDefaultTimeout);
	}

	/**
	 * Hides action bar
	 */
	private void hideActionBar() {
		if (mShowing) {
			getSupportActionBar().hide();
			mShowing = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_share_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_share:
			DialogHelper.showShareDialog(getSupportFragmentManager(), this,
					mMfi);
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
	public void onSaveInstanceState(Bundle outState) {
		// For example, a video paused at 42000 ms saves pos 42000 and state true, so onCreate
		// seeks there and does not start playback.
		outState.putInt(POSITION_INSTANCE_STATE, videoView.getCurrentPosition());
		outState.putBoolean(VIDEO_STATE, !videoView.isPlaying());
	}

	/* ========== SOCIAL MEDIA INTERFACE ========== */

	@Override
	public void onShareItemClicked(ShareDialogFragment fragment, int id,
			MainFeedItem mainFeedItem) {
		switch (id) {
		case R.id.btn_share_facebook:
			mTracker.trackEvent("Social Media", "Social Media_Video",
					"Social Media_Video_Facebook", null);
			// Restoring again picks up any session saved to preferences since onCreate.
			SessionStore.restore(mFacebook, getApplicationContext());
			if (mFacebook.isSessionValid()) {
				Bundle fbParams = new Bundle();
				// Each feed field is added only when its source is non-null, and the picture uses
				// imageLink first and falls back to thumbnailLink.
				if (mMfi.title != null) {
					fbParams.putString("name", mMfi.title);
				}
				if (mMfi.content != null) {
					fbParams.putString("description", mMfi.content);
				}
				if (mMfi.link != null) {
					fbParams.putString("link",
							"http://media.example/show/the-show/");
				}
				if (mMfi.imageLink != null) {
					fbParams.putString("picture", mMfi.imageLink);
				} else if (mMfi.thumbnailLink != null) {
					fbParams.putString("picture", mMfi.thumbnailLink);
				}
				mFacebook.dialog(this, "feed", fbParams,
						new Facebook.DialogListener() {
							@Override
							public void onFacebookError(
									FacebookError facebookError) {
								facebookError.printStackTrace();
							}

							@Override
							public void onError(DialogError error) {
								error.printStackTrace();
							}

							@Override
							public void onComplete(Bundle values) {
							}

							@Override
							public void onCancel() {
								// Cancelling the feed dialog reopens the share dialog so another
								// channel can be picked.
								DialogHelper.showShareDialog(
										getSupportFragmentManager(),
										VideoActivity.this, mMfi);
							}
						});
			} else {
				// Without a valid session the user is asked to connect; accepting runs authorize,
				// saves the token and expiry in the same way as the settings screen, then
				// dismisses the prompt and shows a toast.
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();
				alertDialog
						.setMessage(getString(R.string.confirm_facebook_login));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.connect_now),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int which) {
								final SharedPreferences facebookPrefs = getSharedPreferences(
										getString(R.string.facebook_preferences),
										MODE_PRIVATE);
								mFacebook.authorize(VideoActivity.this,
										new String[] { "publish_stream" },
										new Facebook.DialogListener() {
											@Override
											public void onFacebookError(
													FacebookError facebookError) {
											}

											@Override
											public void onError(
													DialogError error) {
											}

											@Override
											public void onComplete(Bundle values) {
												SharedPreferences.Editor editor = facebookPrefs
														.edit();
												editor.putString(
														"access_token",
														mFacebook
																.getAccessToken());
												editor.putLong(
														"access_expires",
														mFacebook
																.getAccessExpires());
												editor.commit();

												dialog.dismiss();
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.toast_facebook_connected),
														Toast.LENGTH_SHORT)
														.show();
											}

											@Override
											public void onCancel() {
											}
										});
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.not_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			}
			break;

		case R.id.btn_share_twitter:
			mTracker.trackEvent("Social Media", "Social Media_Video",
					"Social Media_Video_Twitter", null);
			if (TwitterUtils.isAuthenticated(getApplicationContext())) {
				String link = "http://short.example/video";
				String msg = String
						.format("I just watched the %s video from Tailgate Fan. Check it out! %s",
								mMfi.title, link);
				DialogHelper.showTweetDialog(msg, getSupportFragmentManager(),
						this);
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();
				alertDialog
						.setMessage(getString(R.string.confirm_twitter_login));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.connect_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// No auth listener is attached here.
								Twitter twitter = new Twitter(
										VideoActivity.this);
								twitter.authenticate();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.not_now),

						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			}
			break;

		case R.id.btn_share_email:
			mTracker.trackEvent("Social Media", "Social Media_Video",
					"Social Media_Video_Email", null);
			// The email has no preset recipients, uses the title as its subject, and puts the
			// formatted string resource with the video label and the decoded link in its body.
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[0]);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					mMfi.title);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(
					R.string.share_email_subject, getString(R.string.video),
					mMfi.link));
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.share_email_chooser_title)));
			break;

		case R.id.btn_share_cancel:
			// Cancelling is only logged.
			mTracker.trackEvent("Social Media", "Social Media_Video",
					"Social Media_Video_Cancel", null);
			break;
		}
	}

	/* ========== TWITTER INTERFACE ========== */

	@Override
	public void onTweetSent(TweetDialogFragment tweetDialogFragment, String msg) {
		// The tweet dialog is closed once the tweet has been sent.
		tweetDialogFragment.dismiss();
	}

	@Override
	public void onTweetError(TweetDialogFragment tweetDialogFragment,
			Exception e) {
		// The exception is not shown; the user sees the fixed tweet_error message with a single OK
		// button.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.setMessage(getString(R.string.tweet_error));
		alertDialog.show();
	}

}
