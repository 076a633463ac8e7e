/*
 * GLSurfaceView renderer that drives the game from MainActivity. Each frame calls renderFrame,
 * and every 60 frames updateTargetFps runs. A change of surface size sets targetFps to -2 and
 * sends the new size together with the game's logical size. Surface creation needs no work here.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.welrifen.teste.MainActivity;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public final MainActivity activity;

    public GameRenderer(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDrawFrame(GL10 gl10) {
        MainActivity.renderFrame(activity);
        // frameCount counts frames and wraps to 0 at 60, so updateTargetFps runs once per 60 drawn
        // frames.
        activity.frameCount++;
        if (activity.frameCount >= 60) {
            activity.frameCount = 0;
            MainActivity.updateTargetFps(activity);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        activity.targetFps = -2;
        MainActivity.sendRealScreen(activity, width, height, activity.gameWidth, activity.gameHeight);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
    }
}
