/*
 * Shows a grid of photo thumbnails from one RSS feed, chosen by the button id passed to
 * newInstance. For the "nearby" id, it first checks that network location is enabled, offers the
 * system settings if it is not, and then waits for one location fix to build a bounded feed URL.
 * Every other id fetches a feed URL from RemoteConfig right away. FetchPhotosTask downloads and
 * parses the feed off the UI thread, and feedItemsReady fills the grid or shows the empty text.
 * The grid sizes its cells once its width is known. Tapping a cell opens PhotoDetailActivity with
 * the whole list and the tapped index.
 */
package com.first.tailgate.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.first.tailgate.R;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.activities.PhotoDetailActivity;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.first.tailgate.utils.RSSHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PhotosListFragment extends Fragment implements AdapterView.OnItemClickListener {
	
    private static final String BUNDLE_TAG = "bundle_tag";
    /**
     * Request code for the location settings screen; onActivityResult matches it to retry the
     * nearby lookup.
     */
    public static final int LOCATION_REQUEST = 1003;
	
    /**
     * The tag is a view id of a PhotosFragment button and drives both the feed choice and the
     * analytics path.
     */
    public static PhotosListFragment newInstance(int tag) {
        PhotosListFragment f = new PhotosListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TAG, tag);
        f.setArguments(bundle);
        return f;
    }
    
    /**
     * Set by the first location fix and never reset, so each fragment instance starts at most one
     * nearby fetch.
     */
    private boolean gotLocation = false;
    private ArrayList<MainFeedItem> feedItems;
    private ImageAdapter mAdapter;
    private GridView mGridView;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private int mTag;
    private TextView mTextView;
    private LocationListener mLocationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment was not built through newInstance, because getArguments() is then
        // null.
        mTag = getArguments().getInt(BUNDLE_TAG);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        // Uses the application context, so the adapter's ImageViews do not hold on to the
        // activity.
        mAdapter = new ImageAdapter(getActivity().getApplicationContext());
         
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	((MainActivity) getActivity()).setBackButtonInActionbar(false);
    	// A fix that comes after the screen is gone starts no fetch.
    	if (mLocationListener != null)
    		((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
    }

    /**
     * The gridView parameter hides the field of the same name; it is the grid the task was given
     * when it started.
     */
    private void feedItemsReady(ArrayList<MainFeedItem> feedArray, GridView mGridView) {
        feedItems = feedArray;
        if (feedItems.size() != 0) {
            // Must come before setAdapter, because getCount reads this list and would fail on
            // null.
            mAdapter.setFeedItems(feedArray);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(this);
            // Sizing waits for layout, since getWidth() is 0 before that. Once columns are set,
            // later layouts skip the work.
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mAdapter.getNumColumns() == 0) {
                        // Example: a 720 px wide grid with 100 px thumbnails and 10 px spacing
                        // gives 720 / 110 = 6 columns in integer division.
                        final int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                        // A grid narrower than one thumbnail plus its spacing gives 0 columns;
                        // nothing is set then, and the next layout tries again.
                        if (numColumns > 0) {
                            // Continuing the example: 720 / 6 - 10 = 110, which is used as the
                            // cell height, so the cells come out square.
                            final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                            mAdapter.setNumColumns(numColumns);
                            mAdapter.setItemHeight(columnWidth);
                        }
                    }
                }
            });
        } else {
            // An empty list, which includes a failed download, swaps the grid for the "no photos"
            // text.
            mGridView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().setContext(getActivity());
        Tracker tracker = EasyTracker.getTracker();
        // A tag outside these four ids logs no view.
        switch (mTag) {
            case R.id.btn_photos_nearby:
                tracker.trackView("/photos/nearby_tailgates");
                break;
            case R.id.btn_photos_topfan:
                tracker.trackView("/photos/top_fan_photos");
                break;
            case R.id.btn_photos_pregamegrub:
                tracker.trackView("/photos/pregame_grub");
                break;
            case R.id.btn_photos_tailgatinggear:
                tracker.trackView("/photos/tailgating_gear");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_photos_list, container, false);
        mGridView = (GridView) returnView.findViewById(R.id.gridview_photos);
        mTextView = (TextView) returnView.findViewById(R.id.textview_no_photos);

        RemoteConfig rc = RemoteConfig.getInstance();

        switch (mTag) {
            case R.id.btn_photos_nearby:
                // Nearby photos need a location first, so the fetch starts later from the location
                // listener.
                viewNearbyTailgates();
                break;
            case R.id.btn_photos_topfan:
                // Each of these fetches starts when the view is created, so a recreated view
                // downloads the feed again.
                new FetchPhotosTask(mGridView).execute(rc.getTopFanPhotosFeed());
                break;
            case R.id.btn_photos_pregamegrub:
                new FetchPhotosTask(mGridView).execute(rc.getPregameGrubFeedUrl());
                break;
            case R.id.btn_photos_tailgatinggear:
                new FetchPhotosTask(mGridView).execute(rc.getTailgatingGearFeedUrl());
                break;
        }

        return returnView;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The settings screen's result code is ignored; the provider check is simply run again,
    	// which may show the dialog again.
    	if (requestCode == LOCATION_REQUEST) {
    		viewNearbyTailgates();
    	}
    }
    
    public void viewNearbyTailgates() {
        // The setting is a comma-separated list of enabled providers, and only the network
        // provider is checked for.
        String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!locationProviders.contains("network")) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.location_dialog_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining leaves this screen by popping the back stack back to the category
                    // menu.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.location_dialog_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the fragment's own startActivityForResult, so the result comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_REQUEST);
                }
            });
            alertDialog.setMessage(getString(R.string.location_dialog_msg));
            alertDialog.show();
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.locating));
            progressDialog.show();
            final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                @Override
                public void onLocationChanged(Location location) {
                	// Fixes can keep arriving until removeUpdates takes effect, and the flag makes
                	// sure only the first one dismisses the dialog and starts a fetch.
                	if (!gotLocation) {
                		progressDialog.dismiss();
                		gotLocation = true;
	                    locationManager.removeUpdates(this);
	
	                    String url = RemoteConfig.getInstance().getNearbyTailgatesFeedUrl();
	                    // Locale.US keeps the decimal point a "." in any device locale; %f writes
	                    // six decimals, so a latitude of 40.5 becomes center-latitude=40.500000.
	                    // The parameters are joined with "&", not "?", and the box reaches 120 km
	                    // east and north of the centre.
	                    url = String.format(Locale.US, "%s&center-latitude=%f&center-longitude=%f" +
	                            "&kilos-from-center-east=120&kilos-from-center-north=120",
	                            url, location.getLatitude(), location.getLongitude());
	
	                    new FetchPhotosTask(mGridView).execute(url);
                	}
                }
            };
            // Time and distance of 0 ask for updates as often as the provider sends them; the
            // listener is kept in a field so onDestroy can remove it.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toggleMenuItems(false);
        ((MainActivity) getActivity()).setBackButtonInActionbar(true);
        // The adapter is not attached to the grid until the first fetch ends, so this only takes
        // effect after that.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	
        final Intent i = new Intent(getActivity(), PhotoDetailActivity.class);
        // Sends the whole list, so the detail screen can page through every photo.
        i.putExtra(getString(R.string.bundle_photo_detail_all), feedItems);
        // The id equals the position, because getItemId returns the position.
        i.putExtra(getString(R.string.bundle_photo_detail_current), (int) id);
        startActivity(i);
    }


    private class FetchPhotosTask extends AsyncTask<String, Void, ArrayList<MainFeedItem>> {
        private GridView mGridView;
        private ProgressDialog mProgressDialog;

        public FetchPhotosTask(GridView gridView){
            super();
            this.mGridView = gridView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download, so the dialog is up for the whole fetch.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected ArrayList<MainFeedItem> doInBackground(String... params) {
            // Starts as an empty list, so any failure below still returns a non-null, empty
            // result.
            ArrayList<MainFeedItem> feedArray = new ArrayList<MainFeedItem>();
            try {
                URL feedUrl = new URL(params[0]);
                InputStream is = feedUrl.openStream();

                InputSource source = new InputSource(is);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser sax = factory.newSAXParser();
                XMLReader xr = sax.getXMLReader();
                // Remote feed: do not resolve external entities
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                RSSHandler rssHandler = new RSSHandler();
                xr.setContentHandler(rssHandler);
                try {
                    xr.parse(source);
                } finally {
                    // The connection is released whether the feed parsed or not.
                    is.close();
                }

                // Reads the items the handler collected, passing 30 as the handler's argument.
                feedArray = rssHandler.getDataArray(30);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return feedArray;
        }

        @Override
        protected void onPostExecute(ArrayList<MainFeedItem> feedArray) {
            // A screen that is gone (left, or recreated on a turn) takes no results; its dialog
            // is gone with it.
            if (getActivity() == null)
                return;
            // Back on the UI thread; the grid is filled before the loading dialog closes.
            feedItemsReady(feedArray, mGridView);
            mProgressDialog.dismiss();
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private final Context mContext;
        /**
         * Both stay 0 until the grid's first layout with data. A column count of 0 is what tells
         * that layout listener that sizing is still to be done.
         */
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        private ArrayList<MainFeedItem> feedItems;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        public void setFeedItems(ArrayList<MainFeedItem> feedItems) {
            this.feedItems = feedItems;
        }

        @Override
        public int getCount() {
            return feedItems.size();
        }

        /**
         * Returns the thumbnail URL rather than the item, and getView passes it straight to the
         * image loader.
         */
        @Override
        public Object getItem(int position) {
            final MainFeedItem item = feedItems.get(position);
            return item.thumbnailLink;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
        }
        
        /**
         * Reports stable ids, since each id is the position in a list that does not change after
         * it is set.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView;

            // A recycled view keeps its old layout params, so the height check below updates it.
            if (convertView == null) { // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
            } else {
                imageView = (ImageView) convertView;
            }
            // Applies the current params to any view whose height is out of date, e.g. views made
            // before setItemHeight ran.
            if (imageView.getLayoutParams().height != mItemHeight) {
                imageView.setLayoutParams(mImageViewLayoutParams);
            }

            ImageLoader.getInstance().displayImage((String) getItem(position), imageView);
            return imageView;
        }

        public void setItemHeight(int height) {
            // Same height: it returns early, so no redraw is set off.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // Redraws the grid so that every visible cell picks up the new params in getView.
            notifyDataSetChanged();
        }
    }
}
