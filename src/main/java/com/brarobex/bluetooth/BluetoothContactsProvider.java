/*
 * Stores contacts rows in one SQLite table and serves them as a ContentProvider, where a URI names
 * either the whole table or a single row by numeric ID. The UriMatcher classifies every URI. where
 * and whereArgs turn a row URI into an ID condition placed ahead of the caller's selection, so
 * query, update and delete share one path. Each write notifies observers of the URI it touched,
 * and query registers its cursor on the URI it was given.
 */
package com.brarobex.bluetooth;

import static com.brarobex.bluetooth.BluetoothContactsData.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves the contacts data that BluetoothContactsData describes, at its CONTENT_URI.
 */
public class BluetoothContactsProvider extends ContentProvider {

    /**
     * URIs that match neither pattern yield NO_MATCH, which getType, insert and where reject with
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTOHORITY, TABLE_NAME, ITEM);
        // The # wildcard matches only a numeric segment, so a non-numeric row segment falls
        // through to NO_MATCH.
        sUriMatcher.addURI(AUTOHORITY, TABLE_NAME + "/#", ITEM_ID);
    }

    private DatabaseHelper mDatabaseHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // A null cursor factory gives the default cursors; onUpgrade does nothing, so a change
            // of VERSION keeps the table as it was created.
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID is the INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it; the
            // data columns have TEXT affinity, so numbers put into DATA1 or DATA2 are stored as
            // text.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY, "
                    + CONTACTS_ID + " INTEGER, " + DISPLAY_NAME + " TEXT, " + MIME_TYPE + " TEXT, "
                    + DATA1 + " TEXT, " + DATA2 + " TEXT, " + DATA3 + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database file is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ITEM:
                return CONTENT_TYPE;
            case ITEM_ID:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_NAME, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // This lets observers of the cursor hear the notifyChange calls that insert, update and
        // delete make for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI is accepted; inserting at a row URI throws.
        if (sUriMatcher.match(uri) != ITEM) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // insertOrThrow raises an SQLException on failure instead of returning -1, so the ID below
        // is always a real row.
        long id = mDatabaseHelper.getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
        // For example, new row ID 1 gives CONTENT_URI/1.
        Uri itemUri = ContentUris.withAppendedId(CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The row ID from a row URI is bound as the first argument, so the caller's own arguments
        // follow it; observers are notified even when count is zero.
        int count = mDatabaseHelper.getWritableDatabase().update(TABLE_NAME, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabaseHelper.getWritableDatabase().delete(TABLE_NAME,
                where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The caller's selection, narrowed to the row's id for an item URI. */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case ITEM:
                return selection;
            case ITEM_ID:
                // For example, row URI .../5 with selection x=? gives ID=? AND (x=?); the
                // parentheses keep an OR in the caller's selection from overriding the ID
                // condition.
                return TextUtils.isEmpty(selection) ? ID + "=?" : ID + "=? AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The caller's arguments, after the row's id for an item URI. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != ITEM_ID) {
            return selectionArgs;
        }
        // For example, row URI .../5 with arguments {a} gives {"5", a}; with null arguments it
        // gives {"5"}.
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }
}
