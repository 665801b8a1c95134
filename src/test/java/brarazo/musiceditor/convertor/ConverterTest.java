/*
 * Tests the converter: its song list built from media rows on both volumes, the alert shown when
 * external storage is not usable, and real conversions checked by output path and by length
 * measured with ffprobe. setUp registers the media provider and marks storage mounted. convert()
 * is the shared path: it sets the static input path, opens the converter, picks a format, confirms
 * the name dialog and waits for the worker.
 */
package brarazo.musiceditor.convertor;

import static brarazo.musiceditor.TestAudio.addRow;
import static brarazo.musiceditor.TestAudio.idleUntil;
import static brarazo.musiceditor.TestAudio.seconds;
import static brarazo.musiceditor.TestAudio.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

import brarazo.musiceditor.MyAlbumActivity;
import brarazo.musiceditor.R;
import brarazo.musiceditor.stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private File music;

    @Before
    public void setUp() {
        // Registered before any activity is built, so the list screen's queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Mounted by default; storageThatIsNotMountedShowsTheAlert overrides the state for each of
        // its cases.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
    }

    @Test
    public void listsBothVolumesAndOpensTheTappedRow() throws Exception {
        // All three files are real tones, so each row's SIZE column holds a real byte count.
        File a = tone(music, "a.mp3", 1), b = tone(music, "b.mp3", 1), ring = tone(music, "ring.mp3", 1);
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, a, "Alpha", "Ann", 185000, 1);
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, b, "Beta", "Bob", 65000, 2);
        addRow(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ring, "Ring", "Phone", 3000, 3);

        ListMusicActivity activity = Robolectric.setupActivity(ListMusicActivity.class);
        GridView grid = activity.findViewById(R.id.listmusic);
        // Three rows means both the external and the internal volume are read.
        assertEquals(3, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.row_artist)).getText().toString());
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // The size column shows the raw byte count as a string, with no unit.
        assertEquals(String.valueOf(a.length()), ((TextView) row.findViewById(R.id.row_Size)).getText().toString());
        // 185000 ms is 185 s, which is 3 min 5 s and shows as 03:05; the internal row's 3000 ms
        // shows as 00:03.
        assertEquals("Length : 03:05", ((TextView) row.findViewById(R.id.row_Duration)).getText().toString());
        assertEquals("Length : 00:03",
                ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.row_Duration)).getText().toString());

        // The click passes position 1 along with row 0's view, so the recorded path being b's
        // shows the position, not the view, selects the file.
        grid.performItemClick(row, 1, 1);
        // The chosen path is handed on through the static Helper.mainaudiopath.
        assertEquals(b.getPath(), Helper.mainaudiopath);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioConverterActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void storageThatIsNotMountedShowsTheAlert() {
        // Each storage state is paired with the name of the string resource the alert must show
        // for it.
        String[][] cases = {{Environment.MEDIA_MOUNTED_READ_ONLY, "sdcard_readonly"},
                {Environment.MEDIA_SHARED, "sdcard_shared"}, {Environment.MEDIA_REMOVED, "no_sdcard"}};
        for (String[] c : cases) {
            ShadowEnvironment.setExternalStorageState(c[0]);
            // A new activity is built for each state, so the latest alert is the one that activity
            // just showed.
            Robolectric.setupActivity(ListMusicActivity.class);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // getIdentifier looks up the string by its resource name in the app package, which
            // keeps the pairs above readable.
            int message = RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(c[1], "string", "brarazo.musiceditor");
            assertEquals(RuntimeEnvironment.getApplication().getString(message),
                    shadowOf(alert).getMessage().toString());
        }
    }

    /** Picks the format, confirms the dialog's name and waits for the worker to end. */
    private AudioConverterActivity convert(File in, int format) throws Exception {
        // Set before the activity starts, because the converter shows, and converts, the file
        // named by this static field, as the file-name assertion checks.
        Helper.mainaudiopath = in.getPath();
        final AudioConverterActivity activity = Robolectric.setupActivity(AudioConverterActivity.class);
        assertEquals(in.getName(), activity.tv_file_name.getText().toString());
        activity.sp_format.setSelection(format);
        activity.btn_convert.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The worker ends by re-enabling the convert button or by finishing the activity, so
        // either one ends the wait.
        idleUntil(() -> activity.btn_convert.isEnabled() || activity.isFinishing());
        return activity;
    }

    @Test
    public void convertsToWavAndM4aOfTheSameLength() throws Exception {
        File in = tone(music, "song.mp3", 3);
        // The same input is converted twice: spinner index 2 gives song.wav and index 1 gives
        // song.m4a, as the expected names below show.
        for (int format : new int[]{2, 1}) {
            AudioConverterActivity activity = convert(in, format);
            Intent album = shadowOf(activity).getNextStartedActivity();
            assertEquals(MyAlbumActivity.class.getName(), album.getComponent().getClassName());
            File out = new File(album.getStringExtra("audioPath"));
            assertEquals(new File(AudioConverterActivity.SAVED_DIR_NAME, format == 2 ? "song.wav" : "song.m4a"), out);
            // Input and output lengths, both measured by ffprobe, must agree within 0.1 s.
            assertEquals(seconds(in), seconds(out), 0.1);
            // Progress ends at 100 after a successful conversion.
            assertEquals(100, activity.pb_convert.getProgress());
        }
    }

    @Test
    public void unreadableFileFailsAndLeavesNoOutput() throws Exception {
        File in = new File(music, "broken.mp3");
        music.mkdirs();
        try (FileWriter writer = new FileWriter(in)) {
            writer.write("not audio");
        }
        // Format 0 on a text file; the absence of broken.mp3 in the save folder below shows a
        // failed run leaves no file under the name that format 0 gives this input.
        AudioConverterActivity activity = convert(in, 0);
        assertEquals(activity.getString(R.string.convert_failed), activity.tv_progress.getText().toString());
        assertFalse(new File(AudioConverterActivity.SAVED_DIR_NAME, "broken.mp3").exists());
        // The convert button is enabled again after the failure, so another conversion can be
        // started.
        assertTrue(activity.btn_convert.isEnabled());
    }
}
