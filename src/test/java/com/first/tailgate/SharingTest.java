/*
 * Drives sign-in and sharing from the app's main screen under Robolectric, and holds the helpers
 * that SettingsTest reuses: click, find and signInTwitter. Most tests start the app, close the
 * login dialog, open a tile or photo, then run shareEverywhere, which tries Cancel, Facebook,
 * Twitter and Email in that order. Later steps in that order depend on the connections made by
 * earlier ones. Results are read back from Robolectric shadows (toasts, alert dialogs, started
 * intents, log lines under tags such as Analytics and Facebook) and from the tweets list that the
 * StubServer records.
 */
package com.first.tailgate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.facebook.android.Facebook;
import com.first.tailgate.activities.EditPhotoActivity;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.dialogfragments.LoginDialogFragment;
import com.first.tailgate.dialogfragments.ShareDialogFragment;
import com.first.tailgate.dialogfragments.TweetDialogFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.twitter.OAuthDTO;
import com.first.tailgate.twitter.Twitter;
import com.first.tailgate.twitter.TwitterSessionStore;
import com.first.tailgate.twitter.TwitterUtils;
import com.first.tailgate.utils.SessionStore;
import com.first.tailgate.widgets.DrawableImageView;
import com.first.tailgate.widgets.LayoutWithImageAndText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Signing in (Facebook stand-in, Twitter through the stub server) and sharing, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Every expected page and image URL in these tests is built on this base.
     */
    private static final String B = StubServer.BASE;

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    @Test
    public void loginDialogFacebookSavesTokenThatRestoresUntilCleared() {
        // Tapping Facebook in the login dialog connects at once, closes the dialog and writes an
        // access_token into facebook_preferences. SessionStore.restore then succeeds until
        // SessionStore.clear removes the session.
        MainActivity a = TestApp.start();
        click(a, LoginDialogFragment.TAG, R.id.button_facebook);
        assertEquals("Facebook connected", ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        assertNotNull(a.getSharedPreferences("facebook_preferences", 0).getString("access_token", null));
        assertTrue(SessionStore.restore(new Facebook("1"), a));
        SessionStore.clear(a);
        assertFalse(SessionStore.restore(new Facebook("1"), a));
    }

    @Test
    public void loginDialogTwitterSignsInThroughTheAuthorizationPage() throws Exception {
        // The toast is the only proof of success here, and it is waited for rather than read at
        // once.
        click(TestApp.start(), LoginDialogFragment.TAG, R.id.button_twitter);
        signInTwitter();
        TestApp.waitFor(() -> "Twitter connected".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginDialogNotNowOnlyCloses() {
        // start() has already clicked Not now. So the dialog is gone, the last Analytics line
        // records the Not now choice, and neither service is signed in.
        MainActivity a = start();
        assertNull(a.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        assertTrue(lastLog("Analytics").endsWith("Social Media_Login_Not Now / null"));
        assertFalse(TwitterUtils.isAuthenticated(a) || SessionStore.restore(new Facebook("1"), a));
    }

    @Test
    public void isAuthenticatedNeedsBothTokenAndSecret() {
        Context c = RuntimeEnvironment.getApplication();
        // Each pair lacks one usable half, a null or an empty token or secret; for example ("t",
        // "") must still read as not authenticated. Only ("t", "s") passes, and
        // clearTwitterCredentials removes it again.
        for (String[] pair : new String[][] { { "t", null }, { null, "s" }, { "", "s" }, { "t", "" } }) {
            save(pair[0], pair[1]);
            assertFalse(TwitterUtils.isAuthenticated(c));
        }
        save("t", "s");
        assertTrue(TwitterUtils.isAuthenticated(c));
        TwitterSessionStore.clearTwitterCredentials(c);
        assertFalse(TwitterUtils.isAuthenticated(c));
    }

    @Test
    public void shareFromHomeDetail() throws Exception {
        // Tab 0 is home. The expected feed fields, tweet, email subject and link show what each
        // channel builds from the same article, with "Article" as the analytics event name.
        String link = B + "/pages/news-gates-open", title = "Gates open early for the home opener";
        shareEverywhere(openTile(start(), 0, title), List.of("name=" + title, "caption=Lots open three hours before kickoff.",
                "description=<p>All stadium lots open", "link=" + link, "picture=" + B + "/images/news.png"),
                title + ", " + link + ", via @TailgateFan - Check it out!", title, "post", link, "Article");
    }

    @Test
    public void shareFromContestDetailUsesTheDefaultLink() throws Exception {
        // Tab 4 holds contests. Here every channel expects the fixed contest link given below
        // instead of a page under the server base.
        String link = "http://www.example.com/contests";
        shareEverywhere(openTile(start(), 4, "Best Tailgate Spread"), List.of("name=Best Tailgate Spread",
                "caption=<p>Show us your best", "link=" + link, "picture=" + B + "/images/contest.png"),
                "Check out this contest from @ExampleTeam. " + link + " Enter now to win cool prizes!",
                "Best Tailgate Spread", "post", link, "Contest");
    }

    @Test
    public void shareFromVideo() throws Exception {
        // Tapping a video tile starts another activity, opened from the main screen's queue, and
        // sharing happens there. The email link is the video file URL, not the page link.
        MainActivity a = openTile(start(), 3, "Opening kickoff return");
        shareEverywhere(TestApp.open(shadowOf(a).getNextStartedActivity()), List.of("name=Opening kickoff return",
                "description=The opening kickoff taken back all the way.", "link=http://media.example/show/the-show/",
                "picture=" + B + "/images/video.png"),
                "I just watched the Opening kickoff return video from Tailgate Fan. Check it out! http://short.example/video",
                "Opening kickoff return", "video", B + "/videos/kickoff-return.mp4?quality=high", "Video");
    }

    @Test
    public void shareFromPhotoDetail() throws Exception {
        MainActivity a = start();
        // Tab 2 is photos. The top-fan button fills gridview_photos, and its first cell is clicked
        // only once the adapter is set and a child exists. The email link in the started detail
        // activity is the picture URL.
        a.getSupportActionBar().setSelectedNavigationItem(2);
        TestApp.idle();
        a.findViewById(R.id.btn_photos_topfan).performClick();
        TestApp.idle();
        GridView grid = (GridView) a.findViewById(R.id.gridview_photos);
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        String link = B + "/pages/photo-topfan-1", picture = B + "/images/topfan.png";
        shareEverywhere(TestApp.open(shadowOf(a).getNextStartedActivity()), List.of("name=Face paint in the front row",
                "caption=Sent in by Dana", "link=" + link, "picture=" + picture), "Check out this photo from @TailgateFan " + link,
                "Face paint in the front row", "post", picture, "Photo");
    }

    @Test
    public void tweetDialogSendsEditedTextOrShowsTheErrorAlert() throws Exception {
        MainActivity a = TestApp.start();
        click(a, LoginDialogFragment.TAG, R.id.button_twitter);
        signInTwitter();
        // First pass: the edited text, not the prefilled one, must arrive as the status of the
        // StubServer's last tweet, and the dialog must be gone after the toast.
        share(openTile(a, 0, "Gates open early for the home opener"), R.id.btn_share_twitter);
        tweetText(a).setText("Lots open at 8, see you there");
        click(a, TweetDialogFragment.TAG, R.id.button_tweet_send);
        TestApp.waitFor(() -> "Tweet sent!".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> tweets = StubServer.ensureStarted().tweets;
        assertEquals("{status=Lots open at 8, see you there}", tweets.get(tweets.size() - 1).toString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(TweetDialogFragment.TAG));

        // Closed while the tweet is being sent: the tweet still goes out.
        int sent = tweets.size(), toasts = ShadowToast.shownToastCount();
        // The counts taken above let the next asserts prove that exactly one more tweet and one
        // more toast followed a dismissal made right after Send.
        share(a, R.id.btn_share_twitter);
        DialogFragment sending = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(TweetDialogFragment.TAG);
        sending.getView().findViewById(R.id.button_tweet_send).performClick();
        sending.dismiss();
        a.getSupportFragmentManager().executePendingTransactions();
        TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(sent + 1, tweets.size());
        assertEquals("Tweet sent!", ShadowToast.getTextOfLatestToast());

        // Replacing the credentials with the pair "revoked"/"token" makes the send fail. The error
        // alert is waited for, and the tweet dialog must still be showing so the text can be sent
        // again.
        save("revoked", "token");
        share(a, R.id.btn_share_twitter);
        click(a, TweetDialogFragment.TAG, R.id.button_tweet_send);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "Your tweet could not be sent. Please try again."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(TweetDialogFragment.TAG)).getDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void submitStepConnectsThenSharesThePhotoOnFacebookAndTwitter() throws Exception {
        // Native graphics let a real JPEG be written. A 40 by 30 bitmap is saved as
        // photos/photo_1.jpg under the app's external files folder. It is then handed to
        // EditPhotoActivity by path, with an empty MainFeedItem and CAMERA_REQUEST as the sender.
        MainActivity a = start();
        File photo = new File(a.getExternalFilesDir(null), "photos/photo_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity edit = TestApp.open(new Intent(a, EditPhotoActivity.class)
                .putExtra(a.getString(R.string.bundle_photo_location), photo.getPath())
                .putExtra(a.getString(R.string.bundle_photo_mfi), new MainFeedItem())
                .putExtra(a.getString(R.string.bundle_photo_sender), MainActivity.CAMERA_REQUEST));
        // menu_next is pressed only once the DrawableImageView holds a drawable.
        TestApp.waitFor(() -> find(edit.getWindow().getDecorView(), DrawableImageView.class, null).getDrawable() != null);
        shadowOf(edit).clickMenuItem(R.id.menu_next);
        TestApp.idle();
        ToggleButton facebook = (ToggleButton) edit.findViewById(R.id.togglebutton_facebook);
        ToggleButton twitter = (ToggleButton) edit.findViewById(R.id.togglebutton_twitter);
        View connectFacebook = edit.findViewById(R.id.btn_connect_facebook), connectTwitter = edit.findViewById(R.id.btn_connect_twitter);
        // Before connecting, each service shows its connect button and hides its toggle. After
        // both connect, the toggles are visible and checked, so Send posts to both.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), List.of(connectFacebook.getVisibility(),
                facebook.getVisibility(), connectTwitter.getVisibility(), twitter.getVisibility()));
        connectFacebook.performClick();
        connectTwitter.performClick();
        signInTwitter();
        TestApp.waitFor(() -> twitter.getVisibility() == View.VISIBLE && twitter.isChecked());
        assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE), List.of(connectFacebook.getVisibility(),
                facebook.getVisibility(), connectTwitter.getVisibility()));
        assertTrue(facebook.isChecked());

        List<Map<String, String>> tweets = StubServer.ensureStarted().tweets;
        int before = tweets.size();
        // The tweet has a fixed status and a media file whose length equals the JPEG's. The
        // Facebook log must show a photos.upload request whose picture size matches too.
        edit.findViewById(R.id.button_send).performClick();
        TestApp.waitFor(() -> tweets.size() > before && edit.isFinishing());
        assertEquals("Just posted a photo via @SnapshareApp app - Check it out! More at snapshare.example", tweets.get(before).get("status"));
        assertEquals(photo.length(), new File(tweets.get(before).get("media")).length());
        TestApp.waitFor(() -> lastLog("Facebook").startsWith("request POST null"));
        String upload = lastLog("Facebook");
        assertTrue(upload, upload.contains("method=photos.upload") && upload.contains("picture=" + photo.length() + " bytes")
                && upload.contains("caption=Tailgating. Check out my Snapshare photo!"));
    }

    /** Each share choice: Cancel; Facebook (prompt: Not now, Connect now; then the feed dialog); Twitter (prompt: sign-in; then the tweet dialog); Email. */
    private static void shareEverywhere(Activity a, List<String> feed, String tweet, String subject, String what, String link,
            String events) throws Exception {
        // Cancel logs the event with the _Cancel suffix and starts no activity.
        share(a, R.id.btn_share_cancel);
        assertTrue(lastLog("Analytics").endsWith("Social Media_" + events + "_Cancel / null"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The first Facebook prompt is declined and only its message is checked. The second is
        // accepted, which connects. The third share reaches the feed dialog, whose log line must
        // contain every expected field.
        share(a, R.id.btn_share_facebook);
        assertEquals("Connect your Facebook account to share this.", prompt(AlertDialog.BUTTON_NEGATIVE));
        share(a, R.id.btn_share_facebook);
        prompt(AlertDialog.BUTTON_POSITIVE);
        assertTrue(SessionStore.restore(new Facebook("1"), a));
        share(a, R.id.btn_share_facebook);
        assertTrue(lastLog("Analytics").endsWith("Social Media_" + events + "_Facebook / null"));
        String dialog = lastLog("Facebook");
        assertTrue(dialog, dialog.startsWith("dialog feed {"));
        for (String field : feed)
            assertTrue(dialog, dialog.contains(field));

        // Twitter's prompt is accepted and sign-in goes through the web page. The next share opens
        // the tweet dialog with the expected text, which is then cancelled without sending.
        share(a, R.id.btn_share_twitter);
        assertEquals("Connect your Twitter account to share this.", prompt(AlertDialog.BUTTON_POSITIVE));
        signInTwitter();
        share(a, R.id.btn_share_twitter);
        assertEquals(tweet, tweetText(a).getText().toString());
        click(a, TweetDialogFragment.TAG, R.id.button_tweet_cancel);

        // Email goes through a chooser that wraps the mail intent in EXTRA_INTENT. Its text is
        // built as "Check out this " + what + " from Tailgate Fan: " + link.
        share(a, R.id.btn_share_email);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(subject, email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Check out this " + what + " from Tailgate Fan: " + link, email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Plays the phone's web view on the sign-in page: follows the page's redirect and hands it to the page's client. */
    static void signInTwitter() throws Exception {
        // A one-slot array lets the lambda hand the found WebView out, because a lambda can only
        // capture effectively final locals.
        WebView[] web = new WebView[1];
        TestApp.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && (web[0] = find(d.getWindow().getDecorView(), WebView.class, null)) != null;
        });
        // The page is not rendered. The test fetches the URL the WebView last loaded, with
        // redirects turned off, and reads the Location header. The page's WebViewClient must claim
        // that callback URL, close the dialog, and end with stored credentials.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web[0]).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        assertTrue(callback, callback.startsWith(Twitter.CALLBACK_URL));
        assertTrue(shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], callback));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestApp.waitFor(() -> TwitterUtils.isAuthenticated(RuntimeEnvironment.getApplication()));
    }

    /** Starts the app and closes the login dialog with Not now. */
    private static MainActivity start() {
        MainActivity a = TestApp.start();
        click(a, LoginDialogFragment.TAG, R.id.button_notnow);
        return a;
    }

    /** Opens the tab and taps the tile with the title. */
    private static MainActivity openTile(MainActivity a, int tab, String title) {
        a.getSupportActionBar().setSelectedNavigationItem(tab);
        LayoutWithImageAndText[] tile = new LayoutWithImageAndText[1];
        // The tile is searched for by its title under linearlayout_twocolumn until it appears
        // after the feed loads.
        TestApp.waitFor(() -> (tile[0] = find(a.findViewById(R.id.linearlayout_twocolumn), LayoutWithImageAndText.class, title)) != null);
        tile[0].performClick();
        TestApp.idle();
        return a;
    }

    /** The first view of the type under the view (showing the text, unless null). */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first, with the parent before its children, so the first match in that order wins.
        // With a text, a view matches when TestApp.texts of it contains the text, so a tile can
        // match by the title shown inside it.
        if (type.isInstance(view) && (text == null || TestApp.texts(view).contains(text)))
            return type.cast(view);
        // Views that are not groups skip the loop. Null comes back when nothing under the view
        // matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the share dialog from the menu and clicks the button. */
    private static void share(Activity a, int button) {
        // Every share opens the share dialog afresh from the menu.
        shadowOf(a).clickMenuItem(R.id.menu_share);
        TestApp.idle();
        click(a, ShareDialogFragment.TAG, button);
    }

    /** Clicks a button of the dialog fragment shown under the tag. */
    static void click(Activity a, String tag, int button) {
        ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(button).performClick();
        TestApp.idle();
    }

    /** Clicks the connect prompt's button and returns its message. */
    private static String prompt(int button) {
        // The message is read after the click. So one call both answers a prompt and tells callers
        // which prompt it was.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        TestApp.idle();
        assertFalse(prompt.isShowing());
        return shadowOf(prompt).getMessage().toString();
    }

    private static EditText tweetText(Activity a) {
        return (EditText) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(TweetDialogFragment.TAG)
                .getView().findViewById(R.id.edittext_dialog_tweet);
    }

    private static String lastLog(String tag) {
        // Callers read this right after the action they expect to log.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    private static void save(String token, String secret) {
        // Writes the pair straight into TwitterSessionStore without the sign-in page, so tests can
        // set any token, including null and empty ones.
        OAuthDTO dto = new OAuthDTO();
        dto.setToken(token);
        dto.setTokenSecret(secret);
        TwitterSessionStore.saveTwitterOAuth(dto, RuntimeEnvironment.getApplication());
    }
}
