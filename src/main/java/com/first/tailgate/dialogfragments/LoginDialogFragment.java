/*
 * Offers a bottom-anchored choice between two sign-in options and a dismiss option, and logs an
 * analytics event for each press. The listener is called only for the two sign-in buttons, with
 * FACEBOOK_ID or TWITTER_ID; any other press just logs and closes. Every click dismisses the
 * dialog, but no event is logged when no listener is set. The tracker is taken in onStart, so
 * clicks rely on it having run.
 */
package com.first.tailgate.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.first.tailgate.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class LoginDialogFragment extends SherlockDialogFragment {
	
	/**
	 * Reported to the listener. The click handler here never passes NOTNOW_ID.
	 */
	public static final int FACEBOOK_ID = 201;
	public static final int TWITTER_ID = 202;
	public static final int NOTNOW_ID = 203;
	public static final String TAG = "fragment_login_dialog";
	private Tracker mTracker;
	
	private Button notNowButton, twitterButton, facebookButton;
	
	/**
	 * Package-visible and kept only in memory, so a re-created dialog has no listener until the
	 * setter is called again.
	 */
	OnLoginDialogClickedListener onLoginDialogClickedListener = null;
	
	public static LoginDialogFragment newInstance() {
		LoginDialogFragment ldf = new LoginDialogFragment();
		
		return ldf;
	}
	
	public void setOnLoginDialogClickedListener(OnLoginDialogClickedListener listener) {
		this.onLoginDialogClickedListener = listener;
	}
	
	private View.OnClickListener dialogClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (onLoginDialogClickedListener!=null) {
				if (v == facebookButton) {
					mTracker.trackEvent("Social Media", "Social Media_Login", "Social Media_Login_Facebook", null);
					onLoginDialogClickedListener.onLoginItemClicked(LoginDialogFragment.this, FACEBOOK_ID);
				}
				else if (v == twitterButton) {
					mTracker.trackEvent("Social Media", "Social Media_Login", "Social Media_Login_Twitter", null);
					onLoginDialogClickedListener.onLoginItemClicked(LoginDialogFragment.this, TWITTER_ID);
				}
				else {
					mTracker.trackEvent("Social Media", "Social Media_Login", "Social Media_Login_Not Now", null);
					
				}
				
			}
			// Sits outside the listener check, so the dialog closes on every press.
			dismiss();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	    // Google Analytics code
		EasyTracker.getInstance().setContext(getActivity());
		mTracker = EasyTracker.getTracker();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		View view;
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		
		view = inflater.inflate(R.layout.dialog_login, container);
		
		facebookButton = (Button) view.findViewById(R.id.button_facebook);
		// Only the first button is widened, to 90% of the screen width; for example, 1080 px gives
		// 972 px.
		int desiredWidth = (int)(displaymetrics.widthPixels * .9);
		LayoutParams layout = new LinearLayout.LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT);
		facebookButton.setLayoutParams(layout);
		
		facebookButton.setOnClickListener(dialogClickListener);
		
		twitterButton = (Button) view.findViewById(R.id.button_twitter);
		twitterButton.setOnClickListener(dialogClickListener);
		
		notNowButton = (Button) view.findViewById(R.id.button_notnow);
		notNowButton.setOnClickListener(dialogClickListener);
		
		return view;
	}
	
	
	/**
	 * id is FACEBOOK_ID or TWITTER_ID.
	 */
	public interface OnLoginDialogClickedListener {
		public void onLoginItemClicked(LoginDialogFragment dialog, int id);
	}

}
