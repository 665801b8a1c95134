/*
 * Lazily created singleton that wraps the system NotificationManager and posts, always under id 0,
 * either a custom progress notification or a plain titled notification, so each new post replaces
 * the one before it. removeNotification cancels every notification the app has posted, which is
 * how MyService clears them when the task is removed.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import brarazo.musiceditor.R;

public class NotificationMgr {
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Public and not synchronized; set once by getInstance and reused from then on.
	 */
	public static NotificationMgr instance;

	@SuppressLint({"WrongConstant"})
	private NotificationMgr(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Once the instance exists, later calls ignore their context argument and keep the first one.
	 */
	public static NotificationMgr getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationMgr(context);
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotificationWithProgress(int progress, String title, Intent intent) {
		RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.notification_progress);
		// The maximum is fixed at 100, so progress is read as a percent, e.g. 42 fills the bar to
		// 42 and the label shows "42%".
		remoteViews.setProgressBar(R.id.progress_bar, 100, progress, false);
		remoteViews.setTextViewText(R.id.process_title, title);
		remoteViews.setTextViewText(R.id.tv_convert_current, progress + "%");
		remoteViews.setTextColor(R.id.tv_convert_current, Color.parseColor("#212121"));
		remoteViews.setTextViewText(R.id.tv_convert_total, "100%");
		remoteViews.setTextColor(R.id.tv_convert_total, Color.parseColor("#212121"));
		// FLAG_ONE_SHOT lets the tap intent fire at most once.
		Notification notification = new Notification.Builder(this.context).setWhen(System.currentTimeMillis()).setTicker(title).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
				.setContent(remoteViews).setContentIntent(PendingIntent.getActivity(this.context, 1, intent, PendingIntent.FLAG_ONE_SHOT)).build();
		// Plain assignment replaces every flag the builder set, auto-cancel included, so the
		// notification stays until it is replaced or cancelled.
		notification.flags = Notification.FLAG_NO_CLEAR;
		this.notificationManager.notify(0, notification);
	}

	@SuppressLint({"WrongConstant"})
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotification(String title, String main, String message, Intent intent) {
		NotificationManager nt = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping brings an existing instance of the target activity to the top, closing the
		// activities above it, rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		nt.notify(0, new Notification.Builder(this.context).setWhen(System.currentTimeMillis()).setTicker(title).setSmallIcon(R.drawable.audio_merger_notification).setLargeIcon(
				BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher)).setAutoCancel(true).setContentText(message).setContentTitle(main).setContentIntent(
				PendingIntent.getActivity(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build());
	}

	public void removeNotification() {
		if (this.notificationManager != null) {
			this.notificationManager.cancelAll();
		}
	}

}
