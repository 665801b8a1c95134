/*
 * Launches whatever activity the manifest marks as the launcher, with the media provider
 * registered first. It then prints the text of every visible TextView on that screen, walking the
 * view tree depth first from the window's decor view.
 */
package brarazo.musiceditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brarazo.musiceditor.stubs.MediaStoreProvider;

/**
 * Starts the app under Robolectric as a launcher would: the manifest's launcher activity, with the
 * media-store stand-in registered, then prints what its screen shows. Not a test: the README's
 * start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so any media query made while the screen is set
        // up reaches this provider under the media authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component name, so changing the manifest's
        // launcher needs no change here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + "; the screen shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so text inside hidden
        // containers is not printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in index order, so the printed lines follow the layout's top-down
        // order of views.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
