package net.welrifen.teste;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** What the tests share: plenty of free storage, and waiting for the launcher's work to settle. */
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
}
