/*
 * The editing step. newInstance keeps the photo path in the arguments. onCreateView builds a
 * DrawableImageView sized to a square of the screen width and starts
 * EditPhotoActivity.ScaleImageAsynctask to decode the photo into it. getImageView lets the owner
 * reach the edited view afterwards.
 */
package com.first.tailgate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.first.tailgate.activities.EditPhotoActivity;
import com.first.tailgate.widgets.DrawableImageView;

/**
 * The edit step: shows the photo, decoded to a square of the screen's width, for scaling.
 */
public class EditPhotoFragment extends SherlockFragment {

	private static final String PHOTO_PATH = "photo_path";

	private DrawableImageView mImageView;

	public static EditPhotoFragment newInstance(String photoPath) {
		EditPhotoFragment fragment = new EditPhotoFragment();
		Bundle args = new Bundle();
		args.putString(PHOTO_PATH, photoPath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new DrawableImageView(getActivity());
		// On a 1080-pixel-wide screen the view is 1080 by 1080, and the decode task gets the same
		// 1080 as its size.
		int squareSize = getResources().getDisplayMetrics().widthPixels;
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(squareSize, squareSize));
		new EditPhotoActivity.ScaleImageAsynctask(mImageView, getArguments().getString(PHOTO_PATH), squareSize, true).execute();
		return mImageView;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public DrawableImageView getImageView() {
		return mImageView;
	}
}
