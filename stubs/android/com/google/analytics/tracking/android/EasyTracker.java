// Stand-in for the Google Analytics v2 SDK's EasyTracker: the analytics service is not rebuilt
// here. It hands out the one Tracker, which writes each hit to the log (tag "Analytics").
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The app-wide analytics entry point.
 */
public class EasyTracker {

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return sInstance;
	}

	/**
	 * The real tracker reads its settings from the context's resources; the log needs none, so
	 * nothing is kept.
	 */
	public void setContext(Context context) {
	}

	public static Tracker getTracker() {
		return sTracker;
	}
}
