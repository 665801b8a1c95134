/*
 * Keeps an ongoing notification that mirrors RecordingActivity's file name and recording state,
 * and turns taps on it back into activity actions. Starts with no action carry the name and flag
 * from the activity and redraw the notification. Starts with PAUSE_BUTTON or SHOW_ACTIVITY come
 * from the notification's own PendingIntents. The activity stops the service from its clear, which
 * unregisters the screen receiver and cancels the notification.
 */
package brarazo.musiceditor.recoder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import brarazo.musiceditor.R;

/**
 * Holds the current file name and the recording flag sent by RecordingActivity, shows them in a
 * notification, and relays its PAUSE_BUTTON and SHOW_ACTIVITY intents back to the activity.
 */
public class RecordingService extends Service {
    /**
     * Used by both notify and cancel, so cancel removes the same notification.
     */
    private static final String CHANNEL_ID = "recording";
    private static final int NOTIFICATION_ID = 1;

    private boolean isRecording;

    private String m_FileName;

    private RecordingReceiver m_RecordingReceiver;

    /**
     * Every call reaches onStartCommand of the running instance; the intent has no action, so it
     * lands in the update branch.
     */
    public static void startRecordingService(Context c, String name, boolean recording) {
        Intent intent = new Intent(c, RecordingService.class);

        intent.putExtra(Common.FILE_NAME, name);//File
        intent.putExtra(Common.FILE_RECORDING_FLAG, recording);//State

        c.startService(intent);
    }

    public static void stopRecordingService(Context c) {
        c.stopService(new Intent(c, RecordingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init();
        register();
    }

    private void init() {
        m_RecordingReceiver = new RecordingReceiver();
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Screen on and off broadcasts reach only receivers registered in code, so this one is
        // registered here rather than in the manifest.
        registerReceiver(m_RecordingReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the platform passes when it restarts a sticky service, is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (action == null) {
                m_FileName = intent.getStringExtra(Common.FILE_NAME);
                isRecording = intent.getBooleanExtra(Common.FILE_RECORDING_FLAG, false);
                showNotification();
            } else if (action.equals(Common.PAUSE_BUTTON)) {
                // Forwarded locally to RecordingActivity's receiver, which toggles pause and
                // resume.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Common.PAUSE_BUTTON));
            } else if (action.equals(Common.SHOW_ACTIVITY)) {
                // False here so a tap reopens recording as it is, without forcing pause.
                RecordingActivity.startActivity(this, false);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clear();
    }

    private void clear() {
        unregisterReceiver(m_RecordingReceiver);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Shows the file and whether it is recording. A tap sends SHOW_ACTIVITY and the button
     * PAUSE_BUTTON, both to this service.
     */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists is allowed, so this runs on every update.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.string_recording_title), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(m_FileName)
                .setContentText(getString(isRecording ? R.string.string_recording : R.string.string_pause))
                .setOngoing(true)
                .setContentIntent(getServiceIntent(Common.SHOW_ACTIVITY))
                .addAction(isRecording ? R.drawable.button_pause : R.drawable.button_play,
                        getString(isRecording ? R.string.pause : R.string.string_resume),
                        getServiceIntent(Common.PAUSE_BUTTON))
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private PendingIntent getServiceIntent(String action) {
        // Both PendingIntents use request code 0, but their different actions keep them distinct;
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getService(this, 0, new Intent(this, RecordingService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            }
        }
    }
}
