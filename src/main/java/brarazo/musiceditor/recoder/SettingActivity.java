/*
 * Shows the preference screen from R.xml.settings, the same resource whose defaults
 * MusicEditorApplication writes. Values are kept in the default shared preferences.
 */
package brarazo.musiceditor.recoder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import brarazo.musiceditor.R;

/**
 * The recorder's settings: recording_sound_quality, a sample rate kept as a string. Its default
 * is set where the program starts, before the first recording reads it.
 */
public class SettingActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
