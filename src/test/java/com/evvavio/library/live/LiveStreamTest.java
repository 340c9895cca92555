package com.evvavio.library.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.blankj.utilcode.util.Utils;
import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LoginDvrServerThreadTest;
import com.evvavio.library.structure.Camera;
import com.evvavio.stubs.dvr.DvrStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The full-size view shows a camera's live H.264 stream from the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStreamTest {

    @Test
    public void theDecodedLivePictureShowsTheCamerasColour() throws Exception {
        try (DvrStandIn dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true)) {
            Camera stockRoom = LoginDvrServerThreadTest.addDvr(dvrs, "VD20240001", "admin", "admin123").getCameraList().get(2);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LibraryApp app = new LibraryApp();
            app.initialize(activity);
            // as the utilcode provider of a merged manifest does at start: FullSizeLiveSocket asks
            // ActivityUtils from its socket thread, which must not be the first to use it
            Utils.init(activity.getApplication());
            FullSizeLiveView view = new FullSizeLiveView(app, activity);
            view.setCamera(stockRoom);
            view.show264Image();

            ImageView image = view.findViewById(R.id.img_fullLive);
            for (long end = System.currentTimeMillis() + 20000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            view.stopThreadByForce();
            assertNotNull("no decoded picture", image.getDrawable());
            Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(320, picture.getWidth());
            // camera 3 is drawn in 3050C0 (stubs/data/dvr.properties); RGB565 and H.264 round it a little
            int pixel = picture.getPixel(4, 4);
            assertEquals(0x30, Color.red(pixel), 12);
            assertEquals(0x50, Color.green(pixel), 12);
            assertEquals(0xC0, Color.blue(pixel), 12);
        }
    }
}
