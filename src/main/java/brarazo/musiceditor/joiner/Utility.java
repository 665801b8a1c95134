/*
 * Helpers around the device's audio library and small UI tasks. getAllStoredAudio queries
 * MediaStore for music rows that are not Ogg and have a non-zero duration, sorted newest first via
 * getOrder. Each row becomes a MusicItem with its name minus the extension, its path, a readable
 * size and an mm:ss duration. The other methods format byte counts, take the name from a path and
 * hide the soft keyboard.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Utility {
    public static ArrayList<MusicItem> getAllStoredAudio(Activity act) {
        ArrayList<MusicItem> audios = new ArrayList<>();
        // Closed when the rows are read, or when reading them throws.
        try (Cursor audioCursor = getAudioCursor(act, getOrder(5))) {

            // A null cursor or an empty result gives an empty list.
            if (audioCursor != null && audioCursor.moveToFirst()) {

                do {
                    String displayName = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    String artist = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    long t = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String path = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    MusicItem item = new MusicItem(displayName, artist);
                    item.setArtist(artist);
                    // Strips the extension; a display name without a dot is kept whole.
                    int dot = displayName.lastIndexOf('.');
                    item.setName(dot == -1 ? displayName : displayName.substring(0, dot));
                    item.setPath(path);
                    // The size column is read as an int and formatted with SI units; for example
                    // 3,500,000 becomes "3.5 MB".
                    item.setSize(humanReadableByteCount(audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)), true));
                    // Minutes are not wrapped at an hour; for example t = 205000 ms gives 3
                    // minutes and 205 − 180 = 25 seconds, "03:25", and 75 minutes gives "75:00".
                    item.setDuration1(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(t),
                            TimeUnit.MILLISECONDS.toSeconds(t) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(t))));

                    audios.add(item);
                } while (audioCursor.moveToNext());
            }
        }

        return audios;
    }

    private static Cursor getAudioCursor(Activity act, String order) {
        // Keeps rows flagged as music, drops the application/ogg MIME type, and drops rows whose
        // duration is 0.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1 AND "
                + MediaStore.Audio.Media.MIME_TYPE + " <> 'application/ogg' AND "
                + MediaStore.Audio.Media.DURATION + " <> 0";

        return act.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                selection,
                null,
                order);
    }

    /**
     * The exponent is the floor of log base unit of bytes; for example, with si false, 1536 gives
     * exp 1 and "1.5 KiB", while any value below the unit is returned as plain bytes, such as "999
     * B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns the text after the last '/'; a path without a slash, or one ending in a slash, gives
     * an empty string.
     */
    public static String getNameFromFilepath(String filePath) {
        String fileName = "";
        int pos = filePath.lastIndexOf('/');
        if (pos != -1) {
            fileName = filePath.substring(pos + 1);
        }
        return fileName;
    }

    @SuppressLint("WrongConstant")
    public static void hideSoftKey(Activity act) {
        if (act != null) {
            try {
                InputMethodManager imm = (InputMethodManager) act
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(act.getWindow()
                        .getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException npe) {

            }
        }
    }

    /**
     * Any value outside 0 to 5 falls back to date added, newest first, the same as 5.
     */
    private static String getOrder(int sort) {
        String order;
        switch (sort) {
            case 0:
                order = MediaStore.Audio.Media.TITLE + " ASC";
                break;
            case 1:
                order = MediaStore.Audio.Media.TITLE + " DESC";
                break;
            case 2:
                order = MediaStore.Audio.Media.SIZE + " ASC";
                break;
            case 3:
                order = MediaStore.Audio.Media.SIZE + " DESC";
                break;
            case 4:
                order = MediaStore.Audio.Media.DATE_ADDED + " ASC";
                break;
            case 5:
                order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                break;
            default:
                order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                break;
        }
        return order;
    }
}
