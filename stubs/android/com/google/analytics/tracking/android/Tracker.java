// Stand-in for the Google Analytics v2 SDK's Tracker: the analytics service is not rebuilt
// here. Each screen view and event is written to the log with tag "Analytics".
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Reports screen views and events.
 */
public class Tracker {

	private static final String TAG = "Analytics";

	Tracker() {
	}

	public void trackView(String appScreen) {
		Log.i(TAG, "view " + appScreen);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}
}
