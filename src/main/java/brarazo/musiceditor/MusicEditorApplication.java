package brarazo.musiceditor;

import android.app.Application;
import android.preference.PreferenceManager;

import brarazo.musiceditor.recoder.Util;

/**
 * Where the program starts: hands the recorder's Util its context, and puts the recorder's
 * settings defaults in place before the first recording reads them.
 */
public class MusicEditorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Util.init(this);
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }
}
