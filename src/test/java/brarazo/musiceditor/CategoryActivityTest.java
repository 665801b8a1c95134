/*
 * Checks that each of the category screen's four buttons starts its tool's activity, by clicking
 * each button under Robolectric and reading the intent the activity recorded as started.
 */
package brarazo.musiceditor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brarazo.musiceditor.convertor.ListMusicActivity;
import brarazo.musiceditor.joiner.AudioFetcherActivity;
import brarazo.musiceditor.recoder.Main2Activity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    @Test
    public void eachButtonStartsItsTool() {
        Activity activity = Robolectric.setupActivity(CategoryActivity.class);
        // The two arrays are parallel, so button i must start tool i; reordering one array without
        // the other breaks the test.
        int[] buttons = {R.id.btn_converter, R.id.btn_joiner, R.id.btn_recorder, R.id.btn_album};
        Class<?>[] tools = {ListMusicActivity.class, AudioFetcherActivity.class, Main2Activity.class, MyAlbumActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent its own click produced.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(tools[i].getName(), started.getComponent().getClassName());
        }
    }
}
