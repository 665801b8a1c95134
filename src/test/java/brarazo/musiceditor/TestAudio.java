/*
 * Helpers shared by the tests. Real audio is made by ffmpeg and measured by ffprobe, so both
 * programs must be runnable from the PATH. The files are then registered as media rows through the
 * application's content resolver, which needs a provider registered under the media authority
 * first. Tests that start background work wait with idleUntil, which keeps delivering what workers
 * post back to the main thread.
 */
package brarazo.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import brarazo.musiceditor.convertor.AudioConverterActivity;
import brarazo.musiceditor.joiner.Utils;

/** The tests' helpers: real audio made and measured by ffmpeg, media-store rows, waiting on workers. */
public final class TestAudio {
    private TestAudio() {
    }

    /** A tone of the given seconds, encoded as the name's extension says. */
    public static File tone(File dir, String name, double seconds) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The lavfi sine source makes a 440 Hz tone of the given length. -y overwrites a file left
        // by an earlier test, -nostdin keeps ffmpeg from waiting on input, and the output name's
        // extension picks the format.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, file.getPath()).inheritIO().start();
        // A nonzero exit fails the test at once, rather than handing back a file that may be
        // missing or partial.
        assertEquals(0, process.waitFor());
        return file;
    }

    /** The length in seconds that ffprobe reads. */
    public static double seconds(File file) throws Exception {
        // csv=p=0 prints the bare duration in seconds, with no key or section header, so the first
        // line parses as a double.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).start();
        // Only the first line of standard output is read; error output is not captured, and -v
        // error keeps it short.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals(0, process.waitFor());
        return Double.parseDouble(line);
    }

    /**
     * Inserts one audio row into the given volume with the columns the list screens read. SIZE is
     * read from the file on disk, so a file that does not exist gets size 0. MIME_TYPE is always
     * audio/mpeg, whatever the file's extension.
     */
    public static Uri addRow(Uri volume, File file, String title, String artist, long durationMs, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        return RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
    }

    /** The tools' output folders are named once for all tests, so they hold what earlier tests made. */
    public static void emptyToolFolders() {
        for (String dir : new String[]{Utils.SAVED_DIR_NAME, AudioConverterActivity.SAVED_DIR_NAME}) {
            File[] old = new File(dir).listFiles();
            // listFiles returns null when the folder does not exist yet. Only the entries directly
            // inside the folder are deleted, and File.delete fails on a subfolder that is not
            // empty.
            if (old != null) for (File file : old) file.delete();
        }
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The one-minute deadline is checked before each pump, so a condition that never holds
        // fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only what is already queued on the main looper; the 10 ms sleep gives
            // worker threads time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
