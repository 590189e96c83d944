/*
 * Passes the context straight to MediaController and changes none of its behavior.
 */
package com.first.tailgate.widgets;

import android.content.Context;
import android.widget.MediaController;

/**
 * The video screen's playback controls.
 */
public class VideoController extends MediaController {

	public VideoController(Context context) {
		super(context);
	}
}
