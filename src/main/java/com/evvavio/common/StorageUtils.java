/*
 * Copies the settings database file between the app's database directory and shared storage,
 * choosing the method by Android version. isOldStorageLegacy is the switch: on Android 10 (Q) and
 * earlier, getSaveDbPath and getDbSrcPath return absolute paths used with plain files, and on
 * later versions they return relative paths meant for the MediaStore RELATIVE_PATH column. On
 * those later versions copyFileToDownloadDir writes through a Downloads row, which it finds with
 * queryDBBackUri or inserts with creatDb, and copyDbFileToAppDatabaseDir reads such a content URI
 * back into the app's database file. dataMigration copies an older DCIM backup into Downloads on a
 * background thread.
 */
package com.evvavio.common;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    /**
     * The display name used to find the backup row in Downloads, and also the file name under the
     * app's database directory.
     */
    public static final String DB_FILE_NAME = "settinginfo.db";

    private static final String TAG = "StorageUtils";

    /**
     * 兼容老版本存储
     * AndroidQ及以下
     */
    public static boolean isOldStorageLegacy() {
        // True for API level 29 and below, the same as a less-than-or-equal test against Q.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    /**
     * copy file
     **/
    public static boolean copyFileToDownloadDir(Context context, String oldPath, String newPath, String fileName) {
        // The source path is oldPath plus fileName, so oldPath must end with a separator. The
        // method returns false when the source is missing or when any step throws.
        try {
            File oldFile = new File(oldPath + fileName);//source
            if (oldFile.exists()) {
                // copy
                OutputStream os = null;
                InputStream is = null;
                try {
                    is = new FileInputStream(oldFile);
                    if (isOldStorageLegacy()) {
                        // In the legacy branch newPath must be an absolute directory; it is
                        // created if absent and the file is written as newPath plus fileName.
                        File dir = new File(newPath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        os = new FileOutputStream(newPath + fileName);
                    } else {

                        // The lookup matches DB_FILE_NAME, not fileName, so an existing row is
                        // reused and overwritten; fileName and newPath matter only when a new row
                        // is inserted.
                        Uri uri = queryDBBackUri(context);
                        if (uri == null) {
                            uri = StorageUtils.creatDb(context, fileName, newPath);
                        }
                        // Mode "wt" truncates the existing content, so a shorter new file leaves
                        // no bytes from the previous backup.
                        os = context.getContentResolver().openOutputStream(uri, "wt");
                    }
                    if (os == null) {
                        return false;
                    }
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1 KB chunks and stops once read returns -1 at end of stream.
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                    os.close();
                    is.close();

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the streams again quietly, which also covers the early return and the
                    // exception paths.
                    CloseUtils.closeIOQuietly(is, os);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean fileUriIsExists(Context context, Uri uri) {
        try {
            // The result is true only when the provider opens the URI for reading and the
            // descriptor is valid; a missing file returns false.
            ParcelFileDescriptor r = context.getContentResolver().openFileDescriptor(uri, "r");
            if (r == null) {
                return false;
            }
            return r.getFileDescriptor().valid();
        } catch (FileNotFoundException e) {
            // Ignore
        }
        return false;
    }

    public static Uri creatDb(Context context, String displayName, String relativePath) {

        // Asks the provider to refresh the Downloads collection before the row is inserted.
        context.getContentResolver().refresh(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
        // relativePath should be a relative folder such as getSaveDbPath returns on newer
        // versions; the inserted row's URI, or null, is returned.
        values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
        return context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }

    public static Uri updateDb(Context context, String displayName, String relativePath) {

        context.getContentResolver().refresh(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
        values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);

        // Changes the name and folder of every Downloads row named DB_FILE_NAME; a URI is returned
        // only when at least one row changed, otherwise null.
        int row = context.getContentResolver().update(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{DB_FILE_NAME});
        if (row > 0) {
            return queryDBBackUri(context);
        }
        return null;
    }

    public static Uri deleteDb(Context context, Uri uri) {

        context.getContentResolver().refresh(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null);
        // Returns null when nothing was deleted; otherwise the URI of any remaining row with the
        // backup name, which is null when none is left.
        int row = context.getContentResolver().delete(uri, null, null);
        if (row > 0) {
            return queryDBBackUri(context);
        }
        return null;
    }

    public static Uri queryDBBackUri(Context context) {
        Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";
        String[] args = {DB_FILE_NAME};
        String sortOrder = null;
        // Only the first matching row is used; for _ID 42 the result is the Downloads collection
        // URI with 42 appended. It is null when the query returns no cursor or no rows.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, args, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Downloads.RELATIVE_PATH));

            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Downloads._ID));
            Uri withAppendedId = ContentUris.withAppendedId(uri, id);
            cursor.close();
            return withAppendedId;
        }
        CloseUtils.closeIOQuietly(cursor);
        return null;
    }


    /**
     * Overwrites the file at the app's database path with the content behind uri; returns false
     * when the URI cannot be opened or the copy throws.
     */
    public static boolean copyDbFileToAppDatabaseDir(Context context, Uri uri) {

        try {
            ParcelFileDescriptor parcelFileDescriptor = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor == null) {
                    return false;
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                is = new FileInputStream(fileDescriptor);
                os = new FileOutputStream(context.getDatabasePath(DB_FILE_NAME));
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    os.write(buffer, 0, read);
                }
                os.flush();
                os.close();
                is.close();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseUtils.closeIOQuietly(is, os, parcelFileDescriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Instance method that reports whether a Downloads row named DB_FILE_NAME exists.
     */
    public boolean queryDB(Context context) {
        Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";
        String[] args = {DB_FILE_NAME};
        String sortOrder = null;
        Cursor cursor = context.getContentResolver().query(uri, null, selection, args, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
            Uri withAppendedId = ContentUris.withAppendedId(uri, id);
            cursor.close();
            return true;
        }
        CloseUtils.closeIOQuietly(cursor);
        return false;
    }

    public static String getSaveDbPath() {
        if (isOldStorageLegacy()) {
            // Legacy result is absolute, for example the public Download directory plus
            // "/3xLogic/"; otherwise it is the relative "Download/3xLogic/".
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "3xLogic" + File.separator;
        } else {
            return Environment.DIRECTORY_DOWNLOADS + File.separator + "3xLogic" + File.separator;
        }
    }

    public static String getDbSrcPath() {
        if (isOldStorageLegacy()) {
            // Same layout as getSaveDbPath but under DCIM, where older backups were kept.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + "3xLogic" + File.separator;
        } else {
            return Environment.DIRECTORY_DCIM + File.separator + "3xLogic" + File.separator;
        }
    }

    public static Uri getUri(Context context) {
        Uri result = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] args = null;
        String sortOrder = null;
        // No selection is given, so the URI of whichever image row comes first is returned, or
        // null when there are none.
        Cursor cursor = context.getContentResolver().query(result, null, selection, args, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri withAppendedId = ContentUris.withAppendedId(result, id);
            cursor.close();
            return withAppendedId;
        }
        CloseUtils.closeIOQuietly(cursor);
        return null;
    }

    /**
     * dataMigration
     * 将 DCIM 下备份的数据库文件拷贝到 Download 下（目标已存在时不拷贝）
     */
    public static void dataMigration() {
        Log.d(TAG, "dataMigration: ");
        // Always uses absolute public paths, whatever the Android version.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "3xLogic" + File.separator + DB_FILE_NAME;
        boolean fileExists = FileUtils.isFileExists(filePath);
        if (!fileExists) return;

        String destFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "3xLogic" + File.separator + DB_FILE_NAME;
        // An existing Downloads copy is never overwritten, and nothing happens when the DCIM
        // source is absent.
        if (FileUtils.isFileExists(destFilePath)) return;

        // The copy runs on a new thread, so the method returns before it finishes and the copy
        // result is not checked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.copy(filePath, destFilePath);
            }
        }).start();
    }

}
