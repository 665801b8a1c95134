/*
 * Checks the album screen against files placed straight into the joiner's and recorder's output
 * folders. It must list only the audio files, newest first and with their durations, and check the
 * row named by the audioPath extra. A tapped row must then go to a viewer as a generic audio view
 * intent. The folders are emptied first because they keep files between tests.
 */
package brarazo.musiceditor;

import static brarazo.musiceditor.TestAudio.idleUntil;
import static brarazo.musiceditor.TestAudio.tone;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import brarazo.musiceditor.joiner.MusicItem;
import brarazo.musiceditor.joiner.Utils;
import brarazo.musiceditor.recoder.CoreFileInfoVO;
import brarazo.musiceditor.recoder.CoreWAV;
import brarazo.musiceditor.recoder.Util;

@RunWith(RobolectricTestRunner.class)
public class MyAlbumActivityTest {
    @Test
    public void listsWhatTheToolsMadeNewestFirstAndPlaysARow() throws Exception {
        TestAudio.emptyToolFolders();
        File merged = tone(new File(Utils.SAVED_DIR_NAME), "joined.mp3", 3);
        File recording = new File(Util.getStoragePath(), "Recording.wav");
        // A WAV with one channel, 8000 Hz and 16 bits, holding 8000 samples, lasts exactly one
        // second, which is the 00:01 asserted below.
        CoreWAV wav = new CoreWAV(new CoreFileInfoVO(1, 8000, 16), recording);
        wav.save(new short[8000]);
        wav.close();
        // A non-audio file in the recorder folder; the count of 2 asserted below shows it is left
        // out of the list.
        new File(Util.getStoragePath(), "notes.txt").createNewFile();
        // Dating the merged file one minute before the recording makes the recording the newest,
        // whatever order the files were written in.
        merged.setLastModified(recording.lastModified() - 60_000);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAlbumActivity.class)
                .putExtra("audioPath", merged.getPath());
        MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class, intent).setup().get();
        // The rows appear only after the list is filled, so the main looper is pumped until the
        // adapter holds something.
        idleUntil(() -> album.adapter.getCount() > 0);

        assertEquals(2, album.adapter.getCount());
        MusicItem newest = album.adapter.getList().get(0).getMusicItem(), older = album.adapter.getList().get(1).getMusicItem();
        assertEquals("Recording.wav", newest.getName());
        assertEquals("00:01", newest.getDuration1());
        assertEquals("joined.mp3", older.getName());
        assertEquals("00:03", older.getDuration1());
        // Row 1 is the checked row because it is the file passed as audioPath, and it is the older
        // of the two.
        assertEquals(1, album.lv_album.getCheckedItemPosition());

        // The row view is built through the adapter and its background is clicked directly, which
        // must start a view intent on the merged file's file URI.
        album.adapter.getView(1, null, album.lv_album).findViewById(R.id.ll_background).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(merged), play.getData());
    }
}
