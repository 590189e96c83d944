package com.first.tailgate.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.first.tailgate.R;
import com.first.tailgate.dialogfragments.CameraDialogFragment;
import com.first.tailgate.dialogfragments.DialogHelper;
import com.first.tailgate.dialogfragments.LoginDialogFragment;
import com.first.tailgate.dialogfragments.ShareDialogFragment;
import com.first.tailgate.dialogfragments.TweetDialogFragment;
import com.first.tailgate.fragments.CustomWebViewFragment;
import com.first.tailgate.fragments.PhotosFragment;
import com.first.tailgate.fragments.PhotosListFragment;
import com.first.tailgate.fragments.TakePhotoFragment;
import com.first.tailgate.fragments.TwoColumnDetailFragment;
import com.first.tailgate.fragments.TwoColumnFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.first.tailgate.twitter.Twitter;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;
import com.first.tailgate.utils.SystemUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends SherlockFragmentActivity implements AdListener, 
ActionBar.TabListener, CameraDialogFragment.OnCameraDialogClickedListener, LoginDialogFragment.OnLoginDialogClickedListener, 
TwoColumnFragment.OnTwoColumnItemSelectedListener, PhotosFragment.OnPhotosCategorySelectedListener, ShareDialogFragment.OnShareDialogClickedListener,
TweetDialogFragment.TweetDialogListener {

	// Google Analytics Tracker
	private Tracker mTracker;

	// Key used to save/restore the selected Tab
	private static final String SAVED_TAB = "saved_tab";

	// Variables related to ADs
	private RelativeLayout mAdContainer;
	private ImageButton mCloseAd;
	private DfpAdView mAdView;

	// Variables related to the menu, items and buttons
	private Menu mMenu;
	private SharedPreferences mPrefs;
	
	// Variables related to facebook sharing
	private Facebook facebook;
	private SharedPreferences facebookPrefs;


	// Fragments shown by the tabs: home, grub, photos, videos, contests
	protected static final Fragment[] FRAGMENTS = new Fragment[] { 

		TwoColumnFragment.newInstance(TwoColumnFragment.TYPE_MAIN), 
		TwoColumnFragment.newInstance(TwoColumnFragment.TYPE_GRUB), 
		PhotosFragment.newInstance(), 
		TwoColumnFragment.newInstance(TwoColumnFragment.TYPE_VIDEOS), 
		TwoColumnFragment.newInstance(TwoColumnFragment.TYPE_CONTESTS)};
	
	/**
	 * Read by the same index as FRAGMENTS, so it must keep the same length and order.
	 */
	protected static final String[] FRAGMENT_DESCRIPTION = new String[] {"HOME", "GRUB", "PHOTOS", "VIDEOS", "CONTESTS"};
	
	/**
	 * Same length and order as FRAGMENTS; tab i shows icon i.
	 */
	protected static final int[] FRAGMENT_ICON = new int[] {R.drawable.drawable_tab_home, R.drawable.drawable_tab_grub,
		R.drawable.drawable_tab_photos, R.drawable.drawable_tab_videos, R.drawable.drawable_tab_contests};

	// Keep track of the current selected fragment
	private Fragment mSelectedFragment;
	private Fragment mSelectedDeepFragment;

	/**
	 * Keyed by tab position. True once that tab's fragment has been added to the container.
	 */
	private SparseBooleanArray mAddedFragments = new SparseBooleanArray();
	
	// Main Feed Item group
	private MainFeedItem mMfi;
	
	// Node types
	public static final int TYPE_NORMAL = 5;
	public static final int TYPE_FEATURED = 6;
	
	// Request codes
	public static final int CAMERA_REQUEST = 1001;
	public static final int CHOOSE_REQUEST = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so the inflated layout uses it.
		this.setTheme(R.style.Theme_example);  

			
		setContentView(R.layout.activity_main);

		// Pull out ad-related elements from layout but don't display the container yet
		mAdView = new DfpAdView(this, AdSize.BANNER, RemoteConfig.getInstance().getDfpSiteName() );
		mAdView.setAdListener(this);
		mAdContainer = (RelativeLayout) findViewById(R.id.main_admarvel_container);

		// Insert the ad view into the container
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Index 0 puts the ad view first among the container's children, so the close button
		// declared in the layout is drawn above it.
		mAdContainer.addView(mAdView, 0, params); 
			
		mCloseAd = (ImageButton) findViewById(R.id.main_ad_close);
		
		mCloseAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAd(false);
			}
		});

		// Create the facebook class instance
		facebook = new Facebook(getString(R.string.facebook_app_id));
		
		// Open the default shared preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Open the shared preferences for facebook
		facebookPrefs = getSharedPreferences(getString(R.string.facebook_preferences), MODE_PRIVATE); 
		// Restore the session
		SessionStore.restore(facebook, getApplicationContext());
		
		// Retrieve how many times the app has been launched
		// Set the default to zero
		int appStarts = mPrefs.getInt(getString(R.string.preference_app_starts), 0);
		// Increment the app start count
		SharedPreferences.Editor editor = mPrefs.edit();
		// The count goes up on every onCreate, including recreation after a configuration change.
		// The dialogs below are limited to the case with no saved state.
		editor.putInt(getString(R.string.preference_app_starts), appStarts + 1);
		editor.commit();
		
		// Create the directory in which captured photos will be stored
		File lightboxDirectory = new File(getExternalFilesDir(null), 
				String.format("%s/", getString(R.string.photo_directory_name)));
		// The directory must exist before the camera is asked to write into it.
		lightboxDirectory.mkdirs();
		
		// Show a dialog the first time the app is used urging the user to connect to services
		if (savedInstanceState == null) {
			// appStarts is the count read before this launch was added, so 0 means the first
			// launch. With getRateAppAfter() returning 5, the rate dialog shows on the sixth
			// launch only.
			if (appStarts == 0) 
				DialogHelper.showLoginDialog(getSupportFragmentManager(), this);
			else if (appStarts == RemoteConfig.getInstance().getRateAppAfter()) {
				showRateDialog();
			}
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_background_tabs));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		
		// Add tabs action bar
		for (int i = 0; i < FRAGMENTS.length; i++) {
			ActionBar.Tab tab = actionBar.newTab();
			View v = getLayoutInflater().inflate(R.layout.tab_layout, null);
			TextView tv = ((TextView) v.findViewById(R.id.textview_tab));
			ImageView iv = (ImageView) v.findViewById(R.id.imageview_tab);
			tv.setText(FRAGMENT_DESCRIPTION[i]);
			iv.setImageResource(FRAGMENT_ICON[i]);
			tab.setCustomView(v);
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}

		// Restoring must come after the loop so the saved index refers to an existing tab. Without
		// saved state the tab the action bar selects itself is kept.
		if (savedInstanceState != null)
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(SAVED_TAB, 0));
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Refreshes the Facebook token on every resume if the SDK judges it near expiry.
    	facebook.extendAccessTokenIfNeeded(this, null);
    	
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Set up Google Analytics tracking
		 EasyTracker.getInstance().setContext(this);
		 mTracker = EasyTracker.getTracker();
	}

	/**
	 * Shows or hides the ad container.
	 * @param show true if should show Ad, false to hide
	 */
	private void showAd(boolean show) {
		// INVISIBLE rather than GONE, so the container keeps its space in the layout when hidden.
		if (show)
			mAdContainer.setVisibility(View.VISIBLE);
		else 
			mAdContainer.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(SAVED_TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.activity_main, menu);

		// Save a reference to the menu
		mMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;

		switch (item.getItemId()) {
		
		// In case the up button is pressed in the ActionBar
		case android.R.id.home:
			// Pop the fragment off the back stack
			getSupportFragmentManager().popBackStack();
			consumed = true;
			break;

		case R.id.menu_camera:

			// If the camera is pressed and the fragment doesn't have the info, 
			// initialize it with nothing
			MainFeedItem mfiZero = new MainFeedItem();
			// A bucket id of 0 is used only when no item was set before. An existing mMfi is kept.
			mfiZero.photosBucketId = 0;
			
			// Otherwise continue on with the existing mainfeeditem
			if (mMfi == null)
				mMfi = mfiZero;
			
			// Swap in the take photo fragment
			swapInFragment(TakePhotoFragment.newInstance(), true);
			consumed = true;

			break;
			
		case R.id.menu_settings:
			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(intent);
			consumed = true;
			break;
			
		case R.id.menu_share:
			
			// If we're viewing a deep fragment and it's of the right class
			MainFeedItem mfiToShare = null;
			// Only a detail fragment supplies an item. Otherwise the share dialog gets null.
			if (mSelectedDeepFragment instanceof TwoColumnDetailFragment) {
				mfiToShare = ((TwoColumnDetailFragment) mSelectedDeepFragment).getMainFeedItem();
			}
			
			DialogHelper.showShareDialog(getSupportFragmentManager(), this, mfiToShare);
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to Facebook first so its login result is handled. The photo
		// handling below then runs only for RESULT_OK.
		facebook.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Defaults to 1 when nothing is stored. The same stored value names the file in the
			// capture request, so the ID must stay unchanged between launching the camera and
			// reading its result here.
			int photoID = preferences.getInt(getString(R.string.preference_photo_id), 1);
			Intent intent = new Intent(MainActivity.this, EditPhotoActivity.class);
			
			if (mMfi == null)
				mMfi = new MainFeedItem();

			// Both camera and gallery results carry the current item. An empty item is used when
			// none was set.
			intent.putExtra(getString(R.string.bundle_photo_mfi), mMfi);

			switch (requestCode) {
			case CAMERA_REQUEST:

				// Save out the photo ID as the next available for next time
				SharedPreferences.Editor editor = preferences.edit();
				// The ID is only advanced after a successful capture. A cancelled capture reuses
				// the same ID and file name, and the next capture never overwrites a kept photo.
				editor.putInt(getString(R.string.preference_photo_id), photoID + 1);
				editor.commit();

				// Figure out the path we captured to
				String imagePath = String.format("%s/%s/%s", getExternalFilesDir(null).getAbsolutePath(), 
						getString(R.string.photo_directory_name), 
						String.format(getString(R.string.image_name), photoID));
				
				// Add the captured photo to the MediaStore
				SystemUtils.galleryAddPic(
						imagePath,
						this);

				intent.putExtra(getString(R.string.bundle_photo_location), imagePath);
				intent.putExtra(getString(R.string.bundle_photo_sender), CAMERA_REQUEST);
				startActivity(intent);
				break;

			case CHOOSE_REQUEST:
				// A RESULT_OK for CHOOSE_REQUEST is expected to carry the picked image Uri, which
				// is resolved to a file path through the MediaStore DATA column.
				Uri contentUri = data.getData();

				// Using the Uri retrieved above
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Querying the MediaStore for the Uri
				Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);	

				// A provider may answer no cursor, or one without the DATA column: there is no
				// file to edit then.
				if (cursor == null)
					break;

				// Moving the cursor to the first row
				cursor.moveToFirst();	

				// Getting the column index from the interface of data
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);	

				// Getting the path name of the file
				String filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);	

				// Closing the cursor
				cursor.close();		

				if (filePath == null)
					break;

				// Send this path to the Edit Photo Activity
				intent.putExtra(getString(R.string.bundle_photo_location), filePath);
				intent.putExtra(getString(R.string.bundle_photo_sender), CHOOSE_REQUEST);
				startActivity(intent);

			}
		}
	}
	
	private void showRateDialog() {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.rate_app_button), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
		    	// Opens the store listing for this app's own package name.
		    	MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String
						.format("market://details?id=%s", MainActivity.this.getPackageName()))));				
			}
		});
		
		alertDialog.setMessage(getString(R.string.rate_app));
		alertDialog.setTitle(getString(R.string.rate_app_title));
		
		alertDialog.show();
	}


	public void showCameraDialog(int title, MainFeedItem mfi) {

		FragmentManager fm = getSupportFragmentManager();
		CameraDialogFragment cameraDialog = CameraDialogFragment.newInstance(title, mfi);
		cameraDialog.setOnCameraDialogClickedListener(this);
		cameraDialog.show(fm, CameraDialogFragment.TAG);

	}


	/**
	 * Swap the current Fragment with a new fragment passed in as argument.
	 * The current tab fragment is detached while it is attached; the new fragment is always added.
	 * @param fragment new fragment which will replace the old fragment
	 * @param addToBackStack unused; the transaction is always added to the back stack
	 */
	public void swapInFragment(Fragment fragment, boolean addToBackStack) {

		// Swap out the fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Only when the tab fragment is currently attached does the transaction detach it. The new
		// fragment is added either way (the camera item also shows over a deeper fragment, such
		// as a photo grid). Popping this back stack entry reverses both steps.
		if (mSelectedFragment != null && !mSelectedFragment.isDetached() ) {
			ft.detach(mSelectedFragment);
		}
		ft.add(R.id.linearlayout_fragment_container_main, fragment);

		// Keep track of the current fragment that takes up the whole screen
		mSelectedDeepFragment = fragment;

		// Add this transaction to the back stack
		ft.addToBackStack(null);

		ft.commit();

		// Set the UP button to be visible
		setBackButtonInActionbar(true);
	}

	/**
	 * Show/hide menu items based on user event selected
	 * @param showShare whether the share button in menu should be shown instead of the camera button
	 */
	public void toggleMenuItems(boolean showShare) {

		if (mMenu != null) {
			MenuItem cameraButton = mMenu.findItem(R.id.menu_camera);
			MenuItem shareButton = mMenu.findItem(R.id.menu_share);

			// Camera and share are always shown as alternatives, never together.
			cameraButton.setVisible(!showShare);
			shareButton.setVisible(showShare);
		}
	}
	
	/**
	 * Show/hide the settings menu item
	 * @param showSettings whether the settings item should be visible
	 */
	public void toggleSettingsItem(boolean showSettings) {
		if (mMenu != null) {
			MenuItem settingsButton = mMenu.findItem(R.id.menu_settings);
			settingsButton.setVisible(showSettings);
		}
	}

	/**
	 * Method to show/hide the button for going back to the previous fragment or main fragment
	 * @param showBack whether the button should be visible
	 */

	public void setBackButtonInActionbar(boolean showBack) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(showBack);

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		int position = tab.getPosition();
		
		// Make sure the ad is visible
		showAd(true);

		Map<String, Object> targetParams = new HashMap<String,Object>();
		try {
			targetParams.put("APP_VERSION",getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// A fresh ad is requested on every tab selection.
		mAdView.loadAd( new AdRequest() );

		// We changed tabs -- make sure the back button is hidden
		setBackButtonInActionbar(false);

		// Check if a FragmentDetail object is being viewed. If one is
		// pop it off the backstack as the user has now selected a new tab
		if (mSelectedDeepFragment != null && !mSelectedDeepFragment.isDetached()) 
			getSupportFragmentManager().popBackStack();

		// The pop above is queued, not run immediately. The new tab fragment is chosen
		// independently of it. After the activity is recreated, the fragment manager has restored
		// its own copy of each tab fragment added before; that copy is used, not the static one.
		Fragment restored = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DESCRIPTION[position]);
		mSelectedFragment = restored != null ? restored : FRAGMENTS[position];

		// Each tab fragment is added to the container only on its first selection and attached on
		// later ones, since adding the same instance again would add it twice. The flag for a
		// position is set once and never cleared.
		if (restored == null && !mAddedFragments.get(position)) {
			ft.add(R.id.linearlayout_fragment_container_main, mSelectedFragment, FRAGMENT_DESCRIPTION[position]);
			mAddedFragments.append(position, true);
		} else { 
			ft.attach(mSelectedFragment);
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// This runs for the outgoing tab, so mSelectedFragment still refers to the fragment being
		// left; onTabSelected reassigns it afterwards in the same transaction.
		ft.detach(mSelectedFragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onDismissScreen(Ad ad) { }

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

		showAd(false);

	}

	@Override
	public void onLeaveApplication(Ad ad) {}

	@Override
	public void onPresentScreen(Ad ad) {}

	/**
	 * The banner has been loaded and buffered -- it can be shown at any point from here on out
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		// The close button becomes visible only once an ad has actually arrived.
		mCloseAd.setVisibility(View.VISIBLE);
		showAd(true);
	}

	@Override
	public void onDialogItemClicked(CameraDialogFragment fragment, int itemId, int type, MainFeedItem mfi) {

		fragment.dismiss();
		mMfi = mfi;
		Intent i;
		
		switch (itemId) {
		
		// Take a photo with the camera
		case CameraDialogFragment.PHOTO_BUTTON_ID:
			
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {		
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int photoID = preferences.getInt(getString(R.string.preference_photo_id), 1);
				
				i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes straight to this file. onActivityResult rebuilds the same path
				// from the same unincremented photo ID, so both places must format it identically.
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(null), 
						String.format("%s/%s", getString(R.string.photo_directory_name), 
						String.format(getString(R.string.image_name), photoID)))));
				startActivityForResult(i, CAMERA_REQUEST);
			}
			break;
			
		// Choose an existing photo from the gallery
		case CameraDialogFragment.CHOOSE_BUTTON_ID:
			i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, CHOOSE_REQUEST);
			break;
		}
	}

	@Override
	public void onLoginItemClicked(LoginDialogFragment fragment, int itemId) {
		

		switch (itemId) {

		// Facebook login
		case LoginDialogFragment.FACEBOOK_ID:
			facebook.authorize(this, new String[]{"publish_stream"}, 
					new Facebook.DialogListener() {
						
						@Override
						public void onFacebookError(FacebookError error) {}
						
						@Override
						public void onError(DialogError error) {}
						
						@Override
						public void onComplete(Bundle values) {
							
							SharedPreferences.Editor editor = facebookPrefs.edit();
							// The token and its expiry are stored so SessionStore can restore the
							// session on later launches.
							editor.putString("access_token", facebook.getAccessToken());
							editor.putLong("access_expires", facebook.getAccessExpires());
							editor.commit();
							
							Toast.makeText(MainActivity.this, getString(R.string.toast_facebook_connected), Toast.LENGTH_SHORT).show();
	
						}
						
						@Override
						public void onCancel() {}
					});
			break;

		// Twitter login
		case LoginDialogFragment.TWITTER_ID:
			Twitter twitter = new Twitter(MainActivity.this);
			twitter.setAuthListener(new Twitter.TwitterAuthListener() {
				
				@Override
				public void onFailure() {
					
				}
				
				@Override
				public void onAuthenticated() {
					Toast.makeText(MainActivity.this, getString(R.string.toast_twitter_connected), Toast.LENGTH_SHORT).show();
					
				}
			});
			twitter.authenticate();
			break;
		}
	}
	
	@Override
	public void onPhotosCategorySelected(int tagId) {
		
		// Swap in a new photo list fragment
		Fragment fragment = PhotosListFragment.newInstance(tagId);
		// The flag has no effect; this swap is still added to the back stack.
		swapInFragment(fragment, false);
	}

	@Override
	public void onTwoColumnItemSelectedListener(MainFeedItem mfi, int type) {
		
		
		Intent intent;
		
		switch(type) {
		
		// Home and grub items
		case TwoColumnFragment.TYPE_MAIN:
		case TwoColumnFragment.TYPE_GRUB:
			
			TwoColumnDetailFragment fragment = TwoColumnDetailFragment.newInstance(mfi, type);
			swapInFragment(fragment, true);
			break;
		
		// Video items
		case TwoColumnFragment.TYPE_VIDEOS:
			
			intent = new Intent(MainActivity.this, VideoActivity.class);
			intent.putExtra(getString(R.string.bundle_video_mfi), mfi);
			startActivity(intent);
			break;				
			
		// Contest items
		case TwoColumnFragment.TYPE_CONTESTS:
			
			// Contests with bucket id 0 open their link in a web view. Others get the detail
			// fragment.
			if (mfi.photosBucketId == 0) {
				
				CustomWebViewFragment webViewFragment = CustomWebViewFragment.newInstance(mfi.link);
				swapInFragment(webViewFragment, true);
				
			}
			else {
				TwoColumnDetailFragment contestFragment = TwoColumnDetailFragment.newInstance(mfi, type);
				swapInFragment(contestFragment, true);
			}
			
		}
		
	}

	@Override
	public void onShareItemClicked(ShareDialogFragment fragment, int buttonId, final MainFeedItem mfi) {

		// Sharing is ignored until some fragment has been swapped in. This class never resets
		// mSelectedDeepFragment to null, so after going back it still refers to the last
		// swapped-in fragment.
		if (mSelectedDeepFragment != null) {
			
			switch (buttonId) {
			
			case R.id.btn_share_facebook:
				
				// Send tracking event depending on context we are sharing from
				if (mSelectedDeepFragment instanceof TwoColumnDetailFragment) {
					switch (((TwoColumnDetailFragment) mSelectedDeepFragment).getType()) {
						
					// Home and grub items are tracked as articles and contests as contests. Other
					// types send no event.
					case TwoColumnFragment.TYPE_MAIN:
					case TwoColumnFragment.TYPE_GRUB:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Article", // Action
	                            "Social Media_Article_Facebook", // Label
	                            null);
						break;
						
					case TwoColumnFragment.TYPE_CONTESTS:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Contest", // Action
	                            "Social Media_Contest_Facebook", // Label
	                            null);
						
						// Set a default link for contests
						if (mfi.link == null)
							mfi.link = getString(R.string.default_contest);
					}
				}
				
				// Restore the Facebook Session
				SessionStore.restore(facebook, getApplicationContext());
				
				// Check if we're authenticated
				if (facebook.isSessionValid()) {
					Bundle params = new Bundle();
					// Only non-null fields are sent to the feed dialog. The picture prefers
					// imageLink and falls back to thumbnailLink.
					if (mfi.title != null) 
						params.putString("name", mfi.title);
					if (mfi.description!= null)
						params.putString("caption", mfi.description);
					if (mfi.content != null)
						params.putString("description", mfi.content);
					if (mfi.link != null)
						params.putString("link", mfi.link);
					if (mfi.imageLink != null)
						params.putString("picture", mfi.imageLink);
					else if (mfi.thumbnailLink != null)
						params.putString("picture", mfi.thumbnailLink);
					
					
					facebook.dialog(this, "feed", params, 
							
						new Facebook.DialogListener() {
							
							@Override
							public void onFacebookError(FacebookError e) {
								e.printStackTrace();
							}
							
							@Override
							public void onError(DialogError e) {
								e.printStackTrace();
							}
							
							@Override
							public void onComplete(Bundle values) {}
							
							// Upon cancellation show the share dialog again
							@Override
							public void onCancel() {
								
								// The same item, including any default link set above, is offered
								// again when the feed dialog is cancelled.
								DialogHelper.showShareDialog(getSupportFragmentManager(), MainActivity.this, mfi);

							}
						});
				}
				else {
					// Ask the user to authenticate Facebook
					
					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage(getString(R.string.confirm_facebook_login));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.connect_now), new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							
							// This local shadows the field but opens the same preferences file, so
							// the token lands where SessionStore and the login flow keep it.
							final SharedPreferences facebookPrefs = MainActivity.this.getSharedPreferences(getString(R.string.facebook_preferences), MODE_PRIVATE);
							facebook.authorize(MainActivity.this, new String[]{"publish_stream"}, 
									new Facebook.DialogListener() {
										
										@Override
										public void onFacebookError(FacebookError error) {}
										
										@Override
										public void onError(DialogError error) {}
										
										@Override
										public void onComplete(Bundle values) {
											
											SharedPreferences.Editor editor = facebookPrefs.edit();
											// These keys match the ones written by the login
											// dialog flow in onLoginItemClicked.
											editor.putString("access_token", facebook.getAccessToken());
											editor.putLong("access_expires", facebook.getAccessExpires());
											editor.commit();
											
											// Close the dialog
											dialog.dismiss();
											
											Toast.makeText(getApplicationContext(), getString(R.string.toast_facebook_connected), Toast.LENGTH_SHORT).show();
					
										}
										
										@Override
										public void onCancel() {}
									});
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now), new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close the dialog
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
				break;
				
			case R.id.btn_share_twitter:
				String twitterMessage = null;
				
				// Send tracking event depending on context we are sharing from
				if (mSelectedDeepFragment instanceof TwoColumnDetailFragment) {
					switch (((TwoColumnDetailFragment) mSelectedDeepFragment).getType()) {
						
					case TwoColumnFragment.TYPE_MAIN:
					case TwoColumnFragment.TYPE_GRUB:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Article", // Action
	                            "Social Media_Article_Twitter", // Label
	                            null);
						break;
						
					case TwoColumnFragment.TYPE_CONTESTS:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Contest", // Action
	                            "Social Media_Contest_Twitter", // Label
	                            null);
												
						// Set a default link for contests
						if (mfi.link == null) 
							mfi.link = getString(R.string.default_contest);
							
						// A custom message is built only for contests. For every other type it
						// stays null and the tweet dialog is built from the item.
						twitterMessage = String.format("Check out this contest from @ExampleTeam. %s Enter now to win cool prizes!", mfi.link);
					}
				}
				
				
				// Check if the user is authenticated
				if (TwitterUtils.isAuthenticated(getApplicationContext())) {
					
					if (twitterMessage != null)
						DialogHelper.showTweetDialog(twitterMessage, getSupportFragmentManager(), MainActivity.this);
					else
						DialogHelper.showTweetDialog(mfi, getSupportFragmentManager(), MainActivity.this);
				}
				else {
					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage(getString(R.string.confirm_twitter_login));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.connect_now), new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Twitter twitter = new Twitter(MainActivity.this);
							twitter.authenticate();
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now), new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close the dialog
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
				break;
				
			case R.id.btn_share_email:
				
				// Send tracking event depending on context we are sharing from
				if (mSelectedDeepFragment instanceof TwoColumnDetailFragment) {
					switch (((TwoColumnDetailFragment) mSelectedDeepFragment).getType()) {
						
					case TwoColumnFragment.TYPE_MAIN:
					case TwoColumnFragment.TYPE_GRUB:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Article", // Action
	                            "Social Media_Article_Email", // Label
	                            null);
						break;
						
					case TwoColumnFragment.TYPE_CONTESTS:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Contest", // Action
	                            "Social Media_Contest_Email", // Label
	                            null);
					}
				}
				
				// Send email	

			  	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mfi.title);
				
				// Use the item link if present, otherwise the image link
				String link = "";
				if (mfi.imageLink != null)
					link = mfi.imageLink;
				if (mfi.link != null)
					link = mfi.link;
				
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.share_email_subject, getString(R.string.post), link));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.share_email_chooser_title)));
				break;
				
			case R.id.btn_share_cancel:
				
				// Send tracking event depending on context we are sharing from
				if (mSelectedDeepFragment instanceof TwoColumnDetailFragment) {
					switch (((TwoColumnDetailFragment) mSelectedDeepFragment).getType()) {
						
					case TwoColumnFragment.TYPE_MAIN:
					case TwoColumnFragment.TYPE_GRUB:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Article", // Action
	                            "Social Media_Article_Cancel", // Label
	                            null);
						break;
						
					case TwoColumnFragment.TYPE_CONTESTS:
						mTracker.trackEvent("Social Media", // Category 
								"Social Media_Contest", // Action
	                            "Social Media_Contest_Cancel", // Label
	                            null);
					}
				}
				
				break;
				
			}
		}
	}

	@Override
	public void onTweetSent(TweetDialogFragment tweetDialogFragment, String msg) {
		
		tweetDialogFragment.dismiss();
		
	}

	@Override
	public void onTweetError(TweetDialogFragment tweetDialogFragment, Exception e) {
		
		// Alert the user that the tweet was unsuccessful
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Close the dialog
				dialog.dismiss();
			}
		});
		
		alertDialog.setMessage(getString(R.string.tweet_error));
		alertDialog.show();
		
	}
}
