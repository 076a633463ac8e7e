/*
 * Picks an EGL configuration for a GLSurfaceView, preferring 8-bit RGB without alpha and working
 * down a fixed ladder of depth and stencil sizes. On each rung it asks EGL for matching configs
 * and scans them for an exact color match; failing that, it takes the first config EGL listed. A
 * lower rung is tried only when the rung above returned no configs at all.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class GlConfigChooser implements GLSurfaceView.EGLConfigChooser {
    public GlConfigChooser() {
    }

    @Override // android.opengl.GLSurfaceView.EGLConfigChooser
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Depth/stencil pairs tried in order of preference
        int[][] tryOrder = {new int[]{24, 8}, new int[]{16, 8}, new int[]{24, 0}, new int[]{16, 0}};
        for (int[] depthStencil : tryOrder) {
            int[] attribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, depthStencil[0], EGL10.EGL_STENCIL_SIZE, depthStencil[1], EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            int[] count = new int[1];
            // The first call passes a null array only to learn how many configs match; the second
            // call fills an array of exactly that size.
            if (egl.eglChooseConfig(display, attribs, null, 0, count)) {
                int total = count[0];
                if (total > 0) {
                    EGLConfig[] configs = new EGLConfig[total];
                    egl.eglChooseConfig(display, attribs, configs, total, count);
                    for (int i = 0; i < total; i++) {
                        EGLConfig config = configs[i];
                        int[] value = new int[1];
                        // A failed attribute query counts as 0, which can never pass the 8-bit
                        // test, so that config is skipped.
                        int red = egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value) ? value[0] : 0;
                        int green = egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value) ? value[0] : 0;
                        int blue = egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value) ? value[0] : 0;
                        int alpha = egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value) ? value[0] : 0;
                        int depth = egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value) ? value[0] : 0;
                        int stencil = egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value) ? value[0] : 0;
                        // Depth and stencil may exceed the rung's values, so a 24/8 config is
                        // accepted on the 16/8 rung.
                        if (red == 8 && green == 8 && blue == 8 && alpha == 0 && depth >= depthStencil[0] && stencil >= depthStencil[1]) {
                            Log.i("welrifen", "egl: cor 888, profundidade " + depth + ", stencil " + stencil);
                            return config;
                        }
                    }
                    // Reached when configs exist but none is exactly 888 without alpha; returning
                    // here stops the ladder even if a later rung would give an exact match.
                    if (total > 0) {
                        Log.i("welrifen", "egl: profundidade " + depthStencil[0] + " / stencil " + depthStencil[1] + " (a 1a da lista)");
                        return configs[0];
                    }
                }
            }
        }
        // Reached only when every rung's query fails or finds zero configs.
        throw new IllegalArgumentException("egl: nenhuma configuracao GLES2");
    }
}
