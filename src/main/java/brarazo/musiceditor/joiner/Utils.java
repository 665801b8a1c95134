/*
 * Shared helpers for file names, times and URIs. They cover the folder for saved output, filename
 * checks against reserved characters, and conversion between HH:mm:ss.SS strings and milliseconds.
 * They also give file extensions, a view intent for playing audio and a media scanner broadcast
 * for new files.
 */
package brarazo.musiceditor.joiner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * A folder directly under the external storage root, ending with a slash.
     */
    public static final String SAVED_DIR_NAME = Environment.getExternalStorageDirectory() + "/Mp3 Joiner/";


    /**
     * isFilenameValid rejects a name containing any of these characters; an empty string passes.
     */
    static final String[] ReservedChars = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">",};

    public static boolean isFilenameValid(String str) {
        for (String car : ReservedChars) {
            if (str.contains(car)) return false;
        }
        return true;
    }


    /**
     * Subtracting the default zone's raw offset lets the local formatter show the milliseconds as
     * elapsed time from zero; any exception gives null.
     */
    public static String formatTime2(long ms) {
        try {
            SimpleDateFormat fm = new SimpleDateFormat("HH:mm:ss.SS", Locale.ENGLISH);
            return fm.format(new Date(ms - TimeZone.getDefault().getRawOffset()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the time as a moment on 1970-01-01 in UTC, so the result is milliseconds since
     * midnight; for example "00:01:05.00" gives 65000, and a parse failure is logged and gives -1.
     */
    public static long getTimeFromPattern(String pattern,String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd " + pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long millis = -1;
        try {
            millis = sdf.parse("1970-01-01 " + time).getTime();
        } catch (ParseException e) {
            Log.i("time message", e.getMessage());
        }

        return millis;
    }
    /**
     * The dot is kept: "song.mp3" gives ".mp3", a name without a dot gives "", and null gives
     * null.
     */
    public static String getExtension(String file) {
        if (file == null)
            return null;

        int point = file.lastIndexOf(".");
        if (point >= 0) {
            return file.substring(point);
        }

        return "";
    }

    /**
     * The path must not be null, since the File constructor throws on null.
     */
    public static Intent getAudioPlayIntent(Context ctx, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String type = "audio/*";
        Uri uri = getUri(new File(path), ctx);
        intent.setDataAndType(uri, type);
        return intent;
    }

    /**
     * Shifts by the raw zone offset like formatTime2, then formats with the given pattern; a bad
     * pattern or other exception gives null.
     */
    public static String formatDate(String pattern, long date_milis) {
        try {
            SimpleDateFormat fm = new SimpleDateFormat(pattern, Locale.getDefault());
            return fm.format(new Date(date_milis - TimeZone.getDefault().getRawOffset()));
        } catch (Exception e) {
            return null;
        }
    }
    public static Uri getUri(File file, Context ctx) {
        // A null file gives a null URI.
        if (file == null) {
            return null;
        }
        // A file URI on every version; the VM policy set where the program starts lets it out.
        return Uri.fromFile(file);
    }

    public static void notifySystem(Context ctx, String filepath) {
        // Notify system added file, so that the file get visible.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filepath)));
        ctx.sendBroadcast(intent);
    }
}
