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
        MainActivity mainActivity = this.activity;
        MainActivity.renderFrame(mainActivity);
        // status counts frames and wraps to 0 at 60, so updateTargetFps runs once per 60 drawn
        // frames.
        mainActivity.status++;
        if (mainActivity.status >= 60) {
            mainActivity.status = 0;
            MainActivity.updateTargetFps(mainActivity);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        this.activity.targetFps = -2;
        MainActivity mainActivity = this.activity;
        MainActivity.sendRealScreen(mainActivity, width, height, mainActivity.gameWidth, mainActivity.gameHeight);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
    }
}
