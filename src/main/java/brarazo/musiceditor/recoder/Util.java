/*
 * Static helpers that all depend on the application context set by init, so none may run before
 * MusicEditorApplication calls it. Lifecycle callbacks track the resumed activity, so
 * permitted(String[]) can ask for permissions without a caller's activity. asked remembers the
 * last screen that asked. The storage folder switches between the app's files folder and the
 * external one on the write permission, and migrateLocalStorage moves recordings across. getDB and
 * setTrack work on 16-bit samples.
 */
package brarazo.musiceditor.recoder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import brarazo.musiceditor.joiner.FileUtils;

/**
 * The recorder's helpers: where recordings are kept, the temporary recording, permissions, levels
 * and playback. init hands it the application where the program starts.
 */
public class Util {
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] PERMISSIONS_AUDIO = {Manifest.permission.RECORD_AUDIO};
    /** The request code that the recorder's screens answer in onRequestPermissionsResult. */
    public static final int REQUEST_PERMISSIONS = 1;

    private static Context context;
    /**
     * The activity now in front, or null between a pause and the next resume.
     */
    private static Activity resumed;
    /**
     * The last activity that asked. A screen asks at most once until another screen has asked.
     */
    private static Activity asked;

    public static void init(Application application) {
        context = application;
        // The screen in front is the one that asks for permissions in permitted(String[]).
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                resumed = activity;
            }

            public void onActivityPaused(Activity activity) {
                // Checked so that a late pause of another activity can't clear the current one.
                if (resumed == activity) resumed = null;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Recordings made without the storage permission, kept until migrateLocalStorage. */
    private static File getLocalStorage() {
        return new File(context.getFilesDir(), "recordings");
    }

    /**
     * The folder that recordings are saved in, made if missing: "Voice Recorder" on the external
     * storage once it may be written, else the app's own folder.
     */
    public static File getStoragePath() {
        // Checked on each call, so the folder switches to external storage as soon as the write
        // permission is granted.
        File dir = permitted(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                ? new File(Environment.getExternalStorageDirectory(), "Voice Recorder") : getLocalStorage();
        dir.mkdirs();
        return dir;
    }

    /** Moves the recordings of the app's own folder into the storage folder. */
    public static void migrateLocalStorage() {
        File[] files = getLocalStorage().listFiles();
        File dir = getStoragePath();
        // Nothing moves while the storage folder is still the local one, or when the local folder
        // does not exist.
        if (files == null || dir.equals(getLocalStorage())) return;
        for (File file : files) {
            try {
                // A failed move, such as a name already taken in the target, is logged, and the
                // file stays in the local folder.
                Files.move(file.toPath(), new File(dir, file.getName()).toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** A WAV file in the storage folder that no file holds yet, named by the time. */
    public static File getNewFile() {
        // The name changes once a second, so two recordings started within the same second differ
        // only by generateNewFilePath's "_1" suffix.
        String title = "Recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(FileUtils.generateNewFilePath(getStoragePath().getPath(), title, "wav"));
    }

    /** The raw samples of the recording under way; it stays until Done or Cancel. */
    public static File getTempRecording() {
        // Kept in the private files folder rather than the storage folder, so it needs no
        // permission. The album lists the storage folder, so it never shows this file.
        return new File(context.getFilesDir(), "recording.raw");
    }

    public static boolean recordingPending() {
        return getTempRecording().exists();
    }

    private static boolean permitted(Context c, String[] permissions) {
        for (String permission : permissions) {
            // One missing permission is enough to return false.
            if (c.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * True when all are granted. Else the screen in front asks for them, once, with request code
     * 1: asking again from its answer would loop.
     */
    public static boolean permitted(String[] permissions) {
        if (permitted(context, permissions)) return true;
        // If no screen is in front, or the front one already asked, no request is made and the
        // call just returns false.
        if (resumed != null && resumed != asked) {
            asked = resumed;
            ActivityCompat.requestPermissions(resumed, permissions, REQUEST_PERMISSIONS);
        }
        return false;
    }

    /** True when the microphone may be used; else the activity asks, with request code 1. */
    public static boolean permittedAudio(Context c) {
        if (permitted(c, PERMISSIONS_AUDIO)) return true;
        // c must be an Activity here, or the cast throws ClassCastException. The answer comes to
        // that activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions((Activity) c, PERMISSIONS_AUDIO, REQUEST_PERMISSIONS);
        return false;
    }

    /** True when the answered permissions hold the microphone's, all granted. */
    public static boolean permittedAudio(Context c, String[] permissions) {
        // Checks the granted state now rather than the result array, so an answer without the
        // microphone, or with any permission denied, gives false.
        return Arrays.asList(permissions).contains(Manifest.permission.RECORD_AUDIO) && permitted(c, permissions);
    }

    /**
     * The level of length samples from offset, in dB over one unit: 0 for silence, about 90 at
     * full scale. The last slice of a buffer may be short.
     */
    public static double getDB(short[] buffer, int offset, int length) {
        int end = Math.min(buffer.length, offset + length);
        double sum = 0;
        for (int i = offset; i < end; i++) {
            // Cast to double before multiplying, so a sum over many samples can't overflow as an
            // int sum would.
            sum += (double) buffer[i] * buffer[i];
        }
        // The max of 1 keeps an empty slice, such as an offset past the end, from dividing by
        // zero; such a slice gives 0.
        double rms = Math.sqrt(sum / Math.max(1, end - offset));
        // Example: an RMS of 1000 gives 20 * log10(1000) = 60 dB, and full scale 32767 gives about
        // 90.3, the top of AudioEqualizerView's scale. Below an RMS of 1 the result is 0 rather
        // than negative.
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    /** Milliseconds as "MM:SS", or "H:MM:SS" from an hour on. */
    public static String formatDuration(Context c, long ms) {
        // Rounds down to whole seconds: 61999 ms shows as "01:01".
        return DateUtils.formatElapsedTime(ms / 1000);
    }

    /** A mono 16-bit track of the first length samples, its marker at the last one. */
    public static AudioTrack setTrack(int sampleRate, short[] buffer, int length) {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(2, length * 2), AudioTrack.MODE_STATIC);
        track.write(buffer, 0, length);
        // The marker is in frames, and mono makes one frame a sample, so a marker listener fires
        // once the last sample has played.
        track.setNotificationMarkerPosition(length);
        return track;
    }

    public static void delete(File file) {
        file.delete();
    }

    /** The recorder has one theme: the one asked for. */
    public static int getTheme(int theme) {
        return theme;
    }
}
