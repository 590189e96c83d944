// Stand-in for the Google Ads SDK's DfpAdView: the ad service is not rebuilt here. loadAd
// fetches nothing; it reports the ad as received on the main thread and the view draws a plain
// placeholder banner (a solid rectangle with "Ad" in its centre) at the ad size.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

/**
 * A banner view for one ad unit. It is blank until the first loadAd.
 */
public class DfpAdView extends View implements Ad {

	private final AdSize mAdSize;
	private final String mAdUnitId;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener mAdListener;
	private boolean mLoaded;

	public DfpAdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
		mAdUnitId = adUnitId;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Shows the placeholder and reports onReceiveAd on the main thread.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "loadAd " + mAdUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mLoaded = true;
				invalidate();
				if (mAdListener != null) {
					mAdListener.onReceiveAd(DfpAdView.this);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mAdSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (mAdSize.getHeight() * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mLoaded) {
			return;
		}
		mPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.WHITE);
		float baseline = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
		canvas.drawText("Ad", getWidth() / 2f, baseline, mPaint);
	}
}
