/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * It keeps the rows inserted into any collection (content://media/external/<collection>) in
 * memory, each one a file at <external storage>/<relative_path>/<_display_name>. Queries answer
 * a "column=?" selection; openFile opens the row's file. Tests register it with
 * Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA};
    private final List<Object[]> _rows = new ArrayList<>();
    private final List<String> _collections = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(new File(Environment.getExternalStorageDirectory(), relativePath == null ? "" : relativePath), name);
        long id = _rows.size() + 1;
        _rows.add(new Object[]{id, name, relativePath, file.getPath()});
        _collections.add(uri.toString());
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        int column = selection == null ? -1 : Arrays.asList(COLUMNS).indexOf(selection.split("=")[0].trim());
        for (int i = 0; i < _rows.size(); i++) {
            Object[] row = _rows.get(i);
            boolean inUri = uri.toString().equals(_collections.get(i)) || uri.equals(ContentUris.withAppendedId(Uri.parse(_collections.get(i)), (Long) row[0]));
            if (inUri && (column < 0 || String.valueOf(row[column]).equals(selectionArgs[0])))
                cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > _rows.size())
            throw new FileNotFoundException(uri.toString());
        File file = new File((String) _rows.get((int) id - 1)[3]);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Returns null for every URI, while Android's media provider reports a MIME type for its
     * items.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, unlike Android's media provider, which removes the matching
     * rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
