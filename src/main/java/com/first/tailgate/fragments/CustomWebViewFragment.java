/*
 * A fragment that shows one URL in a WebView it builds itself. newInstance puts the URL in the
 * arguments bundle and onCreateView reads it back, so the URL survives the fragment being
 * recreated.
 */
package com.first.tailgate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows a web page inside the app; links stay inside it.
 */
public class CustomWebViewFragment extends SherlockFragment {

	private static final String URL = "url";

	public static CustomWebViewFragment newInstance(String url) {
		CustomWebViewFragment fragment = new CustomWebViewFragment();
		Bundle args = new Bundle();
		args.putString(URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// Without a WebViewClient a tapped link would go to another app; this plain client keeps
		// navigation in this view.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString(URL));
		return webView;
	}
}
