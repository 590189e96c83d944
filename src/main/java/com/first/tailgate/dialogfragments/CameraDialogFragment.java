/*
 * Presents a bottom-anchored, untitled dialog with three buttons and reports which one was
 * pressed, together with the type and feed item it was created with. newInstance stores both
 * values in the arguments, and onCreateView reads them back. onCreateView also wires every button
 * to one shared click listener, which forwards the matching id constant to the registered
 * callback. The analytics tracker is fetched in onStart, so clicks rely on onStart having run
 * first.
 */
package com.first.tailgate.dialogfragments;

import android.content.DialogInterface;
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
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.models.MainFeedItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class CameraDialogFragment extends SherlockDialogFragment {
	
	
	/**
	 * These are plain constants passed to the callback, not view ids, so the receiver compares
	 * against them rather than against R.id values.
	 */
	public static final int CANCEL_BUTTON_ID = 101;
	public static final int PHOTO_BUTTON_ID = 102;
	public static final int CHOOSE_BUTTON_ID = 103;
	/**
	 * Argument keys. The Bundle survives fragment re-creation, which is why type and item travel
	 * in it rather than in constructor parameters.
	 */
	private static final String BUNDLE_TYPE = "type", BUNDLE_MFI = "mfi";
	public static final String TAG = "fragment_camera_dialog";
	private Tracker mTracker;
	
	private Button cancelButton, photoButton, chooseButton;
	
	/**
	 * Held only in memory and not restored with the arguments. A re-created dialog has no listener
	 * until the setter is called again, and its clicks then only log the analytics event.
	 */
	OnCameraDialogClickedListener onCameraDialogClickedListener = null;
	
	public static CameraDialogFragment newInstance(int type, MainFeedItem mfi) {
		CameraDialogFragment cdf = new CameraDialogFragment();
		
		Bundle extras = new Bundle();
		extras.putInt(BUNDLE_TYPE, type);
		extras.putParcelable(BUNDLE_MFI, mfi);
		cdf.setArguments(extras);
		
		return cdf;
	}
	
	//For the featured dialog type, dismissing the dialog also pops the back stack
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Once detached there is no activity left to pop.
		if ((mType == MainActivity.TYPE_FEATURED) && getActivity()!=null)
			getActivity().getSupportFragmentManager().popBackStack();
		
		super.onDismiss(dialog);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	    // Google Analytics code
		EasyTracker.getInstance().setContext(getActivity());
		mTracker = EasyTracker.getTracker();
	}
	
	public void setOnCameraDialogClickedListener(OnCameraDialogClickedListener listener) {
		this.onCameraDialogClickedListener = listener;
	}
	
	private View.OnClickListener dialogClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Logged before the listener check, so the event is recorded even when no listener is
			// set.
			mTracker.trackEvent("Cam", "Cam_Take Photos", "Cam_Take Photos", null);
			if (onCameraDialogClickedListener!=null) {
				// Buttons are matched by reference to the fields assigned in onCreateView. The
				// dialog is not dismissed here; closing it is left to the listener.
				if (v == cancelButton) {
					onCameraDialogClickedListener.onDialogItemClicked(CameraDialogFragment.this, CANCEL_BUTTON_ID, mType, mMfi);
				}
				else if (v == photoButton) {
					onCameraDialogClickedListener.onDialogItemClicked(CameraDialogFragment.this, PHOTO_BUTTON_ID, mType, mMfi);
				}
				else if (v == chooseButton) {
					onCameraDialogClickedListener.onDialogItemClicked(CameraDialogFragment.this, CHOOSE_BUTTON_ID, mType, mMfi);
				}
			}
		}
	};
	
	/**
	 * Null until onCreateView reads the arguments.
	 */
	private MainFeedItem mMfi;
	/**
	 * Stays 0 until onCreateView reads the arguments, and onDismiss compares it against
	 * MainActivity.TYPE_FEATURED.
	 */
	private int mType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Anchors the dialog window at the bottom centre of the screen.
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		View view = inflater.inflate(R.layout.dialog_camera, container, false);
		
		mType = getArguments().getInt(BUNDLE_TYPE);
		mMfi = getArguments().getParcelable(BUNDLE_MFI);
		
////////// TAKE PHOTO BUTTON //////////
		photoButton = (Button) view.findViewById(R.id.button_take_photo);
		// Only the take-photo button is set to 90% of the screen width. For example, a 720 px wide
		// screen gives (int)(720 * .9) = 648 px; the other buttons keep their layout sizes.
		int desiredWidth = (int)(displaymetrics.widthPixels * .9);
		LayoutParams layout = new LinearLayout.LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT);
		
		photoButton.setLayoutParams(layout);
		
		photoButton.setOnClickListener(dialogClickListener);
		
		
		
////////// CHOOSE EXISTING BUTTON //////////
		chooseButton = (Button) view.findViewById(R.id.button_choose_existing);
		
		chooseButton.setOnClickListener(dialogClickListener);
		
		
////////// CANCEL BUTTON //////////
		
		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		
		cancelButton.setOnClickListener(dialogClickListener);
		
		return view;
	}
	
	
	
	/**
	 * Implemented by the host to act on a choice. id is one of the *_BUTTON_ID constants; type and
	 * mfi are the values given to newInstance.
	 */
	public interface OnCameraDialogClickedListener {
		public void onDialogItemClicked(CameraDialogFragment dialog, int id, int type, MainFeedItem mfi);
	}

}
