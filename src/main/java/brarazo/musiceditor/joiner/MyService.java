/*
 * Started service that cleans up when the user removes the app's task: it sets isRemoved, cancels
 * notifications and deletes the output file.
 */
package brarazo.musiceditor.joiner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class MyService extends Service {
	public static boolean isRemoved;
	private Intent intent;

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the latest start intent is kept; its "out" extra names the file deleted on task
		// removal.
		this.intent = intent;
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		isRemoved = true;
		NotificationMgr.getInstance(this).removeNotification();
		if (this.intent != null) {
			FileUtils.deleteFile(this.intent.getStringExtra("out"));
		}
	}
}
