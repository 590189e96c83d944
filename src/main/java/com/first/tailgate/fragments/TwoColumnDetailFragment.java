/*
 * Shows one feed item in detail. newInstance packs the item and a type code into the fragment's
 * arguments, and onCreateView unpacks them into mMfi and mType to fill a title, an image and a
 * WebView body. onStart then sends an analytics page view whose path depends on the type. Contest
 * items hide the image and show an enter button that hands a copy of the item to the host's camera
 * dialog. The host must be a MainActivity, since onResume, onDestroy and the button all cast to
 * it.
 */
package com.first.tailgate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.first.tailgate.R;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.models.MainFeedItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TwoColumnDetailFragment extends SherlockFragment {

	private static final String BUNDLE_MFI = "mfi";
	private static final String BUNDLE_TYPE = "type";
	private int mType;
	private MainFeedItem mMfi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Arguments are kept by the framework when the fragment is re-created, so the item and type
	 * survive that without extra saving.
	 */
	public static TwoColumnDetailFragment newInstance(MainFeedItem mfi, int type) {
		/*
		 * Create a new instance of this fragment
		 */
		TwoColumnDetailFragment fragment = new TwoColumnDetailFragment();

		/*
		 * Then create a bundle in which to bundle up the feed item and type passed
		 * in and attach this bundle as its arguments
		 */
		Bundle b = new Bundle();
		b.putParcelable(BUNDLE_MFI, mfi);
		b.putInt(BUNDLE_TYPE, type);
		fragment.setArguments(b);

		return fragment;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(getActivity());
		Tracker tracker = EasyTracker.getTracker();
		// This reads fields set in onCreateView, which the fragment lifecycle runs before onStart.
		// For example, TYPE_GRUB with title "Chili" tracks "/grub/story/Chili". A type matching no
		// case sends nothing.
		switch (mType) {
		case TwoColumnFragment.TYPE_MAIN:
			tracker.trackView(String.format("/home/story/%s", mMfi.title));
			break;
		case TwoColumnFragment.TYPE_GRUB:
			tracker.trackView(String.format("/grub/story/%s", mMfi.title));
			break;
		case TwoColumnFragment.TYPE_VIDEOS:
			tracker.trackView(String.format("/videos/%s", mMfi.title));
			break;
		case TwoColumnFragment.TYPE_CONTESTS:
			tracker.trackView(String.format("/contests/%s", mMfi.title));
			break;
		}		
	}
	
	@Override
	public void onDestroy() {
		// Turns the action bar back button off as this detail view goes away.
		super.onDestroy();
		((MainActivity)getActivity()).setBackButtonInActionbar(false);
	}

	@Override
	public void onResume() {
		// Turns the menu items on each time the fragment returns to the foreground.
		super.onResume();
		((MainActivity) getActivity()).toggleMenuItems(true);
	}

	public MainFeedItem getMainFeedItem() {
		return mMfi;
	}

	public int getType() {
		return mType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.fragment_twocolumn_detail,
				container, false);
		// Rebuilding from arguments on every view creation keeps mMfi and mType filled after
		// re-creation.
		mMfi = getArguments().getParcelable(BUNDLE_MFI);
		mType = getArguments().getInt(BUNDLE_TYPE);
		
		TextView titleTextView = (TextView) returnView.findViewById(R.id.textview_twocolumn_detail_title);
		//Using WebView
		WebView contentWebView = (WebView) returnView.findViewById(R.id.webview_twocolumn_detail_description);
		ImageView mainImageView = (ImageView) returnView.findViewById(R.id.imageview_twocolumn_detail_main);
		ImageButton enterContestImageView = (ImageButton) returnView.findViewById(R.id.imageview_button_entercontest);
		// Contests load no image and show the enter button instead.
		if (mType != TwoColumnFragment.TYPE_CONTESTS) {
			ImageLoader.getInstance().displayImage(mMfi.imageLink, mainImageView);
		}
		if (mType == TwoColumnFragment.TYPE_CONTESTS) {
			mainImageView.setVisibility(View.GONE);
			enterContestImageView.setVisibility(View.VISIBLE);
			enterContestImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Passes the result of cloneMfi rather than mMfi itself.
					MainFeedItem newMfi = mMfi.cloneMfi();
					((MainActivity)getActivity()).showCameraDialog(mType, newMfi);
				}
			});
		} else {
			enterContestImageView.setVisibility(View.GONE);
		}
		titleTextView.setText(mMfi.title);
		//Web view: contests show the description, other types the content
		String fixHtmlString = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>%s</body></html>", mType == TwoColumnFragment.TYPE_CONTESTS ? mMfi.description : mMfi.content);
		// Passes no base URL, so relative links in the HTML have nothing to resolve against.
		contentWebView.loadDataWithBaseURL(null, fixHtmlString, "text/html", "utf-8", null);
		 
		return returnView;
	}
}
