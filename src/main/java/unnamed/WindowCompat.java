/*
 * Static window helpers. One sets a surface frame-rate hint with default compatibility, one makes
 * content draw behind the system bars, and one lets hidden system bars reappear temporarily when
 * the user swipes.
 */
package unnamed;

import android.view.Surface;
import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowCompat {
    public static void setSurfaceFrameRate(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }

    public static void disableFitSystemWindows(Window window) {
        // O conteudo passa a ser desenhado atras das barras do sistema.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSystemBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
