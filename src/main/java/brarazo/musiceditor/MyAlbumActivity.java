/*
 * Gathers the files of three save folders on a worker thread and keeps those that ffmpeg reports
 * as audio. It then hands them to the list's adapter on the UI thread. onCreate sets up the
 * adapter and the shared ffmpeg controller before the load starts, because the worker uses both.
 * Rows are added in the order found, so the adapter's count right after an add is one more than
 * the row index of the item just added. That is how the requested file gets checked.
 */
package brarazo.musiceditor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import brarazo.musiceditor.convertor.AudioConverterActivity;
import brarazo.musiceditor.convertor.ListMusicActivity;
import brarazo.musiceditor.joiner.AudioMergerListAdapter;
import brarazo.musiceditor.joiner.Clip;
import brarazo.musiceditor.joiner.Music;
import brarazo.musiceditor.joiner.MusicItem;
import brarazo.musiceditor.joiner.SelectAudioActivity;
import brarazo.musiceditor.joiner.Utility;
import brarazo.musiceditor.joiner.Utils;
import brarazo.musiceditor.recoder.Util;

/**
 * Lists the audio files that the joiner, the converter and the recorder saved, newest first, each
 * read by ffmpeg for its length. A row plays its file and its button shares it. The file named by
 * the "audioPath" extra is selected.
 */
public class MyAlbumActivity extends AppCompatActivity {
    ListView lv_album;
    AudioMergerListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        lv_album = (ListView) findViewById(R.id.lv_album);
        adapter = new AudioMergerListAdapter(this);
        lv_album.setAdapter(adapter);
        // The loader calls SelectAudioActivity.ffmpegController, so this call comes before the
        // thread starts.
        SelectAudioActivity.initFfmpegController(this);
        new Thread(loadRunnable).start();
    }

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<File> files = new ArrayList<>();
            // A folder that is missing or can't be read gives null from listFiles and adds
            // nothing.
            for (String dir : new String[]{Utils.SAVED_DIR_NAME, AudioConverterActivity.SAVED_DIR_NAME,
                    Util.getStoragePath().getPath()}) {
                File[] list = new File(dir).listFiles();
                if (list != null) files.addAll(Arrays.asList(list));
            }
            // Newest first, because b is compared before a: a file modified at 2000 ms sorts ahead
            // of one modified at 1000 ms.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });

            final ArrayList<Music> found = new ArrayList<>();
            for (File file : files) {
                try {
                    // One ffmpeg run per file, on this worker thread. A file that throws while
                    // being read is only logged, so it is left out of the list.
                    Clip clip = SelectAudioActivity.ffmpegController.getInfo(new Clip(file.getPath()));
                    // As in SelectAudioActivity, a file without an audio codec or length is no audio.
                    if (clip.audioCodec == null || clip.duration <= 0) continue;
                    MusicItem item = new MusicItem(file.getName(), null);
                    item.setPath(file.getPath());
                    item.setSize(Utility.humanReadableByteCount(file.length(), true));
                    // durationStr comes from getInfo as hours:minutes:seconds, such as
                    // "00:03:25.40". It is parsed here into the value that setDuration takes,
                    // which is milliseconds per MusicItem.
                    item.setDuration(Utils.getTimeFromPattern("HH:mm:ss.SS", clip.durationStr));
                    item.setDuration1(ListMusicActivity.formatTimeUnit(item.getDuration()));
                    found.add(new Music(item, clip.audioCodec));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The adapter and list view are touched only on the UI thread, so all rows are added
            // in one posted runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String audioPath = getIntent().getStringExtra("audioPath");
                    for (Music music : found) {
                        adapter.addItem(music);
                        // A missing extra selects nothing. On a match, the row just added is the
                        // last one, so it is checked and scrolled to.
                        if (audioPath != null && new File(audioPath).equals(new File(music.getMusicItem().getPath()))) {
                            lv_album.setItemChecked(adapter.getCount() - 1, true);
                            lv_album.setSelection(adapter.getCount() - 1);
                        }
                    }
                }
            });
        }
    };
}
