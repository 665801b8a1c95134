/*
 * Stand-in for the device's media store (a device is not rebuilt here): a ContentProvider for
 * authority "media" that keeps audio rows in an in-memory SQLite database, each row on the volume
 * ("external", "internal") of the URI it was inserted through, as MediaStore.Audio.Media's URIs
 * name them. A query lists one volume. A device indexes a file once, on the volume that its path
 * is on, so a delete by path finds its one row whichever volume URI it comes through. Under
 * Robolectric the tests and the start register it; a device has its own.
 */
package brarazo.musiceditor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, album TEXT, _display_name TEXT,"
                + " mime_type TEXT, _size INTEGER, duration INTEGER,"
                + " date_added INTEGER DEFAULT (strftime('%s', 'now')), is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1)");
        return true;
    }

    /** The volume, the first segment of content://media/VOLUME/audio/media. */
    private static String volume(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        builder.appendWhere("volume = ");
        builder.appendWhereEscapeString(volume(uri));
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        values.put("volume", volume(uri));
        // As on a device, the title key sorts titles without regard to case.
        String title = values.getAsString(MediaStore.Audio.Media.TITLE);
        if (title != null) values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    /** The app updates no rows. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI here, unlike the device's media store, which gives a MIME type
        // for its audio URIs.
        return null;
    }
}
