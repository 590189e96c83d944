/*
 * Drives the settings screen under Robolectric. Each test starts the main activity through
 * TestApp, closes the login dialog with Not now, opens settings from the menu, then clicks views
 * and asserts on what changes. One test toggles the logins section and connects and disconnects
 * Facebook and Twitter, checking both the buttons and the stored sessions. The other follows the
 * terms and privacy pages, the outside links and the Done item, and TestApp.finishAll runs after
 * every test.
 */
package com.first.tailgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.activities.SettingsActivity;
import com.first.tailgate.dialogfragments.LoginDialogFragment;
import com.first.tailgate.fragments.CustomWebViewFragment;
import com.first.tailgate.fragments.SettingsFragment;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    /**
     * Reaches settings the way a user does. The login dialog is closed first because a first
     * launch shows it over the main screen. The intent that the settings menu item started is then
     * taken from the shadow and passed to TestApp.open to get the activity.
     */
    private static SettingsActivity open() {
        MainActivity main = TestApp.start();
        SharingTest.click(main, LoginDialogFragment.TAG, R.id.button_notnow);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return (SettingsActivity) TestApp.open(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginsExpandAndConnectButtonsConnectAndDisconnect() throws Exception {
        SettingsActivity s = open();
        View logins = s.findViewById(R.id.linearlayout_logins), open = s.findViewById(R.id.accessory_open),
                closed = s.findViewById(R.id.accessory_closed);
        // The section starts collapsed: the logins list and the open accessory are GONE and the
        // closed accessory is VISIBLE. One click on button_logins flips all three, and the last
        // click of the test flips them back.
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), List.of(logins.getVisibility(), open.getVisibility(), closed.getVisibility()));
        s.findViewById(R.id.button_logins).performClick();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE), List.of(logins.getVisibility(), open.getVisibility(), closed.getVisibility()));

        Button facebook = (Button) s.findViewById(R.id.button_facebook_connect);
        assertButton(facebook, "Connect Facebook", R.drawable.drawable_blue_button);
        facebook.performClick();
        TestApp.idle();
        assertButton(facebook, "Disconnect Facebook", R.drawable.drawable_red_button);
        // The session is checked through SessionStore.restore with a Facebook object for id "1",
        // the same check the sharing tests use.
        assertTrue(SessionStore.restore(new Facebook("1"), s));
        facebook.performClick();
        // The label is polled until it changes back, rather than read after one idle call.
        TestApp.waitFor(() -> "Connect Facebook".equals(facebook.getText().toString()));
        assertButton(facebook, "Connect Facebook", R.drawable.drawable_blue_button);
        assertFalse(SessionStore.restore(new Facebook("1"), s));

        Button twitter = (Button) s.findViewById(R.id.button_twitter_connect);
        assertButton(twitter, "Connect Twitter", R.drawable.drawable_blue_button);
        twitter.performClick();
        // Connecting opens the sign-in dialog, which SharingTest.signInTwitter completes against
        // the StubServer. The new label is then waited for.
        SharingTest.signInTwitter();
        TestApp.waitFor(() -> "Disconnect Twitter".equals(twitter.getText().toString()));
        assertButton(twitter, "Disconnect Twitter", R.drawable.drawable_red_button);
        twitter.performClick();
        // Disconnecting Twitter is checked right after the click, with no wait, and
        // isAuthenticated must then be false.
        assertButton(twitter, "Connect Twitter", R.drawable.drawable_blue_button);
        assertFalse(TwitterUtils.isAuthenticated(s));

        s.findViewById(R.id.button_logins).performClick();
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), List.of(logins.getVisibility(), open.getVisibility(), closed.getVisibility()));
    }

    @Test
    public void linksOpenPagesInsideOrUrlsOutsideAndDoneCloses() {
        SettingsActivity s = open();
        // Terms and privacy open inside the app. Each click puts a CustomWebViewFragment into
        // linearlayout_settings whose WebView last loaded StubServer.BASE plus the page path, for
        // example BASE + "/pages/terms". The home item must bring back SettingsFragment, so the
        // second pass of the loop can find its button.
        for (int button : new int[] { R.id.button_terms, R.id.button_privacy }) {
            s.findViewById(button).performClick();
            TestApp.idle();
            CustomWebViewFragment page = (CustomWebViewFragment) s.getSupportFragmentManager().findFragmentById(R.id.linearlayout_settings);
            String url = StubServer.BASE + (button == R.id.button_terms ? "/pages/terms" : "/pages/privacy");
            assertEquals(url, shadowOf(SharingTest.find(page.getView(), WebView.class, null)).getLastLoadedUrl());
            shadowOf(s).clickMenuItem(android.R.id.home);
            TestApp.idle();
            assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.linearlayout_settings) instanceof SettingsFragment);
        }

        // These two buttons leave the app instead: each click queues an outside activity, read
        // from the shadow. Other apps is a VIEW intent on BASE + "/pages/other-apps", and rate
        // points at the market details page for the app's package.
        s.findViewById(R.id.button_othercbs).performClick();
        Intent other = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(StubServer.BASE + "/pages/other-apps", other.getDataString());
        s.findViewById(R.id.button_settings_rate).performClick();
        assertEquals("market://details?id=com.first.tailgate", shadowOf(s).getNextStartedActivity().getDataString());

        shadowOf(s).clickMenuItem(R.id.menu_done);
        assertTrue(s.isFinishing());
    }

    /** The button's text and the background drawable it was given. */
    private static void assertButton(Button button, String text, int background) {
        assertEquals(text, button.getText().toString());
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
    }
}
