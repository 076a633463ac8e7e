/*
 * Applies window insets for one of two activities, chosen by the mode given at construction. Any
 * nonzero mode passes the view and insets to MainActivity.applyInsets. Mode 0 treats the owner as
 * a LauncherActivity: it pads the content layout by fixed dp margins plus the display cutout's
 * safe insets, then moves the settings button by the same edges. The insets are always returned as
 * received, so nothing is consumed here.
 */
package unnamed;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import net.welrifen.teste.LauncherActivity;
import net.welrifen.teste.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    /**
     * Selects the branch in onApplyWindowInsets: 0 for the launcher layout, anything else for
     * MainActivity. The owner must be of the matching class, or the cast throws.
     */
    public final int mode;
    public final Activity owner;

    public WindowInsetsListener(Activity activity, int mode) {
        this.mode = mode;
        this.owner = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (mode != 0) {
            MainActivity.applyInsets((MainActivity) owner, view, windowInsets);
            return windowInsets;
        }
        LauncherActivity launcherActivity = (LauncherActivity) owner;
        // Base padding is 16 dp at the sides, 14 dp at the top and 12 dp at the bottom, converted
        // to pixels by the launcher's dp helper.
        int padLeft = launcherActivity.dp(16.0f);
        int padTop = launcherActivity.dp(14.0f);
        int padRight = launcherActivity.dp(16.0f);
        int padBottom = launcherActivity.dp(12.0f);
        int safeLeft = 0;
        int safeTop = 0;
        int safeRight = 0;
        int safeBottom = 0;
        // Insets read before a failing call are kept, the rest stay 0
        try {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                safeLeft = displayCutout.getSafeInsetLeft();
                safeTop = displayCutout.getSafeInsetTop();
                safeRight = displayCutout.getSafeInsetRight();
                safeBottom = displayCutout.getSafeInsetBottom();
            }
        } catch (Throwable ignored) {
        }
        // Example: on a device where dp(14) is 42 px, a 24 px top cutout gives a top padding of 66
        // px.
        int left = padLeft + safeLeft;
        int top = padTop + safeTop;
        int right = padRight + safeRight;
        int bottom = padBottom + safeBottom;
        launcherActivity.contentLayout.setPadding(left, top, right, bottom);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) launcherActivity.settingsButton.getLayoutParams();
        // The button sits 2 dp inside the padded top-right corner, so it moves with the cutout
        // just as the content does.
        layoutParams.topMargin = top + launcherActivity.dp(2.0f);
        layoutParams.rightMargin = right + launcherActivity.dp(2.0f);
        launcherActivity.settingsButton.setLayoutParams(layoutParams);
        return windowInsets;
    }
}
