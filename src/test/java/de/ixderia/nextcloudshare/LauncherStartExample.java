package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with Robolectric as its host, and prints what its screens
 * show: the launcher's screen, then the screen that the app asks for next.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartExample {

    @Test
    public void startFromLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), UploadActivity.class);
        Activity launcher = Robolectric.buildActivity(UploadActivity.class, launch).setup().get();
        print(launcher);

        // Null when the launcher screen starts no other screen. Then only the launcher screen is
        // printed.
        Intent asked = shadowOf(launcher).getNextStartedActivity();
        if (asked != null) {
            print(Robolectric.buildActivity(SetupActivity.class, asked).setup().get());
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : Fixtures.texts(activity.getWindow().getDecorView())) {
            // Empty texts are left out of the printout.
            if (!text.isEmpty()) System.out.println(text);
        }
    }
}
