/*
 * Serves the saved visual settings to other apps as a single-row cursor, and only for
 * SettingsUris.appearanceUri. Each query reads the "appearance" preferences in device-protected
 * storage and returns three columns: the style's resolved value, the height passed through
 * Utils.clampHeightPercent, and the artwork flip as 1 or 0. The cursor watches the same URI that
 * MainActivity notifies after each write, so open cursors learn when a setting changes. Insert,
 * update and delete always throw.
 */
package io.github.valvolin.hyperwave;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import unnamed.EasingCurves;
import unnamed.SettingsUris;
import unnamed.Utils;

/**
 * Exported read-only provider that republishes the visual settings, kept in device-protected
 * SharedPreferences, to other packages.
 */
public final class AppearanceProvider extends ContentProvider {
    private static final String TYPE = "vnd.android.cursor.item/vnd.hyperwave.appearance";
    private static final String COL_STYLE = "style";
    private static final String COL_HEIGHT = "height_percent";
    private static final String COL_FLIP = "artwork_flip";

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored, and any URI other than the single
        // appearance URI is rejected.
        if (!Utils.equalsNullSafe(SettingsUris.appearanceUri, uri))
            throw new IllegalArgumentException("Unknown settings URI");
        final Context source = getContext();
        if (source == null) throw new IllegalStateException("Required value was null.");
        // The capacity of 1 matches the one row added below.
        final MatrixCursor cursor = new MatrixCursor(new String[]{COL_STYLE, COL_HEIGHT, COL_FLIP}, 1);
        // The keys and defaults ("hyperos", 150, true) must match MainActivity's, since both read
        // the same preference file. The boolean goes out as 1 or 0, e.g. a missing flip key yields
        // 1.
        cursor.addRow(new Object[]{
                EasingCurves.findEntryByName(source.createDeviceProtectedStorageContext()
                        .getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .getString(COL_STYLE, "hyperos")).key,
                Utils.clampHeightPercent(source.createDeviceProtectedStorageContext()
                        .getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .getInt(COL_HEIGHT, 150)),
                source.createDeviceProtectedStorageContext()
                        .getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .getBoolean(COL_FLIP, true) ? 1 : 0});
        // Readers holding this cursor get change callbacks when MainActivity calls notifyChange on
        // this URI.
        cursor.setNotificationUri(source.getContentResolver(), SettingsUris.appearanceUri);
        return cursor;
    }

    @Override public String getType(Uri uri) { return TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("Read-only provider");
    }
    @Override public int delete(Uri u, String s, String[] a) {
        throw new SecurityException("Read-only provider");
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new SecurityException("Read-only provider");
    }
}
