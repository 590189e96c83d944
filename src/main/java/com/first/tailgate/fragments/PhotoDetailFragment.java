/*
 * Shows one photo of a feed item inside a PhotoDetailActivity: the image loaded by URL and its
 * title as a caption. The feed item arrives through the arguments built by newInstance and is read
 * in onCreate. The views are found in onCreateView, and the data is bound in onActivityCreated,
 * once the host activity is known. Tapping the image flips the host's distraction state, and the
 * caption follows the host's isDistracted flag.
 */
package com.first.tailgate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.first.tailgate.R;
import com.first.tailgate.activities.PhotoDetailActivity;
import com.first.tailgate.models.MainFeedItem;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoDetailFragment extends SherlockFragment {

	private final static String FEED_ITEM_EXTRA = "arraylist";
	
	private final static String IMAGE_NUMBER_EXTRA = "resId";
	
	/**
	 * Builds the fragment with its arguments, so that they survive the fragment being recreated;
	 * onCreate reads back only the feed item.
	 */
	public static PhotoDetailFragment newInstance(int imageNum, MainFeedItem feedItem) {
		final PhotoDetailFragment f = new PhotoDetailFragment();
		final Bundle args = new Bundle();
		args.putParcelable(FEED_ITEM_EXTRA, feedItem);
		args.putInt(IMAGE_NUMBER_EXTRA, imageNum);
		f.setArguments(args);
		return f;
	}
	
	private MainFeedItem mFeedItem;
	
	private ImageView mImageView;
	private TextView mTextView;
 	private PhotoDetailActivity.ImagePagerAdapter mAdapter;
	
	/**
	 * The adapter is fetched in onActivityCreated, which runs before onResume, when the host is a
	 * PhotoDetailActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the feed item that should be displayed
		mFeedItem = (getArguments() != null) ? getArguments().getParcelable(FEED_ITEM_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_photo_detail, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageview_image_detail);
        mTextView = (TextView) v.findViewById(R.id.textview_image_caption);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The host toggles first, and the caption then follows the new value: VISIBLE when
            	// isDistracted is true, INVISIBLE (which keeps its layout space) when false.
            	if (PhotoDetailActivity.class.isInstance(getActivity())) {
            		((PhotoDetailActivity) getActivity()).toggleDistractions();
            		if (((PhotoDetailActivity)getActivity()).isDistracted) {
            			mTextView.setVisibility(View.VISIBLE);
            		} else {
            			mTextView.setVisibility(View.INVISIBLE);
            		}
            	}
            }
        });
        // Matches the caption to the host's current flag, so a page built after a toggle starts in
        // the same state as the others.
        checkDistraction();
		return v;
	}
	
	/**
	 * Does nothing when the host is not a PhotoDetailActivity, and mTextView must already be set
	 * by onCreateView.
	 */
	public void checkDistraction(){
		if (PhotoDetailActivity.class.isInstance(getActivity())) {
			
			if (((PhotoDetailActivity) getActivity()).isDistracted) {
				mTextView.setVisibility(View.VISIBLE);
			} else {
				mTextView.setVisibility(View.INVISIBLE);
			}

		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// we're hungry for the adapter from the Activity
		if (PhotoDetailActivity.class.isInstance(getActivity())) {
			mAdapter = ((PhotoDetailActivity) getActivity()).getAdapter();
			
	        // Uses the full image link; the thumbnail link is only used by the grid in
	        // PhotosListFragment.
	        ImageLoader.getInstance().displayImage(mFeedItem.imageLink, mImageView);
			
			mTextView.setText(mFeedItem.title);
		}
	}
}
