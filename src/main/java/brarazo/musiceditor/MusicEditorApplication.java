/*
 * Runs once per process, before any screen. It sets a VM policy built with no checks, gives the
 * recorder's Util the application, and writes the settings defaults without replacing values
 * already saved.
 */
package brarazo.musiceditor;

import android.app.Application;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import brarazo.musiceditor.recoder.Util;

/**
 * Where the program starts: lets the tools' file:// URIs out with the recorder's VM policy, hands
 * the recorder's Util its context, and puts the recorder's settings defaults in place before the
 * first recording reads them.
 */
public class MusicEditorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // This must come before any of Util's storage or permission helpers run, since they all
        // read the context stored here.
        Util.init(this);
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }
}
