package com.first.tailgate;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.first.tailgate.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (`mvn test -Pstart`): the host's part only. Robolectric plays the phone: the
 * stub server starts, the launcher activity opens as Android would open it, the feeds load, and
 * what the first screen shows is printed and drawn to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.start();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearlayout_twocolumn);
        TestApp.waitFor(() -> rows != null && rows.getChildCount() > 0);
        Thread.sleep(1000);
        TestApp.idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("The first screen shows:");
        for (String text : TestApp.texts(screen))
            System.out.println("  " + text);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);

        // A dialog (the login dialog on a first launch) has a window of its own, drawn over the screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("Over it, a dialog shows:");
            for (String text : TestApp.texts(dialogView))
                System.out.println("  " + text);
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }

        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        assertTrue(file.length() > 0);
    }
}
