/*
 * Runnable that either sets the music volume or resizes the game's GL surface, chosen by mode.
 * Both paths read MainActivity statics and do nothing when the player or the activity is absent.
 */
package unnamed;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.Log;

import net.welrifen.teste.MainActivity;

public final class VolumeAndSurfaceTask implements Runnable {
    public final int mode;
    /**
     * Holds the volume for mode 0 and the surface scale factor for any other mode.
     */
    public final float value;

    public VolumeAndSurfaceTask(int mode, float value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            MediaPlayer mediaPlayer = MainActivity.mediaPlayer;
            if (mediaPlayer != null) {
                try {
                    // The same value goes to both channels. Errors thrown by the player in a bad
                    // state are swallowed.
                    mediaPlayer.setVolume(value, value);
                } catch (Throwable ignored) {
                }
            }
        } else {
            MainActivity mainActivity = MainActivity.atual;
            if (mainActivity != null && mainActivity.glView != null && mainActivity.gameWidth > 0 && mainActivity.gameHeight > 0) {
                // A scale below 1 is raised to 1, so the surface is never smaller than the game
                // size unless the screen caps it.
                float scale = value >= 1.0f ? value : 1.0f;
                Point point = new Point();
                mainActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
                int longSide = Math.max(point.x, point.y);
                int shortSide = Math.min(point.x, point.y);
                // Small screens: scale up so the surface fills the long side
                if (shortSide > 0 && shortSide <= 800) {
                    // Example: on a 1600x720 screen with gameWidth 800, fillScale is 2.0, so a
                    // requested scale of 1.5 becomes 2.0.
                    float fillScale = ((float) longSide) / ((float) mainActivity.gameWidth);
                    if (scale < fillScale) {
                        scale = fillScale;
                    }
                }
                // Each side is capped by the physical screen. With gameHeight 600 and scale 2.0, a
                // height of 1200 is cut to 720.
                int width = Math.min(longSide, Math.round(((float) mainActivity.gameWidth) * scale));
                int height = Math.min(shortSide, Math.round(((float) mainActivity.gameHeight) * scale));
                Log.i("welrifen", "grafico: superficie " + width + "x" + height + " (K " + scale + ")");
                mainActivity.glView.getHolder().setFixedSize(width, height);
            }
        }
    }
}
