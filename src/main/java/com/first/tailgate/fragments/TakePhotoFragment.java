/*
 * Inflates the take-photo layout and, on each resume, asks the hosting MainActivity to show its
 * camera dialog with TYPE_FEATURED and a new MainFeedItem whose photosBucketId is 0.
 */
package com.first.tailgate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.first.tailgate.R;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.models.MainFeedItem;

public class TakePhotoFragment extends SherlockFragment {
  public static TakePhotoFragment newInstance() {
    TakePhotoFragment tpf = new TakePhotoFragment();

    return tpf;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View returnView = inflater.inflate(R.layout.fragment_takephoto, container, false);

    return returnView;
  }

  @Override
  public void onResume() {
    super.onResume();

    MainFeedItem mfi = new MainFeedItem();
    // 0 is the value SubmitPhotoFragment treats as a plain upload; the host must be a
    // MainActivity, or the cast fails.
    mfi.photosBucketId = 0;
    ((MainActivity)getActivity()).showCameraDialog(MainActivity.TYPE_FEATURED, mfi);
  }
}
