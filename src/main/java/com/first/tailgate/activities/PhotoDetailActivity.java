/*
 * Pages through a list of feed items passed in the intent and lets the user share the current one
 * by Facebook, Twitter or email. onCreate builds ImagePagerAdapter over the list, jumps to the
 * starting position and restores the Facebook session. The share menu opens DialogHelper's share
 * dialog, whose button callback lands in onShareItemClicked. Each share choice is logged to Google
 * Analytics through the tracker fetched in onStart, and a missing Facebook or Twitter login is
 * first offered through a confirm dialog. toggleDistractions hides or shows the action bar and
 * records the result in isDistracted.
 */
package com.first.tailgate.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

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
import com.first.tailgate.fragments.PhotoDetailFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.twitter.Twitter;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

/**
 * Provides a view for viewing a photo.
 */
public class PhotoDetailActivity extends SherlockFragmentActivity implements ShareDialogFragment.OnShareDialogClickedListener, TweetDialogFragment.TweetDialogListener
{    
    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    
    private Facebook mFacebook;
    /**
     * True while the action bar is shown and false while it is hidden. It is changed only by
     * toggleDistractions.
     */
    public boolean isDistracted = true;
    /**
     * The same list object backs the adapter, so pager positions index straight into it.
     */
    private ArrayList<MainFeedItem> mFeedItems;
    
    private Tracker mTracker;
    
    /**
     * Create the view and page through the feed items passed
     * in the intent
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_example);
        setContentView(R.layout.activity_photo_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The extra must be an ArrayList of MainFeedItem stored as Serializable; the cast is
        // unchecked.
        mFeedItems = (ArrayList<MainFeedItem>)getIntent().getSerializableExtra(getString(R.string.bundle_photo_detail_all));
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mFeedItems);
        
        mPager = (ViewPager)findViewById(R.id.pager_photos);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.image_detail_pager_margin));
        
        mFacebook = new Facebook(getString(R.string.facebook_app_id));
        SessionStore.restore(mFacebook, getApplicationContext());
        
        // -1 marks a missing extra, in which case the pager stays on its first page.
        int currentPosition = getIntent().getIntExtra(getString(R.string.bundle_photo_detail_current), -1);
        if (currentPosition != -1) mPager.setCurrentItem(currentPosition);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.activity_share_only, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_share:
                // Shares whichever item is on screen, looked up by pager position in the same list
                // the adapter pages through.
                DialogHelper.showShareDialog(getSupportFragmentManager(), this, mFeedItems.get(mPager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    public ImagePagerAdapter getAdapter()
    {
        return mAdapter;
    }
    
    public void toggleDistractions()
    {
        // Flips the bar and keeps isDistracted equal to whether the bar is now shown.
        if (getSupportActionBar().isShowing())
        {
            getSupportActionBar().hide();
            isDistracted = false;
        }
        else 
        {
            getSupportActionBar().show();
            isDistracted = true;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards results so the Facebook SDK can finish an authorize call started from the share
        // flow with this activity.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        EasyTracker.getInstance().setContext(this);
        // The tracker is set here and used by onShareItemClicked, which assumes onStart has
        // already run.
        mTracker = EasyTracker.getTracker();
    }

    @Override
    public void onShareItemClicked(ShareDialogFragment dialogFragment, int btnId, final MainFeedItem mfi)
    {
        switch (btnId)
        {
            case R.id.btn_share_facebook:
                mTracker.trackEvent("Social Media", "Social Media_Photo", "Social Media_Photo_Facebook", null);
                // Restored again so validity is checked against the session stored now, not the
                // one loaded in onCreate.
                SessionStore.restore(mFacebook, getApplicationContext());
                if (mFacebook.isSessionValid())
                {
                    // Maps the item into the feed dialog: title as name, description as caption,
                    // content as description, plus the image link and the page link.
                    Bundle parameters = new Bundle();
                    parameters.putString("name", mfi.title);
                    parameters.putString("caption", mfi.description);
                    parameters.putString("description", mfi.content); 
                    parameters.putString("picture", mfi.imageLink);
                    parameters.putString("link", mfi.link);
                    
                    mFacebook.dialog(this, "feed", parameters, new Facebook.DialogListener() {
                        
                        @Override
                        public void onFacebookError(FacebookError e)
                        {
                            e.printStackTrace();
                        }
                        
                        @Override
                        public void onError(DialogError e)
                        {
                            e.printStackTrace();
                        }
                        
                        @Override
                        public void onComplete(Bundle values)
                        {
                        }
                        
                        @Override
                        public void onCancel()
                        {
                            // Facebook sharing dialog was cancelled, show the share dialog again
                            DialogHelper.showShareDialog(getSupportFragmentManager(), PhotoDetailActivity.this, mFeedItems.get(mPager.getCurrentItem()));
                        }
                    });
                }
                else
                {
                    // Without a valid session the user is asked to connect first. After
                    // connecting, the share is not resumed, so Facebook has to be picked again.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(getString(R.string.confirm_facebook_login));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.connect_now), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(final DialogInterface dialog, int which)
                        {
                            // Fetched before authorize so onComplete can write the token and
                            // expiry under the Facebook preferences name.
                            final SharedPreferences facebookPrefs = getSharedPreferences(getString(R.string.facebook_preferences), MODE_PRIVATE);
                            mFacebook.authorize(PhotoDetailActivity.this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
                                
                                @Override
                                public void onFacebookError(FacebookError e)
                                {
                                }
                                
                                @Override
                                public void onError(DialogError e)
                                {
                                }
                                
                                @Override
                                public void onComplete(Bundle values)
                                {
                                    SharedPreferences.Editor editor = facebookPrefs.edit();
                                    editor.putString("access_token", mFacebook.getAccessToken());
                                    editor.putLong("access_expires", mFacebook.getAccessExpires());
                                    editor.commit();
                                    
                                    // Dismisses the confirm dialog only after the token is saved;
                                    // errors and cancel leave it as it is.
                                    dialog.dismiss();
                                }
                                
                                @Override
                                public void onCancel()
                                {
                                }
                            });
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                
                break;
            case R.id.btn_share_twitter:
                mTracker.trackEvent("Social Media", "Social Media_Photo", "Social Media_Photo_Twitter", null);
                if (TwitterUtils.isAuthenticated(getApplicationContext()))
                {
                    // The tweet dialog opens prefilled with a fixed text ending in the item's
                    // link.
                    String savedText = String.format("Check out this photo from @TailgateFan %s", mfi.link);
                    DialogHelper.showTweetDialog(savedText, getSupportFragmentManager(), this);
                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(getString(R.string.confirm_twitter_login));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.connect_now), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Starts the Twitter login without a listener, so nothing follows here
                            // once it succeeds; the user taps Twitter again to tweet.
                            Twitter twitter = new Twitter(PhotoDetailActivity.this);
                            twitter.authenticate();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.btn_share_email:
                mTracker.trackEvent("Social Media", "Social Media_Photo", "Social Media_Photo_Email", null);
                // Sends plain text to any app that handles ACTION_SEND, with an empty recipient
                // list.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mfi.title);
                // The body is built from the share_email_subject format with the post label and
                // the image link, while the item title is the subject.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_email_subject, getString(R.string.post), mfi.imageLink));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.share_email_chooser_title)));
                break;
            case R.id.btn_share_cancel:
                // Cancel is only logged.
                mTracker.trackEvent("Social Media", "Social Media_Photo", "Social Media_Photo_Cancel", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTweetSent(TweetDialogFragment tweetDialogFragment, String s)
    {
        // Closes the tweet dialog after a successful send. On error it stays open, since
        // onTweetError does nothing.
        tweetDialogFragment.dismiss();
    }

    @Override
    public void onTweetError(TweetDialogFragment tweetDialogFragment, Exception e)
    {
    }
    
    /**
     * Pager adapter to be used to page through
     * different photos
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter
    {
        private ArrayList<MainFeedItem> feedItems;
        
        /**
         * Stores the given list itself, the one the activity also reads, so both see the same
         * positions.
         */
        public ImagePagerAdapter(FragmentManager fm, ArrayList<MainFeedItem> feedItems)
        {
            super(fm);
            this.feedItems = feedItems;
        }

        @Override
        public int getCount()
        {
            return feedItems.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Creates a new PhotoDetailFragment for each requested position.
            // FragmentStatePagerAdapter may destroy pages far from the current one and call this
            // again later.
            return PhotoDetailFragment.newInstance(position, feedItems.get(position));
        }
    }
}
