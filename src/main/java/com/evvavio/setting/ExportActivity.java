/*
 * Lets the user export the app's settings database file to a shared folder, optionally mail that
 * copy, or import a picked file back into the app's database directory. On Android versions before
 * 13 (TIRAMISU), each action first asks for WRITE_EXTERNAL_STORAGE through PermissionX and runs
 * inside the grant callback; from 13 on, it runs straight away. Import opens a system file picker
 * with request code 1. onActivityResult accepts only a file whose name contains "settinginfo",
 * copies it, and then ends the app, either through the confirmation dialog's callback or through
 * onStop, which the isImportData flag arms.
 */
package com.evvavio.setting;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ToastUtils;
import com.permissionx.guolindev.PermissionX;
import com.evvavio.common.StorageUtils;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ExportActivity extends LibraryStopAppActivity implements View.OnClickListener {
    private static final String TAG = "ExportActivity";
    private VigilClientApp _app = null;
    /**
     * Set in onActivityResult to whatever URI the picker returned; it is static, so it keeps the
     * last pick across activity instances until the next result overwrites it.
     */
    public static Uri _uri;
    private Uri mUri;
    /**
     * Turns true only after a successful import copy; from then on onStop ends the app through the
     * library app's exit().
     */
    private boolean isImportData = false;
    private String storeDbPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + "3xLogic/settinginfo.db";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        _app = (VigilClientApp) getApplicationContext();
        initTopBar();
        initView();
    }

    private void initTopBar() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.importExport);
        findViewById(R.id.btn_left).setOnClickListener(this);
    }

    private void initView() {
        // The two export rows reuse the library's start/end time row IDs: rl_startTime only
        // exports, and rl_endTime exports and then opens an email.
        View startTimeView = findViewById(com.evvavio.library.R.id.rl_startTime);
        View endTimeView = findViewById(com.evvavio.library.R.id.rl_endTime);
        View importView = findViewById(R.id.rl_import);
        TextView tv_path = findViewById(R.id.tv_path);
        // Shows the same directory that copyToDownDirSuccess writes to and that sendEmail reads
        // from on legacy storage.
        tv_path.setText(StorageUtils.getSaveDbPath());
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        importView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                onBackPressed();
                break;
            case com.evvavio.library.R.id.rl_startTime:
                // The permission result arrives asynchronously, so the copy happens after the user
                // answers; a refusal only shows the openPermission toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request((allGranted, grantedList, deniedList) -> {
                                if (allGranted) {
                                    copyToDownDirSuccess();
                                } else
                                    Toast.makeText(getApplicationContext(), R.string.openPermission, Toast.LENGTH_SHORT).show();
                            });
                } else {
                    copyToDownDirSuccess();
                }
                break;
            case com.evvavio.library.R.id.rl_endTime:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request((allGranted, grantedList, deniedList) -> {
                                if (allGranted) {
                                    // The mail is built only after a successful copy, so the
                                    // attachment is the file just written; a failed copy has
                                    // already shown exportFailed.
                                    if (!copyToDownDirSuccess())
                                        return;
                                    sendEmail();
                                } else
                                    Toast.makeText(getApplicationContext(), R.string.openPermission, Toast.LENGTH_SHORT).show();
                            });
                } else {
                    if (!copyToDownDirSuccess())
                        return;
                    sendEmail();
                }
                break;
            case R.id.rl_import:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request((allGranted, grantedList, deniedList) -> {
                                if (allGranted) {
                                    try {
                                        // Any openable file type can be picked; the file is only
                                        // checked by name later, in onActivityResult under request
                                        // code 1.
                                        Intent actionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        actionIntent.setType("*/*");
                                        actionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        startActivityForResult(actionIntent, 1);
                                    } catch (Exception e) {
                                        // A failure to start the picker, for example when no app
                                        // handles GET_CONTENT, is only logged, with no message to
                                        // the user.
                                        Log.e(TAG, "rl_import: " + e.getLocalizedMessage());
                                    }
                                } else
                                    Toast.makeText(getApplicationContext(), R.string.openPermission, Toast.LENGTH_SHORT).show();
                            });
                } else {
                    try {
                        Intent actionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        actionIntent.setType("*/*");
                        actionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(actionIntent, 1);
                    } catch (Exception e) {
                        Log.e(TAG, "rl_import: " + e.getLocalizedMessage());
                    }
                }
                break;
        }
    }

    /**
     * Copies settinginfo.db from the directory that holds DB_FILE_NAME (the parent path plus a
     * trailing slash) to getSaveDbPath(), shows exportOk or exportFailed, and returns the copy
     * result so the mail step can depend on it.
     */
    private boolean copyToDownDirSuccess() {
        //提取app数据目录下的数据文件
        if (StorageUtils.copyFileToDownloadDir(ExportActivity.this, getDatabasePath(StorageUtils.DB_FILE_NAME).getParent() + "/", StorageUtils.getSaveDbPath(), "settinginfo.db")) {
            ToastUtils.showShort(R.string.exportOk);
            return true;
        } else {
            ToastUtils.showShort(R.string.exportFailed);
            return false;
        }
    }

    private void sendEmail() {
        Uri uri;
        if (StorageUtils.isOldStorageLegacy()) {
            String storeDbPath = StorageUtils.getSaveDbPath() + "settinginfo.db";
            final File file = new File(storeDbPath);
            uri = FileProvider.getUriForFile(ExportActivity.this, LibraryApp.fileprovider, file);
        } else
            uri = StorageUtils.queryDBBackUri(this);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The single recipient is the configured mail address, and the CC list is empty.
        String[] Mails = new String[]{Settings.getInstance().getMailUrl()};
        String[] Ccs = new String[]{};
        intent.putExtra(Intent.EXTRA_EMAIL, Mails);
        intent.putExtra(Intent.EXTRA_CC, Ccs);
        String content = "Version " + Settings.getInstance().getVersionNo();
        content += "\r\n" + "\r\n";
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();
        content += "Current Time:";
        content += "\r\n";
        // Each %t conversion uses its own argument, so date is passed six times; the body ends
        // with a "   year-month-day hour:minute:second" stamp on the 24-hour clock.
        content += String.format(Locale.getDefault(), "   %tY-%tm-%td %tH:%tM:%tS",date, date, date, date, date, date);

        intent.putExtra(Intent.EXTRA_TEXT, content);
        String subject = getResources().getString(com.evvavio.library.R.string.library_export_mailSubject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // This flag lets the receiving mail app read the content URI in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/octet-stream");
        // This second setType call replaces the first, so the send targets any MIME type.
        intent.setType("*/*");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker usually returns null data, and then nothing is checked or imported.
        if (data == null) {
            return;
        }

        _uri =  data.getData();
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], _uri = [" + _uri + "]");

        if (_uri == null)
            ToastUtils.showShort(R.string.importDataError);

        if (requestCode == 1) {
            try {
                // Before Android 11, content URIs are judged by their display name and other
                // schemes by their raw path; from 11 on, the display name is always used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // A provider's URI path may be an opaque document id: its display name is read.
                    String path = ContentResolver.SCHEME_CONTENT.equals(_uri.getScheme()) ? getFileNameByUri(_uri) : _uri.getPath();
                    Log.d(TAG, "onActivityResult() called with: path = [" + path + "]");
                    // Only a name that is known and lacks "settinginfo" is rejected:
                    // "settinginfo(1).db" passes, "backup.db" is refused, and a null name passes.
                    if (path != null && !path.contains("settinginfo")) {
                        ToastUtils.showShort(R.string.importDataError);
                        return;
                    }
                } else {
                    String fileName = getFileNameByUri(_uri);
                    Log.d(TAG, "onActivityResult() called with: fileName = [" + fileName + "]");
                    if (fileName != null && !fileName.contains("settinginfo")) {
                        ToastUtils.showShort(R.string.importDataError);
                        return;
                    }
                }
                // After a successful copy, the dialog's callback ends the app, and isImportData
                // makes onStop end it as well if the user leaves some other way.
                if (StorageUtils.copyDbFileToAppDatabaseDir(this, _uri)) {
                    isImportData = true;
                    DialogImportMessage dialog = new DialogImportMessage(ExportActivity.this, new DialogImportMessage.OnCallBackListener() {
                        @Override
                        public void onCallBack() {
                            Settings.getInstance().getLibApp(ExportActivity.this).exit();
                        }
                    });
                    dialog.showDialog();
                } else
                    ToastUtils.showShort(R.string.import_error);
            } catch (Exception e) {
                // Any exception thrown while reading the name or copying the file ends here, as
                // the generic import_error message.
                ToastUtils.showShort(R.string.import_error);
            }
        }

    }

    /**
     * Reads DISPLAY_NAME from the first row of a query on the URI. If the cursor is null or empty,
     * it returns the current millisecond count as digits, which then fails the "settinginfo" name
     * check.
     */
    private String getFileNameByUri(Uri uri) {
        String fileName = System.currentTimeMillis() + "";
        // The try-with-resources block closes the cursor, and a null cursor is allowed.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // getColumnIndexOrThrow throws if the provider has no display-name column, and
                // onActivityResult's catch turns that into import_error.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                fileName = cursor.getString(columnIndex);
            }
        }
        return fileName;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once an import has succeeded, any stop of this screen, such as going to the background,
        // ends the app.
        if (isImportData) {
            Settings.getInstance().getLibApp(ExportActivity.this).exit();
        }
    }
}
