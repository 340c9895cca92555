/*
 * Drives the settings hub under Robolectric: it taps each row and checks which activity the row
 * starts, then changes three general settings, tears the activity down, restarts the app and reads
 * the values back from a new hub. AppWithStandIns.restart runs before each hub is created, so the
 * second hub loads whatever the first one stored.
 */
package com.evvavio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.AppWithStandIns;
import com.evvavio.local.ImageListActivity;
import com.evvavio.vigilclientview2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The hub opens every setting screen, and the general settings changed there are saved and
 * come back at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void rowsOpenTheirScreensAndGeneralSettingsAreKept() {
        AppWithStandIns.restart();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity hub = controller.get();
        assertTrue(((TextView) hub.findViewById(R.id.tv_help)).getText().toString().contains("https://help.example/"));

        int[] rows = {R.id.rl_notification, R.id.rl_disturb, R.id.rl_dateTime, R.id.rl_imageQuality,
                R.id.rl_posSetting, R.id.rl_export, R.id.rl_savedImages};
        Class<?>[] screens = {NotificationActivity.class, DisturbActivity.class, DateTimeModeActivity.class,
                ImageQualityActivity.class, PosSettingActivity.class, ExportActivity.class, ImageListActivity.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started; rows and screens are paired by index and must keep
            // the same length and order.
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        // Wi-Fi: never disconnect (index 0); clear layout on; a mail address.
        hub.findViewById(R.id.rl_disconnectWIFI).performClick();
        // Item 0 of the list dialog is the choice that the restarted hub shows as Never.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((Switch) hub.findViewById(R.id.btn_clearLayout)).performClick();
        ((EditText) hub.findViewById(R.id.et_mail)).setText("ops@example.com");
        hub.findViewById(R.id.btn_left).performClick();
        // The values are read back only after the full pause, stop and destroy sequence, so they
        // must be stored by then.
        controller.pause().stop().destroy();

        AppWithStandIns.restart();
        hub = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("Never", ((TextView) hub.findViewById(R.id.tv_disconnectWIFI)).getText().toString());
        // The 3G timeout is never touched here, so this checks the value shown when none was
        // chosen.
        assertEquals("1 min", ((TextView) hub.findViewById(R.id.tv_disconnect3G)).getText().toString());
        assertTrue(((Switch) hub.findViewById(R.id.btn_clearLayout)).isChecked());
        assertEquals("ops@example.com", ((EditText) hub.findViewById(R.id.et_mail)).getText().toString());
    }
}
