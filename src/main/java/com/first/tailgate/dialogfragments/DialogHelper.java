/*
 * Builds the app's tweet, login and share dialogs, wires each one to the passed activity as its
 * listener, and shows it under its TAG constant. The activity must implement the matching listener
 * interface, otherwise the cast throws ClassCastException before the dialog is shown.
 */
package com.first.tailgate.dialogfragments;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.first.tailgate.models.MainFeedItem;

public class DialogHelper {
	
	public static void showTweetDialog(MainFeedItem mfi, FragmentManager fm, Activity activity) {
		// For example, title "Kickoff" and link "x" give "Kickoff, x, via @TailgateFan - Check it
		// out!". A null field prints as "null".
		String msgString = String.format("%s, %s, via @TailgateFan - Check it out!", mfi.title, mfi.link);
		
		TweetDialogFragment newFragment = TweetDialogFragment.newInstance(msgString);
		newFragment.setTweetDialogListener((TweetDialogFragment.TweetDialogListener)activity);
		
		newFragment.show(fm, TweetDialogFragment.TAG);
	}
	
	public static void showTweetDialog(String msg, FragmentManager fm, Activity activity) {
		TweetDialogFragment newFragment = TweetDialogFragment.newInstance(msg);
		newFragment.setTweetDialogListener((TweetDialogFragment.TweetDialogListener)activity);
		
		newFragment.show(fm, TweetDialogFragment.TAG);
	}
	
	public static void showLoginDialog(FragmentManager fm, Activity activity) {
		LoginDialogFragment newFragment = LoginDialogFragment.newInstance();
		newFragment.setOnLoginDialogClickedListener((LoginDialogFragment.OnLoginDialogClickedListener) activity);
		
		newFragment.show(fm, LoginDialogFragment.TAG);
	}
	
	public static void showShareDialog(FragmentManager fm, Activity activity, MainFeedItem mfi) {
		ShareDialogFragment newFragment = ShareDialogFragment.newInstance(mfi);
		newFragment.setOnShareDialogClickedListener((ShareDialogFragment.OnShareDialogClickedListener) activity);
		
		newFragment.show(fm, ShareDialogFragment.TAG);
	}

}
