/*
 * Shows a scrolling column of feed tiles whose source is chosen by the type passed to newInstance:
 * an RSS feed, a JSON clip feed or a contest array from remote config. Each source has its own
 * background task that builds MainFeedItem objects and publishes them one or two at a time. On the
 * UI thread, setProgressUpdate turns each update into one row appended to the column: a full-width
 * banner for a lone first item, otherwise half-width tiles. The main type also shows an optional
 * ad image and a swipeable pager of featured items above the column. A finished list is kept in
 * mMainFeedArray, so a task started again on the same instance republishes it instead of fetching.
 * Tile clicks go to the hosting activity, which must implement OnTwoColumnItemSelectedListener.
 */
package com.first.tailgate.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.first.tailgate.R;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.first.tailgate.utils.RSSHandler;
import com.first.tailgate.utils.SystemUtils;
import com.first.tailgate.widgets.LayoutWithImageAndText;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Create instances through newInstance, because onCreate reads the type from the arguments bundle
 * and fails if there are no arguments.
 */
public class TwoColumnFragment extends SherlockFragment {
	
	public static final String TAG = "TwoColumnFragment";
	
	/**
	 * Each type chooses the data source and the analytics path. For the main type it also shows
	 * the header, the pager and the ad.
	 */
	public static final int TYPE_MAIN = 10;
	public static final int TYPE_GRUB = 11;
	public static final int TYPE_VIDEOS = 12;
	public static final int TYPE_CONTESTS = 13;
		
	private static final String BUNDLE_TYPE = "bundle_type";
	
	/**
	 * Null until a fetch completes. The fetch tasks write it on their background thread, and a
	 * later task reads it to replay the items without fetching.
	 */
	private ArrayList<MainFeedItem> mMainFeedArray;
	private OnTwoColumnItemSelectedListener mOnTwoColumnItemSelectedListener;
	
	/**
	 * Stays -1 until onCreate runs. That value matches none of the TYPE constants, so every switch
	 * on it does nothing.
	 */
	private int mType = -1;
	
	private LinearLayout twoColumnLayout;
	
	/**
	 * The task started in onActivityCreated. It stays null for the contests type when the config
	 * has no contests.
	 */
	private AsyncTask<Void, MainFeedItem, Void> fetcher;
	
	/**
	 * The pre-draw listener sets both of these once. A later setupViewPager call applies the
	 * stored height directly.
	 */
	private boolean hasDrawn = false;
	private int mViewPagerHeight = 0;
	
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private TopImageAdapter mAdapter;
	private ImageView mTopAdImageView;
	
	/**
	 * These are computed in onCreate and shared by the tile builder, the fetchers and the pager.
	 */
	private int mScreenWidth;
	private int mImageWidth;
	private int mImageHeight;
	private int mPadding;
	
	public static TwoColumnFragment newInstance(int type) {
		TwoColumnFragment fragment = new TwoColumnFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_TYPE, type);
		fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		
		// The host activity must implement the listener. Otherwise attaching fails at once with a
		// clearer message than a later cast would give.
		try {
            mOnTwoColumnItemSelectedListener = (OnTwoColumnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTwoColumnItemSelectedListener");
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(getActivity());
		Tracker tracker = EasyTracker.getTracker();
		// onCreate has already set mType by this point, so the screen view recorded matches the
		// fragment's type.
		switch (mType) {
			case TYPE_MAIN:
				tracker.trackView("/home");
				break;
			case TYPE_GRUB:
				tracker.trackView("/grub");
				break;
			case TYPE_VIDEOS:
				tracker.trackView("/videos");
				break;
			case TYPE_CONTESTS:
				tracker.trackView("/contests");
				break;
		}
	}
	
	public void onPause() {
		super.onPause();
		// Only the main type shows the settings item, so it is hidden again when that fragment
		// pauses. Both this and onResume assume the host is MainActivity.
		if (mType == TYPE_MAIN) {
			((MainActivity)getActivity()).toggleSettingsItem(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mType == TYPE_MAIN) {
			((MainActivity)getActivity()).toggleSettingsItem(true);
		}
		((MainActivity)getActivity()).setBackButtonInActionbar(false);
		((MainActivity)getActivity()).toggleMenuItems(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		mType = getArguments().getInt(BUNDLE_TYPE);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    
	    mScreenWidth = displaymetrics.widthPixels; 
	    mPadding = getResources().getDimensionPixelSize(R.dimen.feed_images_padding);
		// Example: width 720 and padding 8 give an image width of 360 and a height of (360 - 24) /
		// 1.5 = 224. The division is done in float and then truncated.
		mImageWidth = mScreenWidth / 2;
		mImageHeight = (int)((mImageWidth - (mPadding * 3)) / 1.5f);
	}
	
	public int getType() {
		return mType;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
		
		// Cancelling with interruption stops the fetch loops at their next isCancelled check. Any
		// row update that still arrives is dropped because getActivity is null.
		if (fetcher != null) {
			fetcher.cancel(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		View returnView = inflater.inflate(R.layout.fragment_twocolumn, container, false);
		
		twoColumnLayout = (LinearLayout)returnView.findViewById(R.id.linearlayout_twocolumn);
		
		mPager = (ViewPager)returnView.findViewById(R.id.viewpager_home);
        mIndicator = (CirclePageIndicator)returnView.findViewById(R.id.indicator);
        mTopAdImageView = (ImageView)returnView.findViewById(R.id.imageview_top_ad);
        
        // Only the main type makes these views visible. Other types leave the header, pager and
        // indicator as the layout inflated them.
        if (mType == TYPE_MAIN) {
        	TextView headerTextView = (TextView)returnView.findViewById(R.id.textview_two_column_header);
        	headerTextView.setVisibility(View.VISIBLE);
        	mPager.setVisibility(View.VISIBLE);
	        mIndicator.setVisibility(View.VISIBLE);
        }
		
		return returnView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d(TAG, "onActivityCreated");
		
		RemoteConfig rc = RemoteConfig.getInstance();
		
		// The main feed starts with a pair (firstItemBig false), while grub starts with one big
		// banner. The ad is shown only if its bitmap actually loads. The pager is set up only when
		// the config supplies featured items.
		switch (mType) {
			case TYPE_MAIN:
				if (!TextUtils.isEmpty(rc.getHomeAdUrl())) {
					ImageLoader.getInstance().loadImage(rc.getHomeAdUrl(), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								mTopAdImageView.setVisibility(View.VISIBLE);
								mTopAdImageView.setImageBitmap(loadedImage);
							}
						}
					});
				}
				
				fetcher = new RSSFetcher(false, mScreenWidth, rc.getMainFeedUrl()).execute();
				JSONArray array = rc.getFeaturedItems();
				if (array != null) {
					setupViewPager(array);
				}
				break;
			case TYPE_GRUB:
				fetcher = new RSSFetcher(true, mScreenWidth, rc.getGrubFeedUrl()).execute();
				break;
			case TYPE_VIDEOS:
				fetcher = new JSONFetcher(rc.getVideosFeedUrl()).execute();
				break;
			case TYPE_CONTESTS:
				JSONArray contests = rc.getContests();
				if (rc.getContests() != null) {
					fetcher = new ContestFetcher(contests).execute();
				}
				break;
		}	
	}
	
	/**
	 * Shows the column layout and attaches the adapter and indicator. It then fixes the pager
	 * height: pager size is unknown until the indicator has been measured, so the first pre-draw
	 * computes it.
	 */
	private synchronized void setupViewPager(JSONArray array) {
		twoColumnLayout.setVisibility(View.VISIBLE);
		
		mAdapter = new TopImageAdapter(array);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setSnap(true);
        
        if (mViewPagerHeight != 0) {
        	mPager.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mViewPagerHeight));
        }
        
        mIndicator.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    @Override
		    public boolean onPreDraw() {
		        if (!hasDrawn) {
		        	hasDrawn = true;
			        // Example: screen width 720, indicator height 30 and text height 40 give 360 +
			        // 30 + 40 = 430 pixels. The listener stays registered, but hasDrawn means only
			        // the first pass resizes the pager.
			        mViewPagerHeight = mScreenWidth / 2 + mIndicator.getHeight() + 
			        		getResources().getDimensionPixelOffset(R.dimen.home_viewpager_textview_height);
			        mPager.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mViewPagerHeight));
		        }
		        // Returning true lets the current frame draw even though the layout params just
		        // changed.
		        return true;
		    }
        });
        
        mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds items from the contest array in remote config, not from the network, and publishes
	 * them in the same pair pattern as the other fetchers.
	 */
	private class ContestFetcher extends AsyncTask<Void, MainFeedItem, Void> {

		private JSONArray mArray;
		
		private int progressIteration = 0;
		
		public ContestFetcher(JSONArray array) {
			mArray = array;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mMainFeedArray == null) {
				ArrayList<MainFeedItem> mainFeedArray = new ArrayList<MainFeedItem>();
				
				int iterationLength = mArray.length();
				for (int i = 0; i < iterationLength; i++) {
					try {
						JSONObject singleContest = mArray.getJSONObject(i);
						MainFeedItem mfi = new MainFeedItem();
						mfi.thumbnailLink = singleContest.getString("thumb");
						mfi.title = singleContest.getString("headline");
						
						// An entry with a photos bucket id becomes a photo contest carrying a
						// description. Any other entry must carry a link instead.
						if (singleContest.has("photos_bucket_id")) {
							mfi.photosBucketId = singleContest.getInt("photos_bucket_id");
							mfi.description = singleContest.getString("description");
						} else {
							mfi.link = singleContest.getString("link");
						}
						
						if (isCancelled()) {
			        		return null;
						}
						
						mainFeedArray.add(mfi);
						// A skipped entry leaves the list shorter than i: the item's index is its
						// place in the list, and the total counts the entries still to come.
						publishProgressLoop(mainFeedArray.size() - 1, mainFeedArray, mainFeedArray.size() + iterationLength - i - 1);
						
						// The cache is stored only when the final entry parses. If that entry
						// throws, the next run rebuilds the list from the array.
						if (i == iterationLength - 1) {
							mMainFeedArray = mainFeedArray;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				for (int i = 0; i < mMainFeedArray.size(); i++) {
					publishProgressLoop(i, mMainFeedArray, mMainFeedArray.size());
				}
			}
			
			return null;
		}
		
		/**
		 * Index 0 goes out alone, each even index goes out paired with the previous item, and an
		 * odd last index goes out alone. With 4 items: 0 gives [0], 1 gives nothing, 2 gives [1,2]
		 * and 3 gives [3]. With 5 items the result is [0], [1,2], [3,4].
		 */
		private void publishProgressLoop(int i, ArrayList<MainFeedItem> mainFeedArray, int totalSize) {
			MainFeedItem mfi = mainFeedArray.get(i);
    		if (i == 0) {
    			publishProgress(mfi);
    		} else if ((i % 2) == 0 && i != 0) {
    			// Pair this item with the previous one
    			publishProgress(mainFeedArray.get(i-1), mfi);
    		} else if ((i % 2) != 0 && i == totalSize -1) {
    	
    			// Special case where there is an odd number of items in the arraylist
    			// The last item should be isolated
    			publishProgress(mfi);
    		}
		}
		
		/**
		 * progressIteration counts rows published by this task instance. Only its first update can
		 * become the full-width banner.
		 */
		protected void onProgressUpdate(MainFeedItem... mfi) {
			setProgressUpdate(progressIteration, mfi);
			progressIteration++;
		}
	}
	
	private class JSONFetcher extends AsyncTask<Void, MainFeedItem, Void> {

		private String mUrl;
		/**
		 * Only the first 24 clips are examined. Empty clips are then dropped, so fewer may be
		 * shown.
		 */
		private static final int OBJECTS_TO_FETCH = 24;
		
		private int progressIteration = 0;
		
		public JSONFetcher(String url) {
			mUrl = url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mMainFeedArray == null) {
				ArrayList<MainFeedItem> mainFeedArray = new ArrayList<MainFeedItem>();

		    	String feed = SystemUtils.readJSONFeedString(mUrl, null);
		    	try {
		    		JSONObject jsonObject = new JSONObject(feed);
		    		JSONArray clips = jsonObject.getJSONArray("clips");

		    		int iterationLength;
		    		if (clips.length() > OBJECTS_TO_FETCH) {
		    			iterationLength = OBJECTS_TO_FETCH;
		    		} else {
		    			iterationLength = clips.length();
		    		}
		    		
		    		ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
		    		
		    		for (int i = 0; i < iterationLength; i++) {
		    			JSONObject jsonMfi = clips.getJSONObject(i);
		    			
		    			// Skip empty clip objects
		    			if (jsonMfi.length() == 0) {
		    				continue;
		    			} else {
		    				jsonObjects.add(jsonMfi);
		    			}
		    		}
		    		
		    		for (int i = 0; i < jsonObjects.size(); i++) {
	    				JSONObject jsonMfi = jsonObjects.get(i);
		    		
			    		MainFeedItem mfi = new MainFeedItem();
			    		mfi.thumbnailLink = jsonMfi.getString("thumb");
			    		mfi.imageLink = jsonMfi.getString("graphic");
			    		// The first entry of the uri array supplies the item's link.
			    		JSONArray linksArray = jsonMfi.getJSONArray("uri");
			    		JSONObject uriObject = linksArray.getJSONObject(0);
			    		mfi.link = uriObject.getString("url");
			    		mfi.title = jsonMfi.getString("headline");
			    		mfi.content = jsonMfi.getString("summary");
					    		
			    		if (isCancelled()) {
			        		return null;
						}
						
						mainFeedArray.add(mfi);
						publishProgressLoop(i, mainFeedArray, jsonObjects.size());
						
						// The cache is replaced after every added item. A JSON error or cancel
						// part-way through leaves the items built so far as the cache.
						mMainFeedArray = mainFeedArray;
		    		}  		
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
			} else {
				for (int i = 0; i < mMainFeedArray.size(); i++) {
					publishProgressLoop(i, mMainFeedArray, mMainFeedArray.size());
				}
			}
			
			return null;
		}
		
		private void publishProgressLoop(int i, ArrayList<MainFeedItem> mainFeedArray, int totalSize) {
			MainFeedItem mfi = mainFeedArray.get(i);
    		if (i == 0) {
    			publishProgress(mfi);
    		} else if ((i % 2) == 0 && i != 0) {
    			// Pair this item with the previous one
    			publishProgress(mainFeedArray.get(i-1), mfi);
    		} else if ((i % 2) != 0 && i == totalSize - 1) {
    	
    			// Special case where there is an odd number of items in the arraylist
    			// The last item should be isolated
    			publishProgress(mfi);
    		}
		}
		
		@Override
		protected void onProgressUpdate(MainFeedItem... mfi) {
			setProgressUpdate(progressIteration, mfi);
			progressIteration++;
		}
	}
	
	private class RSSFetcher extends AsyncTask<Void, MainFeedItem, Void> {

		/**
		 * Passed to the handler as the limit on how many parsed items to return.
		 */
		private static final int OBJECTS_TO_FETCH = 20;
		
		private boolean mFirstItemBig;
		private String mUrl;
		
		private int progressIteration = 0;
		
		public RSSFetcher(boolean firstItemBig, int imageWidth, String url) {
			mFirstItemBig = firstItemBig;
			mUrl = url;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<MainFeedItem> mainFeedArray = new ArrayList<MainFeedItem>();
			if (mMainFeedArray == null) {
				try {
			        URL mainFeedUrl = new URL(mUrl);
			        // Opening the stream does network I/O, which is why it runs in doInBackground.
			        InputStream in = mainFeedUrl.openStream();
			        InputSource is = new InputSource(in);
			        SAXParser sax = SAXParserFactory.newInstance().newSAXParser();
			        XMLReader xr = sax.getXMLReader();
			        // Never load external entities referenced by the feed
			        xr.setEntityResolver(new EntityResolver() {
			        	@Override
			        	public InputSource resolveEntity(String publicId, String systemId) {
			        		return new InputSource(new StringReader(""));
			        	}
			        });
			        RSSHandler rssHandler = new RSSHandler();
			        xr.setContentHandler(rssHandler);
			        try {
			        	xr.parse(is);
			        } finally {
			        	// The connection is released whether the feed parsed or not.
			        	in.close();
			        }
			        
			        mainFeedArray = rssHandler.getDataArray(OBJECTS_TO_FETCH);
			        
			        // Publishing stops at cancel, but the whole parsed list is still stored as the
			        // cache below.
			        for (int i = 0; i < mainFeedArray.size() && !isCancelled(); i++) {
			        	publishProgressLoop(i, mainFeedArray);
			        }
			        
			        mMainFeedArray = mainFeedArray;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				for (int i = 0; i < mMainFeedArray.size(); i++) {
					publishProgressLoop(i, mMainFeedArray);
				}
			}
			
			return null;
		}
		
		/**
		 * With firstItemBig the scheme matches the other fetchers. Without it, odd indexes pair
		 * with the previous item, and an even last index goes out alone. With 5 items the result
		 * is [0,1], [2,3], [4]. A one-item feed still yields a single update at iteration 0, which
		 * becomes a banner.
		 */
		private void publishProgressLoop(int i, ArrayList<MainFeedItem> mainFeedArray) {
			MainFeedItem mainFeedItem = mainFeedArray.get(i);
			if (mFirstItemBig) {
				if (i == 0) {
					// First item, do not pair with anything
					publishProgress(mainFeedItem);
				} else if (((i % 2) == 0) && i != 0) {
					// Pair this item with the previous one
					publishProgress(mainFeedArray.get(i-1), mainFeedItem);
				} else if (((i % 2) != 0) && (i == mainFeedArray.size() - 1)) {
					// Special case where there is an odd number of items in the arraylist
					// The last item should be isolated
					publishProgress(mainFeedItem);
				}
			} else {
				if ((i % 2) == 1) {
					// Pair this item with the previous one
					publishProgress(mainFeedArray.get(i-1), mainFeedItem);
				} else if (((i % 2) == 0) && (i == mainFeedArray.size() - 1)) {
					// Special case where there is an odd number of items in the arraylist
					// The last item should be isolated
					publishProgress(mainFeedItem);
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(MainFeedItem... mfi) {
			setProgressUpdate(progressIteration, mfi);
			progressIteration++;
		}
	}
	
	/**
	 * Replaces the listener that onAttach took from the activity.
	 */
	public void setOnTwoColumnItemSelectedListener(OnTwoColumnItemSelectedListener listener) {
		mOnTwoColumnItemSelectedListener = listener;
	}
	
	/**
	 * Receives the clicked item together with the fragment type, so one host can tell which feed
	 * it came from.
	 */
	public interface OnTwoColumnItemSelectedListener {
		public void onTwoColumnItemSelectedListener(MainFeedItem mfi, int fragType);
	}
	
	private View.OnClickListener twoColumnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast holds because this listener is only set on the LayoutWithImageAndText tiles
			// built in setProgressUpdate.
			LayoutWithImageAndText clickedLayout = (LayoutWithImageAndText)v;
			if (mOnTwoColumnItemSelectedListener != null) {
				mOnTwoColumnItemSelectedListener.onTwoColumnItemSelectedListener(clickedLayout.getMainFeedItem(), mType);
			}
		}
	};
	
	/**
	 * Runs on the UI thread from each fetcher's onProgressUpdate and appends exactly one row per
	 * call. A single item at iteration 0 becomes a banner of width by width/2, and two items
	 * become a half-width pair. A single item at any later iteration becomes one left tile with
	 * the right half left empty.
	 */
	private void setProgressUpdate(int iteration, MainFeedItem... mfi) {
		// After detach there is no activity, so the update is dropped.
		if (getActivity() != null) {
			twoColumnLayout.setVisibility(View.VISIBLE);
			
			LinearLayout itemLayout = new LinearLayout(getActivity().getApplicationContext());
			itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (mfi.length == 1 && iteration == 0) {
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				LayoutWithImageAndText layoutWithImageAndTextBig = new LayoutWithImageAndText(getActivity().getApplicationContext(), mfi[0].title, mScreenWidth, mScreenWidth/2);
				layoutWithImageAndTextBig.setMainFeedItem(mfi[0]);
				// The banner uses the full image, while the half-width tiles below prefer the
				// thumbnail. A contest carries only a thumbnail.
				ImageLoader.getInstance().displayImage(mfi[0].imageLink != null ? mfi[0].imageLink : mfi[0].thumbnailLink, layoutWithImageAndTextBig.getImageView());
				layoutWithImageAndTextBig.setOnClickListener(twoColumnClickListener);
				itemLayout.addView(layoutWithImageAndTextBig);
			} else if (mfi.length == 2) {
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutWithImageAndText layoutWithImageAndTextLeft = new LayoutWithImageAndText(getActivity().getApplicationContext(), mfi[0].title, mImageWidth, mImageHeight);
				layoutWithImageAndTextLeft.setMainFeedItem(mfi[0]);
				// Tiles prefer the thumbnail and fall back to the full image.
				String imageLink = mfi[0].thumbnailLink;
				if (imageLink == null) {
					imageLink = mfi[0].imageLink;
				}
				ImageLoader.getInstance().displayImage(imageLink, layoutWithImageAndTextLeft.getImageView());
				// The left tile is padded 2p, p, p, p and the right tile p, p, 2p, p. That gives
				// 2p at the outer edges and 2p in the middle, and each tile's 3p of horizontal
				// padding matches the amount subtracted when mImageHeight was computed.
				layoutWithImageAndTextLeft.setPadding(mPadding*2, mPadding, mPadding, mPadding);
				layoutWithImageAndTextLeft.setOnClickListener(twoColumnClickListener);
				itemLayout.addView(layoutWithImageAndTextLeft);
				
				LayoutWithImageAndText layoutWithImageAndTextRight = new LayoutWithImageAndText(getActivity().getApplicationContext(), mfi[1].title, mImageWidth, mImageHeight);
				layoutWithImageAndTextRight.setMainFeedItem(mfi[1]);
				String imageLink2 = mfi[1].thumbnailLink;
				if (imageLink2 == null) {
					imageLink2 = mfi[1].imageLink;
				}
				ImageLoader.getInstance().displayImage(imageLink2, layoutWithImageAndTextRight.getImageView());
				layoutWithImageAndTextRight.setPadding(mPadding, mPadding, mPadding*2, mPadding);
				layoutWithImageAndTextRight.setOnClickListener(twoColumnClickListener);
				itemLayout.addView(layoutWithImageAndTextRight);
			} else if (mfi.length == 1 && iteration != 0) {
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutWithImageAndText layoutWithImageAndTextLeft = new LayoutWithImageAndText(getActivity().getApplicationContext(), mfi[0].title, mImageWidth, mImageHeight);
				layoutWithImageAndTextLeft.setMainFeedItem(mfi[0]);
				String imageLink = mfi[0].thumbnailLink;
				if (imageLink == null) {
					imageLink = mfi[0].imageLink;
				}
				ImageLoader.getInstance().displayImage(imageLink, layoutWithImageAndTextLeft.getImageView());
				layoutWithImageAndTextLeft.setPadding(mPadding*2, mPadding, mPadding, mPadding);
				layoutWithImageAndTextLeft.setOnClickListener(twoColumnClickListener);
				itemLayout.addView(layoutWithImageAndTextLeft);
			}
			
			twoColumnLayout.addView(itemLayout);
		}
	}
	
	/**
	 * Each page is built from one featured JSON object, using its title and image. A click acts on
	 * its optional tab or link field.
	 */
	private class TopImageAdapter extends PagerAdapter {
		
		private JSONArray mArray;
		
		public TopImageAdapter(JSONArray array) {
			mArray = array;
		}
		
		@Override
		public int getCount() {
			return mArray.length();
		}
		
		@Override
		public Object instantiateItem(View context, int position) {
			LayoutWithImageAndText layoutWithImageAndText = null;
			try {
				final JSONObject object = mArray.getJSONObject(position);
				layoutWithImageAndText = new LayoutWithImageAndText(getActivity().getApplicationContext(), object.getString("title"), mScreenWidth, mScreenWidth/2);
				layoutWithImageAndText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// A "tab" value selects that action bar navigation item. A link equal
							// to the take-picture address opens TakePhotoFragment. Any other
							// object does nothing when clicked.
							if (object.has("tab")) {
								int tabIndex = object.getInt("tab");
								getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(tabIndex);
							} else if (object.has("link") 
									&& (object.getString("link").equals("tailgatefan://take-picture"))) {
								TakePhotoFragment fragment = TakePhotoFragment.newInstance();
								((MainActivity)getActivity()).swapInFragment(fragment, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				ImageLoader.getInstance().displayImage(object.getString("image"), layoutWithImageAndText.getImageView());
				((ViewPager) context).addView(layoutWithImageAndText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The page view itself serves as the page key, which is why isViewFromObject compares
			// identity and destroyItem can remove the key directly.
			return layoutWithImageAndText;
		}
		
		@Override
        public void destroyItem(View collection, int position, Object o) {
        	View view = (View)o;
            ((ViewPager)collection).removeView(view);
        }
		
		@Override
        public boolean isViewFromObject(View view, Object object) {
        	return view == object;
        }
	}
}
