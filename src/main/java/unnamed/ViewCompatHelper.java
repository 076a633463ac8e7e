/*
 * Static helpers that each apply one fixed setting: short-edge cutout layout for window params,
 * and fixed ambient and spot outline shadow colours on an ImageView.
 */
package unnamed;

import android.view.WindowManager;
import android.widget.ImageView;

public abstract class ViewCompatHelper {
    public static void enableShortEdgeCutout(WindowManager.LayoutParams attrs) {
        // Only changes the passed params object; it takes effect once the params are applied to a
        // window.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void setAmbientShadowColor(ImageView view) {
        view.setOutlineAmbientShadowColor(0xFFC8161F);
    }

    public static void setSpotShadowColor(ImageView view) {
        view.setOutlineSpotShadowColor(0xB3000000);
    }
}
