/*
 * Tests the saved-image list and viewer against JPEG files written into the folder from
 * Settings.getImagePath. The list scans that folder on a background thread. Rows reach the adapter
 * only when a task posted to the main thread runs, so the tests wait with AppWithStandIns.await or
 * drive the main looper directly. The viewer takes a file name from its intent, so one test builds
 * it from the list's intent and another from a name with no file. saveJpg, matrix and touch are
 * the shared helpers for files, image scale and offset, and synthetic multi-touch events.
 */
package com.evvavio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.setting.Settings;
import com.evvavio.local.ImageListActivity;
import com.evvavio.local.SavedImageActivity;
import com.evvavio.vigilclientview2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The saved images are listed newest first, one opens with pan and zoom, and it is
 * shared.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedImagesTest {

    @Test
    public void listOpenZoomAndShare() throws Exception {
        // As on a device, the public folders (DCIM ...) lie in the external storage the
        // FileProvider's external-path roots start from.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        AppWithStandIns.restart();
        File dir = new File(Settings.getInstance().getImagePath());
        saveJpg(new File(dir, "old.jpg"), 1000L);
        saveJpg(new File(dir, "new.jpg"), 2000L);
        // upper.JPG is the newest file but is left out, since only two items are listed, so the
        // match is on lower-case ".jpg". Of the rest, new.jpg (time 2000) is newer than old.jpg
        // (1000) and comes first.
        saveJpg(new File(dir, "upper.JPG"), 3000L);

        ImageListActivity list = Robolectric.setupActivity(ImageListActivity.class);
        RecyclerView rv = list.findViewById(R.id.listView);
        // The scan runs in the background, so the test waits until the adapter has items before
        // laying out the list.
        AppWithStandIns.await("the list", () -> rv.getAdapter().getItemCount() > 0);
        rv.measure(0, 0);
        // Measuring and laying out the list at 320×470 makes the RecyclerView create its child
        // rows; without this getChildAt(0) would be null.
        rv.layout(0, 0, 320, 470);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("new.jpg", ((TextView) rv.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        rv.getChildAt(0).findViewById(R.id.item).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(SavedImageActivity.class.getName(), open.getComponent().getClassName());

        // The viewer is built from the intent the list started, so it gets the same extras a
        // device would.
        SavedImageActivity viewer = Robolectric.buildActivity(SavedImageActivity.class, open).setup().get();
        ImageView image = viewer.findViewById(R.id.iv_image);
        assertTrue(image.getDrawable() != null);
        // The fitted scale is taken before any gesture and is the base for the zoom check.
        float fitted = matrix(image)[Matrix.MSCALE_X];
        // Two fingers 100 px apart spread to 200 px: twice the fitted size, kept on release.
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN, 100, 200);
        // ACTION_POINTER_DOWN carries pointer index 1 in its shifted bits. The two fingers sit at
        // x=100 and x=200, 100 px apart.
        touch(image, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // Moving the fingers to x=50 and x=250 puts them 200 px apart: 200/100 = 2, so the scale
        // doubles.
        touch(image, t, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        touch(image, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
        assertEquals(2 * fitted, matrix(image)[Matrix.MSCALE_X], 0.01f);
        // A drag 40 px to the left moves it with the finger.
        float left = matrix(image)[Matrix.MTRANS_X];
        touch(image, t, MotionEvent.ACTION_DOWN, 100, 200);
        // The finger moves from x=100 to x=60, which is -40, so the horizontal offset drops by 40.
        touch(image, t, MotionEvent.ACTION_MOVE, 60, 200);
        assertEquals(left - 40, matrix(image)[Matrix.MTRANS_X], 0.01f);

        viewer.findViewById(R.id.btn_send).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI ends in the image folder's name and the file that was opened, new.jpg.
        assertTrue(stream.toString().endsWith("/ExampleCam/new.jpg"));
        // The receiving app needs FLAG_GRANT_READ_URI_PERMISSION to read the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Writes a blank 640×480 JPEG at quality 80 and then sets its modification time, which sets
     * the list order.
     */
    private static void saveJpg(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        file.setLastModified(modified);
    }

    /**
     * Copies the nine matrix values, indexed by Matrix.MSCALE_X and Matrix.MTRANS_X.
     */
    private static float[] matrix(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Takes n = xy.length / 2 pointers with ids 0 to n-1, from x,y pairs. The remaining obtain
     * arguments are meta and button state 0, precision 1, and device, edge flags, source and flags
     * 0.
     */
    private static void touch(ImageView image, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aMissingImageFolderEndsTheWait() {
        AppWithStandIns.restart();
        // Points the image path at a subfolder that does not exist.
        Settings.getInstance().setImagePath(Settings.getInstance().getImagePath() + "/not-yet");
        Robolectric.setupActivity(ImageListActivity.class);
        // Passes only if the wait dialog is dismissed even when the folder is missing.
        AppWithStandIns.await("the wait ended", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRowsReachTheListOnlyWithItsNotice() throws Exception {
        AppWithStandIns.restart();
        saveJpg(new File(Settings.getInstance().getImagePath(), "one.jpg"), 1000L);
        // created only: the scan, posted to the list view, starts here and not in a looper pass
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).create().get();
        RecyclerView rv = list.findViewById(R.id.listView);
        // Reaches the private refreshFileList through reflection so the scan can start at a chosen
        // moment.
        java.lang.reflect.Method scan = ImageListActivity.class.getDeclaredMethod("refreshFileList");
        scan.setAccessible(true);
        // Drains the work that create posted, so any later main-looper task can only come from
        // this scan.
        shadowOf(Looper.getMainLooper()).idle();
        scan.invoke(list);
        // the scan's notice waits for the main thread, which runs here
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle() && rv.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
        }
        // The rows are still absent while the posted notice waits on the looper.
        assertEquals(0, rv.getAdapter().getItemCount());
        // Running the looper delivers the notice, and the one file appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void aTouchOnAnImageThatCouldNotBeReadKeepsTheScreen() {
        AppWithStandIns.restart();
        // gone.jpg is never written, so the viewer opens on an image it could not read; a tap on
        // it must not close the screen.
        SavedImageActivity viewer = Robolectric.buildActivity(SavedImageActivity.class,
                new Intent().putExtra("fileName", "gone.jpg")).setup().get();
        ImageView image = viewer.findViewById(R.id.iv_image);
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN, 100, 200);
        touch(image, t, MotionEvent.ACTION_UP, 100, 200);
        assertFalse(viewer.isFinishing());
    }
}
