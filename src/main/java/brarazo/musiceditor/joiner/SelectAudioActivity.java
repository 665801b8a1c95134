/*
 * Builds an ordered list of audio files to join and hands it to the merge screen. A picked file
 * comes back from AudioFetcherActivity as a JSON MusicItem. It is probed on a worker thread with
 * the shared static FfmpegController and then added to the static adapter on the UI thread. The
 * toolbar title is updated from the item count after each add or removal. Rows can be swiped away
 * or long-pressed and dragged to reorder. Merging needs at least two entries: a proposed output
 * path is confirmed in SaveFileDialog, then AudioMergerActivity is started with the list, path,
 * total duration and existing paths, and this screen finishes.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import brarazo.musiceditor.R;

public class SelectAudioActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ties fetchItem's startActivityForResult to onActivityResult; any other request code, or a
     * result other than RESULT_OK, is ignored.
     */
    private static final int FETCH_AUDIO_CODE = 300;

    /**
     * Static, so one controller is shared by every instance; it is created lazily by
     * initFfmpegController and used from the worker threads started in handleIntent.
     */
    public static FfmpegController ffmpegController;

    TextView TxtTitle,addfile;
    DynamicListView dynamicListView;
    RelativeLayout btn_merge;
    private String outPath;

    /**
     * Static and replaced each time setupDynamicList runs; getPathsList, getTotalDuration and
     * merge all read the list it holds.
     */
    public static AudioMergerListAdapter adapter;

    /**
     * Creates the controller only while the field is null; if the constructor throws IOException
     * the field stays null and a later call tries again.
     */
    public static void initFfmpegController(Context context) {
        if (ffmpegController == null) {
            try {
                ffmpegController = new FfmpegController(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectaudioactivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TxtTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        addfile = (TextView) findViewById(R.id.addfile);

        btn_merge = (RelativeLayout) findViewById(R.id.btn_merge);
        dynamicListView = (DynamicListView) findViewById(R.id.d_list);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // Must run before handleIntent, because the worker's UI callback adds to the adapter
        // created here and sets the title view.
        setupDynamicList();
        // The controller is set up before handleIntent, whose worker thread calls getInfo on it.
        initFfmpegController(this);
        // The launching intent is read the same way as a fetch result, so it can carry a first
        // item.
        handleIntent(getIntent());

    }
    /**
     * Reached from the save dialog's done callback, after outPath holds the path the user
     * confirmed.
     */
    private void merger() {
        PassIntent();
    }

    private void PassIntent() {
        merge();
    }

    /**
     * Returns true when there is an active network that is connected or connecting, and false when
     * there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == FETCH_AUDIO_CODE){
            handleIntent(data);
        }
    }

    @SuppressLint("WrongConstant")
    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Each pick keeps its own item and clip, so a second pick during a read changes neither.
            final MusicItem item = new Gson().fromJson(
                    intent.getStringExtra("item"),
                    MusicItem.class);
            if (item != null) {
                String path = item.getPath();
                // The file must exist on disk before probing; otherwise a toast is shown and
                // nothing is added.
                if (path != null && new File(path).exists()) {
                    final Clip clip = new Clip(path);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i("DURATION1",""+item.getDuration());
                                // Blocking probe that fills the clip's codec, duration and
                                // duration string, which is why it runs off the UI thread.
                                ffmpegController.getInfo(clip);
                                Log.i("DURATION2",""+clip.durationStr);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A clip with no codec or a non-positive duration is
                                        // treated as unreadable, and no row is added.
                                        if (clip.audioCodec == null || clip.duration <= 0) {
                                            showFailedMessageDialog(getString(R.string.read_file_failed), false);
                                        } else {
                                            // The duration string is parsed as HH:mm:ss.SS into
                                            // milliseconds; for example "00:03:25.00" gives
                                            // 3×60000 + 25000 = 205000.
                                            item.setDuration(Utils.getTimeFromPattern("HH:mm:ss.SS", clip.durationStr));
                                            adapter.addItem(new Music(item, clip.audioCodec));

                                            // The title reflects the count after the add, and a
                                            // single entry prompts for more.
                                            if (adapter.getCount()==1) {
                                                TxtTitle.setText("select at least 2 file");
                                            } else {
                                                TxtTitle.setText(adapter.getCount() + " File to be merged");
                                            }

                                        }
                                    }
                                });
                            } catch (IOException | InterruptedException e) {
                                // The dialog is a view, so it is shown on the UI thread too.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFailedMessageDialog(getString(R.string.read_file_failed), false);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.file_not_exist), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setupDynamicList() {
        btn_merge.setOnClickListener(this);
        addfile.setOnClickListener(this);
        adapter = new AudioMergerListAdapter(this);
        dynamicListView.setAdapter(adapter);
        dynamicListView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                // Positions arrive highest first, so removing one does not shift the positions
                // still to be removed.
                for (int position : reverseSortedPositions) {
                    adapter.remove(position);
                    if (adapter.getCount()==1) {
                        TxtTitle.setText("select at least 2 file merge");
                    } else {
                        TxtTitle.setText(adapter.getCount() + " File to be merged");
                    }
                }
            }
        });
        dynamicListView.setDismissableManager(new DismissableManager() {
            @Override
            public boolean isDismissable(long itemId, int position) {
                // Any position inside the adapter's current range can be swiped; positions at or
                // beyond the count cannot.
                return position < adapter.getCount();
            }
        });
        dynamicListView.enableDragAndDrop();
        dynamicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    // Long press starts dragging that row; returning true consumes the event.
                    dynamicListView.startDragging(position);
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.filter();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addfile:
                fetchItem();
                break;
            case R.id.btn_merge:
                // Merging needs a non-null list with at least two entries; fewer shows a toast and
                // stops.
                if (adapter.getList() != null) {
                    if (adapter.getList().size() < 2) {
                        Toast.makeText(getApplicationContext(), getString(R.string.choose_files_to_merge), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The proposed path is set first, so the save dialog opens with it.
                    setOutPath();
                    showSaveDialog();
                    break;
                }
        }
    }

    /**
     * Collects paths in list order, skipping empty paths and files that no longer exist, so the
     * result can be shorter than the list sent as "data".
     */
    private ArrayList<String> getPathsList() {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Music> dataSet = adapter.getList();
        for (Music m : dataSet) {
            String path = m.getMusicItem().getPath();
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                paths.add(path);
            }
        }
        return paths;
    }

    private void merge() {
        Intent intent = new Intent(this, AudioMergerActivity.class);
        intent.putExtra("data", new Gson().toJson(adapter.getList()));
        intent.putExtra("out", outPath);
        intent.putExtra("duration", getTotalDuration());
        intent.putStringArrayListExtra("paths", getPathsList());
        // The JSON list, the output path, the summed duration and the existing paths all describe
        // the same adapter list at this moment.
        startActivity(intent);
        // Finishes so that going back from the merge screen does not return to this list.
        finish();
    }

    private void setOutPath() {
        // The name is the saved-file prefix, an underscore and the current date as yyyyMMdd; the
        // final path comes from FileUtils.generateNewFilePath with the saved folder and mp3.
        String titles = getString(R.string.saved_file_prefix) + "_" + Utils.formatDate("yyyyMMdd", System.currentTimeMillis());
        outPath = FileUtils.generateNewFilePath(Utils.SAVED_DIR_NAME, titles, "mp3");
    }

    private void showSaveDialog() {
        SaveFileDialog dialog = new SaveFileDialog(this, outPath, new SaveFileDialog.OnActionListener() {
            @Override
            public void onDone(String path) {
                // The path the user confirmed replaces the proposed one before merging.
                outPath = path;
                merger();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Adds the duration in milliseconds of each item; an empty list gives 0.
     */
    private long getTotalDuration() {
        long total = 0;
        ArrayList<Music> dataSet = adapter.getList();
        for (Music m : dataSet) {
            total += m.getMusicItem().getDuration();
        }
        return total;
    }

    private void fetchItem() {
        Intent intent = new Intent(this, AudioFetcherActivity.class);
        intent.setAction(AudioFetcherActivity.GET_CONTENT_ACTION);
        startActivityForResult(intent, FETCH_AUDIO_CODE);
    }

    /**
     * With finishActOnClosed true, pressing OK also closes the screen; both callers here pass
     * false, and the dialog cannot be cancelled without pressing OK.
     */
    private void showFailedMessageDialog(String message, final boolean finishActOnClosed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (finishActOnClosed) {
                            finish();
                        }
                    }
                })
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
