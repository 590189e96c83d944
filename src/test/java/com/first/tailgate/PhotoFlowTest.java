/*
 * Drives the app's photo flow under Robolectric, with the test acting as both the camera app and
 * the gallery. A MediaStoreProvider registered under the media store authority hands out content
 * Uris for file paths and answers queries with the path. That lets the camera's EXTRA_OUTPUT and a
 * gallery pick both resolve to real files. The helpers chain in order: cameraDialog opens the
 * dialog, capture plays the camera and opens EditPhotoActivity, next moves to the submit step, and
 * send clicks Send and reads what the stub server recorded. The server's upload list is shared, so
 * uploads are found by comparing its size before and after.
 */
package com.first.tailgate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.first.tailgate.activities.EditPhotoActivity;
import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.fragments.EditPhotoFragment;
import com.first.tailgate.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/**
 * The photo flow from the app's start: camera dialog, camera or gallery, edit, submit and upload.
 * The tests play the camera app (they write the picture file) and the gallery (the media store).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFlowTest {

    /** Plays the phone's media store: a scanned or added file gets a content Uri; a query of it gives the file's DATA. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Entry i backs the Uri ending in i + 1; nothing here removes entries, so a Uri keeps
         * resolving for the rest of the test.
         */
        final List<String> mPaths = new ArrayList<>();

        Uri add(String path) {
            mPaths.add(path);
            // The last segment is the new list size, so the first path added gets .../media/1 and
            // the second .../media/2; adding the same path twice gives two different Uris.
            return Uri.parse("content://media/external/images/media/" + mPaths.size());
        }

        String path(Uri uri) {
            // Reverses add: a Uri ending in 3 gives mPaths.get(2). A last segment that is not a
            // number throws NumberFormatException, and a number past the list size throws
            // IndexOutOfBoundsException.
            return mPaths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        /**
         * Only call and query do anything here; insert, update and delete are no-ops and getType
         * answers null.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The method name is ignored and the second argument is taken as a file path, so every
            // call on this authority registers a new Uri and returns it under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // Selection, arguments and sort order are ignored; the single row holds only the path,
            // so the caller's projection must name exactly one column or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { path(uri) });
            return cursor;
        }
    }

    /**
     * A new provider is set up before each test, so paths registered in one test never resolve in
     * the next.
     */
    private MediaStoreProvider mMediaStore;
    /**
     * Each upload is a map of form fields; the "image" entry holds the path where the server
     * stored the received file, which the submit test reads back.
     */
    private final List<Map<String, String>> mUploads = StubServer.ensureStarted().uploads;

    @Before
    public void setUp() {
        mMediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Reports a camera feature to the app's package manager queries, since the flows here
        // start from the camera choice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    /**
     * Idling after the menu click lets the dialog appear, so the latest dialog is the one the
     * camera item just opened.
     */
    private static Dialog cameraDialog(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_camera);
        TestApp.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestApp.idle();
    }

    /** Clicks the clickable view holding the text; false when none shows it. */
    private static boolean clickText(View view, String text) {
        // Depth-first search. On an exact text match, this walks up from the TextView itself to
        // the first view with a click listener and clicks it. With no clickable ancestor, the
        // search moves on to the remaining views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            for (View v = view; v != null; v = (View) v.getParent())
                if (v.hasOnClickListeners())
                    return v.performClick();
        // The instanceof test in the loop condition also guards the cast, so a plain View has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (clickText(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    private static int photoId() {
        // Defaults to 1 when unset. The file name photo_1.jpg uses the value before a capture, and
        // a kept capture then advances it to 2.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("preference_photo_id", 1);
    }

    /** Writes a w by h JPEG, its left half red and its right half blue. */
    private static void writeJpeg(String path, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Blue is painted first, then red is clipped to the left half. For w = 800, columns 0–399
        // end up red and 400–799 blue, so colour shows where each side went after a turn.
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, w / 2, h);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static String size(int w, int h) {
        // Joins both sides as "WxH", so one assertEquals checks width and height and a failure
        // shows both.
        return w + "x" + h;
    }

    /** Take photo in the dialog; plays the camera (a w by h JPEG with the EXIF orientation) and opens the edit step. */
    private EditPhotoActivity capture(MainActivity main, Dialog dialog, int w, int h, int orientation) throws Exception {
        // The click makes the app start the camera intent, whose EXTRA_OUTPUT is a Uri from the
        // fake store; path turns it back into the file the camera is meant to write.
        click(dialog, R.id.button_take_photo);
        Intent camera = shadowOf(main).getNextStartedActivity();
        String path = mMediaStore.path(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(path, w, h);
        // The orientation tag is written into the finished JPEG afterwards, since compress writes
        // no EXIF data.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // No result data is returned, as with a camera that writes its picture to EXTRA_OUTPUT.
        // The app has to find the file from what it set up itself.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The cast fails if the app starts anything other than the edit screen after the camera
        // result.
        return (EditPhotoActivity) TestApp.open(TestApp.waitForNextActivity(main));
    }

    private static ImageView editImage(EditPhotoActivity edit) {
        // The fragment is found by its tag, so this only works once the edit fragment has been
        // added.
        return ((EditPhotoFragment) edit.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment_TAG")).getImageView();
    }

    private static void next(EditPhotoActivity edit) {
        // Next saves what the view shows, so it must wait for the decoded picture; with nothing
        // drawn, Next keeps the file unchanged, as the edit test checks.
        TestApp.waitFor(() -> editImage(edit).getDrawable() != null);
        shadowOf(edit).clickMenuItem(R.id.menu_next);
        TestApp.idle();
    }

    private static boolean nextShown(EditPhotoActivity edit) {
        // Collects every text in the window and looks for the Next label; it is present on the
        // edit step and gone on the submit step.
        return TestApp.texts(edit.getWindow().getDecorView()).contains(edit.getString(R.string.menu_next));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Send; waits until the submit step closes and returns the upload the server took, or null. */
    private Map<String, String> send(EditPhotoActivity edit) {
        // The size is taken before the click, so an upload from an earlier test or step is never
        // mistaken for this one.
        int before = mUploads.size();
        edit.findViewById(R.id.button_send).performClick();
        TestApp.waitFor(edit::isFinishing);
        // The first entry added after the click is this upload; null means the server recorded
        // nothing, as when storing the file failed.
        return mUploads.size() > before ? mUploads.get(before) : null;
    }

    @Test
    public void cameraMenuShowsDialogAndCancelPopsTakePhoto() {
        MainActivity main = TestApp.start();
        Dialog dialog = cameraDialog(main);
        // Opening the camera dialog pushes one back-stack entry, and Cancel pops it again.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        click(dialog, R.id.button_cancel);
        assertFalse(dialog.isShowing());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // The camera item shows over a photo grid too; Cancel returns to that grid.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        TestApp.idle();
        main.findViewById(R.id.btn_photos_topfan).performClick();
        TestApp.idle();
        dialog = cameraDialog(main);
        assertTrue(dialog.isShowing());
        click(dialog, R.id.button_cancel);
        // With a photo grid pushed first, Cancel pops only the dialog's entry, leaving the grid's
        // entry and the grid itself.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(main.findViewById(R.id.gridview_photos));
    }

    @Test
    public void takePhotoWritesToPhotoFolderAndOpensEditOnIt() throws Exception {
        MainActivity main = TestApp.start();
        // The expected name uses counter value 1, the value before any capture is kept.
        String expected = new File(main.getExternalFilesDir(null), "photos/photo_1.jpg").getPath();

        click(cameraDialog(main), R.id.button_take_photo);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(expected, mMediaStore.path(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // A cancelled camera opens nothing and leaves the counter at 1, so the kept capture below
        // writes to the same photo_1.jpg.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, photoId());

        EditPhotoActivity edit = capture(main, cameraDialog(main), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(expected, edit.getIntent().getStringExtra("bundle_photo_location"));
        assertEquals(2, photoId());
        // The first broadcast is a media scanner request for the new file, sent once the capture
        // is kept.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(expected)), scan.getData());
    }

    @Test
    public void chooseExistingOpensEditOnMediaStorePath() throws Exception {
        MainActivity main = TestApp.start();
        String path = new File(main.getExternalFilesDir("Pictures"), "gallery.jpg").getPath();
        writeJpeg(path, 64, 48);
        // The file is registered before the pick, so the Uri the gallery returns resolves through
        // query to this path.
        Uri picked = mMediaStore.add(path);
        click(cameraDialog(main), R.id.button_choose_existing);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent edit = TestApp.waitForNextActivity(main);
        assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(path, edit.getStringExtra("bundle_photo_location"));
        // Picking an existing photo leaves the counter alone; only camera captures advance it.
        assertEquals(1, photoId());

        // A pick that the media store can't resolve to a file opens nothing.
        click(cameraDialog(main), R.id.button_choose_existing);
        pick = shadowOf(main).getNextStartedActivity();
        // This Uri belongs to an authority with no provider set up here, so it resolves to no
        // file.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
        TestApp.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editShowsTurnedSquareNextSavesTheViewBackAndUpReturn() throws Exception {
        MainActivity main = TestApp.start();
        // An 800x400 picture tagged "rotate 90" is expected on screen as 400x800, inside a square
        // view as wide as the display.
        EditPhotoActivity edit = capture(main, cameraDialog(main), 800, 400, ExifInterface.ORIENTATION_ROTATE_90);
        ImageView image = editImage(edit);
        TestApp.waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(size(400, 800), size(shown.getWidth(), shown.getHeight()));
        int side = edit.getResources().getDisplayMetrics().widthPixels;
        assertEquals(size(side, side), size(image.getWidth(), image.getHeight()));

        next(edit);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(edit.getIntent().getStringExtra("bundle_photo_location"), saved);
        // The saved file takes the view's square size, side by side, not the camera picture's
        // size.
        assertEquals(size(side, side), size(saved.outWidth, saved.outHeight));
        assertNotNull(edit.findViewById(R.id.button_send));
        assertFalse(nextShown(edit));

        // Back and Up from the submit step both return to the edit step and restore Next, and
        // neither finishes the activity.
        edit.onBackPressed();
        TestApp.idle();
        assertNull(edit.findViewById(R.id.button_send));
        assertTrue(nextShown(edit));
        next(edit);
        shadowOf(edit).clickMenuItem(android.R.id.home);
        TestApp.idle();
        assertNull(edit.findViewById(R.id.button_send));
        assertTrue(nextShown(edit));
        assertFalse(edit.isFinishing());

        // With no drawing cache (the view has no size), Next keeps the photo as it is.
        Path photo = Paths.get(edit.getIntent().getStringExtra("bundle_photo_location"));
        byte[] bytes = Files.readAllBytes(photo);
        // A zero-size layout leaves the view with no drawing cache; the byte comparison shows Next
        // then leaves the photo file untouched.
        editImage(edit).layout(0, 0, 0, 0);
        shadowOf(edit).clickMenuItem(R.id.menu_next);
        TestApp.idle();
        assertNotNull(edit.findViewById(R.id.button_send));
        assertArrayEquals(bytes, Files.readAllBytes(photo));
    }

    @Test
    public void submitPhotoUploadsCaptionAndPositionSkipCloses() throws Exception {
        MainActivity main = TestApp.start();
        EditPhotoActivity edit = capture(main, cameraDialog(main), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        next(edit);
        LocationManager locationManager = (LocationManager) edit.getSystemService(Context.LOCATION_SERVICE);
        // The provider is turned on only after Next, so the Send click is what starts waiting for
        // a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        type(edit, R.id.edittext_submit_caption, "Ribs at gate 4");
        edit.findViewById(R.id.button_send).performClick();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(64.135338);
        location.setLongitude(-21.89521);
        // A phone set to German writes decimal commas; the upload keeps its points.
        Locale locale = Locale.getDefault();
        // The fix arrives while the default locale is German. The expected longitude -21.895210
        // shows six decimals with a point, and the old locale is restored even if send fails.
        Locale.setDefault(Locale.GERMANY);
        Map<String, String> upload;
        try {
            shadowOf(locationManager).simulateLocation(location);
            upload = send(edit);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(edit.getString(R.string.image_success), ShadowToast.getTextOfLatestToast());
        String path = edit.getIntent().getStringExtra("bundle_photo_location");
        // The stored image must match the saved photo byte for byte; it is removed so the
        // remaining fields can be compared as one string.
        assertArrayEquals(Files.readAllBytes(Paths.get(path)), Files.readAllBytes(Paths.get(upload.remove("image"))));
        assertEquals("{vendorId=1, partitionId=1, ChannelId=0, email=test@example.com, title=Ribs at gate 4, description=, "
                + "latitude=64.135338, longitude=-21.895210}", upload.toString());

        edit = capture(main, cameraDialog(main), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        next(edit);
        // Sent, then closed before the first fix: a fix that comes later uploads nothing.
        edit.findViewById(R.id.button_send).performClick();
        edit.findViewById(R.id.button_skip).performClick();
        assertTrue(edit.isFinishing());
        // The count is taken before closing and before the late fix, so any upload that fix caused
        // would show as growth.
        int uploads = mUploads.size();
        TestApp.finishAll();
        shadowOf(locationManager).simulateLocation(location);
        TestApp.idle();
        assertEquals(uploads, mUploads.size());
    }

    @Test
    public void contestEntryNeedsNameAndEmailAndSendsBucket() throws Exception {
        MainActivity main = TestApp.start();
        // Opens navigation item 4 and clicks the entry titled "Best Tailgate Spread", waiting
        // until that text has loaded.
        main.getSupportActionBar().setSelectedNavigationItem(4);
        TestApp.waitFor(() -> clickText(main.findViewById(android.R.id.content), "Best Tailgate Spread"));
        TestApp.idle();
        main.findViewById(R.id.imageview_button_entercontest).performClick();
        TestApp.idle();
        // The enter-contest button opens the camera choice dialog itself, so the latest dialog is
        // handed to capture instead of going through the menu.
        EditPhotoActivity edit = capture(main, ShadowDialog.getLatestDialog(), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        next(edit);
        ImageView preview = (ImageView) edit.findViewById(R.id.imageview_preview_contest);
        TestApp.waitFor(() -> preview.getDrawable() != null);

        int before = mUploads.size();
        type(edit, R.id.edittext_submit_email, "fan@example.com");
        edit.findViewById(R.id.button_send).performClick();
        TestApp.idle();
        // With an email but no name, Send shows the missing-name-or-email alert, keeps the screen
        // open and uploads nothing.
        assertEquals(edit.getString(R.string.missing_name_or_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(edit.isFinishing());
        assertEquals(before, mUploads.size());

        type(edit, R.id.edittext_submit_name, "Jo Fan");
        Map<String, String> upload = send(edit);
        assertEquals(edit.getString(R.string.contest_success), ShadowToast.getTextOfLatestToast());
        upload.remove("image");
        // A contest upload sends the name as credit and its own ChannelId, with no latitude or
        // longitude fields.
        assertEquals("{vendorId=1, partitionId=1, ChannelId=4021, email=fan@example.com, credit=Jo Fan, title=, description=}",
                upload.toString());
    }

    @Test
    public void uploadShowsErrorToastWhenServerAnswersNot200() throws Exception {
        MainActivity main = TestApp.start();
        EditPhotoActivity edit = capture(main, cameraDialog(main), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        next(edit);
        // The server can't store the photo (its folder is gone) and answers 500.
        Path dir = StubServer.ensureStarted().dir, away = dir.resolveSibling(dir.getFileName() + "-away");
        Files.move(dir, away);
        try {
            // No upload is recorded, so send returns null once the activity finishes.
            assertNull(send(edit));
        } finally {
            Files.move(away, dir);
        }
        assertEquals(edit.getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decodeSampledBitmapSamplesByPowersOfTwoAndTurns() throws Exception {
        String path = File.createTempFile("photo", ".jpg").getPath();
        writeJpeg(path, 800, 400);
        // The test expects the largest power-of-two sample that keeps both sides at or above the
        // request. For 800x400 and 100x100, a factor of 4 gives 200x100, while 8 would give
        // 100x50. For 300x300, even 2 (400x200) is too small, so 1 is used and the width stays
        // 800.
        Bitmap sampled = SystemUtils.decodeSampledBitmap(path, 100, 100, 0);
        assertEquals(size(200, 100), size(sampled.getWidth(), sampled.getHeight()));
        assertEquals(800, SystemUtils.decodeSampledBitmap(path, 300, 300, 0).getWidth());

        // EXIF "rotate 90" (-270 degrees): the left, red half ends on top.
        Bitmap turned = SystemUtils.decodeSampledBitmap(path, 100, 100, -270);
        // The last argument turns the 200x100 sample into 100x200. The red pixel at y = 20 and the
        // blue one at y = 180 show the left half moved to the top.
        assertEquals(size(100, 200), size(turned.getWidth(), turned.getHeight()));
        assertTrue(Color.red(turned.getPixel(50, 20)) > 200 && Color.blue(turned.getPixel(50, 20)) < 50);
        assertTrue(Color.blue(turned.getPixel(50, 180)) > 200 && Color.red(turned.getPixel(50, 180)) < 50);
    }
}
