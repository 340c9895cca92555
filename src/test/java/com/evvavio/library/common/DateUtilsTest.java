/*
 * Checks that DateUtils.getModeFormatTime turns a stored "yyyy-MM-dd HH:mm:ss" time into a 12-hour
 * time with AM or PM, or leaves it as is, according to the 24-hour choice saved through
 * SharedUtils.
 */
package com.evvavio.library.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Alarm times are shown in the clock chosen on the date-and-time screen (SharedUtils).
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void timesFollowTheChosenClock() {
        Context context = RuntimeEnvironment.getApplication();

        SharedUtils.saveIs24Hour(context, false);
        assertEquals("2024-03-05 01:07:09 PM", DateUtils.getModeFormatTime(context, "2024-03-05 13:07:09"));
        // Hour 00 becomes 12 AM, not 0.
        assertEquals("2024-03-31 12:30:00 AM", DateUtils.getModeFormatTime(context, "2024-03-31 00:30:00"));
        // Text that is not a time comes back unchanged.
        assertEquals("no time yet", DateUtils.getModeFormatTime(context, "no time yet"));

        SharedUtils.saveIs24Hour(context, true);
        assertEquals("2024-03-05 13:07:09", DateUtils.getModeFormatTime(context, "2024-03-05 13:07:09"));
    }
}
