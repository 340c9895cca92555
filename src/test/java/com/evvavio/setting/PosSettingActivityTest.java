/*
 * Drives the POS settings screen through validation, its popup menu and a colour picker dialog,
 * then reads the saved values after a restart. btn_left both validates and saves. The dialog's
 * picker is driven with synthetic taps through tap, after the main looper has laid it out.
 */
package com.evvavio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An out-of-range dwell time keeps the screen open; restore defaults from the menu, a font
 * colour from the picker, then Back saves.
 */
@RunWith(RobolectricTestRunner.class)
public class PosSettingActivityTest {

    @Test
    public void invalidDwellRefusedThenDefaultsAndColourSaved() {
        AppWithStandIns.restart();
        PosSettingActivity screen = Robolectric.setupActivity(PosSettingActivity.class);
        EditText dwell = screen.findViewById(R.id.et_dwellTime);
        // A dwell time of 3 is refused: btn_left keeps the screen open and shows the
        // InvalidDwellTime toast.
        dwell.setText("3");
        screen.findViewById(R.id.btn_left).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.library_InvalidDwellTime), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_right2).performClick();
        PopupWindow menu = shadowOf(screen.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) menu.getContentView();
        // Menu item 0 restores the defaults. It also closes the popup and puts 300 back in the
        // dwell field.
        shadowOf(list).performItemClick(0);
        assertFalse(menu.isShowing());
        assertEquals("300", dwell.getText().toString());

        // A tap on the right of the ring is red; a tap on the centre hands it over.
        screen.findViewById(R.id.btn_fontColor).performClick();
        // The picker is the first child of the dialog's content view.
        View picker = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Runs pending main-thread work so the picker is laid out; before that its width would be
        // zero.
        shadowOf(Looper.getMainLooper()).idle();
        int size = picker.getWidth();
        // Treats the picker as square. With a width of 320, the first tap lands at (300, 160) near
        // the right edge and the second at the centre (160, 160).
        tap(picker, size - size / 16f, size / 2f);
        tap(picker, size / 2f, size / 2f);
        // The chosen colour appears in the text field as "0Xff0000", and it is stored as
        // Color.RED.
        assertEquals("0Xff0000", ((TextView) screen.findViewById(R.id.tv_fontColor)).getText().toString());

        dwell.setText("60");
        screen.findViewById(R.id.btn_left).performClick();
        assertTrue(screen.isFinishing());

        AppWithStandIns.restart();
        assertEquals(60, Settings.getInstance().getDwelltime());
        assertEquals(Color.RED, Settings.getInstance().getFontColor());
    }

    /**
     * Sends a down and an up at the same point and time, which the view sees as a single tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
