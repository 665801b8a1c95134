/*
 * Dialog that asks for an output file name. It prefills the name and extension from a default
 * path, keeps the directory and extension fixed, and reports the chosen full path through
 * OnActionListener.onDone. OK and the keyboard's Done key both run okPressed, which rejects empty,
 * invalid or already existing names with a toast and leaves the dialog open.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import brarazo.musiceditor.R;

public class SaveFileDialog extends Dialog implements View.OnClickListener {
	private Context context;
	OnActionListener listener;
	RelativeLayout btn_cancel;
	RelativeLayout btn_ok;
	String default_file_path;
	EditText ed_file_name;
	TextView tv_extension;
	/**
	 * Starts as the default path and becomes the path confirmed on OK.
	 */
	String filePath;

	public interface OnActionListener {
		void onDone(String path);
	}

	public SaveFileDialog(Context context, String default_file_path, OnActionListener onActionListener) {
		super(context);
		this.context = context;
		this.default_file_path = default_file_path;
		this.filePath = default_file_path;
		this.listener = onActionListener;
	}

	protected void onStart() {
		super.onStart();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = getWindow();
		layoutParams.copyFrom(window.getAttributes());
		// Full width, and a height that fits the content.
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		// The keyboard opens with the dialog.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.save_file_dialog);
		btn_cancel =  findViewById(R.id.btn_cancel);
		btn_ok =  findViewById(R.id.btn_ok);
		ed_file_name =  findViewById(R.id.ed_file_name);
		tv_extension =  findViewById(R.id.tv_extension);
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		ed_file_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The keyboard's Done key acts like OK.
				if (actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				okPressed();
				return true;
			}
		});
		String nameFromFilepath = Utility.getNameFromFilepath(this.default_file_path);
		String extension = Utils.getExtension(nameFromFilepath);
		// The default file name must contain a dot, since the field shows everything before the
		// last one, e.g. "mix.mp3" shows "mix".
		this.ed_file_name.setText(nameFromFilepath.substring(0, nameFromFilepath.lastIndexOf(".")));
		this.tv_extension.setText(extension);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btn_ok) {
			okPressed();
		} else {
			// Any other view, i.e. Cancel, just closes the dialog without calling the listener.
			dismiss();
		}
	}

	@SuppressLint({"WrongConstant"})
	private void okPressed() {

		String fileName = ed_file_name.getText().toString().trim();
		String extension = tv_extension.getText().toString().trim();
		// Directory part of the default path with its trailing separator, e.g. "/music/mix.mp3"
		// gives "/music/"; with no separator lastIndexOf is -1, so the result is empty.
		String save_path = default_file_path.substring(0, default_file_path.lastIndexOf(File.separator) + 1);
		if (TextUtils.isEmpty(fileName)) {
			Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.set_output_name), Toast.LENGTH_LONG).show();
		} else if (Utils.isFilenameValid(fileName)) {
			// The new file goes in the same directory, with the shown extension appended after the
			// trimmed name.
			filePath = save_path + fileName + extension;
			File file = new File(filePath);
			// An existing file is never overwritten; the dialog stays open for another name.
			if (file.exists()) {
				Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.file_exist), Toast.LENGTH_LONG).show();
				return;
			}
			// The dialog is dismissed before onDone, so the listener runs with it already closed.
			dismiss();
			if (listener != null) {
				listener.onDone(filePath);
			}
		} else {
			Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.choose_vaild_name), Toast.LENGTH_LONG).show();
		}
	}

}
