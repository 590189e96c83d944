/*
 * Builds a vertical feed tile in code: a center-cropped image of fixed height across the tile's
 * full width, then a text view with the title. The feed item is attached later with
 * setMainFeedItem so a click handler can read it back.
 */
package com.first.tailgate.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.first.tailgate.models.MainFeedItem;

/**
 * A feed tile: an image of the given size with the title under it. Carries the item a click
 * reports.
 */
public class LayoutWithImageAndText extends LinearLayout {

	private ImageView mImageView;
	private MainFeedItem mMainFeedItem;

	public LayoutWithImageAndText(Context context, String title, int width, int height) {
		super(context);
		setOrientation(VERTICAL);
		// The caller fixes the width; the height wraps the image plus the title text.
		setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));

		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));

		TextView titleView = new TextView(context);
		titleView.setText(title);
		addView(titleView);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public MainFeedItem getMainFeedItem() {
		return mMainFeedItem;
	}

	public void setMainFeedItem(MainFeedItem mainFeedItem) {
		mMainFeedItem = mainFeedItem;
	}
}
