/*
 * Records microphone audio as 16-bit mono PCM into a temporary raw file, shows level bars and
 * elapsed time, and on confirmation encodes that file to a WAV file. A background thread started
 * by startRecordAudio reads from AudioRecord, appends to the temp file at offset m_SamplesTime,
 * and posts levels and times to the main-thread handler. Pause and resume both go through
 * pauseButton, from the on-screen button or a PAUSE_BUTTON broadcast relayed by RecordingService.
 * Each state change restarts that service with the file name and recording flag.
 */
package brarazo.musiceditor.recoder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Arrays;

import brarazo.musiceditor.MyAlbumActivity;
import brarazo.musiceditor.R;

public class RecordingActivity extends AppCompatActivity {
    private AudioEqualizerView m_AudioEqualizerView;
    private TextView m_TimeTextView;
    private TextView m_StateTextView;
    private TextView m_TitleTextView;

    private ImageButton m_ImageButton;

    private RecordingReceiver m_RecordingReceiver;

    private Context m_Context;
    /**
     * WAV file that the save writes; init picks it, and its name is shown in the title and sent to
     * the service.
     */
    private File m_TargetFile;

    /**
     * True until the first onResume, which then starts recording; init clears it for a START_PAUSE
     * launch so the activity opens paused.
     */
    private boolean isStart = true;

    /**
     * Guards m_BufferSize, which the recording thread reads on every pass and updateBufferSize
     * writes on the main thread.
     */
    private final Object m_BufferLock = new Object();

    /**
     * Samples per second, parsed from the preference; it also fixes the WAV header and the time
     * display.
     */
    private int m_SampleRate;
    /**
     * Samples per level bar, e.g. a 50 ms pitch time at 44100 Hz gives 50 * 44100 / 1000 = 2205.
     */
    private int m_SamplesUpdate;
    /**
     * Samples asked of each AudioRecord read.
     */
    private int m_BufferSize;

    /**
     * Total samples in the temp file; the thread opens the file at this offset and adds each read,
     * so it is written on the recording thread and read on the main thread.
     */
    private long m_SamplesTime;
    private long m_EditSample = -1;

    /**
     * Non-null only between startRecordAudio and the join in stopRecording, so it doubles as the
     * "is recording" flag.
     */
    private Thread m_Thread;
    /**
     * Playback track for editPlay; m_PlayUpdate is its notification period in frames and
     * m_PlayIndex the sample reached.
     */
    private AudioTrack m_Play;
    private int m_PlayUpdate;
    private long m_PlayIndex;

    /**
     * Main-thread handler the recording thread posts all view updates through.
     */
    private Handler m_Handler = new Handler(Looper.getMainLooper());

    private CoreSaveFile m_SaveFile;

    /**
     * NEW_TASK is needed because RecordingService calls this with a Service context. SINGLE_TOP
     * reuses an instance already on top. With paused true the START_PAUSE action makes init open in
     * the paused state.
     */
    @SuppressLint("WrongConstant")
    public static void startActivity(Context context, boolean paused) {
        Intent i = new Intent(context, RecordingActivity.class);

        if (paused)
            i.setAction(Common.START_PAUSE);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);

        m_Context = this;

        setActionBar();
        // init must run first, since its views and m_TargetFile are used by the receiver path and
        // onResume.
        init();
        register();

        // The interstitial is created and loaded now so it may be ready when the save finishes.
        mInterstitialAdMob = createAdmobFullAd();
        loadAdmobAd();
    }

    private void register() {
        m_RecordingReceiver = new RecordingReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Common.PAUSE_BUTTON);
        // Receives the PAUSE_BUTTON broadcast RecordingService sends for the notification button;
        // clear unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_RecordingReceiver, intentFilter);
    }

    @SuppressLint("WrongConstant")
    private void init() {
        m_AudioEqualizerView = (AudioEqualizerView) findViewById(R.id.recording_pitch);
        m_TimeTextView = (TextView) findViewById(R.id.recording_time);
        m_StateTextView = (TextView) findViewById(R.id.recording_state);
        m_TitleTextView = (TextView) findViewById(R.id.recording_title);

        // Any RuntimeException in set-up, such as a NumberFormatException from a non-numeric
        // quality preference, shows its message and finishes.
        try {
            m_TargetFile = Util.getNewFile();
            m_TitleTextView.setText(m_TargetFile.getName());

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            // Lets the screen turn on and show over the lock screen, and keeps it on while this
            // activity is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            m_SampleRate = Integer.parseInt(sp.getString("recording_sound_quality", ""));

            int time = m_AudioEqualizerView.getPitchTime();

            m_SamplesUpdate = (int) ((time * m_SampleRate) / 1000.0);

            // While visible, each read is one bar long so levels appear as they are captured.
            updateBufferSize(false);

            //====== init samples

            getSamples();

            findViewById(R.id.recording_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogCancel(new Runnable() {
                        @Override
                        public void run() {
                            // The thread is joined before the temp file is deleted, so it has
                            // closed the file first.
                            RecordingActivity.this.stopRecording();

                            Util.delete(Util.getTempRecording());

                            RecordingActivity.this.finish();
                        }
                    });
                }
            });

            //=== init buttons

            m_ImageButton = (ImageButton) findViewById(R.id.recording_pause);
            m_ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseButton();
                }
            });

            //==== done

            findViewById(R.id.recording_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops and joins the recording thread so the temp file is complete before
                    // encoding starts.
                    stopRecordAudio(getString(R.string.string_encoding));

                    // On success the activity finishes, which also opens MyAlbumActivity, and then
                    // the interstitial is shown if loaded.
                    saveFile(new Runnable() {
                        @Override
                        public void run() {
                            RecordingActivity.this.finish();
                            showAdmobInterstitial();
                        }
                    });
                }
            });

            //====== intent start pause

            String action = getIntent().getAction();

            if (action != null && action.equals(Common.START_PAUSE)) {
                // Keeps onResume from starting recording; stopRecordAudio only sets the paused
                // label, button and service state here.
                isStart = false;

                stopRecordAudio(getString(R.string.string_pause));
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.string_recording_title);
        }
    }

    /**
     * Rebuilds the display from a temp file left by an earlier session, so a new recording
     * continues it.
     */
    private void getSamples() {
        long samples = 0;

        if (Util.getTempRecording().exists()) {
            CoreRaw raw = new CoreRaw(Util.getTempRecording());

            // New samples are appended after these, and the time label starts from this count.
            m_SamplesTime = raw.getSamples();

            //====

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Reads only as many samples as the bars that fit the screen width, times samples per
            // bar.
            short[] buffer = new short[(m_AudioEqualizerView.getMaxPitchCount(displayMetrics.widthPixels) * m_SamplesUpdate)];

            // Example: 100 bars of 2205 samples give 220500; a file of 300000 samples is read from
            // 79500, and a shorter file from 0.
            if (m_SamplesTime - buffer.length >= 0)
                samples = m_SamplesTime - buffer.length;

            raw.open(samples, buffer.length);

            int read = raw.read(buffer);

            raw.close();

            //===

            m_AudioEqualizerView.clearView(samples / m_SamplesUpdate);

            // One level per m_SamplesUpdate samples of what was read.
            for (int i = 0; i < read; i += m_SamplesUpdate) {
                double db = Util.getDB(buffer, i, m_SamplesUpdate);

                m_AudioEqualizerView.addData(db);
            }

            //===

            updateSamples(m_SamplesTime);
        } else {
            updateSamples(0);
        }
    }

    /**
     * A live thread means recording, so the call toggles between pause and resume.
     */
    private void pauseButton() {
        if (m_Thread != null)
            stopRecordAudio(getString(R.string.string_pause));
        else
            startRecordAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean startRecord = false;

        // Back to bar-sized reads after onPause switched to larger ones.
        updateBufferSize(false);

        // Only the first resume starts recording, and only when permittedAudio is true; after a
        // permission grant onRequestPermissionsResult starts it instead.
        if (isStart) {
            isStart = false;

            if (Util.permittedAudio(m_Context))//check permission
                startRecordAudio();
        }

        if (m_Thread != null) {
            startRecord = true;
        }

        // Each resume refreshes the service notification with the current state.
        RecordingService.startRecordingService(this, m_TargetFile.getName(), startRecord);

        if (startRecord)
            m_AudioEqualizerView.recordAudio();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While not visible, each read covers about a second of audio; see updateBufferSize.
        updateBufferSize(true);

        // Stops any edit playback and its position display.
        editPlay(false);
        m_AudioEqualizerView.stopAudio();
    }

    private void stopRecordAudio(String state) {
        setState(state);

        m_ImageButton.setBackgroundResource(R.drawable.button_play);

        stopRecording();

        // stopRecording has already cleared m_Thread, so this tells the service recording is off.
        RecordingService.startRecordingService(this, m_TargetFile.getName(), m_Thread != null);
    }

    private void stopRecording() {
        if (m_Thread != null) {
            // Interrupt only requests a stop. The thread sees it at its loop check once the
            // current blocking read returns, then closes its own resources. Waiting for that
            // leaves the temporary file whole and closed before it is encoded or written again.
            m_Thread.interrupt();
            try {
                m_Thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            m_Thread = null;
        }

        // Runs even when no thread exists, so the view always leaves recording mode.
        m_AudioEqualizerView.stopAudio();
    }

    private void setState(String s) {
        m_StateTextView.setText(s);
    }

    /**
     * With true plays the temp file from m_EditSample to its end and moves the view's play marker;
     * with false releases the track.
     */
    private void editPlay(boolean play) {
        if (play) {
            m_PlayIndex = m_EditSample;
            // Ten milliseconds of samples, e.g. 441 at 44100 Hz; each periodic notification
            // advances m_PlayIndex by the same step.
            m_PlayUpdate = 10 * m_SampleRate / 1000;

            //===

            Handler handler = new Handler(Looper.getMainLooper());

            AudioTrack.OnPlaybackPositionUpdateListener updateListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    // The track reaching its end marker releases it.
                    editPlay(false);
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    if (m_Play != null) {
                        m_PlayIndex += m_PlayUpdate;

                        m_AudioEqualizerView.playAudio(m_PlayIndex / (float) m_SamplesUpdate);
                    }
                }
            };

            //===

            CoreRaw raw = new CoreRaw(Util.getTempRecording());

            long samples = raw.getSamples();

            int read;
            // Holds every sample from m_EditSample to the end of the file.
            short[] buffer = new short[(int) (samples - m_EditSample)];

            raw.open(m_EditSample, buffer.length);

            read = raw.read(buffer);

            //===

            m_Play = Util.setTrack(m_SampleRate, buffer, read);
            // The listener is attached to the main-thread handler, so its callbacks can touch the
            // view.
            m_Play.play();
            m_Play.setPositionNotificationPeriod(m_PlayUpdate);
            m_Play.setPlaybackPositionUpdateListener(updateListener, handler);
        } else {
            if (m_Play != null) {
                m_Play.release();
                m_Play = null;
            }

            m_AudioEqualizerView.playAudio(-1);
        }
    }

    @Override
    public void onBackPressed() {
        // Same confirm-then-discard path as the cancel button.
        dialogCancel(new Runnable() {
            @Override
            public void run() {
                RecordingActivity.this.stopRecording();

                Util.delete(Util.getTempRecording());

                RecordingActivity.this.finish();
            }
        });
    }

    private void dialogCancel(final Runnable run) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.string_confirm_cancel);
        builder.setMessage(R.string.string_are_you_sure_cancel);

        // Only "yes" runs the action; "no" just closes the dialog.
        builder.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                run.run();
            }
        });

        builder.setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Joins any recording thread before the service is stopped and the receiver removed.
        stopRecording();
        clear();
    }

    private void clear() {
        if (m_RecordingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(m_RecordingReceiver);
            m_RecordingReceiver = null;
        }

        RecordingService.stopRecordingService(this);
    }

    private void startRecordAudio() {
        setState(getString(R.string.string_recording));

        m_ImageButton.setBackgroundResource(R.drawable.button_pause);

        // Puts the view in recording mode before the thread starts posting levels.
        m_AudioEqualizerView.recordAudio();

        /*===========*/

        if (m_Thread != null)
            m_Thread.interrupt();

        // The whole capture loop runs on this thread so blocking reads never hold the main thread.
        m_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Urgent-audio priority helps reads keep up with the recorder.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Process.getThreadPriority(Process.myTid());

                CoreRaw raw = null;
                AudioRecord r = null;

                boolean err = false;

                // Posted to the main thread on any failure, since toasts and finish must run
                // there.
                final Runnable problem = new Runnable() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void run() {
                        Toast.makeText(RecordingActivity.this, getString(R.string.string_problem), Toast.LENGTH_SHORT).show();

                        RecordingActivity.this.finish();
                    }
                };

                try {
                    // Opening at m_SamplesTime makes new samples follow those already in the file.
                    raw = new CoreRaw(Util.getTempRecording());

                    raw.open(m_SamplesTime);

                    // Buffer is the larger of m_SampleRate and the platform's minimum for mono
                    // 16-bit at this rate.
                    r = new AudioRecord(MediaRecorder.AudioSource.MIC, m_SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(m_SampleRate * 1/*sec*/, AudioRecord.getMinBufferSize(m_SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                } catch (RuntimeException e) {
                    err = true;

                    m_Handler.post(problem);
                } finally {
                    try {
                        m_Handler.post(null);
                    } catch (RuntimeException e) {
                        err = true;
                    } finally {
                        // On a set-up error, whatever was opened is closed and the thread ends
                        // before the loop.
                        if (err) {
                            m_Handler.post(null);

                            if (raw != null)
                                raw.close();

                            if (r != null)
                                r.release();

                            return;
                        }
                    }
                }

                try {
                    long time = System.currentTimeMillis();
                    int i = 0;
                    int incrementTime = 0;
                    // One second of samples; the time label is refreshed about once per second of
                    // audio.
                    int bufferUpdate = m_SampleRate * 1/*sec*/ * 1;

                    r.startRecording();

                    while (!Thread.currentThread().isInterrupted()) {
                        short[] buffer;

                        // A fresh array each pass lets a size change from updateBufferSize apply
                        // on the next read.
                        synchronized (m_BufferLock) {
                            buffer = new short[m_BufferSize];
                        }

                        int read = r.read(buffer, 0, buffer.length);

                        // Zero, or a negative error code, ends the loop.
                        if (read <= 0)
                            break;

                        //===

                        long ct = System.currentTimeMillis();

                        // Samples the wall clock says have passed since the last read.
                        long samples = (ct - time) * m_SampleRate / 1000;

                        // drop the first reads until the elapsed time covers a whole read
                        if (i == 0 && samples < read) {
                            // Example: at 44100 Hz a 2205-sample read arriving 20 ms after the
                            // last gives 882 elapsed samples, fewer than read, so it is dropped;
                            // once one read passes, i becomes 1 and every later read is kept.
                            time = ct;

                            continue;
                        } else {
                            i = 1;
                        }

                        time = ct;

                        //===

                        // A short read fills only the front of the buffer.
                        raw.write(read < buffer.length ? Arrays.copyOf(buffer, read) : buffer);

                        // Each bar-sized slice gives one level, posted to the main thread with its
                        // value captured as a final local.
                        for (int j = 0; j < read; j += m_SamplesUpdate) {
                            final double db = Util.getDB(buffer, j, m_SamplesUpdate);

                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    m_AudioEqualizerView.addData(db);
                                }
                            });
                        }

                        // Kept as the offset the next recording session opens the file at.
                        m_SamplesTime += read;
                        incrementTime += read;

                        // Example: 44100 Hz with 2205-sample reads passes the threshold on the
                        // 21st read (46305), posts the time, and carries 2205 over.
                        if (incrementTime > bufferUpdate) {
                            final long t = m_SamplesTime;

                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateSamples(t);
                                }
                            });

                            incrementTime -= bufferUpdate;
                        }
                    }

                    // Posted once the loop ends, whether by interrupt or a failed read.
                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_AudioEqualizerView.drawStop();
                        }
                    });
                } catch (Throwable e) {
                    // A recorder that fails to start or read ends the recording as a failed
                    // set-up does.
                    m_Handler.post(problem);
                } finally {
                    // Runs on every exit after set-up, including the break and thrown errors, so
                    // the file and recorder are always released.
                    raw.close();
                    r.release();
                }
            }
        }, "RecordingThread");

        m_Thread.start();

        // m_Thread is set here, so the service shows recording.
        RecordingService.startRecordingService(this, m_TargetFile.getName(), m_Thread != null);
    }

    /*===========*/

    private void updateBufferSize(boolean stop) {
        synchronized (m_BufferLock) {
            // Stopped size rounds one second down to whole pitch times: 50 ms gives 1000 / 50 * 50
            // = 1000, so 44100 samples; 30 ms gives 33 * 30 = 990, so 43659.
            m_BufferSize = (stop) ? (int) ((long) m_SampleRate * (1000 / m_AudioEqualizerView.getPitchTime() * m_AudioEqualizerView.getPitchTime()) / 1000.0) : m_SamplesUpdate;
        }
    }

    private void updateSamples(long samples) {
        // Dividing first keeps whole seconds: 66150 samples at 44100 Hz give 1, so 1000 ms.
        m_TimeTextView.setText(Util.formatDuration(this, samples / m_SampleRate * 1000));
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Util.REQUEST_PERMISSIONS: {
                // A grant starts recording at once; a refusal shows a notice and leaves.
                if (Util.permittedAudio(m_Context, permissions)) {
                    startRecordAudio();
                } else {
                    Toast.makeText(RecordingActivity.this, R.string.string_not_permitted, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        }
    }

    /*===== SAVE FILE =====*/

    CoreFileInfoVO getInfo() {
        // One channel at m_SampleRate with 16 bits, matching the mono 16-bit PCM the recorder
        // writes.
        return new CoreFileInfoVO(1, m_SampleRate, 16);
    }

    private void saveFile(final Runnable run) {
        final File in = Util.getTempRecording();

        try {
            m_SaveFile = new CoreSaveFile(in, new CoreWAV(getInfo(), m_TargetFile));
        } catch (RuntimeException e) {
            // A target that can't be written keeps the temporary file for a later try.
            Toast.makeText(this, getString(R.string.string_record_error), Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(RecordingActivity.this);

        progressDialog.setTitle(getString(R.string.string_encoding_title));
        progressDialog.setMessage(".../" + m_TargetFile.getName());
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);

        progressDialog.show();

        // Three callbacks in order: progress updates the dialog from getProgress, success deletes
        // the temp file then runs run, and failure shows an error and finishes.
        m_SaveFile.runThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     progressDialog.setProgress(m_SaveFile.getProgress());
                                 }
                             },
                new Runnable() {
                    @Override
                    public void run() {
                        // The temp file is deleted only after a successful save, so a failed one
                        // leaves it for getSamples to resume.
                        Util.delete(in);

                        run.run();
                    }
                }, new Runnable() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void run() {
                        Toast.makeText(RecordingActivity.this, getString(R.string.string_record_error), Toast.LENGTH_SHORT).show();

                        finish();
                    }
                });
    }

    @Override
    public void finish() {
        // Every exit through finish, including cancel, errors and permission refusal, opens
        // MyAlbumActivity.
        super.finish();

        startActivity(new Intent(this, MyAlbumActivity.class));
    }

    /*===== recording receiver =====*/

    public class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toggles exactly as the on-screen pause button does.
            if (intent.getAction().equals(Common.PAUSE_BUTTON)) {
                pauseButton();
            }
        }
    }

    /*==============*/

    private InterstitialAd mInterstitialAdMob;

    private InterstitialAd createAdmobFullAd() {
        InterstitialAd ad = new InterstitialAd(this);

        ad.setAdUnitId(getString(R.string.interstitial_full_screen));

        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A closed ad starts loading the next one, so one may be ready for a later save.
                loadAdmobAd();
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }
        });

        return ad;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAdMob.loadAd(adRequest);
    }

    private void showAdmobInterstitial() {
        // Shown only when loaded; otherwise the save ends with no ad.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded())
            mInterstitialAdMob.show();
    }
}
