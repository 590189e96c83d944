/*
 * Shows a bottom-anchored share menu for one feed item and hands the pressed button's view id,
 * plus that item, to the registered listener. newInstance stores the item in the arguments, and
 * onCreate reads it back before the view is built. All four buttons share one click listener,
 * which closes the dialog and then calls back. Without a listener, presses do nothing and the
 * dialog stays open.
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
import com.first.tailgate.models.MainFeedItem;

public class ShareDialogFragment extends SherlockDialogFragment {
	
	/**
	 * These are the layout's own view ids, so the click handler can pass v.getId() straight
	 * through and the receiver compares it with these. The cancel button also reaches the
	 * listener, with CANCEL_ID.
	 */
	public static final int FACEBOOK_ID = R.id.btn_share_facebook;
	public static final int TWITTER_ID = R.id.btn_share_twitter;
	public static final int EMAIL_ID = R.id.btn_share_email;
	public static final int CANCEL_ID = R.id.btn_share_cancel;
	public static final String TAG = "fragment_login_share";
	private static final String BUNDLE_MFI = "bundle_mfi";
	
	private Button cancelButton, twitterButton, facebookButton, emailButton;
	
	private MainFeedItem mMfi;
	private OnShareDialogClickedListener onShareDialogClickedListener = null;
	
	public static ShareDialogFragment newInstance(MainFeedItem mfi) {
		ShareDialogFragment sdf = new ShareDialogFragment();
		Bundle extras = new Bundle();
		extras.putParcelable(BUNDLE_MFI, mfi);
		sdf.setArguments(extras);
		return sdf;
	}
	
	public void setOnShareDialogClickedListener(OnShareDialogClickedListener listener) {
		this.onShareDialogClickedListener = listener;
	}
	
	private View.OnClickListener shareDialogClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (onShareDialogClickedListener!=null) {
				// Dismissed before the callback, so the dialog is already closing whatever the
				// listener then does.
				dismiss();
				onShareDialogClickedListener.onShareItemClicked(ShareDialogFragment.this, v.getId(), mMfi);
			}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Read in onCreate, so mMfi is set before any click can arrive. It is null if no item was
		// given.
		mMfi = getArguments().getParcelable(BUNDLE_MFI);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		View view;
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		
		view = inflater.inflate(R.layout.dialog_share, container);
		
		facebookButton = (Button) view.findViewById(R.id.btn_share_facebook);
		// Only the Facebook button gets an explicit width of 90% of the screen; for example, 480
		// px gives 432 px.
		int desiredWidth = (int)(displaymetrics.widthPixels * .9);
		LayoutParams layout = new LinearLayout.LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT);
		facebookButton.setLayoutParams(layout);
		
		
		twitterButton = (Button) view.findViewById(R.id.btn_share_twitter);
		
		emailButton = (Button) view.findViewById(R.id.btn_share_email);
		
		
		cancelButton = (Button) view.findViewById(R.id.btn_share_cancel);
		
		
		facebookButton.setOnClickListener(shareDialogClickListener);
		twitterButton.setOnClickListener(shareDialogClickListener);
		emailButton.setOnClickListener(shareDialogClickListener);
		cancelButton.setOnClickListener(shareDialogClickListener);
		
		return view;
	}
	
	
	/**
	 * id is the clicked view's id, one of the four *_ID constants.
	 */
	public interface OnShareDialogClickedListener {
		public void onShareItemClicked(ShareDialogFragment dialog, int id, MainFeedItem mfi);
	}

}
