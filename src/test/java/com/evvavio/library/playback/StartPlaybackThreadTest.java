package com.evvavio.library.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;

import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LoginDvrServerThreadTest;
import com.evvavio.library.structure.Camera;
import com.evvavio.stubs.dvr.DvrStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** A playback search opens a session on the stand-in DVR, or says that the period holds no recording. */
@RunWith(RobolectricTestRunner.class)
public class StartPlaybackThreadTest {

    @Test
    public void aRecordedPeriodOpensASessionAtTheAskedTimeAndAnEmptyOneSaysSo() throws Exception {
        try (DvrStandIn dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true)) {
            List<Camera> cameras = LoginDvrServerThreadTest.addDvr(dvrs, "VD20240001", "admin", "admin123").getCameraList();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LibraryApp app = new LibraryApp();
            app.initialize(activity);

            // camera 1 records all day, one frame a second: 08:10:00 to 08:20:00 is 601 frames
            search(app, activity, cameras.get(0), "2024-01-15 08:15:00");
            Bundle extras = shadowOf(activity).getNextStartedActivityForResult().intent.getExtras();
            assertEquals(601, extras.getInt("total"));
            assertEquals(301, extras.getInt("frameNum"));
            assertEquals(cameras.get(0).getNumber(), ((Camera) extras.getSerializable("Camera")).getNumber());

            // camera 4 records nothing
            search(app, activity, cameras.get(3), null);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(activity.getString(R.string.library_messageSearchNoData), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void search(LibraryApp app, Activity activity, Camera camera, String timeCurrent) throws InterruptedException {
        StartPlaybackThread thread = new StartPlaybackThread(app, activity, camera, false, 0, "2024-01-15 08:10:00",
                "2024-01-15 08:20:00", timeCurrent, false, null, 0, null, new ProgressDialog(activity), null);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
