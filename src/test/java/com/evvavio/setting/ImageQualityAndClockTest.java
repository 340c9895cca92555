/*
 * Covers the image quality and clock format screens, each driven by clicking one of its rows.
 */
package com.evvavio.setting;

import static org.junit.Assert.assertEquals;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.common.DateUtils;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The two choice screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageQualityAndClockTest {

    @Test
    public void lowQualityIsKept() {
        AppWithStandIns.restart();
        ImageQualityActivity screen = Robolectric.setupActivity(ImageQualityActivity.class);
        screen.findViewById(R.id.rl_imageQualityL).performClick();
        // The low-quality row takes effect only when btn_left saves it; after a restart the stored
        // quality is 20.
        screen.findViewById(R.id.btn_left).performClick();

        AppWithStandIns.restart();
        assertEquals(20, Settings.getInstance().getImageQuality());
    }

    @Test
    public void clockChoiceChangesAlarmTimes() {
        DateTimeModeActivity screen = Robolectric.setupActivity(DateTimeModeActivity.class);
        screen.findViewById(R.id.rl_12hourMode).performClick();
        // In 12-hour mode, 23:15:00 becomes 11:15:00 PM with the date unchanged; 24-hour mode
        // leaves the text as it was.
        assertEquals("2024-01-02 11:15:00 PM", DateUtils.getModeFormatTime(screen, "2024-01-02 23:15:00"));
        screen.findViewById(R.id.rl_24hourMode).performClick();
        assertEquals("2024-01-02 23:15:00", DateUtils.getModeFormatTime(screen, "2024-01-02 23:15:00"));
    }
}
