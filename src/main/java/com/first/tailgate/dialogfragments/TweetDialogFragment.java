/*
 * Lets the user edit a prefilled tweet and post it in the background. newInstance stores the text
 * in the arguments, onCreateView puts it into a full-width text field, and onResume gives that
 * field focus. Send starts a sendTweetAsyncTask, which shows a progress dialog, posts the text
 * through TwitterUtils off the UI thread, then toasts on success and reports the result to the
 * listener. Cancel only dismisses the dialog; sending does not close it.
 */
package com.first.tailgate.dialogfragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.first.tailgate.R;
import com.first.tailgate.twitter.TwitterUtils;

public class TweetDialogFragment extends SherlockDialogFragment {
	
	public static final String TAG = "fragment_tweet_dialog";
	private static final String BUNDLE_MSG = "bundle_msg";
	private EditText mTextField;
	private Button mCancelButton;
	private Button mSendButton;
	
	private TweetDialogListener mTweetDialogListener;
	
	public static TweetDialogFragment newInstance(String msg) {
		TweetDialogFragment tdf = new TweetDialogFragment();
			
		Bundle extras = new Bundle();
		extras.putString(BUNDLE_MSG, msg);
		tdf.setArguments(extras);
		
		return tdf;
	}
	
	
	/**
	 * Each Send press starts a new task, so repeated presses post again.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v==mCancelButton)
				dismiss();
			else if (v==mSendButton) {
				// Sends whatever the field holds when Send is pressed, which may differ from the
				// prefilled text.
				String msg = mTextField.getText().toString();
				
				new sendTweetAsyncTask().execute(msg);
				
			}
				
			
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_tweet, container, false);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		mTextField = (EditText) view.findViewById(R.id.edittext_dialog_tweet);
		mTextField.setText(getArguments().getString(BUNDLE_MSG));
		// The width is the full screen width in pixels; the height comes from a dimension
		// resource.
		mTextField.setLayoutParams(new LinearLayout.LayoutParams
				(displaymetrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.twitter_edittext_height)));
		
		mCancelButton = (Button) view.findViewById(R.id.button_tweet_cancel);
		mCancelButton.setOnClickListener(clickListener);
		
		mSendButton = (Button) view.findViewById(R.id.button_tweet_send);
		mSendButton.setOnClickListener(clickListener);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Skips focusing when no view has been built.
		if (mTextField!=null) {
			mTextField.requestFocus();
		}
	}
	
	/**
	 * An inner class, so it can reach the fragment's listener and isAdded(). onPreExecute runs on
	 * the UI thread, doInBackground on a worker thread, and onPostExecute back on the UI thread.
	 */
	private class sendTweetAsyncTask extends AsyncTask<String, Void, Boolean> {
		
		private ProgressDialog mProgressDialog;
		private String mMsg;
		private Exception mError;
		// Taken while the dialog is shown: the user may close it before the tweet is sent.
		private Context mContext;
	    @Override
	    protected Boolean doInBackground(String... params) {
	    	// Only the first parameter is used; the single execute call here passes one string.
	    	mMsg = params[0];
	    	try {
		    	TwitterUtils.sendTweet(mContext, mMsg);
	    	} catch (Exception e) {
	    		// Kept for onPostExecute: the listener shows an alert, which needs the UI thread.
	    		mError = e;
    			e.printStackTrace();
	    		return false;
	    	}
	        
    		return true;
	    }
	    
	    @Override
        protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        // Closes the progress dialog before any toast or callback, on success and failure
	        // alike.
	        mProgressDialog.dismiss();
	        
	        // Only report success when the tweet actually went out
	        if (result) {
		        Toast toast = Toast.makeText(mContext, "Tweet sent!", Toast.LENGTH_SHORT);
		        toast.show();
		        
		        // A dialog that the user has closed meanwhile is not handed back to its listener.
		        if (mTweetDialogListener!= null && isAdded())
	        		mTweetDialogListener.onTweetSent(TweetDialogFragment.this, mMsg);
	        } else if (mTweetDialogListener != null && isAdded())
	        	mTweetDialogListener.onTweetError(TweetDialogFragment.this, mError);
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog = new ProgressDialog(getActivity());
	        // Keeps the application context rather than the activity, so the send and the toast
	        // still have a context after the fragment is gone.
	        mContext = getActivity().getApplicationContext();
	        mProgressDialog.setMessage(getActivity().getApplicationContext().getString(R.string.loading));
	        mProgressDialog.show();
	    }
	}
	
	/**
	 * Not saved with the arguments, so a re-created dialog needs the listener set again to be
	 * notified.
	 */
	public void setTweetDialogListener(TweetDialogListener listener) {
		mTweetDialogListener = listener;
	}
	
	/**
	 * Both are called on the UI thread.
	 */
	public interface TweetDialogListener {
		public void onTweetSent(TweetDialogFragment fragment, String msg);
		public void onTweetError(TweetDialogFragment fragment, Exception e);
	}

}
