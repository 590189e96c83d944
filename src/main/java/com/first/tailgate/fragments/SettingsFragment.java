/*
 * Shows the settings screen: a collapsible logins section, link buttons, and Facebook and Twitter
 * connect buttons. Every button except the section toggle reports its view id to an
 * OnSettingsClickedListener, which is normally the host activity, cast in onAttach. Connect
 * buttons only report the id, and the host is left to act on it. On each resume, the connect
 * buttons are redrawn from the host SettingsActivity's Facebook session and from the stored
 * Twitter state, so a change made while away shows on return.
 */
package com.first.tailgate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.first.tailgate.R;
import com.first.tailgate.activities.SettingsActivity;
import com.first.tailgate.twitter.TwitterUtils;

public class SettingsFragment extends SherlockFragment {
	
	private LinearLayout loginLayout;
	
	public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        return f;
    }
	
	/**
	 * Set from the host in onAttach, which throws if the host does not implement the interface.
	 */
	private OnSettingsClickedListener mOnSettingsClickedListener;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.fragment_settings, container, false);
		loginLayout = (LinearLayout) returnView.findViewById(R.id.linearlayout_logins);
		
		Button loginsButton = (Button) returnView.findViewById(R.id.button_logins);
		Button termsButton = (Button) returnView.findViewById(R.id.button_terms);
		Button privacyButton = (Button) returnView.findViewById(R.id.button_privacy);
		Button otherButton = (Button) returnView.findViewById(R.id.button_othercbs);
		Button rateButton = (Button) returnView.findViewById(R.id.button_settings_rate);
		
		loginsButton.setOnClickListener(expandClickListener);
		termsButton.setOnClickListener(clickListener);
		privacyButton.setOnClickListener(clickListener);
		otherButton.setOnClickListener(clickListener);
		rateButton.setOnClickListener(clickListener);
		

		Button facebookButton = (Button) returnView.findViewById(R.id.button_facebook_connect);
		Button twitterButton = (Button) returnView.findViewById(R.id.button_twitter_connect);
		facebookButton.setOnClickListener(clickListener);
		twitterButton.setOnClickListener(clickListener);
		
		return returnView;
	}
	
	public void onResume() {
		super.onResume();
		
		// The host must be a SettingsActivity for this cast; the view exists by onResume, so the
		// button update is not skipped.
		toggleConnectButton(R.id.button_facebook_connect, ((SettingsActivity)getActivity()).getFacebook().isSessionValid());
		toggleConnectButton(R.id.button_twitter_connect, TwitterUtils.isAuthenticated(getActivity().getApplicationContext()));
		
	}

	/**
	 * Flips the logins section between GONE and VISIBLE, then shows the matching arrow image and
	 * hides the other.
	 */
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 int visibility = (loginLayout.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
			 loginLayout.setVisibility(visibility);
			 ImageView accessoryOpen = (ImageView) getView().findViewById(R.id.accessory_open);
			 ImageView accessoryClosed = (ImageView) getView().findViewById(R.id.accessory_closed);
			 // Reads the visibility back after setting it, so the arrow always matches the
			 // section's new state.
			 if (loginLayout.getVisibility() == View.GONE) {
				 accessoryClosed.setVisibility(View.VISIBLE);
				 accessoryOpen.setVisibility(View.GONE);
			 } else {
				 accessoryClosed.setVisibility(View.GONE);
				 accessoryOpen.setVisibility(View.VISIBLE);
			 }
		 }
	};
	
	
	/**
	 * Does nothing when the view is gone. On true, the button turns red and shows the disconnect
	 * text; on false, it turns blue and shows the connect text. An id other than the two connect
	 * buttons only has its background changed.
	 */
	public void toggleConnectButton(int buttonID, boolean on){
		if(getView() != null){
			Button button = (Button) getView().findViewById(buttonID);
			if (on){
				button.setBackgroundResource(R.drawable.drawable_red_button);
				if(buttonID == R.id.button_facebook_connect){
					button.setText(getString(R.string.facebook_disconnect));
				} else if (buttonID == R.id.button_twitter_connect){
					button.setText(getString(R.string.twitter_disconnect));
				}
			}else{
				button.setBackgroundResource(R.drawable.drawable_blue_button);
				if(buttonID == R.id.button_facebook_connect){
					button.setText(getString(R.string.facebook_connect));
				} else if (buttonID == R.id.button_twitter_connect){
					button.setText(getString(R.string.twitter_connect));
				}
			}
      	}
	}
	
	/**
	 * Shared by the link and connect buttons; the host tells them apart by view id, and a null
	 * listener makes clicks do nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnSettingsClickedListener != null) {
            	mOnSettingsClickedListener.onSettingsLinkSelected(v.getId());
            }
        }
    };
    
    public interface OnSettingsClickedListener {
    	public void onSettingsLinkSelected(int id);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
    		mOnSettingsClickedListener = (OnSettingsClickedListener) activity;
    	} catch(ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement OnSettingsClickedListener");
    	}
    }
    
    /**
     * Replaces the activity set in onAttach.
     */
    public void setOnSettingsClickedListener(OnSettingsClickedListener listener) {
    	mOnSettingsClickedListener = listener;
    }

}
