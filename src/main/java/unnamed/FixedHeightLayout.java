/*
 * A LinearLayout whose height never goes above a fixed pixel value.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import net.welrifen.teste.LauncherActivity;

public final class FixedHeightLayout extends LinearLayout {
    public final int height;

    public FixedHeightLayout(LauncherActivity launcherActivity, int i) {
        super(launcherActivity);
        this.height = i;
    }

    // Caps the measured height at the configured value
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize;
        // Mode 0 is UNSPECIFIED, where the fixed height is used directly; otherwise the smaller of
        // it and the parent's limit is used.
        heightSize = (View.MeasureSpec.getMode(heightMeasureSpec) != 0 ? Math.min(this.height, View.MeasureSpec.getSize(heightMeasureSpec)) : this.height);
        // Integer.MIN_VALUE is AT_MOST, so the content may end up shorter than the cap.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightSize, Integer.MIN_VALUE));
    }
}
