/*
 * Sets one end of the do-not-disturb window. showDialog limits the pickers to hours and minutes
 * and starts them at the time in the bound field. OK writes the chosen time to that field and to
 * the matching Settings time, closes the dialog, then calls back.
 */
package com.evvavio.library.common;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.setting.Settings;

import java.util.Locale;

/**
 * Hour and minute picker for the do-not-disturb window. OK writes the time as "HH:mm" into the
 * bound TextView and into Settings (start time for tv_startTime, end time otherwise), then calls
 * back so the caller can save.
 */
public class DialogDisturbTimeSelector extends DialogView implements View.OnClickListener {
    private final OnOkCallbackListener _onOkCallbackListener;
    /**
     * Not final because initTime moves the selector to another field; which Settings time OK sets
     * follows the bound field's id.
     */
    private TextView _tvTime;
    private NumberPicker _npHour;
    private NumberPicker _npMinute;

    public interface OnOkCallbackListener {
        void onCallback();
    }

    public DialogDisturbTimeSelector(Context context, TextView tvTime, OnOkCallbackListener onOkCallbackListener) {
        super(context, R.layout.dialog_time_selector);
        _onOkCallbackListener = onOkCallbackListener;
        _tvTime = tvTime;
    }

    /**
     * Binds the selector to another time field.
     */
    public void initTime(TextView tvTime) {
        _tvTime = tvTime;
    }

    @Override
    public void showDialog() {
        super.showBegin(false);

        _npHour = dialog.findViewById(R.id.np_hour);
        _npMinute = dialog.findViewById(R.id.np_minute);
        _npHour.setMinValue(0);
        _npHour.setMaxValue(23);
        _npMinute.setMinValue(0);
        _npMinute.setMaxValue(59);
        // Pads single digits, e.g. 7 shows as 07, to match the HH:mm text.
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        };
        _npHour.setFormatter(twoDigits);
        _npMinute.setFormatter(twoDigits);

        // Starts from the time shown in the field, "HH:mm".
        String[] time = _tvTime.getText().toString().split(":");
        try {
            _npHour.setValue(Integer.parseInt(time[0].trim()));
            _npMinute.setValue(Integer.parseInt(time[1].trim()));
        } catch (Exception e) {
            _npHour.setValue(0);
            _npMinute.setValue(0);
        }

        dialog.findViewById(R.id.btn_ok).setOnClickListener(this);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);

        super.showEnd();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            // Same two-digit form as the pickers, e.g. 9 and 5 give "09:05".
            String time = String.format(Locale.US, "%02d:%02d", _npHour.getValue(), _npMinute.getValue());
            _tvTime.setText(time);
            // Any field other than tv_startTime is taken as the end time.
            if (_tvTime.getId() == R.id.tv_startTime)
                Settings.getInstance().setDisturbStartTime(time);
            else
                Settings.getInstance().setDisturbEndTime(time);
            closeDialog(false);
            // Called with no null check, so the constructor needs a listener; it runs after
            // Settings holds the new time.
            _onOkCallbackListener.onCallback();
        } else if (view.getId() == R.id.btn_cancel) {
            // Cancel leaves the field and Settings unchanged.
            closeDialog(false);
        }
    }
}
