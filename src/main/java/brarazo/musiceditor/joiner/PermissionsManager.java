/*
 * Checks and requests a set of runtime permissions for one activity. setPermissions must be called
 * before checkPermission or askPermission, because both read the stored array. askPermission first
 * shows an explanatory dialog. OK dismisses it and asks the system, whose answer reaches the
 * activity's onRequestPermissionsResult under the given request code, while Cancel only closes it.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import brarazo.musiceditor.R;

public class PermissionsManager {
	Dialog dialogMessage;
	boolean finishOnDeny = false;
	Activity activity;
	private static final String ATTEMPTS_COUNT = "ACount";
	String[] permissions;

	public PermissionsManager(Activity activity) {
		this.activity = activity;
	}

	@SuppressLint({"WrongConstant"})
	public boolean checkPermission() {
		// Before Android 6.0 permissions are granted at install time, so every one counts as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// Returns false at the first permission not granted; an empty array yields true.
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public boolean checkWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// Write-settings access is a special permission granted through system settings, not
		// through requestPermissions.
		return Settings.System.canWrite(activity);
	}

	public void askPermission(String permission, final int requestCode) {
		showPrepareToGrantDialog(permission, requestCode);
	}

	private void showPrepareToGrantDialog(String permission, final int requestCode) {
		dialogMessage = new Dialog(activity);
		// Touching outside does not close the dialog, so the user must pick OK or Cancel.
		dialogMessage.setCanceledOnTouchOutside(false);
		dialogMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogMessage.setContentView(R.layout.premisson_dialog);
		dialogMessage.show();
		RelativeLayout btn_cancel = dialogMessage.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				denyAction();
			}
		});
		RelativeLayout btn_ok = dialogMessage.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMessage.dismiss();
				requestPermissions(requestCode);
			}
		});
	}

	/**
	 * Cancel closes the dialog, and finishes the activity only after setFinishOnDeny(true).
	 */
	private void denyAction() {
		dialogMessage.dismiss();
		if (finishOnDeny)
			activity.finish();
	}

	private void requestPermissions(int requestCode) {
		ActivityCompat.requestPermissions(activity,
				permissions, requestCode);
	}

	public void setFinishOnDeny(boolean b) {
		this.finishOnDeny = b;
	}

	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}
}
