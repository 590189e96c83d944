/*
 * Shows a photo for editing, writes the edited view back over the same file, then moves to a
 * submit screen where Facebook or Twitter can be connected. onCreate reads the photo path and feed
 * item from the intent and adds the edit fragment. The "next" menu item saves the view's drawing
 * cache as JPEG and swaps in SubmitPhotoFragment on the back stack, while back and home undo that
 * swap. mCurrentFragment and the "next" item's visibility change together, so each handler can
 * tell which screen is showing. ScaleImageAsynctask decodes a photo off the main thread, turned by
 * its EXIF orientation and scaled to a square size.
 */
package com.first.tailgate.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.first.tailgate.R;
import com.first.tailgate.fragments.EditPhotoFragment;
import com.first.tailgate.fragments.SubmitPhotoFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.twitter.Twitter;
import com.first.tailgate.utils.SessionStore;
import com.first.tailgate.utils.SystemUtils;
import com.first.tailgate.widgets.DrawableImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Provides a screen to scale the image before submitting it.
 */
public class EditPhotoActivity extends SherlockFragmentActivity implements SubmitPhotoFragment.OnConnectClickedListener
{
    /**
     * Holds either the edit or the submit fragment, whichever is showing. Handlers cast it on that
     * assumption, so it must be updated on every screen change.
     */
    private Fragment mCurrentFragment;
    /**
     * Kept from onCreateOptionsMenu so the "next" item can be hidden on the submit screen and
     * shown again on return. The handlers that use it rely on the menu having been created.
     */
    private Menu mMenu;
    private Facebook mFacebook;
    private MainFeedItem mMfi;
    /**
     * The same path is read by the edit fragment, overwritten on "next", and then handed to the
     * submit fragment.
     */
    private String mPhotoPath;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_example);
        // Restores the saved session into the new Facebook object before any authorize call uses
        // it.
        mFacebook = new Facebook(getString(R.string.facebook_app_id));
        SessionStore.restore(mFacebook, getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_editphoto);
        
        // Both extras are required: the path under bundle_photo_location, and the feed item under
        // bundle_photo_mfi, which is passed on to the submit screen.
        Bundle bundle = getIntent().getExtras();
        mPhotoPath = bundle.getString(getString(R.string.bundle_photo_location));
        mMfi = bundle.getParcelable(getString(R.string.bundle_photo_mfi));
        
        mCurrentFragment = EditPhotoFragment.newInstance(mPhotoPath);
        // The first fragment is not put on the back stack, so back from the edit screen leaves the
        // activity. Its tag is how mCurrentFragment is found again after the submit screen is
        // popped.
        getSupportFragmentManager().beginTransaction().add(R.id.linearlayout_fragment_container_editphoto, mCurrentFragment, "EditPhotoFragment_TAG").commit();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.activity_editphoto, menu);
        mMenu = menu;
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        // super pops the submit fragment when it is on the back stack, and otherwise finishes the
        // activity. The current fragment is reset and "next" shown again only when the submit
        // screen was showing.
        super.onBackPressed();
        if (mCurrentFragment.getClass() == SubmitPhotoFragment.class)
        {
            mMenu.findItem(R.id.menu_next).setVisible(true);
            mCurrentFragment = getSupportFragmentManager().findFragmentByTag("EditPhotoFragment_TAG");
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home mirrors back: on the submit screen it pops to the edit screen, and
                // otherwise it closes the activity.
                if (mCurrentFragment.getClass() == SubmitPhotoFragment.class)
                {
                    getSupportFragmentManager().popBackStack();
                    mMenu.findItem(R.id.menu_next).setVisible(true);
                    mCurrentFragment = getSupportFragmentManager().findFragmentByTag("EditPhotoFragment_TAG");
                }
                else
                {
                    finish();
                }
                return true;
            case R.id.menu_next:
                // The cast relies on "next" being hidden whenever the submit screen is showing, so
                // this branch is reached from the edit screen.
                DrawableImageView drawableImageView = ((EditPhotoFragment)mCurrentFragment).getImageView();
                // Enabling the cache makes getDrawingCache render the view as it is currently
                // displayed, so the saved JPEG holds what the user sees rather than the original
                // file. The result can be null, which is handled below.
                drawableImageView.setDrawingCacheEnabled(true);
                Bitmap bitmap = drawableImageView.getDrawingCache();
                
                FileOutputStream out;
                
                try
                {
                    // Overwrites the photo in place. The submit step is given the same path and so
                    // reads the edited image. With no drawing cache the file is left as it is, since
                    // opening the stream would already empty it.
                    if (bitmap != null)
                    {
                        out = new FileOutputStream(new File(mPhotoPath));
                        try
                        {
                            // Quality 100 keeps the rewritten file as close as JPEG allows to the
                            // captured view.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                    // Runs with the same path whether or not a new bitmap was written.
                    SystemUtils.galleryAddPic(mPhotoPath, this);
                    
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // The submit fragment gets the same path and feed item. Using replace together
                    // with addToBackStack lets back restore the edit fragment.
                    mCurrentFragment = SubmitPhotoFragment.newInstance(mPhotoPath, mMfi);
                    ft.replace(R.id.linearlayout_fragment_container_editphoto, 
                               mCurrentFragment, 
                               "SubmitPhotoContestFragment_TAG");
                    ft.addToBackStack(null);
                    ft.commit();
                    
                    // Hiding "next" keeps it from being pressed on the submit screen, where the
                    // cast to EditPhotoFragment would not hold.
                    mMenu.findItem(R.id.menu_next).setVisible(false);
                } 
                catch (FileNotFoundException e)
                {
                    // On a write failure the activity stays on the edit screen with "next" still
                    // visible, so the user can press it again.
                    e.printStackTrace();
                } 
                catch (IOException e)
                {
                    e.printStackTrace();
                } 
                catch (NullPointerException e)
                {
                    // No image view yet: continue to the submit screen with the unchanged file
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    mCurrentFragment = SubmitPhotoFragment.newInstance(mPhotoPath, mMfi);
                    ft.replace(R.id.linearlayout_fragment_container_editphoto, 
                               mCurrentFragment, 
                               "SubmitPhotoContestFragment_TAG");
                    ft.addToBackStack(null);
                    ft.commit();
                    
                    mMenu.findItem(R.id.menu_next).setVisible(false);
                }
                
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Must be forwarded so the Facebook SDK can finish an authorize call that
        // socialMediaClicked started with this activity.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void socialMediaClicked(int socialMediaIdentifier)
    {
        if (socialMediaIdentifier == SubmitPhotoFragment.FACEBOOK)
        {
            // Asks for publish_stream permission. Errors and cancel do nothing, so the submit
            // screen stays unconnected.
            mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
                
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
                    // The token and its expiry are written under the Facebook preferences name.
                    SharedPreferences facebookPrefs = getSharedPreferences(getString(R.string.facebook_preferences), MODE_PRIVATE);
                    SharedPreferences.Editor editor = facebookPrefs.edit();
                    editor.putString("access_token", mFacebook.getAccessToken());
                    editor.putLong("access_expires", mFacebook.getAccessExpires());
                    editor.commit();
                    
                    // The SDK callback thread is not assumed to be the main one, so posting to the
                    // main looper keeps the fragment update on the UI thread. The cast expects the
                    // submit screen to still be current when the runnable runs.
                    Handler refresh = new Handler(Looper.getMainLooper());
                    refresh.post(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            ((SubmitPhotoFragment)mCurrentFragment).socialMediaConnected(SubmitPhotoFragment.FACEBOOK);
                        }
                    });
                }
                
                @Override
                public void onCancel()
                {
                }
            });
        }
        else if (socialMediaIdentifier == SubmitPhotoFragment.TWITTER)
        {
            // A new Twitter object is made for each click. The listener is set before authenticate
            // so the result is not missed, and failure is ignored.
            Twitter twitter = new Twitter(this);
            twitter.setAuthListener(new Twitter.TwitterAuthListener() {
                
                @Override
                public void onFailure()
                {
                }
                
                @Override
                public void onAuthenticated()
                {
                    Handler refresh = new Handler(Looper.getMainLooper());
                    refresh.post(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            ((SubmitPhotoFragment)mCurrentFragment).socialMediaConnected(SubmitPhotoFragment.TWITTER);
                        }
                    });
                }
            });
            twitter.authenticate();
        }
    }
    
    /**
     * Decodes a photo in the background, corrects its EXIF rotation and scales it to squareSize by
     * squareSize, then sets it on the given view on the main thread.
     */
    public static class ScaleImageAsynctask extends AsyncTask<Void, Void, Bitmap>
    {
        private ImageView imageView;
        private String photoPath;
        private int squareSize;
        private boolean isDrawableImageView;
        
        /**
         * @param imageView - ImageView to show the scaled image in.
         * @param photoPath - Input path of file to display.
         * @param squareSize - Width and height to scale the image to.
         * @param isDrawableImageView - Whether imageView is a DrawableImageView.
         */
        public ScaleImageAsynctask(ImageView imageView, String photoPath, int squareSize, boolean isDrawableImageView)
        {
            this.imageView = imageView;
            this.photoPath = photoPath;
            this.squareSize = squareSize;
            this.isDrawableImageView = isDrawableImageView;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // Stays 0 when the file has no orientation tag or the EXIF read fails, so the photo is
            // then decoded without turning.
            int orientation = 0, degrees = 0;
            try
            {
                ExifInterface exif = new ExifInterface(photoPath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        // Each angle either differs from the tag's angle by 360 (90 becomes -270,
                        // 270 becomes -90) or is its negative (180 becomes -180), so it gives the
                        // same final orientation.
                        degrees = -270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = -180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = -90;
                        break;
                    default:
                        break;
                }
                
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Width and height are both squareSize, and the rotation angle is passed to
            // decodeSampledBitmap.
            return SystemUtils.decodeSampledBitmap(photoPath, squareSize, squareSize, degrees);
        }
        
        @Override
        protected void onPostExecute(Bitmap result)
        {
            // isDrawableImageView must match the view's real type, or the cast throws
            // ClassCastException.
            if (isDrawableImageView)
                ((DrawableImageView)imageView).setImageBitmap(result);
            else
                imageView.setImageBitmap(result);
        }
    }
}
