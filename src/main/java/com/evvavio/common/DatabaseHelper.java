/*
 * Stores the client's settings, DVR and camera lists, cloud and VCM accounts, saved live-view
 * layouts and balance entries in a local SQLite database, and moves them to and from the Settings
 * singleton and the VigilClientApp. The open-helper callbacks create any missing tables and
 * migrate older schemas step by step. They also leave two in-memory flags that readAllSettings
 * acts on later. Reads go through the getColumn helpers, which add a missing column to its table
 * instead of failing. readAllSettings fills the Settings DVR lists before it reads layouts,
 * because readNetInfoFromDB resolves layout cells against those lists and records in
 * _cloudDvrIndex each DVR a layout needs, which refreshLayoutDvr then walks.
 */
package com.evvavio.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.MLog;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.ViewGroups;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored value when it is lower. The highest step in onUpgrade is the "oldVersion < 13"
     * block, matching this number. The VigilClientApp constructor also publishes it to Settings.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "settinginfo.db";

    /**
     * These are returned by getColumnInt and getColumnLong as plain numbers rather than as type
     * codes. The result is 0 when a missing column could not be added and 1 when the ALTER that
     * added it succeeded.
     */
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INT = 1;

    private LibraryApp _libApp = null;
    private VigilClientApp _app = null;
    private Context _context = null;

    /**
     * This flag and the next are set only inside onUpgrade, which SQLiteOpenHelper runs during the
     * first getWritableDatabase call on this instance. They live only in memory, so they take
     * effect only if the same helper instance later runs readAllSettings.
     */
    private boolean _isOldVersion = false;
    private boolean _isOldThan12 = false;

    /**
     * Each entry has the form "cloudIndex,dvrIndex,flag", for example "1,0,0" for cloud slot 1,
     * DVR position 0, not VCM. readNetInfoFromDB adds entries and skips duplicates, and
     * refreshLayoutDvr reads them. Nothing in this class removes entries, so repeated reads only
     * grow the set.
     */
    private final Vector<String> _cloudDvrIndex = new Vector<>();
    public String TAG = "DatabaseHelper";

    /**
     * Leaves _libApp, _app and _context null. onCreate's posSettingInfo defaults, readSettings,
     * readAllSettings, refreshLayoutDvr and saveSettingInfo all need the VigilClientApp
     * constructor instead.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DatabaseHelper(VigilClientApp app) {
        // Both constructors pass the same name and version, so they open the same file and share
        // the same create and upgrade callbacks.
        super(app.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

        this._libApp = app.getLibraryApp();
        this._app = app;
        this._context = app.getApplicationContext();

        // These setters publish the file name, version and main table name to the Settings
        // singleton, so other code can open the same database through Settings.
        Settings.getInstance().setDbName(DATABASE_NAME);
        Settings.getInstance().setDbVersion(DATABASE_VERSION);
        Settings.getInstance().setTableName("settingInfo");

        // The push service address is set on Settings each time this constructor runs.
        Settings.getInstance().setPushUrl("http://pushservice.example");
    }

    /**
     * Each table is created only when isNotExistTable reports it missing, so this method can run
     * again on an existing database. The version 7 step of onUpgrade relies on that: it renames
     * some tables and calls this method to build fresh copies, while settingInfo, posSettingInfo
     * and dvrInfo, which already exist, are skipped. In that case no default rows are inserted
     * again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: ");
        // The default row is inserted only when the CREATE itself succeeded. The table therefore
        // holds a single row, which the later updates with a null where clause rewrite as a whole.
        if (isNotExistTable(db, "settingInfo")) {
            String sqlCreate = "CREATE TABLE settingInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                    ", layoutstring CHAR\n" +
                    ", hasRegisteredForPush CHAR\n" +
                    ", autoDisconnect3G INTEGER\n" +
                    ", autoDisconnectWIFI INTEGER\n" +
                    ", clearLayout CHAR\n" +
                    ", showLive CHAR\n" +
                    ", KeepAliveDate CHAR\n" +
                    ", showEagleEye CHAR\n" +
                    ", notSave CHAR\n" +
                    ", imagePath CHAR\n" +
                    ", mailUrl CHAR\n" +
                    ", delOldPush CHAR\n" +
                    ", vcmIndex INTEGER\n" +
                    ", vcmFirstVisiblePosition INTEGER\n" +
                    ", vcmTopY INTEGER\n" +
                    ", treeList BLOB\n" +
                    ", maxPresetNums INTEGER\n" +
                    ", imageQuality INTEGER\n" +
                    ", registrationId CHAR\n" +
                    ", isOpenDisturb CHAR\n" +
                    ", disturbStartTime CHAR\n" +
                    ", disturbEndTime CHAR\n" +
                    ", isPush CHAR" +
                    ");";

            if (execSQLItem(db, sqlCreate)) {
                // The image folder is placed under the public DCIM directory. The result of mkdirs
                // is not checked, so the path is stored even when the folder could not be created.
                String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/ExampleCam";
                File dirFile = new File(imagePath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // Columns not given here, such as vcmIndex, treeList and registrationId, start as
                // NULL. The readers turn a NULL into 0 through getInt, into a null blob that skips
                // the tree list, or into a null string.
                ContentValues values = new ContentValues();
                values.put("layoutstring", "2,4");
                values.put("autoDisconnect3G", 1);
                values.put("autoDisconnectWIFI", 4);
                values.put("clearLayout", "0");
                values.put("showLive", "0");
                values.put("isPush", "0");
                values.put("isOpenDisturb", "0");
                values.put("disturbStartTime", "");
                values.put("disturbEndTime", "");
                values.put("hasRegisteredForPush", "0");
                values.put("KeepAliveDate", "");
                values.put("showEagleEye", "1");
                values.put("notSave", "0");
                values.put("imagePath", imagePath);
                values.put("mailUrl", "");
                values.put("delOldPush", "0");
                values.put("maxPresetNums", 99);
                values.put("imageQuality", 70);
                db.insert("settingInfo", null, values);
            }
        }

        if (isNotExistTable(db, "posSettingInfo")) {
            String sqlCreate = "CREATE TABLE posSettingInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                    ", showPosInfoString CHAR\n" +
                    ", posInfoSeconds INTEGER\n" +
                    ", dwelltime INTEGER\n" +
                    ", numberOfLines INTEGER\n" +
                    ", columnWidth INTEGER\n" +
                    ", fontSize INTEGER\n" +
                    ", fontColor INTEGER\n" +
                    ", showHeader CHAR\n" +
                    ", showPos CHAR);";

            if (execSQLItem(db, sqlCreate)) {
                ContentValues values = new ContentValues();
                values.put("posInfoSeconds", 2);
                values.put("dwelltime", 300);
                values.put("numberOfLines", 10);
                values.put("columnWidth", 25);
                // getTextSize returns a float pixel size for a default TextView built on _context,
                // and the cast drops the fraction. For example, 37.5 is stored as 37.
                values.put("fontSize", (int) new TextView(_context).getTextSize());
                values.put("fontColor", Color.WHITE);
                values.put("showHeader", "1");
                values.put("showPos", "1");
                // This flag string is stored exactly as written, and readAllSettings hands it
                // unchanged to Settings.setPosShowOrHideFlag.
                values.put("showPosInfoString", "1;1;1;1;0;0;0;0;0;0;");
                db.insert("posSettingInfo", null, values);
            }
        }

        // No default rows are inserted here. The readers treat a row as belonging to a VCM when
        // its vcmPath is non-empty, and as a plain DVR when vcmPath is NULL or empty.
        if (isNotExistTable(db, "dvrInfo")) {
            execSQLItem(db,
                    "CREATE TABLE dvrInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                            ", name CHAR\n" +
                            ", timeDifference INTEGER\n" +
                            ", isVigilConnect CHAR\n" +
                            ", isPos CHAR\n" +
                            ", cloudIndex INTEGER\n" +
                            ", dvrIndex INTEGER\n" +
                            ", alias CHAR\n" +
                            ", ip CHAR\n" +
                            ", across_ip CHAR\n" +
                            ", external_ip CHAR\n" +
                            ", port CHAR\n" +
                            ", dataPort CHAR\n" +
                            ", livePort CHAR\n" +
                            ", playbackPort CHAR\n" +
                            ", cameraControlPort CHAR\n" +
                            ", smartSearchPort CHAR\n" +
                            ", isOpenDisturb CHAR\n" +
                            ", disturbStartTime CHAR\n" +
                            ", disturbEndTime CHAR\n" +
                            ", isPush CHAR\n" +
                            ", chatPort CHAR\n" +
                            ", dstMac CHAR\n" +
                            ", dstPort CHAR\n" +
                            ", userName CHAR\n" +
                            ", password CHAR\n" +
                            ", httpHeader CHAR\n" +
                            ", serial CHAR\n" +
                            ", siteName CHAR\n" +
                            ", guid CHAR\n" +
                            ", hasRegisteredForPush CHAR\n" +
                            ", vcmPath CHAR\n" +
                            ", isViewLive CHAR\n" +
                            ", isLoggedIn CHAR\n" +
                            ", isNeedLogin CHAR\n" +
                            ", isViewPlayback CHAR\n" +
                            ", isRelay CHAR\n" +
                            ", isPTZ CHAR\n" +
                            ", isPosLive CHAR\n" +
                            ", isAlarm CHAR\n" +
                            ", isAudioTalk CHAR\n" +
                            ", isAudioLive CHAR\n" +
                            ", isAudioPlayback CHAR\n" +
                            ", isAudioExport CHAR\n" +
                            ", serviceVersion CHAR\n" +
                            ", vigilVersion CHAR\n" +
                            ", serverType CHAR\n" +
                            ", isHttpOnly CHAR\n" +
                            ", isHttpsOnly CHAR\n" +
                            ", isSupportSmartSearch CHAR\n" +
                            ", SupportCR CHAR\n" +
                            ", isDio CHAR );");
        }

        // Camera rows are tied to their DVR only by matching cloudIndex, dvrIndex and the isVCM
        // flag ('1' or '0'). There is no foreign key, and readAllSettings and updateDvrList both
        // select and delete by those columns.
        if (isNotExistTable(db, "camera")) {
            execSQLItem(db,
                    "CREATE TABLE camera (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                            ", number CHAR\n" +
                            ", name CHAR\n" +
                            ", isVCM CHAR\n" +
                            ", dvrIndex INTEGER\n" +
                            ", cloudIndex INTEGER\n" +
                            ", isPTZ CHAR\n" +
                            ", isPos CHAR\n" +
                            ", isDio CHAR\n" +
                            ", isAudioTalk CHAR\n" +
                            ", heatmap CHAR\n" +
                            ", posMap CHAR\n" +
                            ", substream CHAR\n" +
                            ", rapaidstream CHAR);");
        }

        // cloudName and cloudPassword hold encrypted text, written by addNewCloud or converted by
        // Encrypt, while eMail is kept as given. Rows are read in _id order, which decides each
        // cloud's slot in the DVR groups.
        if (isNotExistTable(db, "cloudInfo")) {
            execSQLItem(db,
                    "CREATE TABLE cloudInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                            ", eMail CHAR" +
                            ", cloudName CHAR" +
                            ", cloudPassword CHAR);");
        }

        // userName, password, dvrUserName and dvrPassword are stored encrypted. updateVCMDVRInfo
        // matches rows against the stored encrypted userName and password.
        if (isNotExistTable(db, "vcmInfo")) {
            execSQLItem(db,
                    "CREATE TABLE vcmInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                            ", vcmName CHAR\n" +
                            ", ip CHAR\n" +
                            ", port INTEGER\n" +
                            ", userName CHAR\n" +
                            ", password CHAR\n" +
                            ", dvrUserName CHAR\n" +
                            ", dvrPassword CHAR\n" +
                            ", VCMGroup CHAR);");
        }

        // Each row is one cell of a live-view layout. viewGroupName is empty for the current
        // layout and holds the group name for a saved view group. indexKey is text but must parse
        // as an integer, because readNetInfoFromDB uses it as the map key.
        if (isNotExistTable(db, "liveViewNetInfo")) {
            execSQLItem(db,
                    "CREATE TABLE liveViewNetInfo" +
                            " (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                            ", viewGroupName CHAR\n" +
                            ", indexKey CHAR\n" +
                            ", isVCM CHAR\n" +
                            ", cloudIndex INTEGER\n" +
                            ", dvrIndex INTEGER\n" +
                            ", cameraId CHAR);");
        }

        if (isNotExistTable(db, "viewGroup")) {
            // viewGroupName is the primary key, so the table holds at most one layout per name.
            execSQLItem(db, "CREATE TABLE viewGroup (viewGroupName CHAR PRIMARY KEY, layoutString CHAR);");
        }

        // balanceVcmIndex stores the VCM index as text. addBalanceInfo and updateBalanceInfo write
        // it, and updateBalanceInfo deletes by it.
        if (isNotExistTable(db, "balanceInfo")) {
            execSQLItem(db,
                    "CREATE TABLE balanceInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                            ", balanceIP CHAR\n" +
                            ", balancePort CHAR\n" +
                            ", balanceVcmIndex CHAR);");
        }
    }

    /**
     * The steps are cumulative: every block whose bound is above oldVersion runs, in source order.
     * Upgrading from 9, for example, runs the blocks for 10, 11, 13 and then 12. Every statement
     * goes through execSQLItem, so an ALTER that fails because the column already exists is logged
     * and the next statement still runs. The begin here nests inside the transaction that
     * SQLiteOpenHelper already opens around onUpgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() called with: db = [" + db + "], oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");
        db.beginTransaction();
        // vcmInfo is created here without AUTOINCREMENT and without the VCMGroup column. The later
        // steps add columns to this older shape.
        if (oldVersion < 4) {
            execSQLItem(db, "ALTER TABLE settingInfo ADD isRefreshDvr CHAR");
            execSQLItem(db, "ALTER TABLE settingInfo ADD isEasyMode CHAR");
            execSQLItem(db, "ALTER TABLE settingInfo ADD vcmIndex INTEGER");
            execSQLItem(db, "ALTER TABLE settingInfo ADD treeList BLOB");
            execSQLItem(db, "ALTER TABLE settingInfo ADD vcmFirstVisiblePosition INTEGER");
            execSQLItem(db, "ALTER TABLE settingInfo ADD vcmTopY INTEGER");
            // The new columns get default values on the existing rows. Rows created afterwards by
            // onCreate never receive isRefreshDvr or isEasyMode, because the current schema does
            // not list them.
            execSQLItem(db, "UPDATE settingInfo SET isRefreshDvr = '1' ");
            execSQLItem(db, "UPDATE settingInfo SET isEasyMode = '1' ");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD vcmPath CHAR");
            execSQLItem(db, "UPDATE dvrInfo SET vcmPath = '' ");
            execSQLItem(db, "ALTER TABLE camera ADD isVCM CHAR");
            execSQLItem(db, "UPDATE camera SET isVCM = '0' ");
            execSQLItem(db, "ALTER TABLE liveViewNetInfo ADD isVCM CHAR");
            execSQLItem(db, "UPDATE liveViewNetInfo SET isVCM = '0' ");
            if (isNotExistTable(db, "vcmInfo")) {
                execSQLItem(db,
                        "CREATE TABLE vcmInfo (_id INTEGER PRIMARY KEY, vcmName CHAR, ip CHAR, port INTEGER, userName CHAR, password CHAR, dvrUserName CHAR, dvrPassword CHAR);");
            }
        }
        if (oldVersion < 5) {
            // When the version 4 step has just created vcmInfo with both dvr columns, these two
            // ALTERs fail on duplicate column names. execSQLItem absorbs those failures.
            execSQLItem(db, "ALTER TABLE vcmInfo ADD dvrUserName CHAR");
            execSQLItem(db, "ALTER TABLE vcmInfo ADD dvrPassword CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isViewLive CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isViewPlayback CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isRelay CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isPTZ CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isPosLive CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isAlarm CHAR");
            execSQLItem(db, "ALTER TABLE camera ADD isAudioTalk CHAR");
            execSQLItem(db, "ALTER TABLE liveViewNetInfo ADD isAudioTalk CHAR");
            // alarmInfo is dropped only when it exists. If the existence check throws, the table
            // counts as missing and the DROP is skipped.
            if (!isNotExistTable(db, "alarmInfo")) {
                execSQLItem(db, "DROP TABLE alarmInfo;");
            }
        }
        if (oldVersion < 6) {
            execSQLItem(db, "ALTER TABLE dvrInfo ADD serviceVersion CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD vigilVersion CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD serverType CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isHttpOnly CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isHttpsOnly CHAR");
        }
        if (oldVersion < 7) {
            execSQLItem(db, "UPDATE settingInfo SET layoutstring = '2,4';");
            // dvrIndex is seeded from the older dvrID column, so existing DVR rows keep their
            // numbering under the new name.
            execSQLItem(db, "ALTER TABLE dvrInfo ADD dvrIndex INTEGER");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isLoggedIn CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isDio CHAR");
            execSQLItem(db, "UPDATE dvrInfo SET dvrIndex = dvrID;");
            execSQLItem(db, "UPDATE dvrInfo SET isDio = '0';");
            // Read later by readAllSettings, which marks every DVR that has cameras as logged in
            // and writes that back through CommonDatabase.
            _isOldVersion = true;
            // These two statements shift stored cell numbers down by 49 only where the result
            // stays non-negative. For example, 52 becomes 3 and stays there. 10 becomes -39, which
            // starts with '-', so the second statement restores it to 10. 49 becomes 0 and is
            // kept.
            execSQLItem(db, "UPDATE liveViewNetInfo SET indexKey = indexKey - 49;");
            execSQLItem(db, "UPDATE liveViewNetInfo SET indexKey = indexKey + 49 WHERE substr(indexKey, 1, 1) = '-';");
            // The five tables are renamed so that onCreate can build current-schema copies under
            // the old names. The INSERT ... SELECT statements below then copy the data across, and
            // each old table is dropped after its copy.
            execSQLItem(db, "ALTER TABLE liveViewNetInfo RENAME TO OldLiveViewNetInfo;");
            execSQLItem(db, "ALTER TABLE cloudInfo RENAME TO OldCloudInfo;");
            execSQLItem(db, "ALTER TABLE vcmInfo RENAME TO OldVCMInfo;");
            execSQLItem(db, "ALTER TABLE camera RENAME TO OldCamera;");
            execSQLItem(db, "ALTER TABLE viewGroup RENAME TO OldViewGroup;");

            onCreate(db);

            // Old columns are mapped onto new ones: name becomes eMail and company becomes
            // cloudName. Values are copied as they are. Since any oldVersion below 7 is also below
            // 12, _isOldThan12 is set and readAllSettings encrypts them later.
            execSQLItem(db,
                    "INSERT INTO cloudInfo(eMail\n" +
                            ", cloudName\n" +
                            ", cloudPassword) \n" +
                            "  SELECT \n" +
                            "  name\n" +
                            ", company\n" +
                            ", cloudPassword FROM OldCloudInfo;");
            execSQLItem(db, "DROP TABLE OldCloudInfo;");
            execSQLItem(db,
                    "INSERT INTO vcmInfo(  vcmName\n" +
                            ", ip\n" +
                            ", port\n" +
                            ", userName\n" +
                            ", password\n" +
                            ", dvrUserName\n" +
                            ", dvrPassword) \n" +
                            "  SELECT \n" +
                            "  vcmName\n" +
                            ", ip\n" +
                            ", port\n" +
                            ", userName\n" +
                            ", password\n" +
                            ", dvrUserName\n" +
                            ", dvrPassword FROM OldVCMInfo;");
            execSQLItem(db, "DROP TABLE OldVCMInfo;");
            // Only cells with non-negative cloudIndex and dvrIndex are copied, so cells pointing
            // to no DVR are dropped with the old table.
            execSQLItem(db,
                    "INSERT INTO liveViewNetInfo(  viewGroupName\n" +
                            ", indexKey\n" +
                            ", isVCM\n" +
                            ", cloudIndex\n" +
                            ", dvrIndex\n" +
                            ", cameraId)  SELECT \n" +
                            "  viewGroupName\n" +
                            ", indexKey\n" +
                            ", isVCM\n" +
                            ", cloudIndex\n" +
                            ", dvrIndex\n" +
                            ", cameraId FROM OldLiveViewNetInfo WHERE cloudIndex >= 0 AND dvrIndex >= 0 ;");
            execSQLItem(db, "DROP TABLE OldLiveViewNetInfo;");
            // Three columns are renamed during the copy: dvrID becomes dvrIndex, ptz becomes isPTZ
            // and pos becomes isPos. The rest are copied under the same names.
            execSQLItem(db,
                    "INSERT INTO camera(  number\n" +
                            ", name\n" +
                            ", isVCM\n" +
                            ", dvrIndex\n" +
                            ", cloudIndex\n" +
                            ", isPTZ\n" +
                            ", isPos\n" +
                            ", isDio\n" +
                            ", isAudioTalk\n" +
                            ", heatmap\n" +
                            ", posMap\n" +
                            ", substream\n" +
                            ", rapaidstream) \n" +
                            "  SELECT \n" +
                            "  number\n" +
                            ", name\n" +
                            ", isVCM\n" +
                            ", dvrID\n" +
                            ", cloudIndex\n" +
                            ", ptz\n" +
                            ", pos\n" +
                            ", isDio\n" +
                            ", isAudioTalk\n" +
                            ", heatmap\n" +
                            ", posMap\n" +
                            ", substream\n" +
                            ", rapaidstream FROM OldCamera;");
            execSQLItem(db, "DROP TABLE OldCamera;");
            execSQLItem(db, "INSERT INTO viewGroup(viewGroupName, layoutString) SELECT viewGroupName, layoutstring FROM OldViewGroup;");
            // After the copy, every saved view group is reset to the same default layout string
            // that onCreate uses for settingInfo.
            execSQLItem(db, "UPDATE viewGroup SET layoutString = '2,4';");
            execSQLItem(db, "DROP TABLE OldViewGroup;");
        }
        if (oldVersion < 8) {
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isAudioTalk CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isAudioLive CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isAudioPlayback CHAR");
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isAudioExport CHAR");

            execSQLItem(db, "ALTER TABLE settingInfo ADD isOpenDisturb CHAR");
            execSQLItem(db, "ALTER TABLE settingInfo ADD disturbStartTime CHAR");
            execSQLItem(db, "ALTER TABLE settingInfo ADD disturbEndTime CHAR");
            // SQLiteDatabase.update throws SQLException on failure instead of returning an error
            // code. This try keeps a failed update from leaving onUpgrade before the version is
            // set.
            try {
                ContentValues updateValues = new ContentValues();
                updateValues.put("isOpenDisturb", "0");
                updateValues.put("disturbStartTime", "");
                updateValues.put("disturbEndTime", "");
                db.update("settingInfo", updateValues, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 9) {
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isSupportSmartSearch CHAR");
            // Existing DVR rows start without smart search. New rows get their value from whoever
            // inserts them.
            execSQLItem(db, "UPDATE dvrInfo SET isSupportSmartSearch = '0'");
        }
        if (oldVersion < 10) {
            execSQLItem(db, "ALTER TABLE dvrInfo ADD isNeedLogin CHAR");
        }
        if (oldVersion < 11) {
            // Existing VCM rows get an empty group name rather than NULL, so readers receive ""
            // for them.
            execSQLItem(db, "ALTER TABLE vcmInfo ADD VCMGroup CHAR");
            execSQLItem(db, "UPDATE vcmInfo SET VCMGroup = ''");
        }
        // This block sits before the "< 12" block, which only sets a flag, so the order has no
        // effect on the schema. Upgrading from 12 runs only this block.
        if (oldVersion < 13) {
            Log.i("apkupdate", "already update");
            // The UPDATE runs only when the ALTER succeeded. If SupportCR already exists, its
            // values are kept rather than reset to '0'.
            if (execSQLItem(db, "ALTER TABLE dvrInfo ADD SupportCR CHAR")) {
                execSQLItem(db, "UPDATE dvrInfo SET SupportCR = '0'");
            }
            // balanceInfo may already exist here, because the version 7 step calls onCreate, which
            // creates it.
            if (isNotExistTable(db, "balanceInfo")) {
                String sqlCreate = "CREATE TABLE balanceInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                        ", balanceIP CHAR\n" +
                        ", balancePort CHAR\n" +
                        ", balanceVcmIndex CHAR);";
                execSQLItem(db, sqlCreate);
            }
        }
        if (oldVersion < 12) {
            // Read later by readAllSettings, which runs Encrypt() over the stored credentials
            // before they are read back through Decrypt.
            _isOldThan12 = true;
        }
        // The version is stored inside the same transaction, so it counts only if the steps before
        // it committed.
        db.setVersion(newVersion);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The table is counted in sqlite_master, and the method returns the opposite of "found". If
     * the query throws, result stays false and the table is reported missing. The name is
     * concatenated into the SQL; every caller here passes a literal table name.
     */
    private boolean isNotExistTable(SQLiteDatabase db, String tableName) {
        boolean result = false;
        try {
            Cursor cursor = db.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='" + tableName.trim() + "' ", null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception ex) {
        }
        return !result;
    }

    /**
     * Only SQLException is caught and turned into false. Any other exception from execSQL reaches
     * the caller.
     */
    private boolean execSQLItem(SQLiteDatabase db, String sqlString) {
        boolean result = true;
        try {
            db.execSQL(sqlString);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * There are three outcomes. A present, non-NULL column returns its text. A present column
     * holding NULL returns null, because getString returns null for NULL. A missing column is
     * added as CHAR and "" is returned. As a result, a check like "1".equals is false in both the
     * NULL and missing cases, while a check like !"0".equals is true in both.
     */
    private String getColumnString(SQLiteDatabase db, Cursor cursor, String tableName, String columnName) {
        String result = "";
        int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            result = cursor.getString(index);
        } else {
            boolean bResult = execSQLItem(db, String.format("ALTER TABLE %s ADD %s CHAR", tableName, columnName));
            Log.i("DataBase", "getColumnString execSQLItem result = " + bResult);
            Log.i("DataBase", "getColumnString execSQLItem Sql String = " + String.format("ALTER TABLE %s ADD %s CHAR", tableName, columnName));
        }
        return result;
    }

    /**
     * A present column returns getInt, which is 0 for NULL. For a missing column, the cursor keeps
     * the column set it had when the query ran. So on the first row of a loop the ALTER succeeds
     * and 1 is returned, while on the following rows the same ALTER fails on a duplicate name and
     * 0 is returned.
     */
    private int getColumnInt(SQLiteDatabase db, Cursor cursor, String tableName, String columnName) {
        int result = TYPE_STRING;
        int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            result = cursor.getInt(index);
        } else {
            if (execSQLItem(db, String.format("ALTER TABLE %s ADD %s INTEGER", tableName, columnName))) {
                result = TYPE_INT;
            }
        }
        return result;
    }

    /**
     * This follows the same rules as getColumnInt but reads a long. The only column read this way
     * is timeDifference in dvrInfo.
     */
    private long getColumnLong(SQLiteDatabase db, Cursor cursor, String tableName, String columnName) {
        long result =TYPE_STRING;
        int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            result = cursor.getLong(index);
        } else {
            if (execSQLItem(db, String.format("ALTER TABLE %s ADD %s INTEGER", tableName, columnName))) {
                result = TYPE_INT;
            }
        }
        return result;
    }


    /**
     * A missing column is added as BLOB and an empty array is returned. A NULL value returns null
     * from getBlob. The callers skip the tree list on null and try to deserialize an empty array.
     */
    private byte[] getColumnBlob(SQLiteDatabase db, Cursor cursor, String tableName, String columnName) {
        byte[] result = {};
        int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            result = cursor.getBlob(index);
        } else {
            execSQLItem(db, String.format("ALTER TABLE %s ADD %s BLOB", tableName, columnName));
        }
        return result;
    }

    /**
     * readAllSettings must run first, because it fills _cloudDvrIndex, which refreshLayoutDvr
     * reads.
     */
    public void readSettingInfo(Context context) {
        Log.d(TAG, "readSettingInfo: ");
        readAllSettings();

        // When context is null, refreshLayoutDvr still updates the refreshing count but asks for
        // no DVR refresh.
        refreshLayoutDvr(context);
    }

    /**
     * Loads only the settingInfo row. Unlike readAllSettings, it neither runs Encrypt nor
     * rebuilds the DVR, camera or view group lists.
     */
    public void readSettings() {
        Log.d(TAG, "readSettings: ");
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM settingInfo", null);
            // Only the first settingInfo row is read, since the table is kept to a single row.
            if (cursor.moveToNext()) {
                Settings.getInstance().setCurrentLayout(getColumnString(db, cursor, "settingInfo", "layoutstring"));
                Settings.getInstance().setDisconnectIndex3G(getColumnInt(db, cursor, "settingInfo", "autoDisconnect3G"));
                Settings.getInstance().setDisconnectIndexWIFI(getColumnInt(db, cursor, "settingInfo", "autoDisconnectWIFI"));
                Settings.getInstance().setClearLayout("1".equals(getColumnString(db, cursor, "settingInfo", "clearLayout")));
                Settings.getInstance().setShowLive("1".equals(getColumnString(db, cursor, "settingInfo", "showLive")));
                Settings.getInstance().setIsOpenDisturb("1".equals(getColumnString(db, cursor, "settingInfo", "isOpenDisturb")));
                Settings.getInstance().setDisturbStartTime(getColumnString(db, cursor, "settingInfo", "disturbStartTime"));
                Settings.getInstance().setDisturbEndTime(getColumnString(db, cursor, "settingInfo", "disturbEndTime"));
                Settings.getInstance().setHasRegisteredForPush("1".equals(getColumnString(db, cursor, "settingInfo", "hasRegisteredForPush")));

                _app.setVcmIndex(getColumnInt(db, cursor, "settingInfo", "vcmIndex"));
                _app.setVcmFirstVisiblePosition(getColumnInt(db, cursor, "settingInfo", "vcmFirstVisiblePosition"));
                _app.setVcmTopY(getColumnInt(db, cursor, "settingInfo", "vcmTopY"));
                // An empty array passes the null check, but the ObjectInputStream constructor
                // throws on an empty stream. The catch then leaves the tree list null. This is the
                // case after saveSettingInfo stores an empty blob.
                byte[] treeListVCM = getColumnBlob(db, cursor, "settingInfo", "treeList");
                if (treeListVCM != null) {
                    ArrayList<Object> treeList;
                    ByteArrayInputStream bais = new ByteArrayInputStream(treeListVCM);
                    // The list is cleared before deserializing, so a failed read leaves null
                    // rather than a tree list from an earlier load.
                    _app.setVCMTreeList(null);
                    ObjectInputStream ois;
                    try {
                        ois = new ObjectInputStream(bais);
                        treeList = (ArrayList<Object>) (ois.readObject());
                        _app.setVCMTreeList((ArrayList) treeList);
                    } catch (Exception ex) {
                    }
                }

                Settings.getInstance().setShowEagleEye("1".equals(getColumnString(db, cursor, "settingInfo", "showEagleEye")));
                Settings.getInstance().setNotSave("1".equals(getColumnString(db, cursor, "settingInfo", "notSave")));
                Settings.getInstance().setImagePath(getColumnString(db, cursor, "settingInfo", "imagePath"));
                Settings.getInstance().setMailUrl(getColumnString(db, cursor, "settingInfo", "mailUrl"));
                Settings.getInstance().setKeepAliveDate(getColumnString(db, cursor, "settingInfo", "KeepAliveDate"));
                _app.setHasDelOldPush("1".equals(getColumnString(db, cursor, "settingInfo", "delOldPush")));

                Settings.getInstance().setMaxPresetNum(getColumnInt(db, cursor, "settingInfo", "maxPresetNums"));
                Settings.getInstance().setImageQuality(getColumnInt(db, cursor, "settingInfo", "imageQuality"));
            }
            // The cursor and database are closed here on success and again in finally, which also
            // covers the exception path.
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Runs over dvrInfo, cloudInfo and vcmInfo and rewrites each credential column with its
     * encrypted form. A failure on one row is logged and the loop continues with the next row. The
     * database is left open because readAllSettings keeps using it.
     */
    private void Encrypt() {
        SQLiteDatabase db = getWritableDatabase();
        {
            // Each table gets its own cursor, and every row is updated by its _id while the cursor
            // is open. Running this twice would encrypt already-encrypted values again.
            // readAllSettings clears _isOldThan12 right after the call, so it runs once per
            // upgrade.
            Cursor cur = db.rawQuery("SELECT _id, userName, password FROM dvrInfo ORDER BY _id", null);
            while (cur.moveToNext()) {
                // _id is always present, so getColumnInt returns the real key here and never
                // reaches its ALTER path.
                int id = getColumnInt(db, cur, "dvrInfo", "_id");
                String userName = getColumnString(db, cur, "dvrInfo", "userName");
                String password = getColumnString(db, cur, "dvrInfo", "password");
                try {
                    ContentValues values = new ContentValues();
                    values.put("userName", Encryption.Encrypt(userName));
                    values.put("password", Encryption.Encrypt(password));
                    db.update("dvrInfo", values, "_id = ?", new String[]{"" + id});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cur.close();
        }

        {
            Cursor cur = db.rawQuery("SELECT _id, cloudName, cloudPassword FROM cloudInfo ORDER BY _id", null);
            while (cur.moveToNext()) {
                int id = getColumnInt(db, cur, "cloudInfo", "_id");
                String cloudName = getColumnString(db, cur, "cloudInfo", "cloudName");
                String cloudPassword = getColumnString(db, cur, "cloudInfo", "cloudPassword");
                try {
                    ContentValues values = new ContentValues();
                    values.put("cloudName", Encryption.Encrypt(cloudName));
                    values.put("cloudPassword", Encryption.Encrypt(cloudPassword));
                    db.update("cloudInfo", values, "_id = ?", new String[]{"" + id});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cur.close();
        }

        {
            Cursor cur = db.rawQuery("SELECT _id, userName, password, dvrUserName, dvrPassword FROM vcmInfo ORDER BY _id", null);
            while (cur.moveToNext()) {
                int id = getColumnInt(db, cur, "vcmInfo", "_id");
                String userName = getColumnString(db, cur, "vcmInfo", "userName");
                String password = getColumnString(db, cur, "vcmInfo", "password");
                String dvrUserName = getColumnString(db, cur, "vcmInfo", "dvrUserName");
                String dvrPassword = getColumnString(db, cur, "vcmInfo", "dvrPassword");
                try {
                    ContentValues values = new ContentValues();
                    values.put("userName", Encryption.Encrypt(userName));
                    values.put("password", Encryption.Encrypt(password));
                    values.put("dvrUserName", Encryption.Encrypt(dvrUserName));
                    values.put("dvrPassword", Encryption.Encrypt(dvrPassword));
                    db.update("vcmInfo", values, "_id = ?", new String[]{"" + id});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cur.close();
        }
    }

    /**
     * Builds a VigilDvr from every dvrInfo row whose serial equals the argument, using the same
     * field mapping as readAllSettings but without cameras. It prefers the first match that
     * supports CR.
     */
    public VigilDvr readSerialDvrFromDb(String serial) {
        Log.d(TAG, "readSerialDvrFromDb: ");
        List<VigilDvr> vigilDvrs = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The serial is bound as a parameter, so it is matched as a value and not spliced into
            // the SQL.
            cursor = db.rawQuery("SELECT * FROM dvrInfo where serial=?", new String[]{serial});
            while (cursor.moveToNext()) {
                boolean isVcm;
                if (getColumnString(db, cursor, "dvrInfo", "vcmPath") != null && !getColumnString(db, cursor, "dvrInfo", "vcmPath").isEmpty()) {
                    isVcm = true;
                } else {
                    isVcm = false;
                }
                int cloudIndex = getColumnInt(db, cursor, "dvrInfo", "cloudIndex");
                VigilDvr vigilDvr = new VigilDvr();
                vigilDvr.setCloudIndex(getColumnInt(db, cursor, "dvrInfo", "cloudIndex"));
                vigilDvr.setDvrIndex(getColumnInt(db, cursor, "dvrInfo", "dvrIndex"));
                vigilDvr.setAlias(getColumnString(db, cursor, "dvrInfo", "alias"));
                vigilDvr.setDvrName(getColumnString(db, cursor, "dvrInfo", "name"));
                vigilDvr.setTraversalIp(getColumnString(db, cursor, "dvrInfo", "across_ip"));
                vigilDvr.setExternalIp(getColumnString(db, cursor, "dvrInfo", "external_ip"));
                vigilDvr.setIP(getColumnString(db, cursor, "dvrInfo", "ip"));
                vigilDvr.setPort(getColumnString(db, cursor, "dvrInfo", "port"));
                vigilDvr.setDataPort(getColumnString(db, cursor, "dvrInfo", "dataPort"));
                vigilDvr.setLivePort(getColumnString(db, cursor, "dvrInfo", "livePort"));
                vigilDvr.setPlaybackPort(getColumnString(db, cursor, "dvrInfo", "playbackPort"));
                vigilDvr.setCameraControlPort(getColumnString(db, cursor, "dvrInfo", "cameraControlPort"));
                vigilDvr.setSmartSearchPort(getColumnString(db, cursor, "dvrInfo", "smartSearchPort"));
                vigilDvr.setChatPort(getColumnString(db, cursor, "dvrInfo", "chatPort"));
                vigilDvr.setDstMac(getColumnString(db, cursor, "dvrInfo", "dstMac"));
                vigilDvr.setDstPort(getColumnString(db, cursor, "dvrInfo", "dstPort"));
                vigilDvr.setUserName(Encryption.Decrypt(getColumnString(db, cursor, "dvrInfo", "userName")));
                vigilDvr.setPassword(Encryption.Decrypt(getColumnString(db, cursor, "dvrInfo", "password")));
                vigilDvr.setHttpHeader(getColumnString(db, cursor, "dvrInfo", "httpHeader"));
                vigilDvr.setSerial(getColumnString(db, cursor, "dvrInfo", "serial"));
                vigilDvr.setSiteName(getColumnString(db, cursor, "dvrInfo", "siteName"));
                vigilDvr.setGuid(getColumnString(db, cursor, "dvrInfo", "guid"));
                vigilDvr.setRegisteredForPush("1".equals(getColumnString(db, cursor, "dvrInfo", "hasRegisteredForPush")));
                vigilDvr.setIsPush("1".equals(getColumnString(db, cursor, "dvrInfo", "isPush")));
                vigilDvr.setIsVigilConnect("1".equals(getColumnString(db, cursor, "dvrInfo", "isVigilConnect")));
                vigilDvr.setIsPos("1".equals(getColumnString(db, cursor, "dvrInfo", "isPos")));
                vigilDvr.setTimeDifference(getColumnLong(db, cursor, "dvrInfo", "timeDifference"));
                vigilDvr.setVcmPath(getColumnString(db, cursor, "dvrInfo", "vcmPath"));
                vigilDvr.setIsLoggedIn("1".equals(getColumnString(db, cursor, "dvrInfo", "isLoggedIn")));
                vigilDvr.setIsNeedLogin("1".equals(getColumnString(db, cursor, "dvrInfo", "isNeedLogin")));

                // The permission flags use !"0".equals, so a NULL or missing column counts as
                // permitted. The other flags use "1".equals, so NULL or missing counts as off.
                vigilDvr.setIsPermissionViewLive(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isViewLive")));
                vigilDvr.setIsPermissionViewPlayback(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isViewPlayback")));
                vigilDvr.setIsPermissionRelay(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isRelay")));
                vigilDvr.setIsPermissionPTZ(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isPTZ")));
                vigilDvr.setIsPermissionPosLive(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isPosLive")));
                vigilDvr.setIsPermissionAlarm(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAlarm")));
                vigilDvr.setIsPermissionAudioTalk(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioTalk")));
                vigilDvr.setIsPermissionAudioLive(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioLive")));
                vigilDvr.setIsPermissionAudioPlayback(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioPlayback")));
                vigilDvr.setIsPermissionAudioExport(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioExport")));
                vigilDvr.setIsHttpOnly("1".equals(getColumnString(db, cursor, "dvrInfo", "isHttpOnly")));
                vigilDvr.setIsHttpsOnly("1".equals(getColumnString(db, cursor, "dvrInfo", "isHttpsOnly")));
                vigilDvr.setServiceVersion(getColumnString(db, cursor, "dvrInfo", "serviceVersion"));
                vigilDvr.setVigilVersion(getColumnString(db, cursor, "dvrInfo", "vigilVersion"));
                vigilDvr.setServerType(getColumnString(db, cursor, "dvrInfo", "serverType"));

                vigilDvr.setIsDio("1".equals(getColumnString(db, cursor, "dvrInfo", "isDio")));
                vigilDvr.setSupportSmartSearch("1".equals(getColumnString(db, cursor, "dvrInfo", "isSupportSmartSearch")));
                vigilDvr.setCRSupport("1".equals(getColumnString(db, cursor, "dvrInfo", "SupportCR")));

                vigilDvrs.add(vigilDvr);
                Log.d(TAG, "readSerialDvrFromDb: vigilDvrs->" + vigilDvrs);
            }
            // The database is closed before the selection below, which works only on the in-memory
            // list.
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // The first DVR flagged SupportCR = '1' in result order wins, and otherwise the first row
        // is returned. The caller must pass a serial with at least one row, because with no rows
        // get(0) throws IndexOutOfBoundsException, and no catch here covers it.
        for (VigilDvr dvr : vigilDvrs) {
            if (dvr.isCRSupport()) {
                return dvr;
            }
        }
        return vigilDvrs.get(0);
    }

    /**
     * Rebuilds the Settings and app state from the database in a fixed order: optional credential
     * encryption, then the settingInfo row, clouds, VCMs, DVRs with their cameras, the current
     * layout, saved view groups, POS settings, and finally the login marking that follows a
     * version 7 upgrade. The DVR lists must be complete before any layout is read, because layout
     * cells are resolved against them. Any exception stops the rest, leaving the lists cleared or
     * partly filled.
     */
    public void readAllSettings() {
        Log.d(TAG, "readAllSettings: ");
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            // Encryption runs before any credential is read, so the Decrypt calls below always see
            // encrypted text even right after an upgrade from below 12.
            if (_isOldThan12) {
                Encrypt();
                _isOldThan12 = false;
            }

            // The settingInfo row is mapped onto Settings and the app exactly as in readSettings.
            cursor = db.rawQuery("SELECT * FROM settingInfo", null);
            if (cursor.moveToNext()) {
                Settings.getInstance().setCurrentLayout(getColumnString(db, cursor, "settingInfo", "layoutstring"));
                Settings.getInstance().setDisconnectIndex3G(getColumnInt(db, cursor, "settingInfo", "autoDisconnect3G"));
                Settings.getInstance().setDisconnectIndexWIFI(getColumnInt(db, cursor, "settingInfo", "autoDisconnectWIFI"));
                Settings.getInstance().setClearLayout("1".equals(getColumnString(db, cursor, "settingInfo", "clearLayout")));
                Settings.getInstance().setShowLive("1".equals(getColumnString(db, cursor, "settingInfo", "showLive")));
                Settings.getInstance().setIsOpenDisturb("1".equals(getColumnString(db, cursor, "settingInfo", "isOpenDisturb")));
                Settings.getInstance().setDisturbStartTime(getColumnString(db, cursor, "settingInfo", "disturbStartTime"));
                Settings.getInstance().setDisturbEndTime(getColumnString(db, cursor, "settingInfo", "disturbEndTime"));
                Settings.getInstance().setHasRegisteredForPush("1".equals(getColumnString(db, cursor, "settingInfo", "hasRegisteredForPush")));

                _app.setVcmIndex(getColumnInt(db, cursor, "settingInfo", "vcmIndex"));
                _app.setVcmFirstVisiblePosition(getColumnInt(db, cursor, "settingInfo", "vcmFirstVisiblePosition"));
                _app.setVcmTopY(getColumnInt(db, cursor, "settingInfo", "vcmTopY"));
                byte[] treeListVCM = getColumnBlob(db, cursor, "settingInfo", "treeList");
                if (treeListVCM != null) {
                    ArrayList<Object> treeList;
                    ByteArrayInputStream bais = new ByteArrayInputStream(treeListVCM);
                    _app.setVCMTreeList(null);
                    ObjectInputStream ois;
                    try {
                        ois = new ObjectInputStream(bais);
                        treeList = (ArrayList<Object>) (ois.readObject());
                        _app.setVCMTreeList((ArrayList) treeList);
                    } catch (Exception ex) {
                    }
                }

                Settings.getInstance().setShowEagleEye("1".equals(getColumnString(db, cursor, "settingInfo", "showEagleEye")));
                Settings.getInstance().setNotSave("1".equals(getColumnString(db, cursor, "settingInfo", "notSave")));
                Settings.getInstance().setImagePath(getColumnString(db, cursor, "settingInfo", "imagePath"));
                Settings.getInstance().setMailUrl(getColumnString(db, cursor, "settingInfo", "mailUrl"));
                Settings.getInstance().setKeepAliveDate(getColumnString(db, cursor, "settingInfo", "KeepAliveDate"));
                _app.setHasDelOldPush("1".equals(getColumnString(db, cursor, "settingInfo", "delOldPush")));

                Settings.getInstance().setMaxPresetNum(getColumnInt(db, cursor, "settingInfo", "maxPresetNums"));
                Settings.getInstance().setImageQuality(getColumnInt(db, cursor, "settingInfo", "imageQuality"));
            }

            cursor.close();

            // All four collections are emptied before rebuilding, so a second call replaces the
            // old contents instead of appending to them.
            Settings.getInstance().getDvrGroup(false).clear();
            Settings.getInstance().getDvrGroup(true).clear();
            Settings.getInstance().getVigilCloud().clear();
            Settings.getInstance().getVCMGroup().clear();

            // One list is added before the cloud rows, so the non-VCM group gets one list more
            // than there are clouds. With two cloudInfo rows it holds three lists, at indexes 0, 1
            // and 2, and cloud rows map to 1 and 2 in _id order.
            Settings.getInstance().getDvrGroup(false).add(new ArrayList<>());
            cursor = db.rawQuery("SELECT * FROM cloudInfo ORDER BY _id", null);
            while (cursor.moveToNext()) {
                VigilCloud vigilCloud = new VigilCloud();
                vigilCloud.setEmail(getColumnString(db, cursor, "cloudInfo", "eMail"));
                vigilCloud.setCloudName(Encryption.Decrypt(getColumnString(db, cursor, "cloudInfo", "cloudName")));
                vigilCloud.setPassword(Encryption.Decrypt(getColumnString(db, cursor, "cloudInfo", "cloudPassword")));
                Settings.getInstance().getVigilCloud().add(vigilCloud);
                Settings.getInstance().getDvrGroup(false).add(new ArrayList<>());
            }
            Log.d(TAG, "readAllSettings:cloud info  -> " + Settings.getInstance().getDvrGroup(false));
            cursor.close();

            // Each vcmInfo row adds one VCMGroup and one empty DVR list in the VCM group, so VCM
            // slot i and DVR list i line up in _id order.
            cursor = db.rawQuery("SELECT * FROM vcmInfo ORDER BY _id", null);
            while (cursor.moveToNext()) {
                VCMGroup vcmgroup = new VCMGroup();
                vcmgroup.setName(getColumnString(db, cursor, "vcmInfo", "vcmName"));
                vcmgroup.setIP(getColumnString(db, cursor, "vcmInfo", "ip"));
                vcmgroup.setPort(getColumnInt(db, cursor, "vcmInfo", "port"));
                vcmgroup.setUserName(Encryption.Decrypt(getColumnString(db, cursor, "vcmInfo", "userName")));
                vcmgroup.setPassword(Encryption.Decrypt(getColumnString(db, cursor, "vcmInfo", "password")));
                vcmgroup.setDvrUserName(Encryption.Decrypt(getColumnString(db, cursor, "vcmInfo", "dvrUserName")));
                vcmgroup.setDvrPassword(Encryption.Decrypt(getColumnString(db, cursor, "vcmInfo", "dvrPassword")));
                vcmgroup.setVcmGroup(getColumnString(db, cursor, "vcmInfo", "VCMGroup"));
                Settings.getInstance().getVCMGroup().add(vcmgroup);
                Settings.getInstance().getDvrGroup(true).add(new ArrayList<>());
            }
            Log.d(TAG, "readAllSettings: VCM info -> " + Settings.getInstance().getVCMGroup());
            cursor.close();

            // Rows arrive sorted by cloudIndex and then dvrIndex, and each is appended to its
            // list. A DVR's position in the list therefore follows that sort order, not the stored
            // dvrIndex value; when dvrIndex values are 0, 2 and 5, positions are 0, 1 and 2.
            cursor = db.rawQuery("SELECT * FROM dvrInfo ORDER BY cloudIndex, dvrIndex", null);
            while (cursor.moveToNext()) {
                boolean isVcm = false;
                // A non-empty vcmPath makes this a VCM entry. That decides which list it joins and
                // which camera rows belong to it.
                if (getColumnString(db, cursor, "dvrInfo", "vcmPath") != null && !getColumnString(db, cursor, "dvrInfo", "vcmPath").isEmpty()) {
                    isVcm = true;
                }
                int cloudIndex = getColumnInt(db, cursor, "dvrInfo", "cloudIndex");
                VigilDvr vigilDvr = new VigilDvr();
                vigilDvr.setCloudIndex(getColumnInt(db, cursor, "dvrInfo", "cloudIndex"));
                vigilDvr.setDvrIndex(getColumnInt(db, cursor, "dvrInfo", "dvrIndex"));
                vigilDvr.setAlias(getColumnString(db, cursor, "dvrInfo", "alias"));
                vigilDvr.setDvrName(getColumnString(db, cursor, "dvrInfo", "name"));
                vigilDvr.setTraversalIp(getColumnString(db, cursor, "dvrInfo", "across_ip"));
                vigilDvr.setExternalIp(getColumnString(db, cursor, "dvrInfo", "external_ip"));
                vigilDvr.setIP(getColumnString(db, cursor, "dvrInfo", "ip"));
                vigilDvr.setPort(getColumnString(db, cursor, "dvrInfo", "port"));
                vigilDvr.setDataPort(getColumnString(db, cursor, "dvrInfo", "dataPort"));
                vigilDvr.setLivePort(getColumnString(db, cursor, "dvrInfo", "livePort"));
                vigilDvr.setPlaybackPort(getColumnString(db, cursor, "dvrInfo", "playbackPort"));
                vigilDvr.setCameraControlPort(getColumnString(db, cursor, "dvrInfo", "cameraControlPort"));
                vigilDvr.setSmartSearchPort(getColumnString(db, cursor, "dvrInfo", "smartSearchPort"));
                vigilDvr.setChatPort(getColumnString(db, cursor, "dvrInfo", "chatPort"));
                vigilDvr.setDstMac(getColumnString(db, cursor, "dvrInfo", "dstMac"));
                vigilDvr.setDstPort(getColumnString(db, cursor, "dvrInfo", "dstPort"));
                vigilDvr.setUserName(Encryption.Decrypt(getColumnString(db, cursor, "dvrInfo", "userName")));
                vigilDvr.setPassword(Encryption.Decrypt(getColumnString(db, cursor, "dvrInfo", "password")));
                vigilDvr.setHttpHeader(getColumnString(db, cursor, "dvrInfo", "httpHeader"));
                vigilDvr.setSerial(getColumnString(db, cursor, "dvrInfo", "serial"));
                vigilDvr.setSiteName(getColumnString(db, cursor, "dvrInfo", "siteName"));
                vigilDvr.setGuid(getColumnString(db, cursor, "dvrInfo", "guid"));
                vigilDvr.setRegisteredForPush("1".equals(getColumnString(db, cursor, "dvrInfo", "hasRegisteredForPush")));
                vigilDvr.setIsPush("1".equals(getColumnString(db, cursor, "dvrInfo", "isPush")));
                vigilDvr.setIsVigilConnect("1".equals(getColumnString(db, cursor, "dvrInfo", "isVigilConnect")));
                vigilDvr.setIsPos("1".equals(getColumnString(db, cursor, "dvrInfo", "isPos")));
                vigilDvr.setTimeDifference(getColumnLong(db, cursor, "dvrInfo", "timeDifference"));
                vigilDvr.setVcmPath(getColumnString(db, cursor, "dvrInfo", "vcmPath"));
                vigilDvr.setIsLoggedIn("1".equals(getColumnString(db, cursor, "dvrInfo", "isLoggedIn")));
                vigilDvr.setIsNeedLogin("1".equals(getColumnString(db, cursor, "dvrInfo", "isNeedLogin")));

                vigilDvr.setIsPermissionViewLive(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isViewLive")));
                vigilDvr.setIsPermissionViewPlayback(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isViewPlayback")));
                vigilDvr.setIsPermissionRelay(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isRelay")));
                vigilDvr.setIsPermissionPTZ(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isPTZ")));
                vigilDvr.setIsPermissionPosLive(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isPosLive")));
                vigilDvr.setIsPermissionAlarm(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAlarm")));
                vigilDvr.setIsPermissionAudioTalk(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioTalk")));
                vigilDvr.setIsPermissionAudioLive(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioLive")));
                vigilDvr.setIsPermissionAudioPlayback(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioPlayback")));
                vigilDvr.setIsPermissionAudioExport(!"0".equals(getColumnString(db, cursor, "dvrInfo", "isAudioExport")));
                vigilDvr.setIsHttpOnly("1".equals(getColumnString(db, cursor, "dvrInfo", "isHttpOnly")));
                vigilDvr.setIsHttpsOnly("1".equals(getColumnString(db, cursor, "dvrInfo", "isHttpsOnly")));
                vigilDvr.setServiceVersion(getColumnString(db, cursor, "dvrInfo", "serviceVersion"));
                vigilDvr.setVigilVersion(getColumnString(db, cursor, "dvrInfo", "vigilVersion"));
                vigilDvr.setServerType(getColumnString(db, cursor, "dvrInfo", "serverType"));

                vigilDvr.setIsDio("1".equals(getColumnString(db, cursor, "dvrInfo", "isDio")));
                vigilDvr.setSupportSmartSearch("1".equals(getColumnString(db, cursor, "dvrInfo", "isSupportSmartSearch")));
                vigilDvr.setCRSupport("1".equals(getColumnString(db, cursor, "dvrInfo", "SupportCR")));

                List<Camera> cameraList = new ArrayList<>();
                // Cameras are matched on the same cloudIndex and dvrIndex plus the isVCM flag, so
                // a plain DVR and a VCM DVR with equal indexes keep separate camera lists.
                Cursor tempCursor = db.rawQuery("SELECT * FROM camera WHERE cloudIndex = ? AND dvrIndex = ? " + (isVcm ? " AND isVCM == '1' " : " AND isVCM == '0' "),
                        new String[]{"" + vigilDvr.getCloudIndex(), "" + vigilDvr.getDvrIndex()});
                while (tempCursor.moveToNext()) {
                    Camera tempCamera = new Camera();
                    // Each camera keeps a reference back to its DVR object.
                    tempCamera.setDvr(vigilDvr);
                    tempCamera.setName(getColumnString(db, tempCursor, "camera", "name"));
                    tempCamera.setNumber(getColumnString(db, tempCursor, "camera", "number"));
                    tempCamera.setPosMap(getColumnString(db, tempCursor, "camera", "posMap"));
                    tempCamera.setPTZ("1".equals(getColumnString(db, tempCursor, "camera", "isPTZ")));
                    tempCamera.setIsSubstream("1".equals(getColumnString(db, tempCursor, "camera", "substream")));
                    tempCamera.setIsRapaidstream("1".equals(getColumnString(db, tempCursor, "camera", "rapaidstream")));
                    tempCamera.setIsPos("1".equals(getColumnString(db, tempCursor, "camera", "isPos")));
                    tempCamera.setIsDio("1".equals(getColumnString(db, tempCursor, "camera", "isDio")));
                    tempCamera.setHeatmap("1".equals(getColumnString(db, tempCursor, "camera", "heatmap")));
                    tempCamera.setIsAudioTalk("1".equals(getColumnString(db, tempCursor, "camera", "isAudioTalk")));

                    cameraList.add(tempCamera);
                }
                tempCursor.close();
                vigilDvr.setCameraList(cameraList);
                // The DVR is added to the list chosen by its own cloudIndex and VCM flag. The
                // matching list must already exist from the cloud or VCM loops above.
                Settings.getInstance().getDvrList(cloudIndex, isVcm).add(vigilDvr);
                Log.d(TAG, "readSettings: DVRInfo-> " + Settings.getInstance().getDvrList(cloudIndex, false));
            }
            cursor.close();

            // 读取当前显示数据
            Settings.getInstance().setLiveViewNetInfoMap(readNetInfoFromDB(""));

            // Names other than "" are saved view groups, since the empty name marks the current
            // layout read just above.
            cursor = db.rawQuery("SELECT * FROM viewGroup WHERE viewGroupName <> ?", new String[]{""});
            while (cursor.moveToNext()) {
                ViewGroups viewGroups = new ViewGroups();
                viewGroups.setName(getColumnString(db, cursor, "viewGroup", "viewGroupName"));
                viewGroups.setLayoutString(getColumnString(db, cursor, "viewGroup", "layoutString"));
                // Each group's cells are resolved against the DVR lists, and any DVR they use is
                // also added to _cloudDvrIndex, alongside those from the current layout.
                viewGroups.setLiveViewNetInfoMap(readNetInfoFromDB(viewGroups.getName()));
                Settings.getInstance().addViewGroup(viewGroups);
            }
            cursor.close();

            // Only the first posSettingInfo row is read, and onCreate inserts only one.
            cursor = db.rawQuery("SELECT * FROM posSettingInfo", null);
            if (cursor.moveToNext()) {
                Settings.getInstance().setPosRefreshSeconds(getColumnInt(db, cursor, "posSettingInfo", "posInfoSeconds"));
                Settings.getInstance().setDwelltime(getColumnInt(db, cursor, "posSettingInfo", "dwelltime"));
                Settings.getInstance().setNumberOfLines(getColumnInt(db, cursor, "posSettingInfo", "numberOfLines"));
                Settings.getInstance().setColumnWidth(getColumnInt(db, cursor, "posSettingInfo", "columnWidth"));
                Settings.getInstance().setFontSize(getColumnInt(db, cursor, "posSettingInfo", "fontSize"));
                Settings.getInstance().setFontColor(getColumnInt(db, cursor, "posSettingInfo", "fontColor"));
                Settings.getInstance().setIsShowColumnHeader("1".equals(getColumnString(db, cursor, "posSettingInfo", "showHeader")));
                Settings.getInstance().setIsShowPosInfo("1".equals(getColumnString(db, cursor, "posSettingInfo", "showPos")));
                Settings.getInstance().setPosShowOrHideFlag(getColumnString(db, cursor, "posSettingInfo", "showPosInfoString"));
            }
            cursor.close();

            // Runs once, in the process that performed the version 7 upgrade, because the flag
            // lives in this helper instance, is never saved and is cleared here.
            if (_isOldVersion) {
                _isOldVersion = false;
                CommonDatabase _comDatabase = new CommonDatabase(_context);
                // VCM groups are walked first, then plain ones. In each, only DVRs that own at
                // least one camera are marked logged in and written back through
                // CommonDatabase.updateDvr.
                boolean[] isVCMs = {true, false};
                for (boolean isVCM : isVCMs) {
                    for (int cloudIndex = 0; cloudIndex < Settings.getInstance().getDvrGroup(isVCM).size(); cloudIndex++) {
                        for (int dvrIndex = 0; dvrIndex < Settings.getInstance().getDvrGroup(isVCM).get(cloudIndex).size(); dvrIndex++) {
                            VigilDvr vigilDvr = Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex);
                            if (vigilDvr.getCameraList() == null || vigilDvr.getCameraList().isEmpty()) {
                                continue;
                            }
                            vigilDvr.setIsLoggedIn(true);
                            _comDatabase.updateDvr(isVCM, cloudIndex, dvrIndex);
                        }
                    }
                }
            }
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public void refreshLayoutDvr(Context activity) {
        MLog.d(TAG, "refreshLayoutDvr() called with: activity = [" + activity + "]");
        // The count is set to the full number of recorded DVRs even when activity is null and the
        // loop below makes no refresh calls.
        _libApp._refreshingDvrCount = _cloudDvrIndex.size();
        for (int i = 0; activity != null && i < _cloudDvrIndex.size(); i++) {
            // An entry such as "2,0,1" yields cloudIndex 2, dvrIndex 0 and a VCM refresh, since
            // the third field equals "1".
            String[] params = _cloudDvrIndex.get(i).trim().split(",");

            int cloudIndex = Integer.parseInt(params[0]);
            int dvrIndex = Integer.parseInt(params[1]);

            _libApp.refreshDvrInfo(cloudIndex, dvrIndex, false, "1".equals(params[2]));
        }
    }

    /**
     * Builds a map from cell number to Camera for one layout name, using only cameras present in
     * the in-memory DVR lists, so readAllSettings must load those lists first. As a side effect it
     * records the DVRs those cameras belong to in _cloudDvrIndex. An exception ends the loop, and
     * the cells read so far are returned.
     */
    private HashMap<Integer, Camera> readNetInfoFromDB(String viewGroupName) {
        Log.d(TAG, "readNetInfoFromDB: ");
        HashMap<Integer, Camera> netMap = new HashMap<>();
        Cursor cursor = null;
        try {
            // The helper returns the same open instance that readAllSettings is already using,
            // which is why this method closes only its cursor and leaves the database open.
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM liveViewNetInfo WHERE viewGroupName = ?", new String[]{viewGroupName});
            while (cursor.moveToNext()) {
                String indexKey = getColumnString(db, cursor, "liveViewNetInfo", "indexKey");
                boolean isVCM = "1".equals(getColumnString(db, cursor, "liveViewNetInfo", "isVCM"));
                int cloudIndex = getColumnInt(db, cursor, "liveViewNetInfo", "cloudIndex");
                int dvrIndex = getColumnInt(db, cursor, "liveViewNetInfo", "dvrIndex");

                // Cells whose cloud or VCM slot has no DVRs are skipped.
                if (Settings.getInstance().getDvrList(cloudIndex, isVCM) == null || Settings.getInstance().getDvrList(cloudIndex, isVCM).isEmpty()) {
                    continue;
                }

                // An index past the end is clamped to the last DVR. With three DVRs, a stored
                // dvrIndex of 5 becomes 2, and that clamped value is also the one recorded in
                // _cloudDvrIndex.
                if (dvrIndex >= Settings.getInstance().getDvrList(cloudIndex, isVCM).size()) {
                    dvrIndex = Settings.getInstance().getDvrList(cloudIndex, isVCM).size() - 1;
                }

                String cameraId = getColumnString(db, cursor, "liveViewNetInfo", "cameraId");

                // The camera is found by comparing its number with the stored cameraId. Cells
                // whose camera no longer exists are skipped.
                Camera camera = searchCamera(isVCM, cloudIndex, dvrIndex, cameraId);
                if (camera == null) {
                    continue;
                }
                // indexKey must parse as an integer; otherwise NumberFormatException ends the loop
                // through the catch below. A repeated indexKey overwrites the earlier cell.
                netMap.put(Integer.parseInt(indexKey), camera);

                // 只要不为空，引擎就需要登陆当前DVR
                if (camera.getName() != null && camera.getNumber() != null) {
                    if (_cloudDvrIndex.indexOf(cloudIndex + "," + dvrIndex + "," + (isVCM ? "1" : "0")) < 0) {
                        // Negative indexes are never recorded, so refreshLayoutDvr only receives
                        // non-negative pairs.
                        if (cloudIndex >= 0 && dvrIndex >= 0) {
                            _cloudDvrIndex.addElement(cloudIndex + "," + dvrIndex + "," + (isVCM ? "1" : "0"));
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return netMap;
    }

    /**
     * Blanks registrationId in every settingInfo row, since the update has no where clause.
     */
    public void cleanGcmToken() {
        Log.d(TAG, "cleanGcmToken() called");
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("registrationId", "");

            db.update("settingInfo", values, null, null);
            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "addViewGroup: saveCurrentLiveView");
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * There are four cases. With notSave on, only the notSave flag is written, and the
     * current-layout cells are deleted when clearLayout is also on. With notSave off, the
     * current-layout cells are always deleted and then rewritten from Settings unless clearLayout
     * is on. In both branches clearLayout leaves no current-layout cells.
     */
    public void saveCurrentLiveView() {
        MLog.d(TAG, "saveCurrentLiveView() called");

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            if (Settings.getInstance().isNotSave()) {
                values.put("notSave", "1");
                db.update("settingInfo", values, null, null);

                if (Settings.getInstance().isClearLayout()) {
                    db.delete("liveViewNetInfo", "viewGroupName = ? ", new String[]{""});
                }

                db.close();
            } else {
                db.delete("liveViewNetInfo", "viewGroupName = ? ", new String[]{""});

                if (!Settings.getInstance().isClearLayout()) {
                    CommonDatabase _comDatabase = new CommonDatabase(_context);
                    _comDatabase.saveNetInfoFromMap(db, Settings.getInstance().getLiveViewNetInfoMap(), "");
                }

                db.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "addViewGroup: saveCurrentLiveView");
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Saves the last entry of Settings.getViewGroups, so callers append the new group there first.
     * An empty list gives index -1, and the exception is logged. Nothing is written while notSave
     * is on.
     */
    public void addViewGroup() {
        MLog.d(TAG, "addViewGroup() called");
        if (Settings.getInstance().isNotSave()) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            List<ViewGroups> viewGroups = Settings.getInstance().getViewGroups();
            int index = viewGroups.size() - 1;

            ContentValues values = new ContentValues();
            values.put("viewGroupName", viewGroups.get(index).getName());
            values.put("layoutString", viewGroups.get(index).getLayoutString());

            // Because the name is the primary key, a duplicate name makes insert log the conflict
            // and return -1 instead of throwing. The cells are still written under that name.
            db.insert("viewGroup", null, values);

            CommonDatabase _comDatabase = new CommonDatabase(_context);
            _comDatabase.saveNetInfoFromMap(db, viewGroups.get(index).getLiveViewNetInfoMap(), viewGroups.get(index).getName());

            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "addViewGroup: addViewGroup");
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The name is taken from position "which" in Settings, so this must run before that entry is
     * removed from the list. The cells are deleted before the group row, and the two deletes are
     * not wrapped in a transaction.
     */
    void deleteViewGroup(int which) {
        MLog.d(TAG, "deleteViewGroup() called with: which = [" + which + "]");
        if (Settings.getInstance().isNotSave()) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            String viewGroupName = Settings.getInstance().getViewGroups().get(which).getName();
            db.delete("liveViewNetInfo", "viewGroupName = ? ", new String[]{viewGroupName});
            db.delete("viewGroup", "viewGroupName = ? ", new String[]{viewGroupName});

            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Writes the in-memory settings onto every settingInfo row. With clearLayout on, the default
     * layout is saved instead of the current one.
     */
    public void saveSettingInfo() {
        MLog.d(TAG, "saveSettingInfo() called");
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            if (Settings.getInstance().isClearLayout()) {
                values.put("layoutstring", "2,4");
            } else {
                values.put("layoutstring", Settings.getInstance().getCurrentLayout());
            }
            values.put("autoDisconnect3G", Settings.getInstance().getDisconnectIndex3G());
            values.put("autoDisconnectWIFI", Settings.getInstance().getDisconnectIndexWIFI());
            values.put("notSave", Settings.getInstance().isNotSave() ? "1" : "0");
            values.put("clearLayout", Settings.getInstance().isClearLayout() ? "1" : "0");
            values.put("showLive", Settings.getInstance().isShowLive() ? "1" : "0");
            values.put("isPush", Settings.getInstance().isPush() ? "1" : "0");
            values.put("isOpenDisturb", Settings.getInstance().isOpenDisturb() ? "1" : "0");
            values.put("disturbStartTime", Settings.getInstance().getDisturbStartTime());
            values.put("disturbEndTime", Settings.getInstance().getDisturbEndTime());
            values.put("hasRegisteredForPush", Settings.getInstance().isHasRegisteredForPush() ? "1" : "0");
            values.put("registrationId", _app.getRegistrationIdOnly());

            // The VCM tree fields are first set to zero and an empty blob. They are overwritten
            // only after writeObject succeeds, so a failed serialization saves the zeros and the
            // empty blob. The next read then leaves the tree list null.
            values.put("vcmIndex", 0);
            values.put("vcmFirstVisiblePosition", 0);
            values.put("vcmTopY", 0);
            values.put("treeList", new byte[]{});
            if (_app.getVCMTreeList() != null) {
                ByteArrayOutputStream baos;
                baos = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos;
                    oos = new ObjectOutputStream(baos);
                    oos.writeObject(_app.getVCMTreeList());

                    values.put("vcmIndex", _app.getVcmIndex());
                    values.put("vcmFirstVisiblePosition", _app.getVcmFirstVisiblePosition());
                    values.put("vcmTopY", _app.getVcmTopY());
                    values.put("treeList", baos.toByteArray());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            values.put("showEagleEye", Settings.getInstance().isShowEagleEye() ? "1" : "0");
            // notSave is put a second time with the same value, which only replaces the earlier
            // entry.
            values.put("notSave", Settings.getInstance().isNotSave() ? "1" : "0");
            values.put("imagePath", Settings.getInstance().getImagePath());
            values.put("mailUrl", Settings.getInstance().getMailUrl());
            values.put("KeepAliveDate", Settings.getInstance().getKeepAliveDate());
            values.put("delOldPush", _app.isHasDelOldPush() ? "1" : "0");

            values.put("maxPresetNums", Settings.getInstance().getMaxPresetNum());
            values.put("imageQuality", Settings.getInstance().getImageQuality());

            db.update("settingInfo", values, null, null);

            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "saveSettingInfo: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void setAllDvrPushOff() {
        MLog.d(TAG, "setAllDvrPushOff() called");
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // execSQL is called directly instead of execSQLItem, so an SQLException reaches the
            // catch below and is logged there.
            db.execSQL("UPDATE dvrInfo SET isPush = '0'");
            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "setAllDvrPushOff: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns true only when the first settingInfo row holds "1" in isPush. No row, a NULL or
     * missing column, or any exception gives false.
     */
    public boolean isPush() {
        boolean ret = false;

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM settingInfo", null);
            if (cursor.moveToNext()) {
                ret = "1".equals(getColumnString(db, cursor, "settingInfo", "isPush"));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, "isPush: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Saves the last VigilCloud in Settings, so callers append it first. The email is stored as
     * given and the name and password encrypted. The new row gets the highest _id, so
     * readAllSettings places it last, matching its position in the list.
     */
    public void addNewCloud() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            List<VigilCloud> vigilClouds = Settings.getInstance().getVigilCloud();
            VigilCloud vigilCloud = vigilClouds.get(vigilClouds.size() - 1);
            values.clear();
            values.put("eMail", vigilCloud.getEmail());
            values.put("cloudName", Encryption.Encrypt(vigilCloud.getCloudName()));
            values.put("cloudPassword", Encryption.Encrypt(vigilCloud.getPassword()));
            db.insert("cloudInfo", null, values);
            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "addNewCloud: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Replaces every DVR and camera row of one cloud slot and kind with the given list, then
     * updates the view groups, all in one transaction. A null list returns true without touching
     * the database. Any exception rolls everything back and returns false.
     */
    boolean updateDvrList(boolean isVCM, int cloudIndex, List<VigilDvr> vigilDvrs) {
        MLog.d(TAG, "updateDvrList() called with: isVCM = [" + isVCM + "], cloudIndex = [" + cloudIndex + "], newDvrList = [" + vigilDvrs + "]");
        if (vigilDvrs == null) {
            return true;
        }

        boolean isSuccessed = true;
        SQLiteDatabase db = null;
        // The plain filter matches rows whose vcmPath is NULL or empty. The VCM filter "vcmPath !=
        // ''" is not true for NULL in SQL, so rows with a NULL vcmPath are never deleted as VCM
        // rows.
        String dvrVcmStr = " AND (vcmPath is NULL OR vcmPath = '') ";
        String cameraVcmStr = " AND isVCM == '0' ";
        if (isVCM) {
            dvrVcmStr = " AND vcmPath != '' ";
            cameraVcmStr = " AND isVCM == '1' ";
        }

        try {
            db = getWritableDatabase();
            db.beginTransaction();

            db.delete("dvrInfo", "cloudIndex = ? " + dvrVcmStr, new String[]{"" + cloudIndex});
            db.delete("camera", "cloudIndex = ? " + cameraVcmStr, new String[]{"" + cloudIndex});

            CommonDatabase _comDatabase = new CommonDatabase(_context);
            for (VigilDvr dvr : vigilDvrs) {
                _comDatabase.addDvrAndCameraList(db, dvr);
            }

            _comDatabase.updateViewGroup(db);

            // Without this call, endTransaction in finally rolls back the deletes and inserts.
            // That is what happens on the exception path.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "updateDvrList: " + ex.getMessage());
            isSuccessed = false;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return isSuccessed;
    }

    /**
     * Saves the last VCMGroup in Settings, with its four credential fields encrypted and its group
     * name stored as given. Its _id order keeps it aligned with its list position on the next
     * readAllSettings.
     */
    public void addNewVCM() {
        MLog.d(TAG, "addNewVCM() called");
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            List<VCMGroup> vigilVCMs = Settings.getInstance().getVCMGroup();
            VCMGroup vigilVCM = vigilVCMs.get(vigilVCMs.size() - 1);

            ContentValues values = new ContentValues();
            values.put("vcmName", vigilVCM.getName());
            values.put("ip", vigilVCM.getIP());
            values.put("port", vigilVCM.getPort());
            values.put("userName", Encryption.Encrypt(vigilVCM.getUserName()));
            values.put("password", Encryption.Encrypt(vigilVCM.getPassword()));
            values.put("dvrUserName", Encryption.Encrypt(vigilVCM.getDvrUserName()));
            values.put("dvrPassword", Encryption.Encrypt(vigilVCM.getDvrPassword()));
            values.put("VCMGroup",vigilVCM.getVcmGroup());

            db.insert("vcmInfo", null, values);
            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "addNewVCM: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * params must hold five values in the order of the placeholders: vcmName, ip, port, userName,
     * password. The last two are compared with the stored encrypted text, so they must be passed
     * in encrypted form to match. When no row matches, nothing changes and no error is reported.
     */
    public void updateVCMDVRInfo(String dvrUserName, String dvrPassword, String[] params) {
        MLog.d(TAG, "updateVCMDVRInfo() called with: dvrUserName = [" + dvrUserName + "], whereArgs = [" + params + "]");
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("dvrUserName", Encryption.Encrypt(dvrUserName));
            values.put("dvrPassword", Encryption.Encrypt(dvrPassword));

            db.update("vcmInfo", values, "vcmName = ? AND ip = ? AND port = ? AND userName = ? AND password = ?", params);
            db.close();
        } catch (Exception ex) {
            Log.e(TAG, "updateVCMDVRInfo: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the first camera in the DVR at that list position whose number equals cameraId, or
     * null when none matches or the DVR has no camera list.
     */
    private Camera searchCamera(boolean isVCM, int cloudIndex, int dvrIndex, String cameraId) {
        MLog.d(TAG, "searchCamera() called with: isVCM = [" + isVCM + "], cloudIndex = [" + cloudIndex + "], dvrIndex = [" + dvrIndex + "], cameraId = [" + cameraId + "]");
        List<Camera> cameras = Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex).getCameraList();
        for (int i = 0; cameras != null && i < cameras.size(); i++) {
            if (cameras.get(i).getNumber().equals(cameraId)) {
                return cameras.get(i);
            }
        }

        return null;
    }

    /**
     * Inserts one row per model, all tagged with anIndex as text, inside one transaction. The
     * models are updated in place with that index too. On an exception the method returns false,
     * and the finally block still ends the transaction without success, rolling back every insert.
     */
    public boolean addBalanceInfo(int anIndex, Vector<BalanceModel> balanceModels){
        Log.d(TAG, "addBalanceInfo() called with: anIndex = [" + anIndex + "], balanceModels = [" + balanceModels + "]");
        SQLiteDatabase db = null;
        try{
            db = getWritableDatabase();
            db.beginTransaction();
            for (BalanceModel Model:balanceModels
                 ) {
                ContentValues values = new ContentValues();
                values.put("balanceIP",Model.getBalanceIP());
                values.put("balancePort",Model.getBalancePort());
                Model.setBalanceVcmIndex(Integer.toString(anIndex));
                values.put("balanceVcmIndex",Model.getBalanceVcmIndex());
                db.insert("balanceInfo",null,values);
            }
            db.setTransactionSuccessful();
        }catch (Exception ex){
            Log.e(TAG,"addBalanceInfo: "+ex.getMessage());
            return false;
        }finally {
            if (db!=null){
                db.endTransaction();
                db.close();
            }
        }
        return true;
    }


    /**
     * Deletes the rows stored for anIndex and inserts the new models in the same transaction. A
     * failure during the inserts therefore also undoes the delete, leaving the earlier rows in
     * place. An empty vector removes all rows for that index.
     */
    public boolean updateBalanceInfo(int anIndex, Vector<BalanceModel> balanceModels){
        Log.d(TAG, "updateBalanceInfo() called with: anIndex = [" + anIndex + "], balanceModels = [" + balanceModels + "]");
        SQLiteDatabase db = null;
        try{
            db=getWritableDatabase();
            db.beginTransaction();
            db.delete("balanceInfo", "balanceVcmIndex = ? ", new String[]{anIndex + "" });
            for (BalanceModel Model:balanceModels
                 ) {
                ContentValues values = new ContentValues();
                values.put("balanceIP",Model.getBalanceIP());
                values.put("balancePort",Model.getBalancePort());
                Model.setBalanceVcmIndex(Integer.toString(anIndex));
                values.put("balanceVcmIndex",Model.getBalanceVcmIndex());
                db.insert("balanceInfo",null,values);
            }
            db.setTransactionSuccessful();
        }catch (Exception ex){
            Log.e(TAG,"updateBalanceInfo: " + ex.getMessage());
            return false;
        }finally {
            if (db!=null){
                db.endTransaction();
                db.close();
            }
        }
        return true;
    }

}
