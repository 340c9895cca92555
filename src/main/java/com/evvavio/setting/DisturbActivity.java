/*
 * Do-not-disturb settings screen: a switch turns the mode on or off, and two rows choose start and
 * end times through one shared DialogDisturbTimeSelector. All state lives in the Settings
 * singleton. Settings is reloaded from the database when either time is empty. It is written back
 * with DatabaseHelper.saveSettingInfo when the switch changes, when the time dialog's callback
 * fires, and on every back press. The time rows respond only while the switch is on, and their
 * labels turn grey while it is off.
 */
package com.evvavio.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.R;
import com.evvavio.library.common.DialogDisturbTimeSelector;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.VigilClientApp;

public class DisturbActivity extends LibraryStopAppActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The application context cast to VigilClientApp; each DatabaseHelper created here is built
     * from it.
     */
    private VigilClientApp _app = null;
    private TextView _tvSetTimeLabel = null;
    private TextView _tvStartTimeLabel = null;
    private TextView _tvEndTimeLabel = null;
    private TextView _tvStartTime = null;
    private TextView _tvEndTime = null;
    private Switch _btnSwitch = null;
    /**
     * One selector serves both rows; initTime retargets it to whichever text view is being edited.
     */
    private DialogDisturbTimeSelector _dialogDisturbTimeSelector = null; //时间选择器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disturb);
        _app = (VigilClientApp) getApplicationContext();

        initTopBar();
        initView();
    }

    private void initTopBar() {
        // Top-bar and time-field ids come from the vigilclientview2 R class, while layout,
        // strings, colors and the other ids come from the library R class.
        TextView tvTitle = findViewById(com.evvavio.vigilclientview2.R.id.tv_title);
        tvTitle.setText(R.string.settingsDisturb);

        FrameLayout btnLeft = findViewById(com.evvavio.vigilclientview2.R.id.btn_left);
        btnLeft.setOnClickListener(this);

    }

    private void initView() {
        View rlStartTime = findViewById(R.id.rl_startTime);
        View rlEndTime = findViewById(R.id.rl_endTime);
        rlStartTime.setOnClickListener(this);
        rlEndTime.setOnClickListener(this);

        _tvSetTimeLabel = findViewById(R.id.tv_setTimeLabel);
        _tvStartTimeLabel = findViewById(R.id.tv_startTimeLabel);
        _tvEndTimeLabel = findViewById(R.id.tv_endTimeLabel);
        _tvStartTime = findViewById(com.evvavio.vigilclientview2.R.id.tv_startTime);
        _tvEndTime = findViewById(com.evvavio.vigilclientview2.R.id.tv_endTime);
        _btnSwitch = findViewById(R.id.btn_switch);
        // The switch state is set before the listener is attached, so the initial value does not
        // trigger onCheckedChanged and a database write.
        _btnSwitch.setChecked(Settings.getInstance().isOpenDisturb());
        initTextColor(Settings.getInstance().isOpenDisturb());
        _btnSwitch.setOnCheckedChangeListener(this);

        // If either stored time is empty, Settings is re-read from the database before the time
        // fields are filled.
        if (Settings.getInstance().getDisturbStartTime().isEmpty() || Settings.getInstance().getDisturbEndTime().isEmpty()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(_app);
            databaseHelper.readSettings(); //读数据库
        }
        // A null or empty time leaves the field showing the layout's default text.
        if (Settings.getInstance().getDisturbStartTime() != null && !Settings.getInstance().getDisturbStartTime().isEmpty())
            _tvStartTime.setText(Settings.getInstance().getDisturbStartTime());
        if (Settings.getInstance().getDisturbEndTime() != null && !Settings.getInstance().getDisturbEndTime().isEmpty())
            _tvEndTime.setText(Settings.getInstance().getDisturbEndTime());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.btn_switch) {
            Settings.getInstance().setIsOpenDisturb(isChecked);
            // The times shown on screen are copied into Settings along with the switch state, so
            // whatever the fields display is what gets saved.
            Settings.getInstance().setDisturbStartTime(_tvStartTime.getText().toString());
            Settings.getInstance().setDisturbEndTime(_tvEndTime.getText().toString());
            initTextColor(isChecked);
            DatabaseHelper databaseHelper = new DatabaseHelper(_app);
            databaseHelper.saveSettingInfo(); //写数据库
        }
    }

    /**
     * Only changes colors; whether the time rows react is decided separately in onClick from the
     * switch state.
     */
    private void initTextColor(boolean enable) {
        if (enable) {
            _tvSetTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.item_text_other));
            _tvStartTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.item_text_color));
            _tvEndTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.item_text_color));
            _tvStartTime.setTextColor(ContextCompat.getColor(this, R.color.item_text_other));
            _tvEndTime.setTextColor(ContextCompat.getColor(this, R.color.item_text_other));
        } else {
            _tvSetTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.hint_text));
            _tvStartTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.LTgray));
            _tvEndTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.LTgray));
            _tvStartTime.setTextColor(ContextCompat.getColor(this, R.color.LTgray));
            _tvEndTime.setTextColor(ContextCompat.getColor(this, R.color.LTgray));
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == com.evvavio.vigilclientview2.R.id.btn_left) {
            onBackPressed();
        } else if (id == R.id.rl_endTime) {
            // Taps on a time row are ignored while do-not-disturb is off.
            if (!_btnSwitch.isChecked())
                return;
            // The first tap on either row builds the selector bound to that row's text view; later
            // taps only retarget it. For example, tapping End and then Start reuses the End-built
            // selector, pointed at the start field.
            if (_dialogDisturbTimeSelector == null) {
                _dialogDisturbTimeSelector = new DialogDisturbTimeSelector(this, _tvEndTime, new DialogDisturbTimeSelector.OnOkCallbackListener() {
                    @Override
                    public void onCallback() {
                        // Saves all settings when the selector reports OK.
                        DatabaseHelper databaseHelper = new DatabaseHelper(_app);
                        databaseHelper.saveSettingInfo(); //写数据库
                    }
                });
            } else {
                _dialogDisturbTimeSelector.initTime(_tvEndTime);
            }
            _dialogDisturbTimeSelector.showDialog();
        } else if (id == R.id.rl_startTime) {
            if (!_btnSwitch.isChecked())
                return;
            if (_dialogDisturbTimeSelector == null) {
                _dialogDisturbTimeSelector = new DialogDisturbTimeSelector(this, _tvStartTime, new DialogDisturbTimeSelector.OnOkCallbackListener() {
                    @Override
                    public void onCallback() {
                        DatabaseHelper databaseHelper = new DatabaseHelper(_app);
                        databaseHelper.saveSettingInfo(); //写数据库
                    }
                });
            } else {
                _dialogDisturbTimeSelector.initTime(_tvStartTime);
            }
            _dialogDisturbTimeSelector.showDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Runs for the hardware back key and for the top-bar button, which calls this method, so
        // every exit through either path saves the settings.
        super.onBackPressed();
        DatabaseHelper databaseHelper = new DatabaseHelper(_app);
        databaseHelper.saveSettingInfo(); //写数据库
    }

}
