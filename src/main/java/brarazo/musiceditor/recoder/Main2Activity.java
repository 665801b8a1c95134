/*
 * Hosts the recorder's start screen: it applies a theme, inflates the layout and wires the back,
 * settings and add buttons, where add opens RecordingActivity. On each resume it checks
 * permissions, reopens RecordingActivity when Util reports a pending recording, and resolves the
 * storage path. When permissions are granted, it migrates local storage before that same pending
 * check. finishApp turns two presses within two seconds into an exit, sharing m_FinishFlag with a
 * short-lived helper thread.
 */
package brarazo.musiceditor.recoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import brarazo.musiceditor.CategoryActivity;
import brarazo.musiceditor.R;

public class Main2Activity extends AppCompatActivity implements AbsListView.OnScrollListener {

    private final boolean isFull = true;
    private final boolean isTest = false;
    private Context m_Context;
    /**
     * Set false in init and true in clear, when the activity is destroyed.
     */
    private boolean m_ExitFlag;
    private Thread m_FinishThread;
    /**
     * Volatile because the helper thread clears it while the UI thread reads it.
     */
    private volatile boolean m_FinishFlag = false;
    private Handler m_Handler;
    ImageView ivBack;
    ImageView setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView so the layout inflates with it.
        setAppTheme(getAppTheme());
        // Installs a VM policy built with no detections, so no VM checks run for the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        setContentView(R.layout.activity_main2);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        setting = (ImageView) findViewById(R.id.setting);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main2Activity.this, SettingActivity.class));
            }
        });
        init();
    }

    private void init() {
        m_Context = this;
        m_ExitFlag = false;
        // Keeps the display awake while this activity's window is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_Handler = new Handler(Looper.getMainLooper());

        RelativeLayout rlAdd = (RelativeLayout) findViewById(R.id.fab);
        rlAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes false here, whereas checkActivity passes true when a recording is
                // pending.
                RecordingActivity.startActivity(Main2Activity.this, false);
            }
        });
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, Main2Activity.class));
    }

    public void setAppTheme(int appTheme) {
        super.setTheme(appTheme);
    }

    private int getAppTheme() {
        // The theme id comes from Util.getTheme, given the dark no-action-bar style.
        return Util.getTheme(R.style.BestAppFactoryAppThemeDark_NoActionBar);
    }

    private void checkActivity() {
        // Called from onResume and after a permission grant, so a pending recording reopens in
        // either case.
        if (Util.recordingPending())
            RecordingActivity.startActivity(this, true);
    }

    /**
     * A call with the flag set interrupts the helper thread and finishes. Otherwise it shows a
     * toast, sets the flag and starts a thread that clears it once the short toast is gone.
     */
    public void finishApp() {
        if (m_FinishFlag) {
            // Interrupting the sleeping helper makes it return without clearing the flag, which is
            // fine since the activity is finishing.
            m_FinishThread.interrupt();
            finish();
        } else {
            Toast.makeText(m_Context, m_Context.getResources().getString(R.string.string_finish), Toast.LENGTH_SHORT).show();

            m_FinishFlag = true;

            m_FinishThread = new Thread() {
                public void run() {
                    try {
                        // Toast.LENGTH_SHORT shows for two seconds.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    m_FinishFlag = false;
                }
            };
            m_FinishThread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens CategoryActivity instead of finishing this activity.
        startActivity(new Intent(this, CategoryActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The boolean result of this check is not used here.
        Util.permitted(Util.PERMISSIONS);
        checkActivity();
        Util.getStoragePath();
        final int selected = getLastRecording();
        m_Handler.post(new Runnable() {
            public void run() {
                if (selected != -1) {
                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    private int getLastRecording() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the stored last_recording string and lowercases it, but the method returns -1 in
        // every case.
        sharedPreferences.getString("last_recording", "").toLowerCase();

        return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the recorder's own request code is handled, and other codes are ignored.
        switch (requestCode) {
            case Util.REQUEST_PERMISSIONS: {
                // On a grant, storage is migrated first, then the pending-recording check runs;
                // otherwise a toast reports the refusal.
                if (Util.permitted(permissions)) {
                    Util.migrateLocalStorage();
                    checkActivity();
                } else {
                    Toast.makeText(this, R.string.string_not_permitted, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        m_Handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, setting the exit flag.
        clear();
    }

    /**
     * The scroll callbacks required by OnScrollListener do nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void clear() {
        m_ExitFlag = true;
    }
}
