/*
 * Loads the current general settings from the Settings singleton into the disconnect rows, the two
 * switches, the mail field and the help, contact and version labels, then wires every row to one
 * click handler. Clicks either start a setting screen or, for the two disconnect rows, open a
 * single-choice dialog. Switch and dialog choices go straight into the in-memory Settings. Only
 * onPause copies the mail field in and calls DatabaseHelper.saveSettingInfo, so Settings is the
 * state shared with the other screens until that call.
 */
package com.evvavio.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.NetworkUtils;
import com.evvavio.library.setting.Settings;
import com.evvavio.local.ImageListActivity;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

/**
 * The settings hub, opened from the drawer. Its rows open the setting screens. It also sets the
 * general settings no other screen sets: the auto-disconnect time on mobile data and on Wi-Fi,
 * clear layout, don't save layout and the mail address. They are written to the database when
 * the screen is left or covered.
 */
public class SettingActivity extends LibraryStopAppActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Used only to build the DatabaseHelper in onPause.
     */
    private VigilClientApp _app = null;
    private TextView _tvDisconnect3G = null;
    private TextView _tvDisconnectWIFI = null;
    private EditText _etMail = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The cast assumes the application class is VigilClientApp and throws ClassCastException
        // otherwise.
        _app = (VigilClientApp) getApplicationContext();
        initTopBar();
        initView();
    }

    private void initTopBar() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.settings_title);
        findViewById(R.id.btn_left).setOnClickListener(this);
    }

    private void initView() {
        // All nine rows share this activity as listener, and onClick tells them apart by id, so a
        // row added here also needs a branch there.
        int[] rows = {R.id.rl_notification, R.id.rl_disturb, R.id.rl_dateTime, R.id.rl_imageQuality,
                R.id.rl_posSetting, R.id.rl_export, R.id.rl_savedImages, R.id.rl_disconnect3G, R.id.rl_disconnectWIFI};
        for (int id : rows)
            findViewById(id).setOnClickListener(this);

        _tvDisconnect3G = findViewById(R.id.tv_disconnect3G);
        _tvDisconnectWIFI = findViewById(R.id.tv_disconnectWIFI);
        // A stored index outside the array's range shows the "never" text rather than failing.
        _tvDisconnect3G.setText(getDisconnectText(Settings.getInstance().getDisconnectIndex3G()));
        _tvDisconnectWIFI.setText(getDisconnectText(Settings.getInstance().getDisconnectIndexWIFI()));

        // The switches are set before their listener is attached, so loading them changes nothing.
        Switch btnClearLayout = findViewById(R.id.btn_clearLayout);
        Switch btnNotSave = findViewById(R.id.btn_notSave);
        btnClearLayout.setChecked(Settings.getInstance().isClearLayout());
        btnNotSave.setChecked(Settings.getInstance().isNotSave());
        btnClearLayout.setOnCheckedChangeListener(this);
        btnNotSave.setOnCheckedChangeListener(this);

        // The field is only prefilled here; its text is read back and trimmed in onPause.
        _etMail = findViewById(R.id.et_mail);
        _etMail.setText(Settings.getInstance().getMailUrl());

        ((TextView) findViewById(R.id.tv_help)).setText(getString(R.string.settings_help, Settings.getInstance().getHelpUrl()));
        ((TextView) findViewById(R.id.tv_contact)).setText(getString(R.string.settings_contact, Settings.getInstance().getContactUrl()));
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.settings_version, Settings.getInstance().getVersionNo()));
    }

    /**
     * The minutes NetworkUtils waits for an index; index 0 never disconnects.
     */
    private String getDisconnectText(int index) {
        // For example, index 2 shows settings_minutes filled with DISCONNECT_MINUTES[2], while
        // index 0 or an index equal to the array length both fall back to settings_never.
        if (index <= 0 || index >= NetworkUtils.DISCONNECT_MINUTES.length)
            return getString(R.string.settings_never);
        return getString(R.string.settings_minutes, NetworkUtils.DISCONNECT_MINUTES[index]);
    }

    private void selectDisconnectTime(final boolean is3G) {
        // One item per array slot, so a dialog position equals the index stored in Settings, and
        // item 0 shows the "never" text.
        String[] items = new String[NetworkUtils.DISCONNECT_MINUTES.length];
        for (int i = 0; i < items.length; i++)
            items[i] = getDisconnectText(i);
        int checked = is3G ? Settings.getInstance().getDisconnectIndex3G() : Settings.getInstance().getDisconnectIndexWIFI();
        new AlertDialog.Builder(this)
                .setTitle(is3G ? R.string.settings_disconnect3G : R.string.settings_disconnectWIFI)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // is3G is final because the anonymous listener captures it to pick which
                        // setting and which label to update.
                        if (is3G) {
                            Settings.getInstance().setDisconnectIndex3G(which);
                            _tvDisconnect3G.setText(getDisconnectText(which));
                        } else {
                            Settings.getInstance().setDisconnectIndexWIFI(which);
                            _tvDisconnectWIFI.setText(getDisconnectText(which));
                        }
                        // A single-choice list does not close itself on a pick, so the dialog is
                        // dismissed after one choice.
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The change stays in memory until onPause writes the settings.
        if (compoundButton.getId() == R.id.btn_clearLayout)
            Settings.getInstance().setClearLayout(isChecked);
        else if (compoundButton.getId() == R.id.btn_notSave)
            Settings.getInstance().setNotSave(isChecked);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Stays null for the back button and the two disconnect rows, so no screen starts for
        // them.
        Class<?> screen = null;
        if (id == R.id.btn_left)
            onBackPressed();
        else if (id == R.id.rl_disconnect3G || id == R.id.rl_disconnectWIFI)
            selectDisconnectTime(id == R.id.rl_disconnect3G);
        else if (id == R.id.rl_notification)
            screen = NotificationActivity.class;
        else if (id == R.id.rl_disturb)
            screen = DisturbActivity.class;
        else if (id == R.id.rl_dateTime)
            screen = DateTimeModeActivity.class;
        else if (id == R.id.rl_imageQuality)
            screen = ImageQualityActivity.class;
        else if (id == R.id.rl_posSetting)
            screen = PosSettingActivity.class;
        else if (id == R.id.rl_export)
            screen = ExportActivity.class;
        else if (id == R.id.rl_savedImages)
            screen = ImageListActivity.class;
        // Starting a screen pauses the hub, which saves the settings before the new screen reads
        // them.
        if (screen != null)
            startActivity(new Intent(this, screen));
    }

    /**
     * Leaving the hub or opening one of its screens saves the general settings, so the mail
     * address typed here is the one the export screen sends to.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Trimmed but not checked, so an empty address is stored as empty.
        Settings.getInstance().setMailUrl(_etMail.getText().toString().trim());
        DatabaseHelper databaseHelper = new DatabaseHelper(_app);
        databaseHelper.saveSettingInfo(); //写数据库
    }
}
