/*
 * Stand-in for the device's media store (a device is not rebuilt here): a ContentProvider for
 * authority "media" that keeps audio rows in an in-memory SQLite database, one table for each
 * volume ("external", "internal"), as MediaStore.Audio.Media's URIs name them. Under Robolectric
 * the tests and the start register it; a device has its own.
 */
package brarazo.musiceditor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, album TEXT, _display_name TEXT,"
            + " mime_type TEXT, _size INTEGER, duration INTEGER,"
            + " date_added INTEGER DEFAULT (strftime('%s', 'now')), is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
            + " is_music INTEGER DEFAULT 1)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE external" + COLUMNS);
        db.execSQL("CREATE TABLE internal" + COLUMNS);
        return true;
    }

    /** The volume, the first segment of content://media/VOLUME/audio/media. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // As on a device, the title key sorts titles without regard to case.
        String title = values.getAsString(MediaStore.Audio.Media.TITLE);
        if (title != null) values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
