/*
 * Tests the PHOTOS tab under Robolectric against the stub server's feeds. Category buttons open
 * photo grids, the nearby button asks for network location and loads photos near the first fix,
 * and a thumbnail opens a swipeable detail screen with sharing. Each test starts with
 * openPhotosTab, which stores the main activity for the click, grid, tapThumbnail and no-photos
 * helpers. The waits poll until the feed loads have filled the views.
 */
package com.first.tailgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.activities.PhotoDetailActivity;
import com.first.tailgate.dialogfragments.ShareDialogFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.remoteconfig.RemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The PHOTOS tab's categories, grids, nearby tailgates and the photo detail. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTabTest {

    /**
     * Set by openPhotosTab; the helpers that act on the main screen read it, so openPhotosTab must
     * run first in each test.
     */
    private MainActivity mActivity;

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    /** Starts the app and opens the PHOTOS tab. */
    private void openPhotosTab() {
        mActivity = TestApp.start();
        // Navigation item 2 is the PHOTOS tab here.
        mActivity.getSupportActionBar().setSelectedNavigationItem(2);
        TestApp.idle();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        TestApp.idle();
    }

    /** Waits for the grid's photos and returns the grid. */
    private GridView grid() {
        // The grid is looked up before waiting, so it must already be in the layout; the wait then
        // covers only its adapter and first children.
        GridView grid = (GridView) mActivity.findViewById(R.id.gridview_photos);
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return grid;
    }

    private void assertNoPhotosText() {
        View text = mActivity.findViewById(R.id.textview_no_photos);
        // Waits for the empty-feed text, then checks the grid is hidden with GONE rather than
        // merely showing no items.
        TestApp.waitFor(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mActivity.findViewById(R.id.gridview_photos).getVisibility());
    }

    private void up(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestApp.idle();
    }

    /** Taps a thumbnail and returns the intent it starts. */
    private Intent tapThumbnail(GridView grid, int position) {
        // Passes the child view, position and id, as a real tap on that cell would; the result is
        // null if the tap started nothing.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        TestApp.idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** Titles of the photos the detail intent carries. */
    @SuppressWarnings("unchecked")
    private List<String> titles(Intent detail) {
        List<String> titles = new ArrayList<>();
        // The detail intent carries every photo of the grid under the key named by this string
        // resource, and the titles keep their feed order.
        for (MainFeedItem item : (ArrayList<MainFeedItem>) detail.getSerializableExtra(mActivity.getString(R.string.bundle_photo_detail_all)))
            titles.add(item.title);
        return titles;
    }

    @Test
    public void categoryButtonsOpenGridsFromTheirFeedsAndUpReturns() {
        int[] buttons = {R.id.btn_photos_topfan, R.id.btn_photos_pregamegrub, R.id.btn_photos_tailgatinggear};
        String[] images = {"topfan", "pregame", "gear"};
        // Expected item counts and first image names for each feed, matched by index to the
        // buttons.
        int[] counts = {4, 3, 5};
        openPhotosTab();
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            GridView grid = grid();
            assertEquals(counts[i], grid.getAdapter().getCount());
            assertEquals(StubServer.BASE + "/images/" + images[i] + ".png", grid.getAdapter().getItem(0));
            // Up removes the grid and shows the category buttons again, so the next pass finds the
            // new grid and not the old one.
            up(mActivity);
            assertTrue(mActivity.findViewById(R.id.btn_photos_nearby).isShown());
            assertNull(mActivity.findViewById(R.id.gridview_photos));
        }
    }

    @Test
    public void gridFitsSquareThumbnailColumnsToItsWidth() {
        openPhotosTab();
        click(R.id.btn_photos_topfan);
        GridView grid = grid();
        // 100dp thumbnails with 2dp spacing: floor(width / 102) columns, each width / columns - 2 high.
        int columns = grid.getWidth() / 102;
        // On the test screen's width, the formula gives 3 columns.
        assertEquals(3, columns);
        assertEquals(columns, grid.getNumColumns());
        TestApp.waitFor(() -> grid.getChildAt(0).getHeight() == grid.getWidth() / columns - 2);
        // The first and third cells share a row; the fourth starts below the first row, past the
        // 2dp spacing.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
        assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getBottom());
    }

    @Test
    public void nearbyWithNetworkLocationOffOffersTheSettingsAndChecksAgainOnReturn() {
        openPhotosTab();
        // No location provider is enabled here, so the nearby button shows the alert instead of
        // loading.
        click(R.id.btn_photos_nearby);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        ShadowActivity.IntentForResult settings = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from the settings with the provider still off: the check runs again and asks again.
        shadowOf(mActivity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The reference check proves a new alert was built on return, not that the first one
        // stayed open.
        assertTrue(again != dialog && again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertTrue(mActivity.findViewById(R.id.btn_photos_nearby).isShown());
    }

    @Test
    public void nearbyLoadsThePhotosInsideTheBoxAroundTheFirstNetworkFix() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the tab opens, so the nearby button waits for a
        // fix with no alert.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openPhotosTab();
        click(R.id.btn_photos_nearby);
        // 111 km north of "Lot C cookout" and 137 km north of "Tailgate by the river".
        shadowOf(locations).simulateLocation(fix(45.5, -88.0622));
        // Only one photo falls inside the box around this fix, so the detail intent carries a
        // single title.
        assertEquals(List.of("Lot C cookout"), titles(tapThumbnail(grid(), 0)));

        up(mActivity);
        click(R.id.btn_photos_nearby);
        // A fix at 0,0 is far from every feed photo, so the grid stays empty and the no-photos
        // text shows.
        shadowOf(locations).simulateLocation(fix(0, 0));
        assertNoPhotosText();

        // Left before the first fix: a fix that comes later starts nothing.
        up(mActivity);
        click(R.id.btn_photos_nearby);
        up(mActivity);
        shadowOf(locations).simulateLocation(fix(45.5, -88.0622));
        TestApp.idle();
        assertTrue(mActivity.findViewById(R.id.btn_photos_nearby).isShown());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** An empty feed: see the far fix above. */
    @Test
    public void failedFeedShowsTheNoPhotosText() throws Exception {
        // The tab is open before the new config is loaded, so only the feed fetched on the
        // following click uses it.
        openPhotosTab();
        // The config now names a top fan feed the server doesn't have.
        File config = File.createTempFile("config", ".json");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "{\"top_photos_feed_url\": \"" + StubServer.BASE + "/feeds/gone.rss\"}");
        // The config is loaded from a file Uri, and the top fan feed then points at a path the
        // server does not serve.
        RemoteConfig.getInstance().load(config.toURI().toString());
        click(R.id.btn_photos_topfan);
        assertNoPhotosText();
    }

    @Test
    public void thumbnailOpensSwipeablePhotoDetail() {
        openPhotosTab();
        click(R.id.btn_photos_pregamegrub);
        Intent intent = tapThumbnail(grid(), 1);
        // Tapping position 1 still passes all three photos, so the detail screen can swipe across
        // the whole feed.
        assertEquals(List.of("Ribs on the smoker", "Nachos for twenty", "Sausages and peppers"), titles(intent));
        PhotoDetailActivity detail = (PhotoDetailActivity) TestApp.open(intent);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_photos);
        // The detail screen opens on the tapped photo's position.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(TestApp.texts(page(detail, pager)).contains("Nachos for twenty"));

        // Swipe to the next photo.
        pager.beginFakeDrag();
        // Dragging left by 60% of the page width goes past the halfway point, so the pager settles
        // on the next item.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        TestApp.waitFor(() -> pager.getCurrentItem() == 2);
        View page = page(detail, pager);
        View caption = page.findViewById(R.id.textview_image_caption);
        assertTrue(TestApp.texts(page).contains("Sausages and peppers"));

        // A tap hides the bar and caption, the next shows them.
        tap(page.findViewById(R.id.imageview_image_detail));
        assertFalse(detail.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, caption.getVisibility());
        tap(page.findViewById(R.id.imageview_image_detail));
        assertTrue(detail.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, caption.getVisibility());

        shadowOf(detail).clickMenuItem(R.id.menu_share);
        TestApp.idle();
        ShareDialogFragment share = (ShareDialogFragment) detail.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
        assertTrue(share.getDialog().isShowing());
        // The share dialog gets the photo currently shown, not the one that was tapped.
        assertEquals("Sausages and peppers", ((MainFeedItem) share.getArguments().getParcelable("bundle_mfi")).title);

        up(detail);
        assertTrue(detail.isFinishing());
    }

    /** Clicks and lets the bar's show/hide animation finish. */
    private static void tap(View view) {
        view.performClick();
        // Advancing the main looper clock by a second lets the action bar's show or hide animation
        // finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View page(PhotoDetailActivity detail, ViewPager pager) {
        // Asks the adapter for the item at the current position and uses its fragment's view as
        // the page on screen.
        return ((Fragment) detail.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }
}
