package net.welrifen.teste;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the tests share: the sample site, plenty of free storage, waiting for the launcher's work to
 * settle, and reading views.
 */
final class Harness {
    private Harness() {
    }

    /** Reports 8 GB free under the app's files and cache dirs, as a device would. */
    static void roomyStorage() {
        for (File dir : new File[]{RuntimeEnvironment.getApplication().getFilesDir(),
                RuntimeEnvironment.getApplication().getCacheDir()}) {
            ShadowStatFs.registerStats(dir, 2_000_000, 2_000_000, 2_000_000);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the file check (or APK download) has ended and, when feedSince is
     * not 0, a feed fetched after that time has been shown.
     */
    static void settle(LauncherActivity a, long feedSince) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (!a.updater.downloading && (feedSince == 0 || a.feed.updatedAt >= feedSince)) {
                Thread.sleep(50);
                idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the launcher did not settle");
    }

    /** Starts the launcher and waits for its first feed and file check. */
    static ActivityController<LauncherActivity> launch() throws InterruptedException {
        long t0 = System.currentTimeMillis();
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        settle(c.get(), t0);
        return c;
    }

    /** Copies stubs/site into dir, for a test to change and serve. */
    static void copySite(File dir) throws IOException {
        Path from = new File("stubs/site").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The first TextView in the tree showing exactly text, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The non-empty texts of a tree, joined by " | ". */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
        return sb.toString();
    }
}
