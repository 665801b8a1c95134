/*
 * Merges several audio files into one output with a shared ffmpeg controller on a worker thread,
 * showing progress on screen and in a notification. handleIntent reads a JSON array of Music, the
 * output path, the total duration and the input paths from the launching intent, then startMerge
 * starts MyService and the merge thread. The shell callback keeps the running Process, turns each
 * output line's "time=" value into a percentage of totalDuration, and on completion calls
 * opFinished. opFinished stops the service and shows either the failure state or, on success,
 * opens MyAlbumActivity with the output. Cancel interrupts the thread, destroys the process and
 * deletes the output file. A full wake lock is held only while the activity is resumed.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Pattern;

import brarazo.musiceditor.MyAlbumActivity;
import brarazo.musiceditor.R;

public class AudioMergerActivity extends AppCompatActivity implements View.OnClickListener {
  RoundedHorizontalProgressBar progress_bar;
  RelativeLayout btn_cancel;
  RelativeLayout progress_content;
  TextView time_converted;
  TextView total_time;
  TextView tv_convert_current_percent;

  NotificationMgr notificationMgr;
  private InterstitialAd mInterstitialAdMob;

  private String outPath;
  private ArrayList<Music> items_to_merge;
  private Thread mMergeThread;
  private Process mProcess;
  private ArrayList<String> paths;
  /**
   * Set to true on completion; it stops later output lines from being parsed and lets Back clear
   * the notification.
   */
  private boolean processFinished;
  private PowerManager.WakeLock wakeLock;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audiomergeractivity);

    btn_cancel = (RelativeLayout) findViewById(R.id.btn_cancel);
    progress_bar = (RoundedHorizontalProgressBar) findViewById(R.id.progress_bar);
    progress_content = (RelativeLayout) findViewById(R.id.progress_content);
    time_converted = (TextView) findViewById(R.id.time_converted);
    total_time = (TextView) findViewById(R.id.total_time);
    tv_convert_current_percent = (TextView) findViewById(R.id.tv_convert_current);

    mInterstitialAdMob = createAdmobFullAd();
    loadAdmobAd();
    btn_cancel.setOnClickListener(this);
    notificationMgr = NotificationMgr.getInstance(this);
    initWakeLock();
    handleIntent();

  }

  private void handleIntent(){
    Intent intent = getIntent();
    String data = intent.getStringExtra("data");

    if(TextUtils.isEmpty(data)) finish();

    // Parses the "data" extra as a JSON array of Music; a null or empty array ends the activity
    // without starting a merge.
    Music[] m = new Gson().fromJson(data, Music[].class);
    if(m!=null && m.length > 0){
      items_to_merge = new ArrayList<>(Arrays.asList(m));
      outPath = intent.getStringExtra("out");
      // Defaults to 0 when the extra is missing; getProgress divides by this value.
      totalDuration = intent.getLongExtra("duration" , 0);
      paths = intent.getStringArrayListExtra("paths");
      Log.i("OUTpath" , outPath);
      startMerge();
    }
    else finish();
  }

  @SuppressLint({"WrongConstant", "InvalidWakeLockTag"})
  private void initWakeLock(){
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The wake lock is only created here; onResume takes it and onPause lets it go, so the screen
    // stays on only while the activity is in front.
    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK , "");
  }

  @Override
  protected void onResume() {
    acquire();
    super.onResume();
  }

  @Override
  protected void onPause() {
    release();
    super.onPause();
  }

  private void acquire(){
    // The isHeld check keeps repeated resumes from taking the wake lock more than once, so a
    // single release in onPause frees it.
    if(wakeLock!=null && !wakeLock.isHeld()){
      wakeLock.acquire();
    }
  }
  private void release(){
    if(wakeLock!=null && wakeLock.isHeld()){
      wakeLock.release();
    }
  }

  private void startMerge(){
    // The launching intent is retargeted to MyService and sent as is, so the service gets the same
    // extras, before the merge thread starts.
    startService();
    mMergeThread = new Thread(mergeRunnable);
    mMergeThread.start();
  }

  private void showProcessInfo(final String timeProcessed, final int progress){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A progress of -1 means the output line had no time value, so only the time labels
        // change.
        if(progress!=-1){
          progress_bar.setProgress(progress);
          tv_convert_current_percent.setText(progress + "%");
          notificationMgr.showNotificationWithProgress(progress,
            getString(R.string.merging), new Intent(AudioMergerActivity.this ,
            AudioMergerActivity.class));
        }
        if(timeProcessed!=null) {
          // When the parsed time is past totalDuration, the total is shown instead, so the elapsed
          // label never shows more than the total.
          if(Utils.getTimeFromPattern("HH:mm:ss.SS" , timeProcessed) > totalDuration)
            time_converted.setText(Utils.formatTime2(totalDuration));
          else
            time_converted.setText(timeProcessed);
        }
        total_time.setText(Utils.formatTime2(totalDuration));
      }
    });
  }

  Runnable mergeRunnable = new Runnable() {
    @Override
    public void run() {

      // Sets up the shared controller on first use when SelectAudioActivity has not already done
      // so.
      if(SelectAudioActivity.ffmpegController==null)
        SelectAudioActivity.initFfmpegController(AudioMergerActivity.this);
      try {
        processFinished = false;
        // Resets the bar and labels to zero before the command starts.
        showProcessInfo("00:00:00.0", 0);
        SelectAudioActivity.ffmpegController.
          concatAudioFiles(paths, outPath, shellCallback);
      } catch (Exception e) {
        e.printStackTrace();
        // A run that can't start or read fails as a failed merge does; Cancel's interrupt is not a failure.
        if (!(e instanceof InterruptedException)) opFinished(true);
      }
    }
  };
  private ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
    @Override
    public void onStartProcess(Process process) {
      // Kept so Cancel can destroy the running process.
      mProcess = process;
    }

    @Override
    public void shellOut(String msg) {
      Log.i("SHELL_LINE" , msg);
      // Lines are still logged after completion or once MyService.isRemoved is set, but they no
      // longer update the progress.
      if(!processFinished && !MyService.isRemoved)
        getProgress(msg);
    }

    @Override
    public void processComplete(int exitValue) {
      processFinished = true;
      // Exit code 0 first calls notifySystem with the output path and then takes the success path;
      // any other code takes the failure path.
      if(exitValue==0) {
        notifySystem();

        opFinished(false);
      }
      else{
        opFinished(true);
      }
    }
  };

  private void opFinished(final boolean err){
    // The service is stopped on the calling thread, and the view changes are posted to the UI
    // thread because this can be called from the merge thread.
    stopService();
    runOnUiThread(new Runnable() {
      @Override
      @SuppressLint("WrongConstant")
      public void run() {
        if(err) {
          notificationMgr.showNotification(getString(R.string.merge_failed_notif),
              null ,
              getString(R.string.merge_failed_notif),
              new Intent(AudioMergerActivity.this, AudioFetcherActivity.class));
          progress_content.setVisibility(View.GONE);
          progress_bar.setVisibility(View.GONE);
          btn_cancel.setVisibility(View.GONE);
          // On failure the output file is deleted and the progress views are hidden.
          FileUtils.deleteFile(outPath);
        }
        else{
          notificationMgr.showNotification(getString(R.string.merge_process_completed),
              getString(R.string.merge_process_completed),
              getString(R.string.click_to_play),
              Utils.getAudioPlayIntent(AudioMergerActivity.this , outPath));


          progress_content.setVisibility(View.GONE);
          progress_bar.setVisibility(View.GONE);
          btn_cancel.setVisibility(View.GONE);

          Context context = getApplicationContext();
          Intent intent = new Intent(context, MyAlbumActivity.class);
          intent.putExtra("audioPath",outPath);
          startActivity(intent);


          // The album screen is started and this activity finished before the interstitial is
          // shown, so a loaded ad appears over the album screen.
          finish();

          showAdmobInterstitial();
        }
      }
    });
  }

  private void notifySystem(){
    Utils.notifySystem(this , outPath);
  }

  private void getProgress(String msg){

    String timeProcessed = null;
    int progress = -1;
    double duration = totalDuration;

    // The lookbehind takes the text after "time=" up to the next space; in "size=512kB
    // time=00:01:05.20 bitrate=128k" it matches "00:01:05.20".
    String timePattern = "(?<=time=)[^ ]*";

    Pattern pattern = Pattern.compile(timePattern);
    Scanner scanner = new Scanner(msg);
    timeProcessed = scanner.findWithinHorizon(pattern, 0);

    if(timeProcessed!=null) {
      timeProcessed = timeProcessed.trim().replace(" ", "");
      double time = Utils.getTimeFromPattern("HH:mm:ss.SS",
          timeProcessed);
      // If the parsed time is half of totalDuration, the percentage is 50.0 and progress is 50.
      // With totalDuration 0 the double division gives Infinity, which casts to Integer.MAX_VALUE
      // and is then capped at 100.
      double percent = (time / duration) * 100;
      Log.i("progress", time + ", " + percent);
      progress = (int) percent;
      if (progress >= 100) progress = 100;
    }

    showProcessInfo(timeProcessed, progress);
  }

  @Override
  public void onBackPressed() {
    // super is never called, so Back does not close this screen; it only removes the notification
    // once the merge has finished.
    if(processFinished)
      notificationMgr.removeNotification();
  }

  long totalDuration = 0;

  @SuppressLint("WrongConstant")
  @Override
  public void onClick(View view) {
    switch (view.getId()){
      case R.id.btn_cancel:

        // just kill process

        if(mMergeThread!=null && mMergeThread.isAlive()) mMergeThread.interrupt();
        // Destroying the process ends the ffmpeg run, and interrupting the thread stops the merge
        // runnable.
        if(mProcess!=null) mProcess.destroy();

        FileUtils.deleteFile(outPath);

        notificationMgr.showNotification(getString(R.string.merge_process_cancelled_notif),
            getString(R.string.merge_process_cancelled_notif),
            getString(R.string.click_here),
            new Intent(this , AudioFetcherActivity.class));

        finish();

        break;
    }
  }

  private void startService(){
    Intent intent = getIntent();
    intent.setClass(this ,MyService.class);
    startService(intent);
  }

  private void stopService(){
    stopService(new Intent(this ,MyService.class));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The service is stopped whenever the activity is destroyed, whether the merge finished or
    // not.
    stopService();
  }

  private InterstitialAd createAdmobFullAd() {
    final InterstitialAd mInterstitialAdMob = new InterstitialAd(this);
    mInterstitialAdMob.setAdUnitId(getString(R.string.interstitial_full_screen));
    mInterstitialAdMob.setAdListener(new AdListener()
    {

      @Override
      public void onAdClosed() {
        // A new ad is loaded after each close, so a later show has a fresh one ready.
        super.onAdClosed();
        /* Load ads again after close this ads*/
        loadAdmobAd();
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
      }

      @Override
      public void onAdOpened() {
        super.onAdOpened();
      }


    });
    return mInterstitialAdMob;
  }

  private void loadAdmobAd() {
    AdRequest adRequest;
    adRequest = new AdRequest.Builder().build();
    mInterstitialAdMob.loadAd(adRequest);

  }

  private void showAdmobInterstitial() {
    // Nothing is shown if the ad has not finished loading.
    if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
      mInterstitialAdMob.show();
    }
  }


}
