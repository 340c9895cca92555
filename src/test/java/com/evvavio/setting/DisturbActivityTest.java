/*
 * Checks that quiet hours survive an app restart: turning on do-not-disturb and picking times
 * through dialogs ends up in Settings. pickTime opens a row's dialog, sets its hour and minute
 * pickers and presses one of its buttons. The same steps work for the start and end rows and for
 * confirming or cancelling.
 */
package com.evvavio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Do-not-disturb on, a window past midnight picked with the time selector, kept at the next
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class DisturbActivityTest {

    @Test
    public void quietHoursAreSaved() {
        AppWithStandIns.restart();
        DisturbActivity screen = Robolectric.setupActivity(DisturbActivity.class);
        screen.findViewById(R.id.btn_switch).performClick();
        pickTime(screen, R.id.rl_startTime, 23, 15, R.id.btn_ok);
        pickTime(screen, R.id.rl_endTime, 6, 5, R.id.btn_ok);
        // The dialog is set to 9:00 but dismissed with btn_cancel, so the checks below only pass
        // if cancel leaves the end time at 06:05.
        pickTime(screen, R.id.rl_endTime, 9, 0, R.id.btn_cancel);
        // Hour 6 and minute 5 show as "06:05", so both fields are padded to two digits.
        assertEquals("23:15", ((TextView) screen.findViewById(R.id.tv_startTime)).getText().toString());
        assertEquals("06:05", ((TextView) screen.findViewById(R.id.tv_endTime)).getText().toString());

        // Values are read from Settings only after a second restart, so they must have been stored
        // and reloaded.
        AppWithStandIns.restart();
        assertTrue(Settings.getInstance().isOpenDisturb());
        assertEquals("23:15", Settings.getInstance().getDisturbStartTime());
        assertEquals("06:05", Settings.getInstance().getDisturbEndTime());
    }

    private static void pickTime(DisturbActivity screen, int row, int hour, int minute, int button) {
        screen.findViewById(row).performClick();
        // Relies on the row click showing its dialog at once, so the most recent dialog is the one
        // just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_hour)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.np_minute)).setValue(minute);
        dialog.findViewById(button).performClick();
    }
}
