/*
 * Tests the joiner's three screens. The fetcher lists media rows after a storage-permission
 * dialog. The selection screen collects clips, reorders them by drag and names the output. The
 * merger runs ffmpeg, shows progress and opens the album. setUp registers the media provider and
 * empties the output folders, because files such as a.mp3 and failed.mp3 are checked there.
 * Several screens keep their adapter or ffmpeg controller in static fields, which the tests read
 * directly and must reset after replacing them.
 */
package brarazo.musiceditor.joiner;

import static brarazo.musiceditor.TestAudio.addRow;
import static brarazo.musiceditor.TestAudio.idleUntil;
import static brarazo.musiceditor.TestAudio.seconds;
import static brarazo.musiceditor.TestAudio.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import brarazo.musiceditor.MyAlbumActivity;
import brarazo.musiceditor.R;
import brarazo.musiceditor.TestAudio;
import brarazo.musiceditor.stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class JoinerTest {
    /**
     * The two storage permissions, granted together in fetcher() and reported back in the same
     * order.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private File music;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        TestAudio.emptyToolFolders();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /**
     * Wraps a file as the joiner's Music entry: the name and path come from the file, the duration
     * is the one given, the second MusicItem argument is empty and the type is mp3.
     */
    private static Music music(File file, long durationMs) {
        MusicItem item = new MusicItem(file.getName(), "");
        item.setPath(file.getPath());
        item.setDuration(durationMs);
        return new Music(item, "mp3");
    }

    /** The fetcher after its storage dialog was answered with a grant, its list loaded. */
    private AudioFetcherActivity fetcher(Intent intent) throws Exception {
        // The activity shows its permission dialog while it is set up, before anything is listed.
        AudioFetcherActivity activity = Robolectric.buildActivity(AudioFetcherActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Granted before OK is clicked, so the permission state already matches the grant that is
        // delivered by hand below.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Robolectric records the request but never answers it, so the test checks request code 1
        // and then replays the result itself with that code.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, 0});
        // The loading container is hidden once the list has been loaded off the main thread.
        idleUntil(() -> activity.loading_container.getVisibility() != View.VISIBLE);
        return activity;
    }

    @Test
    public void fetcherListsNewestFirstFiltersDeletesAndShares() throws Exception {
        File old = tone(music, "old.mp3", 1), mid = tone(music, "middle.mp3", 1), fresh = tone(music, "fresh.mp3", 1);
        // Rows go in out of date order (100, then 300, then 200), so the newest-first order
        // asserted below cannot come from insertion order.
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, old, "old", "", 1000, 100);
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fresh, "fresh", "", 1000, 300);
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mid, "middle", "", 1000, 200);

        AudioFetcherActivity activity = fetcher(new Intent());
        assertEquals(Arrays.asList("fresh", "middle", "old"), names(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The upper-case query MID matching only "middle" shows the filter ignores case; false
        // means the query is not submitted.
        search.setQuery("MID", false);
        assertEquals(Arrays.asList("middle"), names(activity));
        // Clearing the query brings back the full list before the row menu is used.
        search.setQuery("", false);

        // The row's menu: Delete removes the file and its media row, Share opens a chooser.
        View row = activity.lv_audio.getAdapter().getView(1, null, activity.lv_audio);
        row.findViewById(R.id.chkbox).performClick();
        // The popup's content view is read once here; the Share click further down reuses this
        // same view after row 0's chkbox is clicked.
        ViewGroup menu = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
        assertFalse(mid.exists());
        assertEquals(Arrays.asList("fresh", "old"), names(activity));
        // The media row is removed too, which is checked by querying for its _data path.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data=?", new String[]{mid.getPath()}, null)) {
            assertEquals(0, c.getCount());
        }
        // After the delete, row 0 is fresh, the file Share must send.
        activity.lv_audio.getAdapter().getView(0, null, activity.lv_audio).findViewById(R.id.chkbox).performClick();
        menu.getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + fresh.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** The media store, keeping each cursor that it hands out. */
    public static class KeepingCursors extends MediaStoreProvider {
        /**
         * Synchronized because the fetcher may query from a worker thread while the test thread
         * reads the list.
         */
        final List<Cursor> given = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            given.add(cursor);
            return cursor;
        }
    }

    @Test
    public void fetcherCancelClosesTheDialogAndANameWithNoDotIsListedWithTheCursorClosed() throws Exception {
        // No grant is given; Cancel on the permission dialog must close it and also finish the
        // activity.
        AudioFetcherActivity denied = Robolectric.buildActivity(AudioFetcherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(denied.isFinishing());

        // Registering again replaces the provider for the media authority, so the fetcher below
        // queries this recording subclass; the count of 1 below depends on that.
        KeepingCursors store = Robolectric.setupContentProvider(KeepingCursors.class, "media");
        // The file voice has no extension and is never created, so its size is 0; it must still be
        // listed as voice.
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "voice"), "voice", "", 1000, 1);
        AudioFetcherActivity activity = fetcher(new Intent());
        assertEquals(Arrays.asList("voice"), names(activity));
        // Exactly one query is made, and its cursor must be closed by the time the list is shown.
        assertEquals(1, store.given.size());
        assertTrue(store.given.get(0).isClosed());
    }

    private static ArrayList<String> names(AudioFetcherActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        // The adapter is a static field of AudioFetcherActivity, so this reads the list set by the
        // latest fetcher.
        for (MusicItem item : AudioFetcherActivity.adapter.getList()) names.add(item.getName());
        return names;
    }

    @Test
    public void fetcherReturnsTheTappedRowWhenAskedForContent() throws Exception {
        File song = tone(music, "song.mp3", 1);
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "song", "", 1000, 1);
        // With GET_CONTENT_ACTION, tapping a row's background returns that row as the result
        // instead of opening it.
        AudioFetcherActivity activity = fetcher(new Intent(AudioFetcherActivity.GET_CONTENT_ACTION));
        activity.lv_audio.getAdapter().getView(0, null, activity.lv_audio).findViewById(R.id.ll_background).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The row comes back as MusicItem JSON under the item extra, the same form itemIntent
        // builds.
        MusicItem item = new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("item"), MusicItem.class);
        assertEquals(song.getPath(), item.getPath());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the answer a fetcher gives: the file as MusicItem JSON under the item extra.
     */
    private static Intent itemIntent(File file) {
        MusicItem item = new MusicItem(file.getName(), "");
        item.setPath(file.getPath());
        return new Intent().putExtra("item", new Gson().toJson(item));
    }

    @Test
    public void selectAddsFilesAndTheSaveDialogRefusesBadNames() throws Exception {
        // a lasts 2 s and b 1 s, so the merge duration expected at the end is about 3000 ms; bad
        // holds text that ffmpeg cannot read.
        File a = tone(music, "a.mp3", 2), b = tone(music, "b.wav", 1), bad = new File(music, "bad.mp3");
        try (FileWriter writer = new FileWriter(bad)) {
            writer.write("not audio");
        }
        // The first clip arrives as intent extras, in the same form as a fetcher's result.
        SelectAudioActivity activity = Robolectric.buildActivity(SelectAudioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectAudioActivity.class).putExtras(itemIntent(a))).setup().get();
        // The clip's length is read in the background, so the test waits for the row to appear.
        idleUntil(() -> SelectAudioActivity.adapter.getCount() == 1);
        // The 2 s tone must be read as 2000 ms, within 100 ms.
        assertEquals(2000, SelectAudioActivity.adapter.getList().get(0).getMusicItem().getDuration(), 100);

        activity.btn_merge.performClick();
        // With a single clip, merge is refused with a toast.
        assertEquals(activity.getString(R.string.choose_files_to_merge), ShadowToast.getTextOfLatestToast());

        // "Add file" asks the fetcher for one; an unreadable one is refused.
        activity.addfile.performClick();
        Intent fetch = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioFetcherActivity.GET_CONTENT_ACTION, fetch.getAction());
        // receiveResult delivers the fetcher's answer to the activity for the recorded request, as
        // if the fetcher had returned.
        shadowOf(activity).receiveResult(fetch, Activity.RESULT_OK, itemIntent(bad));
        // An unreadable file is refused with a dialog, and the list stays at one clip.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, SelectAudioActivity.adapter.getCount());
        shadowOf(activity).receiveResult(fetch, Activity.RESULT_OK, itemIntent(b));
        idleUntil(() -> SelectAudioActivity.adapter.getCount() == 2);
        // The title counts the clips in the list.
        assertEquals("2 File to be merged", activity.TxtTitle.getText().toString());

        // A long press on the first row starts its drag; moved below the second, it goes after it.
        ListView list = activity.dynamicListView;
        // Touches are aimed at the horizontal centre of the first row and half a row down, using
        // its measured size.
        float x = list.getChildAt(0).getWidth() / 2f, height = list.getChildAt(0).getHeight(), y = height / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock to twice the long-press timeout lets the long press fire and start
        // the drag.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        for (int step = 1; step <= 4; step++) {
            // Four moves of half a row each: with row height h, the touch goes from 0.5h to 2.5h,
            // past the second row's centre at 1.5h.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + step * height / 2, 0));
        }
        // The release is at 2.5h, where the last move ended.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + 2 * height, 0));
        shadowOf(activity.getMainLooper()).idle();
        // After the drop, b is first, so a moved below b.
        assertEquals(b.getPath(), SelectAudioActivity.adapter.getList().get(0).getMusicItem().getPath());

        activity.btn_merge.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.ed_file_name);
        // Each bad name is paired with the toast it must raise: only spaces, a name containing ?,
        // and a name whose file already exists.
        String[][] refused = {{"  ", activity.getString(R.string.set_output_name)},
                {"a?b", activity.getString(R.string.choose_vaild_name)}, {"a", activity.getString(R.string.file_exist)}};
        // Creating a.mp3 in the save folder is what makes the name a refused, since the name
        // joined below becomes joined.mp3.
        File existing = new File(Utils.SAVED_DIR_NAME, "a.mp3");
        existing.createNewFile();
        for (String[] c : refused) {
            name.setText(c[0]);
            dialog.findViewById(R.id.btn_ok).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // A refused name keeps the dialog open, so the next name can be typed into it.
            assertTrue(dialog.isShowing());
        }
        name.setText("joined");
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent merge = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioMergerActivity.class.getName(), merge.getComponent().getClassName());
        assertEquals(new File(Utils.SAVED_DIR_NAME, "joined.mp3"), new File(merge.getStringExtra("out")));
        // The paths follow the order after the drag, b before a.
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), merge.getStringArrayListExtra("paths"));
        // The duration is the sum of the clips, about 1000 + 2000 = 3000 ms, within 100 ms.
        assertEquals(3000, merge.getLongExtra("duration", 0), 100);
    }

    @Test
    public void selectShowsTheReadFailureWhenFfmpegCanNotRun() throws Exception {
        File a = tone(music, "a.mp3", 1);
        // Replacing the static controller makes every clip read throw, which must show the
        // read-failure dialog.
        SelectAudioActivity.ffmpegController = new FfmpegController(RuntimeEnvironment.getApplication()) {
            @Override
            public Clip getInfo(Clip clip) throws IOException {
                throw new IOException("ffmpeg could not start");
            }
        };
        try {
            SelectAudioActivity activity = Robolectric.buildActivity(SelectAudioActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SelectAudioActivity.class).putExtras(itemIntent(a))).setup().get();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.read_file_failed), message.getText().toString());
            // The clip that could not be read is not added.
            assertEquals(0, SelectAudioActivity.adapter.getCount());
        } finally {
            // Reset in finally because the field is static and would otherwise carry the failing
            // controller into later tests.
            SelectAudioActivity.ffmpegController = null;
        }
    }

    /**
     * Builds the merger's input: each file as a 2000 ms Music in JSON under data, the output path,
     * a total duration of 2000 ms per file, and the paths in order.
     */
    private static Intent mergeIntent(File out, File... files) {
        ArrayList<Music> data = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            data.add(music(file, 2000));
            paths.add(file.getPath());
        }
        return new Intent(RuntimeEnvironment.getApplication(), AudioMergerActivity.class)
                .putExtra("data", new Gson().toJson(data)).putExtra("out", out.getPath())
                .putExtra("duration", 2000L * files.length).putStringArrayListExtra("paths", paths);
    }

    @Test
    public void mergerJoinsFilesOfDifferentFormatsAndOpensTheAlbum() throws Exception {
        // The inputs are m4a and wav, and they are merged into an mp3 output named in the joiner's
        // save folder.
        File a = tone(music, "a.m4a", 2), b = tone(music, "b.wav", 2), out = new File(FileUtils.generateNewFilePath(Utils.SAVED_DIR_NAME, "out", "mp3"));
        AudioMergerActivity activity = Robolectric.buildActivity(AudioMergerActivity.class, mergeIntent(out, a, b)).setup().get();
        // The merger finishes itself after a successful run.
        idleUntil(activity::isFinishing);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(out.getPath(), album.getStringExtra("audioPath"));
        // The output's length must match the sum of the inputs' lengths within 0.15 s.
        assertEquals(seconds(a) + seconds(b), seconds(out), 0.15);
        assertEquals(100, activity.progress_bar.getProgress());
        assertEquals("100%", activity.tv_convert_current_percent.getText().toString());
        // The total time comes from the intent's duration, 2 files × 2000 ms = 4000 ms, shown as
        // 00:00:04.00.
        assertEquals("00:00:04.00", activity.total_time.getText().toString());
    }

    @Test
    public void cancelAndFailureLeaveNoOutput() throws Exception {
        // A 300 s tone, merged with itself, keeps ffmpeg busy long enough to be cancelled while it
        // writes.
        File a = tone(music, "long.mp3", 300), out = new File(FileUtils.generateNewFilePath(Utils.SAVED_DIR_NAME, "cancelled", "mp3"));
        AudioMergerActivity activity = Robolectric.buildActivity(AudioMergerActivity.class, mergeIntent(out, a, a)).setup().get();
        // Cancel is pressed only once ffmpeg has started writing the output.
        idleUntil(out::exists);
        activity.btn_cancel.performClick();
        assertTrue(activity.isFinishing());
        // ffmpeg, killed, writes no more under that name.
        Thread.sleep(1000);
        // The looper is pumped after the wait so any posted callbacks run; none of them may start
        // the album.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(out.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A file that ffmpeg can't read fails the merge, and the output named for it goes.
        File bad = new File(music, "bad.mp3"), failed = new File(Utils.SAVED_DIR_NAME, "failed.mp3");
        try (FileWriter writer = new FileWriter(bad)) {
            writer.write("not audio");
        }
        // The output file already exists, so its absence later shows that the failed merge removed
        // it.
        failed.createNewFile();
        AudioMergerActivity failing = Robolectric.buildActivity(AudioMergerActivity.class, mergeIntent(failed, a, bad)).setup().get();
        // The cancel button is hidden when the merge ends.
        idleUntil(() -> failing.btn_cancel.getVisibility() == View.GONE);
        assertFalse(failed.exists());
        // Unlike success and cancel, a failure leaves the activity open.
        assertFalse(failing.isFinishing());
    }
}
