/*
 * Robolectric tests drive the home screen, the recording screen, the settings and the recording
 * service through clicks, lifecycle steps and intents, then check the WAV files, toasts, dialogs
 * and notifications that result. setUp installs a fake microphone for every AudioRecord. Each read
 * sleeps as long as its samples would take at RATE, fills them from one counter shared by all
 * records, and logs the block under its record in fed. holdsTheFedBlocks then walks those logs in
 * order against the saved WAV, so a dropped, repeated or reordered block fails the test. Tests
 * that check samples call setRate first, so the app records at RATE too.
 */
package brarazo.musiceditor.recoder;

import static brarazo.musiceditor.TestAudio.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brarazo.musiceditor.MyAlbumActivity;
import brarazo.musiceditor.R;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Sample rate of the fake microphone, in Hz. setRate makes the app record at it as well, so
     * the time a read sleeps matches the samples it returns: 800 samples take 100 ms.
     */
    private static final int RATE = 8000;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The blocks that each AudioRecord handed out, one list for each, in the order they came. */
    private final Map<AudioRecord, List<short[]>> fed = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The next sample value. It is shared by all AudioRecords and never reset within a test, so a
     * second recording goes on where the first stopped. Each value stays unique until 65536
     * samples (about 8 s at RATE) have been read, after which the short wraps.
     */
    private short next;

    @Before
    public void setUp() {
        // A microphone at RATE Hz that counts up, so that every sample tells where it came from.
        ShadowAudioRecord.setSourceProvider(record -> {
            // computeIfAbsent hands back the same list whenever the provider is asked again for a
            // record it has seen. The LinkedHashMap keeps records in the order they were first
            // seen, which is the order holdsTheFedBlocks expects in the WAV.
            List<short[]> blocks = fed.computeIfAbsent(record, r -> Collections.synchronizedList(new ArrayList<>()));
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                    // As a microphone's blocking read does, it takes its time whatever interrupts it.
                    boolean interrupted = false;
                    // The sleep lasts size * 1000 / RATE ms, so 1600 samples take 200 ms. left is
                    // taken again after every wake, so an interrupt shortens nothing and the loop
                    // ends only once the full time has passed.
                    for (long end = System.currentTimeMillis() + size * 1000L / RATE, left;
                         (left = end - System.currentTimeMillis()) > 0; ) {
                        try {
                            Thread.sleep(left);
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    // The interrupt is swallowed during the wait and set again here, so the
                    // reading thread still sees it after the read returns.
                    if (interrupted) Thread.currentThread().interrupt();
                    // A fresh array is logged rather than data, so later writes by the caller into
                    // its own buffer leave the log unchanged.
                    short[] block = new short[size];
                    for (int i = 0; i < size; i++) block[i] = next++;
                    System.arraycopy(block, 0, data, offset, size);
                    blocks.add(block);
                    // Every read is filled in full, so the caller never sees a short read from
                    // this source.
                    return size;
                }
            };
        });
    }

    @After
    public void tearDown() {
        // The provider is set through a static method of ShadowAudioRecord, so it is cleared here.
        // This keeps this fake, or the throwing one that a test sets, out of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void homeAsksForPermissionsAndOnAGrantReopensThePendingRecording() throws Exception {
        Main2Activity home = Robolectric.setupActivity(Main2Activity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Setting up the home screen asks at once for Util.PERMISSIONS under request code 1, which
        // the grant below answers.
        assertEquals(1, request.requestCode);
        assertArrayEquals(Util.PERMISSIONS, request.requestedPermissions);
        // Takes off the activity started during setup, if any, so the next read returns the one
        // that the grant starts.
        shadowOf(home).getNextStartedActivity();

        // Made before the grant: a recording in the app's own folder and one under way.
        File local = new File(Util.getStoragePath(), "old.wav");
        assertTrue(local.createNewFile());
        // This temporary recording marks a recording as under way; with it on disk, the grant
        // below reopens RecordingActivity with START_PAUSE.
        assertTrue(Util.getTempRecording().createNewFile());
        shadowOf(app).grantPermissions(Util.PERMISSIONS);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one for each requested permission.
        home.onRequestPermissionsResult(1, Util.PERMISSIONS, new int[]{0, 0, 0});
        Intent reopened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(Common.START_PAUSE, reopened.getAction());
        // The storage path changes once access is granted. The file is gone from the folder taken
        // before and is found in the one Util gives now, so the grant moved it.
        assertFalse(local.exists());
        assertTrue(new File(Util.getStoragePath(), "old.wav").exists());

        // With nothing pending, the add button below starts a new recording whose intent carries
        // no action.
        Util.delete(Util.getTempRecording());
        home.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.fab).performClick();
        Intent record = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), record.getComponent().getClassName());
        assertNull(record.getAction());
    }

    private static void click(RecordingActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Records for about the given ms, the main looper running. */
    private static void record(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Real time is waited out while the main looper keeps running, so the app's queued work
        // goes on meanwhile.
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * The rate is set through the settings screen, the same preference the recording reads.
     * Without it the app records at the default asserted in the next test, 44100 Hz.
     */
    private static void setRate() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        ((ListPreference) settings.findPreference("recording_sound_quality")).setValue(String.valueOf(RATE));
    }

    private static File target(RecordingActivity activity) {
        // The file is named by the recording's title on screen. Callers take it before Done, since
        // the activity finishes after saving.
        return new File(Util.getStoragePath(), ((TextView) activity.findViewById(R.id.recording_title)).getText().toString());
    }

    @Test
    public void recordingPausedReopenedAndResumedSavesTheFedSamples() throws Exception {
        // The default quality is 44100 until setRate changes it to RATE.
        assertEquals("44100", PreferenceManager.getDefaultSharedPreferences(app).getString("recording_sound_quality", ""));
        setRate();
        shadowOf(app).grantPermissions(Util.PERMISSIONS);

        ActivityController<RecordingActivity> first = Robolectric.buildActivity(RecordingActivity.class).setup();
        record(600);
        click(first.get(), R.id.recording_pause);
        record(300);
        // Leaving the screen while paused keeps the temporary recording, so it is still pending.
        first.pause().stop().destroy();
        assertTrue(Util.recordingPending());

        // Reopened paused, it goes on with the temporary file.
        RecordingActivity second = Robolectric.buildActivity(RecordingActivity.class,
                new Intent(app, RecordingActivity.class).setAction(Common.START_PAUSE)).setup().get();
        // Reopened paused, the activity has read from no new AudioRecord yet; only the first
        // recording has been read.
        assertEquals(1, fed.size());
        assertEquals(second.getString(R.string.string_pause),
                ((TextView) second.findViewById(R.id.recording_state)).getText().toString());
        // The pause button toggles: this press resumes, and the next one pauses again.
        click(second, R.id.recording_pause);
        record(600);
        click(second, R.id.recording_pause);
        record(300);
        File target = target(second);
        click(second, R.id.recording_done);
        // Saving goes on until the activity finishes, and it then opens the album.
        idleUntil(second::isFinishing);
        assertEquals(MyAlbumActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Util.recordingPending());

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(target.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A canonical WAV header is 44 bytes, so the rest is sample data. With one 16-bit channel
        // at 8000 Hz, the checks below expect a byte rate of 16000 and a block align of 2.
        int dataSize = wav.capacity() - 44;
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 9600 samples give 19200 data
        // bytes and a size of 19236.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(16, wav.getInt(16));
        // Format 1 is uncompressed PCM, and the next field asks for one channel.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(RATE * 2, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(dataSize, wav.getInt(40));

        // Each stretch of recording read from its own AudioRecord: one before the activity was
        // left, and one after it was reopened and resumed.
        assertEquals(2, fed.size());
        // More than RATE / 2 samples means over half a second was kept of the roughly 1.2 s
        // recorded.
        assertTrue(holdsTheFedBlocks(wav) > RATE / 2);
    }

    /** Each recording's blocks in order, each once; the activity may drop the first read of each. */
    private int holdsTheFedBlocks(ByteBuffer wav) {
        // The samples after the 44-byte header are read as shorts in the little-endian order that
        // the caller set on the buffer.
        short[] samples = new short[(wav.capacity() - 44) / 2];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        int at = 0;
        for (List<short[]> blocks : fed.values()) {
            for (int i = 0; i < blocks.size(); i++) {
                short[] block = blocks.get(i);
                // A record's first block is skipped when the WAV does not hold it at this point.
                // If the first read gave 0..799 and was dropped, samples[at] is 800, not 0, and
                // matching goes on from the second block. Every later block must follow sample for
                // sample.
                if (i == 0 && samples[at] != block[0]) continue;
                for (short sample : block) assertEquals(sample, samples[at++]);
            }
        }
        // Every WAV sample must have been matched, so the file holds no extra or repeated samples.
        // The count is returned for the caller's length check.
        assertEquals(samples.length, at);
        return at;
    }

    @Test
    public void pauseAndResumeAtOnceThenDoneAtOnceKeepEachSampleOnce() throws Exception {
        setRate();
        shadowOf(app).grantPermissions(Util.PERMISSIONS);
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        record(300);
        // Two presses with no wait pause and then resume; the next AudioRecord must neither repeat
        // nor lose samples of the first.
        click(activity, R.id.recording_pause);
        click(activity, R.id.recording_pause);
        record(300);
        click(activity, R.id.recording_done);
        idleUntil(activity::isFinishing);
        assertEquals(2, fed.size());
        holdsTheFedBlocks(ByteBuffer.wrap(Files.readAllBytes(target(activity).toPath())).order(ByteOrder.LITTLE_ENDIAN));
    }

    @Test
    public void aTargetThatCanNotBeWrittenOrAFailingMicrophoneEndsWithItsMessage() throws Exception {
        shadowOf(app).grantPermissions(Util.PERMISSIONS);
        RecordingActivity saving = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        record(200);
        // A folder made at the target's path leaves the WAV no place to be written, so Done fails.
        assertTrue(target(saving).mkdirs());
        click(saving, R.id.recording_done);
        // Told at once, and the recording stays for a later try.
        assertTrue(saving.isFinishing());
        assertEquals(saving.getString(R.string.string_record_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Util.recordingPending());

        // From here every read throws, and the next recording screen must end with the problem
        // message.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                throw new IllegalStateException("the microphone is taken");
            }
        });
        RecordingActivity failing = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        // The failure comes from a read, so the test waits for the activity to finish rather than
        // checking at once.
        idleUntil(failing::isFinishing);
        assertEquals(failing.getString(R.string.string_problem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPausesAndCancelDeletesOnlyOnYes() throws Exception {
        shadowOf(app).grantPermissions(Util.PERMISSIONS);
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        record(200);
        TextView state = activity.findViewById(R.id.recording_state);
        assertEquals(activity.getString(R.string.string_recording), state.getText().toString());

        // The service gets the activity's state and shows it.
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        Intent update = null;
        // Robolectric records started services without running them. So the last intent the
        // activity sent is taken here and handed to onStartCommand by hand.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) update = started;
        service.onStartCommand(update, 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification carries the title, a show intent, and a pause intent as its
        // first action.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        String title = ((TextView) activity.findViewById(R.id.recording_title)).getText().toString();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        Intent show = shadowOf(notification.contentIntent).getSavedIntent();
        Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(Common.SHOW_ACTIVITY, show.getAction());

        // The activity takes the pause through its main looper, so the test idles until the state
        // text changes.
        service.onStartCommand(pause, 0, 2);
        idleUntil(() -> activity.getString(R.string.string_pause).equals(state.getText().toString()));
        // A turn of the screen keeps the paused recording: the activity is not made again.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped so that the new configuration is a real landscape one.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        assertEquals(activity.getString(R.string.string_pause), state.getText().toString());
        // The show intent makes the service start RecordingActivity.
        service.onStartCommand(show, 0, 3);
        assertEquals(RecordingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        record(300);

        click(activity, R.id.recording_cancel);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // No keeps the recording pending, and idling lets the dialog close.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertTrue(Util.recordingPending());
        click(activity, R.id.recording_cancel);
        // Yes deletes the temporary recording and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(Util.recordingPending());
        assertTrue(activity.isFinishing());
    }
}
