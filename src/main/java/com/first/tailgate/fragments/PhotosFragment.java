/*
 * Shows the photo category menu: four buttons, each of which reports its own view id to a
 * listener. The listener is normally the host activity, cast in onAttach, which throws if the host
 * does not implement the interface; setOnPhotosCategorySelectedListener can replace it. The ids
 * passed on are the same R.id.btn_photos_* values that PhotosListFragment switches on to choose
 * its feed. The screen is also logged as "/photos" with analytics when it starts.
 */
package com.first.tailgate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.first.tailgate.R;
import com.first.tailgate.activities.MainActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class PhotosFragment extends Fragment {
    
    private Button nearby;
    private Button pregame;
    private Button gear;
    private Button topfan;
    
    /**
     * Receives the clicked button's view id, not a position or a category constant.
     */
    public interface OnPhotosCategorySelectedListener {
    	public void onPhotosCategorySelected(int id);
    }
    
    public static PhotosFragment newInstance() {
        PhotosFragment f = new PhotosFragment();
        return f;
    }

    private OnPhotosCategorySelectedListener mOnPhotosCategorySelectedListener;
    
    /**
     * Wraps the cast failure so the message names the activity that lacks the interface.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
    		mOnPhotosCategorySelectedListener = (OnPhotosCategorySelectedListener) activity;
    	} catch(ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement OnPhotosCategorySelectedListener");
    	}
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tracker needs a context set before a view is logged.
        EasyTracker.getInstance().setContext(getActivity());
        EasyTracker.getTracker().trackView("/photos");
    }
    
    @Override
    public void onResume() {
        // The host must be a MainActivity, or these casts throw; here the back button flag is
        // false, and PhotosListFragment sets it to true.
        super.onResume();
        ((MainActivity) getActivity()).toggleMenuItems(false);
        ((MainActivity) getActivity()).setBackButtonInActionbar(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_photos, container, false);

        nearby = (Button) returnView.findViewById(R.id.btn_photos_nearby);
        topfan = (Button) returnView.findViewById(R.id.btn_photos_topfan);
        pregame = (Button) returnView.findViewById(R.id.btn_photos_pregamegrub);
        gear = (Button) returnView.findViewById(R.id.btn_photos_tailgatinggear);
        nearby.setOnClickListener(clickListener);
        topfan.setOnClickListener(clickListener);
        pregame.setOnClickListener(clickListener);
        gear.setOnClickListener(clickListener);
        
        return returnView;
    }

    /**
     * One listener serves all four buttons and tells them apart only by v.getId(); a null listener
     * makes each click do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnPhotosCategorySelectedListener != null) {
            	mOnPhotosCategorySelectedListener.onPhotosCategorySelected(v.getId());
            }
        }
    };
    
    /**
     * Replaces the activity set in onAttach; passing null turns off click reporting.
     */
    public void setOnPhotosCategorySelectedListener(OnPhotosCategorySelectedListener listener) {
    	mOnPhotosCategorySelectedListener = listener;
    }

}
