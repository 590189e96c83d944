/*
 * Robolectric tests that drive the app from TestApp.start through each feed tab against
 * StubServer's content. They cover row layout and titles, detail screens with their share and
 * camera menu items, the featured pager, the video player's auto-hiding action bar, contests that
 * open a web page or a detail with an enter button, and tab switching that keeps fragments.
 * Helpers find tiles by title anywhere in the view tree, read rows below the list's first three
 * children, and read the web views' loaded data through Robolectric shadows.
 */
package com.first.tailgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.activities.VideoActivity;
import com.first.tailgate.dialogfragments.CameraDialogFragment;
import com.first.tailgate.fragments.CustomWebViewFragment;
import com.first.tailgate.fragments.TakePhotoFragment;
import com.first.tailgate.fragments.TwoColumnDetailFragment;
import com.first.tailgate.fragments.TwoColumnFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.widgets.LayoutWithImageAndText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowVideoView;

import stubserver.StubServer;

/** The feed tabs (home, grub, videos, contests) and their detail screens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    @Test
    public void homeShowsNewsInPairsWithSponsorAndOpensDetailWithShareAndUp() {
        MainActivity a = TestApp.start();
        // The platform hands the activity its options menu (ABS keeps Robolectric from seeing it).
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Five home items paired from the first give three rows: 2, 2, 1.
        TestApp.waitFor(() -> rows(a).size() == 3);
        assertEquals(List.of(List.of("Gates open early for the home opener", "Weather looks clear for Sunday"),
                List.of("New shuttle route from downtown", "Fan of the week named"),
                List.of("Stadium adds charging stations")), rows(a));
        // The sponsor image appears only after its own load, hence the wait.
        TestApp.waitFor(() -> a.findViewById(R.id.imageview_top_ad).getVisibility() == View.VISIBLE);

        click(a, "Weather looks clear for Sunday");
        View detail = current(a).getView();
        assertTrue(current(a) instanceof TwoColumnDetailFragment);
        assertEquals("Weather looks clear for Sunday", text(detail.findViewById(R.id.textview_twocolumn_detail_title)));
        assertTrue(html(detail).contains("Expect sunny skies"));
        ImageView image = (ImageView) detail.findViewById(R.id.imageview_twocolumn_detail_main);
        TestApp.waitFor(() -> image.getDrawable() != null);
        // On a detail screen the menu shows share and hides camera; after going up, the pair flips
        // back.
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
        assertFalse(menu.findItem(R.id.menu_camera).isVisible());

        // Up pops the detail off the back stack; the feed then rebuilds its three rows.
        shadowOf(a).clickMenuItem(android.R.id.home);
        TestApp.idle();
        assertTrue(current(a) instanceof TwoColumnFragment);
        TestApp.waitFor(() -> rows(a).size() == 3);
        assertTrue(menu.findItem(R.id.menu_camera).isVisible());
        assertFalse(menu.findItem(R.id.menu_share).isVisible());
    }

    @Test
    public void featuredPagerOpensPhotoFlowAndSwitchesTab() {
        MainActivity a = TestApp.start();
        assertEquals("FEATURED", text(a.findViewById(R.id.textview_two_column_header)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicator).getVisibility());
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_home);
        assertEquals(3, pager.getAdapter().getCount());

        // This featured tile opens the photo flow: TakePhotoFragment comes up with
        // CameraDialogFragment, and cancelling the dialog returns to the feed.
        tile(pager, "Share your tailgate photo").performClick();
        TestApp.idle();
        assertTrue(current(a) instanceof TakePhotoFragment);
        CameraDialogFragment camera = (CameraDialogFragment) a.getSupportFragmentManager().findFragmentByTag(CameraDialogFragment.TAG);
        camera.getDialog().findViewById(R.id.button_cancel).performClick();
        TestApp.idle();
        assertTrue(current(a) instanceof TwoColumnFragment);

        // Another featured tile switches tabs instead: the action bar selects index 3 and the
        // videos tab replaces home.
        tile(a.findViewById(R.id.viewpager_home), "Watch this week's highlights").performClick();
        TestApp.idle();
        assertEquals(3, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(TwoColumnFragment.TYPE_VIDEOS, ((TwoColumnFragment) current(a)).getType());
    }

    @Test
    public void grubShowsFirstItemFullWidthThenPairsAndOpensDetail() {
        MainActivity a = TestApp.start();
        showTab(a, 1, 3);
        assertEquals(List.of(List.of("Smoked brisket for a crowd"), List.of("Five-alarm chili", "Grilled corn with lime butter"),
                List.of("Cooler-friendly pasta salad")), rows(a));
        // The first grub tile spans the screen and paired tiles take half. On a 1080-pixel screen
        // that is 1080 and 540; an odd width rounds down.
        int width = a.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, tile(a, "Smoked brisket for a crowd").getLayoutParams().width);
        assertEquals(width / 2, tile(a, "Five-alarm chili").getLayoutParams().width);

        click(a, "Five-alarm chili");
        assertEquals("Five-alarm chili", text(current(a).getView().findViewById(R.id.textview_twocolumn_detail_title)));
        assertTrue(html(current(a).getView()).contains("Brown the beef"));
    }

    @Test
    public void videoClipOpensPlayerThatStartsDecodedLinkAndHidesItsBar() {
        MainActivity a = TestApp.start();
        showTab(a, 3, 3);
        // The empty clip is skipped.
        assertEquals(List.of(List.of("Opening kickoff return"), List.of("Tailgate tour: Lot C", "Coach's postgame words"),
                List.of("Halftime show highlights")), rows(a));

        click(a, "Opening kickoff return");
        VideoActivity video = (VideoActivity) TestApp.open(shadowOf(a).getNextStartedActivity());
        VideoView view = (VideoView) video.findViewById(R.id.videoview);
        // The player gets the stub server's video address with its query string kept.
        assertEquals(StubServer.BASE + "/videos/kickoff-return.mp4?quality=high", shadowOf(view).getVideoURIString());
        // Playback starts at once. The action bar shows, hides after 3 seconds of main-looper
        // time, and each tap on the video toggles it.
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        assertTrue(video.getSupportActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(video.getSupportActionBar().isShowing());
        tap(video, view);
        assertTrue(video.getSupportActionBar().isShowing());
        tap(video, view);
        assertFalse(video.getSupportActionBar().isShowing());

        // Done and Up both finish the player.
        shadowOf(video).clickMenuItem(R.id.menu_done);
        assertTrue(video.isFinishing());
        click(a, "Halftime show highlights");
        VideoActivity second = (VideoActivity) TestApp.open(shadowOf(a).getNextStartedActivity());
        shadowOf(second).clickMenuItem(android.R.id.home);
        assertTrue(second.isFinishing());
    }

    @Test
    public void contestsOpenLinkInWebPageOrDetailWhoseButtonOpensCameraDialog() {
        MainActivity a = TestApp.start();
        // Contests come as the first one alone, then a pair: 2 rows.
        showTab(a, 4, 2);
        assertEquals(List.of(List.of("Season Ticket Sweepstakes"), List.of("Best Tailgate Spread", "Predict the Final Score")), rows(a));
        TestApp.waitFor(() -> tile(a, "Season Ticket Sweepstakes").getImageView().getDrawable() != null);

        click(a, "Season Ticket Sweepstakes");
        assertTrue(current(a) instanceof CustomWebViewFragment);
        // getView returns the support library's wrapper layout, so the WebView is its first child.
        assertEquals(StubServer.BASE + "/pages/sweepstakes", shadowOf((WebView) ((ViewGroup) current(a).getView()).getChildAt(0)).getLastLoadedUrl());
        shadowOf(a).clickMenuItem(android.R.id.home);
        TestApp.idle();

        // A contest without a link opens a detail with no main image. Its enter button shows the
        // camera dialog, which carries the contest item under the key "mfi".
        click(a, "Best Tailgate Spread");
        View detail = current(a).getView();
        assertEquals("Best Tailgate Spread", text(detail.findViewById(R.id.textview_twocolumn_detail_title)));
        assertTrue(html(detail).contains("Show us your best tailgate spread."));
        assertEquals(View.GONE, detail.findViewById(R.id.imageview_twocolumn_detail_main).getVisibility());
        detail.findViewById(R.id.imageview_button_entercontest).performClick();
        TestApp.idle();
        CameraDialogFragment camera = (CameraDialogFragment) a.getSupportFragmentManager().findFragmentByTag(CameraDialogFragment.TAG);
        assertTrue(camera.getDialog().isShowing());
        assertEquals(4021, ((MainFeedItem) camera.getArguments().getParcelable("mfi")).photosBucketId);
    }

    @Test
    public void switchingTabsKeepsFragmentsPopsDetailAndDoesNotRefetch() {
        MainActivity a = TestApp.start();
        TestApp.waitFor(() -> rows(a).size() == 3);
        Fragment home = current(a);
        // Keeps the home fragment and one tile's item so their identity can be compared after
        // switching back.
        MainFeedItem item = tile(a, "Fan of the week named").getMainFeedItem();
        click(a, "Fan of the week named");
        assertTrue(current(a) instanceof TwoColumnDetailFragment);

        a.getSupportActionBar().setSelectedNavigationItem(1);
        TestApp.idle();
        assertEquals(TwoColumnFragment.TYPE_GRUB, ((TwoColumnFragment) current(a)).getType());
        // Selecting another tab empties the back stack, so the open detail is dropped rather than
        // restored.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        a.getSupportActionBar().setSelectedNavigationItem(0);
        TestApp.idle();
        // The same instance shows the home fragment was kept, not recreated.
        assertSame(home, current(a));
        TestApp.waitFor(() -> rows(a).size() == 3);
        // The rows are replayed from the items fetched first, not parsed anew.
        assertSame(item, tile(a, "Fan of the week named").getMainFeedItem());
    }

    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.linearlayout_fragment_container_main);
    }

    /** The titles of each row the feed added below the header, pager and indicator. */
    private static List<List<String>> rows(Activity a) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.linearlayout_twocolumn);
        List<List<String>> rows = new ArrayList<>();
        // Skips the header, pager and indicator. A null list yields no rows, so waitFor can poll
        // before the view exists.
        for (int i = 3; list != null && i < list.getChildCount(); i++)
            rows.add(TestApp.texts(list.getChildAt(i)));
        return rows;
    }

    private static LayoutWithImageAndText tile(Activity a, String title) {
        // Starts at the decor view so tiles inside the featured pager are searched too.
        return tile(a.getWindow().getDecorView(), title);
    }

    /**
     * Depth-first search: returns the first LayoutWithImageAndText whose texts include the title,
     * or null if none does.
     */
    private static LayoutWithImageAndText tile(View view, String title) {
        if (view instanceof LayoutWithImageAndText && TestApp.texts(view).contains(title))
            return (LayoutWithImageAndText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            LayoutWithImageAndText found = tile(((ViewGroup) view).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void showTab(MainActivity a, int tab, int rows) {
        a.getSupportActionBar().setSelectedNavigationItem(tab);
        // Waits until the selected tab has built the given number of rows.
        TestApp.waitFor(() -> rows(a).size() == rows);
    }

    private static void click(Activity a, String title) {
        tile(a, title).performClick();
        // Runs TestApp.idle so the click's effects land before the caller's checks.
        TestApp.idle();
    }

    /** The page a detail screen's web view was given. */
    private static String html(View detail) {
        // The data last passed to loadDataWithBaseURL, as recorded by Robolectric's WebView
        // shadow.
        return shadowOf((WebView) detail.findViewById(R.id.webview_twocolumn_detail_description)).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on the view's middle, handed to the window as the screen would. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's middle in window coordinates: a 1080 by 608 view at (0, 200) is tapped at
        // (540, 504).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later at the same point, makes a single tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }
}
