/*
 * Lets the user upload an edited photo, found by file path, as a multipart form, and optionally
 * share it to Facebook and Twitter. newInstance stores the path and a MainFeedItem as arguments.
 * onCreateView reads them back and picks the contest or plain layout by whether photosBucketId is
 * nonzero. onActivityCreated shows, for each network, either a checked share toggle or a connect
 * button, based on stored auth state. A send click checks the contest fields, builds the form
 * pairs and starts a share task for each checked toggle; sendImage may then wait for one network
 * location fix before SendImageAfterLocation posts the form and finishes the host activity.
 */
package com.first.tailgate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.first.tailgate.R;
import com.first.tailgate.activities.EditPhotoActivity;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import twitter4j.TwitterException;

public class SubmitPhotoFragment extends SherlockFragment {
	/**
	 * Argument keys written by newInstance and read back in onCreateView.
	 */
	private static final String BUNDLE_FRAGMENT_PHOTOPATH = "com.gangverk.tailgate.fragment_photopath";
	private static final String BUNDLE_FRAGMENT_MFI = "com.gangverk.tailgate.mfi";

	public static final String TAG = "SubmitPhotoContestFragment_TAG";
	/**
	 * Codes passed to socialMediaClicked and accepted by socialMediaConnected; only these two
	 * values are handled.
	 */
	public static final int FACEBOOK = 15;
	public static final int TWITTER = 16;

	private MainFeedItem mMfi;
	private String mPhotoPath;
	/**
	 * Set when the first location fix is used, so later callbacks cannot add a second set of
	 * coordinates or start a second upload.
	 */
	private boolean gotLocation;
	/**
	 * True when the feed item's photosBucketId is nonzero; it chooses the layout, the required
	 * fields, the form values, the share captions and whether a location is sought.
	 */
	private boolean mIsContest;

	/**
	 * Looked up only in the contest layout, so both stay null for a plain upload.
	 */
	private EditText mEmailEditText,mNameEditText;
	private OnConnectClickedListener mOnConnectClickedListener;

	private ImageView mPreviewImageView;
	private ToggleButton mFacebookToggle;
	private ToggleButton mTwitterToggle;
	private Button mConnectFacebook;
	private Button mConnectTwitter;
	/**
	 * Looked up only in the plain layout.
	 */
	private EditText mCaption;
	private TextView mLegalTextView;
	/**
	 * Built in onActivityCreated with the session restored from SessionStore, then reused by the
	 * Facebook share task.
	 */
	private Facebook mFacebook;
	private Button mSendButton;
	private Button mSkipButton;
	/**
	 * Assigned in onStart and read by the send click.
	 */
	private Tracker mTracker;
	/**
	 * Registered only when sendImage waits for a fix; kept so onDestroy can unregister it.
	 */
	private LocationListener mLocationListener;

	/**
	 * Values go into the argument bundle rather than fields, so onCreateView can still read them
	 * when the system recreates the fragment.
	 */
	public static SubmitPhotoFragment newInstance(String photoPath, MainFeedItem mfi) {
		SubmitPhotoFragment spf = new SubmitPhotoFragment();

		Bundle args = new Bundle();
		args.putString(BUNDLE_FRAGMENT_PHOTOPATH, photoPath);
		args.putParcelable(BUNDLE_FRAGMENT_MFI, mfi);

		spf.setArguments(args);

		return spf;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");

		try {
			// Rethrown with a message naming the required interface, so a host that lacks it fails
			// at attach time rather than on the first connect click.
			mOnConnectClickedListener = (OnConnectClickedListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConnectClickedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMfi = getArguments().getParcelable(BUNDLE_FRAGMENT_MFI);
		mPhotoPath = getArguments().getString(BUNDLE_FRAGMENT_PHOTOPATH);
		// A photosBucketId of 0 is treated as a plain upload; any other value marks a contest and
		// is also sent as ChannelId.
		mIsContest = mMfi.photosBucketId != 0;

		View returnView;
		if(mIsContest) {
			returnView = inflater.inflate(R.layout.fragment_submitphotocontest, container, false);
		} else {
			returnView = inflater.inflate(R.layout.fragment_submitphoto, container, false);
		}

		RemoteConfig rc = RemoteConfig.getInstance();

		mLegalTextView = (TextView) returnView.findViewById(R.id.textview_legal);

		mSkipButton = (Button) returnView.findViewById(R.id.button_skip);
		mSkipButton.setOnClickListener(clickListener);
		mSendButton = (Button) returnView.findViewById(R.id.button_send);
		mSendButton.setOnClickListener(clickListener);

		if(!mIsContest) {
			mLegalTextView.setText(getString(R.string.submit_legal, rc.getTermsUrl()));
			mCaption = (EditText) returnView.findViewById(R.id.edittext_submit_caption);
		} else {
			mLegalTextView.setText(getString(R.string.submit_legal_contest, rc.getContestTermsUrl(), rc.getTermsUrl()));

			mEmailEditText = (EditText) returnView.findViewById(R.id.edittext_submit_email);
			mNameEditText = (EditText) returnView.findViewById(R.id.edittext_submit_name);

			mPreviewImageView = (ImageView) returnView.findViewById(R.id.imageview_preview_contest);

			// Starts an EditPhotoActivity task with the preview view, the photo path and the
			// submit_preview_image dimension in pixels; only the contest layout has this preview.
			EditPhotoActivity.ScaleImageAsynctask sia = new EditPhotoActivity.ScaleImageAsynctask(mPreviewImageView,
					mPhotoPath, getActivity().getResources().getDimensionPixelSize(R.dimen.submit_preview_image), false);
			sia.execute();
		}

		// Both layouts must contain these toggle and connect ids, because they are used without
		// null checks.
		mFacebookToggle = (ToggleButton) returnView.findViewById(R.id.togglebutton_facebook);
		mTwitterToggle = (ToggleButton) returnView.findViewById(R.id.togglebutton_twitter);

		mConnectFacebook = (Button) returnView.findViewById(R.id.btn_connect_facebook);
		mConnectTwitter = (Button) returnView.findViewById(R.id.btn_connect_twitter);
		mConnectFacebook.setOnClickListener(socialClickListener);
		mConnectTwitter.setOnClickListener(socialClickListener);

		return returnView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An authorised network starts with its toggle checked, so sharing is on by default;
		// otherwise the toggle is hidden and the connect button shown instead.
		if (TwitterUtils.isAuthenticated(getActivity().getApplicationContext())) {
			mTwitterToggle.setChecked(true);
		} else {
			mConnectTwitter.setVisibility(View.VISIBLE);
			mTwitterToggle.setVisibility(View.GONE);
		}

		// Each time the activity is created, a new Facebook object gets the stored session, and
		// isSessionValid then picks which control is visible.
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		SessionStore.restore(mFacebook, getActivity().getApplicationContext());

		if (mFacebook.isSessionValid()) {
			mFacebookToggle.setChecked(true);
		} else {
			mConnectFacebook.setVisibility(View.VISIBLE);
			mFacebookToggle.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the connect button for a checked toggle for the given network code; any other code
	 * changes nothing.
	 */
	public void socialMediaConnected(int code){
		if(code == FACEBOOK){
			mConnectFacebook.setVisibility(View.GONE);
			mFacebookToggle.setVisibility(View.VISIBLE);
			mFacebookToggle.setChecked(true);
		}else if (code == TWITTER){
			mConnectTwitter.setVisibility(View.GONE);
			mTwitterToggle.setVisibility(View.VISIBLE);
			mTwitterToggle.setChecked(true);
		}
	}

	/**
	 * Replaces the listener cast in onAttach; the last listener set receives the connect clicks.
	 */
	public void setOnConnectClickedListener(OnConnectClickedListener listener){
		mOnConnectClickedListener = listener;
	}

	private View.OnClickListener socialClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Matches by view identity, so only the two connect buttons are handled; the host
			// decides what a connect click does.
			if (v == mConnectFacebook) {
				mOnConnectClickedListener.socialMediaClicked(FACEBOOK);
			} else if (v == mConnectTwitter) {
				mOnConnectClickedListener.socialMediaClicked(TWITTER);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Skip closes the host activity without uploading or sharing anything.
			if (v == mSkipButton) {
				getActivity().finish();
			} else if (v == mSendButton) {
                // A contest entry needs both a name and an email; if either is empty, a dialog is
                // shown and the click returns before anything is sent or shared.
                if (mIsContest)
                {
                    String name = mNameEditText.getText().toString();
                    String email = mEmailEditText.getText().toString();

                    boolean nameOrEmailMissing = false;
                    if (name == null || name.length() == 0)
                    {
                        nameOrEmailMissing = true;
                    }
                    if (email == null || email.length() == 0)
                    {
                        nameOrEmailMissing = true;
                    }

                    if (nameOrEmailMissing)
                    {
                        final AlertDialog alertDialogNameEmail = new AlertDialog.Builder(getActivity()).create();
                        alertDialogNameEmail.setMessage(getString(R.string.missing_name_or_email));

                        // setting OK Button
                        alertDialogNameEmail.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                return;
                            }
                        });

                        alertDialogNameEmail.show();
                        return;
                    }
                }

                // The endpoint, vendor id and partition id all come from string resources.
                String urlToPost = getActivity().getString(R.string.cj_url);

				// The pairs keep the order in which they are added; the pair named image carries a
				// file path that SendImageAfterLocation sends as a file part, and every other pair
				// is sent as text.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("image", mPhotoPath));
				nameValuePairs.add(new BasicNameValuePair("vendorId", getActivity().getString(R.string.cj_vendor_id)));
				nameValuePairs.add(new BasicNameValuePair("partitionId", getActivity().getString(R.string.cj_partition_id)));
				// For example, a plain upload with photosBucketId 0 sends "0", and a contest
				// bucket 42 sends "42".
				nameValuePairs.add(new BasicNameValuePair("ChannelId", String.format("%d", mMfi.photosBucketId)));

				// A contest sends the typed email, the typed name as credit and an empty title; a
				// plain upload sends a fixed email and the caption as title.
				if (mIsContest) {
					nameValuePairs.add(new BasicNameValuePair("email", mEmailEditText.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("credit", mNameEditText.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("title", ""));
				} else {
					nameValuePairs.add(new BasicNameValuePair("email", "test@example.com"));
					nameValuePairs.add(new BasicNameValuePair("title", mCaption.getText().toString()));
				}

				nameValuePairs.add(new BasicNameValuePair("description", ""));

				// Analytics: a contest send records one event per checked network, or a no-sharing
				// event when neither toggle is checked; a plain send records none.
				if(!mFacebookToggle.isChecked() && !mTwitterToggle.isChecked() && mIsContest){
					mTracker.trackEvent("Social Media", "Social Media_Contest Success", "Social Media_Contest Success_Done (No Sharing)",null);
				}

				if(mFacebookToggle.isChecked()){
					if(mIsContest){
						mTracker.trackEvent("Social Media", "Social Media_Contest Success", "Social Media_Contest Success_Facebook",null);
					}
					// Each share runs as its own task alongside the upload; its outcome does not
					// affect the upload or the result toast.
					sendImageToFacebook fb = new sendImageToFacebook();
					fb.execute();
				}

				if(mTwitterToggle.isChecked()){
					if(mIsContest){
						mTracker.trackEvent("Social Media", "Social Media_Contest Success", "Social Media_Contest Success_Twitter",null);
					}
					sendImageToTwitter twitter = new sendImageToTwitter();
					twitter.execute();
				}

				// Runs after the share tasks have started; sendImage may wait for a location
				// before posting.
				sendImage(urlToPost, nameValuePairs);
            }
		}




	};

	@Override
	public void onStart(){
		super.onStart();

		// The tracker is fetched here, before the send click that uses it can run.
		EasyTracker.getInstance().setContext(getActivity());
		mTracker = EasyTracker.getTracker();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A fix that comes after the screen is gone starts no upload.
		if (mLocationListener != null)
			((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}

	/**
	 * Adds coordinates only for plain uploads when the network provider appears in the
	 * allowed-providers setting; in that case it keeps the locating dialog up until the first fix
	 * arrives, and nothing is posted before then. The pairs list is changed in place before being
	 * handed to the upload task.
	 */
	private void sendImage(String urlToPost, List<NameValuePair> nameValuePairs ) {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.locating));
		progressDialog.show();

		// Check whether network based location provider is enabled. If it is not enabled, then send
		//  image without location information
		String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (locationProviders.contains(LocationManager.NETWORK_PROVIDER) && !mIsContest) {

			final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			mLocationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onProviderDisabled(String provider) {}

				@Override
				public void onLocationChanged(Location location) {
					// The flag and removeUpdates together ignore any further fixes; without them,
					// each update would append another latitude/longitude pair and start another
					// upload.
					if(!gotLocation) {
						gotLocation = true;
						locationManager.removeUpdates(this);
						// %f writes six decimal places, e.g. 64.135338; Locale.US keeps '.' as the
						// decimal separator.
						nameValuePairs.add(new BasicNameValuePair("latitude", String.format(Locale.US, "%f", location.getLatitude())));
						nameValuePairs.add(new BasicNameValuePair("longitude", String.format(Locale.US, "%f", location.getLongitude())));

						// The locating dialog closes before the upload task shows its own loading
						// dialog.
						progressDialog.dismiss();

						new SendImageAfterLocation(urlToPost, nameValuePairs).execute();
					}
				}
			};

			// A minimum time of 0 and a minimum distance of 0 take fixes as often as the provider
			// sends them; only the first one is used.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
		} else {
			progressDialog.dismiss();
			new SendImageAfterLocation(urlToPost, nameValuePairs).execute();
		}
	}

	/**
	 * Posts the pairs as one multipart form on a background thread with a loading dialog showing,
	 * then shows a success or error toast and finishes the host activity.
	 */
	private class SendImageAfterLocation extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog mProgressDialog;
		private String mUrl;
		private List<NameValuePair> mNameValuePairs;

		public SendImageAfterLocation(String url, List<NameValuePair> nameValuePairs) {
			super();

			mUrl = url;
			mNameValuePairs = nameValuePairs;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(mUrl);

			// Stays 0 when building or sending the form throws an IOException; onPostExecute
			// reports 0, like any other non-200 status, as an error.
			Integer returnCode = 0;

			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Parts go out in list order, so coordinates added by the location listener come
				// after the description.
				for (int index = 0; index < mNameValuePairs.size(); index++) {
					if (mNameValuePairs.get(index).getName().equalsIgnoreCase("image")) {
						// If the key equals to "image", we use FileBody to transfer the data
						entity.addPart(mNameValuePairs.get(index).getName(), new FileBody(new File (mNameValuePairs.get(index).getValue())));
					} else {
						// Normal string data
						entity.addPart(mNameValuePairs.get(index).getName(), new StringBody(mNameValuePairs.get(index).getValue()));
					}
				}

				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				returnCode = response.getStatusLine().getStatusCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Releases the connection, whatever the answer was.
			httpClient.getConnectionManager().shutdown();

			return returnCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			mProgressDialog.dismiss();

			// Only status 200 counts as success; for example, 201 and 500 both show image_error.
			// The activity is finished in every case.
			if(result == HttpStatus.SC_OK) {
				if(mIsContest) {
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.contest_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.image_success), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.image_error), Toast.LENGTH_SHORT).show();
			}

			getActivity().finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Created here on the UI thread, and dismissed in onPostExecute once the post returns.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.show();
		}
	}

	/**
	 * Reads the whole photo into memory and posts it with a caption through the photos.upload
	 * method; the request listener's callbacks are empty, so the result is never shown.
	 */
	private class sendImageToFacebook extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... args) {
			// Restores the stored session again, so the access token read below comes from
			// SessionStore.
			SessionStore.restore(mFacebook, getActivity().getApplicationContext());

			File f = new File(mPhotoPath);
			FileInputStream fin = null;
			byte[] bi = null;

			try {
				fin = new FileInputStream(f);
				// The buffer is sized to the file length in bytes and filled by a single read
				// call.
				bi = new byte[(int) f.length()];
				fin.read(bi);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fin != null) {
					try {
						fin.close();
					} catch(IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}


			Bundle params = new Bundle();
			params.putString("access_token",mFacebook.getAccessToken());
			params.putString("method", "photos.upload");
			String link;
			// Without a feed item link, a fixed contests page is used; the link appears only in
			// the contest caption.
			if(mMfi.link != null){
				link = mMfi.link;
			}else{
				link = "http://www.snapshare.example/contests";
			}

			String caption;
			if(mIsContest){
				caption = String.format("I just entered %s with this image via Snapshare - Enter now to win! %s",mMfi.title, link);
			}else{
				caption = String.format("Tailgating. Check out my Snapshare photo! More at snapshare.example");
			}
			params.putString("caption", caption);
			params.putByteArray("picture", bi);

			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
			asyncRunner.request(null, params, "POST", new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String s, Object o) {

				}

				@Override
				public void onIOException(IOException e, Object o) {

				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object o) {

				}

				@Override
				public void onMalformedURLException(MalformedURLException e, Object o) {

				}

				@Override
				public void onFacebookError(FacebookError e, Object o) {

				}
			}, null);

			return null;
		}
	}

	/**
	 * Builds a tweet text the same way as the Facebook caption and posts it with the photo file
	 * through TwitterUtils; a TwitterException is only logged.
	 */
	private class sendImageToTwitter extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String message;
				String link;
				if(mMfi.link != null){
					link = mMfi.link;
				}else{
					link = "http://www.snapshare.example/contests";
				}

				if(mIsContest){
					message = String.format("I entered %s with this image via @SnapshareApp - Enter now to win! %s",mMfi.title,link);
				}else{
					message = String.format("Just posted a photo via @SnapshareApp app - Check it out! More at snapshare.example");
				}

				TwitterUtils.sendTweetWithImage(getActivity().getApplicationContext(), message, new File(mPhotoPath));
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * The host activity must implement this; it receives FACEBOOK or TWITTER when the matching
	 * connect button is pressed.
	 */
	public interface OnConnectClickedListener{
		public void socialMediaClicked(int type);
	}
}
