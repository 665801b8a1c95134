/*
 * A tap on convert asks for an output path. A worker thread then reads the input's length with
 * ffmpeg and runs the conversion, and the shell callback turns each progress line into a
 * percentage on the UI thread. processComplete, or an exception before it, ends in opFinished. On
 * success opFinished announces the file and opens the album with it selected; on failure it
 * deletes the output and turns the button back on. outPath and totalDuration are set by one run
 * and read by its callbacks, so the button stays off while a run is under way.
 */
package brarazo.musiceditor.convertor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brarazo.musiceditor.MyAlbumActivity;
import brarazo.musiceditor.R;
import brarazo.musiceditor.joiner.Clip;
import brarazo.musiceditor.joiner.FileUtils;
import brarazo.musiceditor.joiner.SaveFileDialog;
import brarazo.musiceditor.joiner.SelectAudioActivity;
import brarazo.musiceditor.joiner.ShellUtils;
import brarazo.musiceditor.joiner.Utility;
import brarazo.musiceditor.joiner.Utils;

/**
 * Converts the file of Helper.mainaudiopath with ffmpeg, on a worker thread, into the format
 * picked in the spinner, under a name asked for with SaveFileDialog. Shows the progress, then opens
 * the new file in MyAlbumActivity; a failed run deletes its partial output.
 */
public class AudioConverterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The converter's output folder, which MyAlbumActivity also lists.
     */
    public static final String SAVED_DIR_NAME = Environment.getExternalStorageDirectory() + "/Audio Converter/";

    /**
     * Captures the token after "time=" up to the next whitespace, such as "00:00:01.25" from a
     * progress line.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\S+)");

    TextView tv_file_name;
    TextView tv_progress;
    Spinner sp_format;
    Button btn_convert;
    ProgressBar pb_convert;

    private final Utilities utilities = new Utilities();
    private String outPath;
    /**
     * Input length in milliseconds. The worker sets it before convertAudio starts, so each
     * progress line can be measured against it.
     */
    private long totalDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converter);

        tv_file_name = (TextView) findViewById(R.id.tv_file_name);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        sp_format = (Spinner) findViewById(R.id.sp_format);
        btn_convert = (Button) findViewById(R.id.btn_convert);
        pb_convert = (ProgressBar) findViewById(R.id.pb_convert);

        tv_file_name.setText(Utility.getNameFromFilepath(Helper.mainaudiopath));
        btn_convert.setOnClickListener(this);
        SelectAudioActivity.initFfmpegController(this);
    }

    @Override
    public void onClick(View view) {
        String name = Utility.getNameFromFilepath(Helper.mainaudiopath);
        int dot = name.lastIndexOf('.');
        // Drops the extension: "song.mp3" gives "song". A name with no dot, or one like ".mp3"
        // whose only dot comes first, is kept whole.
        String title = dot > 0 ? name.substring(0, dot) : name;
        // The dialog starts from a free name in the converter's folder, in the picked format.
        String defaultPath = FileUtils.generateNewFilePath(SAVED_DIR_NAME, title, sp_format.getSelectedItem().toString());
        // Nothing runs until the dialog reports a path. convert then takes that path, which may
        // differ from the default.
        new SaveFileDialog(this, defaultPath, new SaveFileDialog.OnActionListener() {
            @Override
            public void onDone(String path) {
                convert(path);
            }
        }).show();
    }

    private void convert(String path) {
        outPath = path;
        // The button stays off until opFinished reports a failure, so only one conversion uses
        // outPath at a time. A success leaves the screen instead.
        btn_convert.setEnabled(false);
        pb_convert.setProgress(0);
        tv_progress.setText("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Clip clip = SelectAudioActivity.ffmpegController.getInfo(new Clip(Helper.mainaudiopath));
                    // Seconds to milliseconds: a duration of 12.5 becomes 12500.
                    totalDuration = (long) (clip.duration * 1000);
                    SelectAudioActivity.ffmpegController.convertAudio(Helper.mainaudiopath, outPath, shellCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception from getInfo or convertAudio counts as a failed run, the same
                    // as a non-zero exit.
                    opFinished(false);
                }
            }
        }).start();
    }

    private final ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
        @Override
        public void onStartProcess(Process process) {
        }

        @Override
        public void shellOut(String msg) {
            Matcher matcher = TIME.matcher(msg);
            // Lines without a time token, such as stream headers, are ignored.
            if (!matcher.find()) return;
            final long time = Utils.getTimeFromPattern("HH:mm:ss.SS", matcher.group(1));
            // "time=N/A" comes before the first frame.
            if (time < 0) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Capped at 100, so a progress time beyond the input's length still shows as
                    // full.
                    int percent = Math.min(100, utilities.getProgressPercentage(time, totalDuration));
                    pb_convert.setProgress(percent);
                    tv_progress.setText(percent + "%  " + utilities.milliSecondsToTimer(time) + " / "
                            + utilities.milliSecondsToTimer(totalDuration));
                }
            });
        }

        @Override
        public void processComplete(int exitValue) {
            // Only exit code 0 counts as success.
            opFinished(exitValue == 0);
        }
    };

    private void opFinished(final boolean success) {
        // On success the file is passed to Utils.notifySystem from the calling thread, before the
        // UI work is posted.
        if (success) Utils.notifySystem(this, outPath);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Intent intent = new Intent(getApplicationContext(), MyAlbumActivity.class);
                    intent.putExtra("audioPath", outPath);
                    startActivity(intent);
                    finish();
                } else {
                    // The partial output is removed before the button comes back on, so the next
                    // tap's dialog can offer the same free name again.
                    FileUtils.deleteFile(outPath);
                    tv_progress.setText(R.string.convert_failed);
                    btn_convert.setEnabled(true);
                }
            }
        });
    }
}
