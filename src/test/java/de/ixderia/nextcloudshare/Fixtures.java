package de.ixderia.nextcloudshare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Settings as setup leaves them, and ways to read what a screen shows. */
final class Fixtures {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The settings.xml of a set-up app: a tested account and the given "label:path" folders. */
    static void setUp(String serverUrl, String user, String pass, String... folders) {
        // Set "initialized" only when at least one folder is given. Commit so an activity built
        // right after reads these values.
        context().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
                .putBoolean("initialized", folders.length > 0)
                .putBoolean("accountok", true)
                .putString("serverurl", serverUrl)
                .putString("username", user)
                .putString("userpass", pass)
                .putStringSet("folders", new HashSet<>(Arrays.asList(folders)))
                .commit();
    }

    static void setUpFolders(String... folders) {
        // For tests that never contact the server, so the URL is never reached.
        setUp("http://127.0.0.1:1", "user", "secret", folders);
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible view is skipped together with everything below it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Runs the main looper until the condition holds: the app's work arrives from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s. Each round sleeps 20 ms and then runs up to 50 ms of main-looper
        // work.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
