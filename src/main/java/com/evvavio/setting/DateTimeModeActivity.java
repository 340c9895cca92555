/*
 * Settings screen for choosing 12-hour or 24-hour time display. It reads the stored choice through
 * SharedUtils on creation and ticks the matching row. Tapping a row saves the new choice at once
 * and moves the tick, and the top-bar back button leaves the screen.
 */
package com.evvavio.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.SharedUtils;
import com.evvavio.vigilclientview2.R;

public class DateTimeModeActivity extends LibraryStopAppActivity implements View.OnClickListener{
    /**
     * Tick icons for the two rows; exactly one shows the selected image at a time.
     */
    private ImageView _btn24Hour = null;
    private ImageView _btn12Hour = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LibraryApp.setWindowTrans(this,true, false);
        setContentView(R.layout.activity_date_time_mode);

        initTopBar();
        initView();
    }

    private void initTopBar() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.date_and_time);

        FrameLayout back = findViewById(R.id.btn_left);
        back.setOnClickListener(this);
    }

    private void initView() {
        RelativeLayout rl24HourMode = findViewById(R.id.rl_24hourMode);
        RelativeLayout rl12HourMode = findViewById(R.id.rl_12hourMode);
        _btn24Hour = findViewById(R.id.btn_24hourMode);
        _btn12Hour = findViewById(R.id.btn_12hourMode);
        rl24HourMode.setOnClickListener(this);
        rl12HourMode.setOnClickListener(this);

        // Must run after both image views are assigned, because setSelectView writes to them.
        setSelectView(SharedUtils.is24Hour(this));
    }

    @Override
    public void onClick(View view) {
        // The top-bar back button behaves like the hardware back key.
        if (view.getId() == R.id.btn_left)
            onBackPressed();
        else if (view.getId() == R.id.rl_24hourMode) {
            // The preference is written before the icons change, so the choice is stored even if
            // the user leaves right away.
            SharedUtils.saveIs24Hour(this, true);
            setSelectView(true);
        }
        else if (view.getId() == R.id.rl_12hourMode) {
            SharedUtils.saveIs24Hour(this, false);
            setSelectView(false);
        }
    }

    private void setSelectView(boolean is24HourMode) {
        if(is24HourMode) {
            _btn24Hour.setImageResource(R.drawable.selected);
            _btn12Hour.setImageResource(R.drawable.no_select);
        } else {
            _btn24Hour.setImageResource(R.drawable.no_select);
            _btn12Hour.setImageResource(R.drawable.selected);
        }
    }
}
