/*
 * Constants only, so the senders and receivers of these intents agree on the same strings. The
 * action values start with the package name, which keeps them apart from other apps' actions.
 */
package brarazo.musiceditor.recoder;

/**
 * The recorder's intent actions and extra names.
 */
public class Common {
    /** Opens RecordingActivity paused, continuing the temporary recording. */
    public static final String START_PAUSE = "brarazo.musiceditor.recoder.START_PAUSE";
    /** Pauses or resumes the recording, sent from the notification through RecordingService. */
    public static final String PAUSE_BUTTON = "brarazo.musiceditor.recoder.PAUSE_BUTTON";
    /** Brings RecordingActivity back, sent from the notification through RecordingService. */
    public static final String SHOW_ACTIVITY = "brarazo.musiceditor.recoder.SHOW_ACTIVITY";

    public static final String FILE_NAME = "file_name";
    public static final String FILE_RECORDING_FLAG = "file_recording_flag";
}
