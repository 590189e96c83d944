/*
 * Checks what the app does at launch under Robolectric: its tabs, the home feed, the banner, and
 * which dialog opens depending on the stored launch count. Each test starts MainActivity through
 * TestApp, sometimes after writing preference_app_starts into the default shared preferences.
 * Results are read through the action bar, the fragment manager, the alert dialog shadows and the
 * Ads log. TestApp.finishAll ends the opened activities after every test.
 */
package com.first.tailgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.dialogfragments.LoginDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The app starts from its launcher on its main screen, with its dialogs and banner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    @Test
    public void startOpensTabsBannerAndHomeFeedWithLoginDialogOnFirstLaunch() {
        MainActivity activity = TestApp.start();

        ActionBar bar = activity.getSupportActionBar();
        String[] labels = {"HOME", "GRUB", "PHOTOS", "VIDEOS", "CONTESTS"};
        // The labels are read from each tab's custom view, in order, five in all.
        assertEquals(labels.length, bar.getTabCount());
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.textview_tab)).getText());

        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearlayout_twocolumn);
        // The feed and the banner show up after start, so both are waited for. With no stored
        // launch count, the login dialog is showing.
        TestApp.waitFor(() -> TestApp.texts(rows).contains("Gates open early for the home opener"));
        TestApp.waitFor(() -> activity.findViewById(R.id.main_admarvel_container).getVisibility() == View.VISIBLE);

        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
        assertTrue(login.getDialog().isShowing());

        // A turn of the screen recreates the activity: its tab shows once, on the tab that was chosen.
        bar.setSelectedNavigationItem(1);
        TestApp.idle();
        MainActivity turned = (MainActivity) TestApp.recreate(activity);
        // Exactly one child in linearlayout_fragment_container_main proves the tab's fragment was
        // not added twice. This holds for the restored tab 1 and again after switching back to tab
        // 0.
        ViewGroup tabs = (ViewGroup) turned.findViewById(R.id.linearlayout_fragment_container_main);
        TestApp.waitFor(() -> TestApp.texts(tabs).contains("Smoked brisket for a crowd"));
        assertEquals(1, tabs.getChildCount());
        turned.getSupportActionBar().setSelectedNavigationItem(0);
        TestApp.waitFor(() -> TestApp.texts(tabs).contains("Gates open early for the home opener"));
        assertEquals(1, tabs.getChildCount());
    }

    @Test
    public void rateDialogShowsOnTheLaunchThatReachesRateAppAfter() {
        // rate_app_after is 5 in the stub server's config: five launches went before this one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.preference_app_starts), 5).commit();
        // With the count at 5, the rate dialog shows instead of the login dialog, and its positive
        // button opens the market page for the app's package.
        MainActivity activity = TestApp.start();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.first.tailgate", market.getDataString());
    }

    @Test
    public void laterLaunchShowsNoDialog() {
        // A count of 2 is past the first launch and below the rate threshold, so neither dialog
        // appears.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.preference_app_starts), 2).commit();
        MainActivity activity = TestApp.start();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerCloseHidesItAndEachTabChangeAsksForANewAd() {
        MainActivity activity = TestApp.start();
        View container = activity.findViewById(R.id.main_admarvel_container);
        View close = activity.findViewById(R.id.main_ad_close);
        // The close button is clicked only once it has become visible.
        TestApp.waitFor(() -> close.getVisibility() == View.VISIBLE);

        close.performClick();
        assertFalse(container.getVisibility() == View.VISIBLE);

        // Each tab change adds one line under Ads. The container shows again even though it was
        // closed, so closing lasts only until the next tab change.
        int requests = ShadowLog.getLogsForTag("Ads").size();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        TestApp.idle();
        assertEquals(requests + 1, ShadowLog.getLogsForTag("Ads").size());
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
