/*
 * Requests the given frame rate with default compatibility, and asks that the change always be
 * applied, not only when it can happen seamlessly.
 */
package unnamed;

import android.view.Surface;

public abstract class SurfaceCompat {
    public static void setFrameRateCompat(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
    }
}
