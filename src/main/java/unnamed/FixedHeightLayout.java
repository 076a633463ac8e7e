/*
 * A LinearLayout whose height never goes above a fixed pixel value.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import net.welrifen.teste.LauncherActivity;

public final class FixedHeightLayout extends LinearLayout {
    public final int height;

    public FixedHeightLayout(LauncherActivity launcherActivity, int height) {
        super(launcherActivity);
        this.height = height;
    }

    // Caps the measured height at the configured value
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize;
        // In UNSPECIFIED mode the fixed height is used directly; otherwise the smaller of it and
        // the parent's limit is used.
        heightSize = (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED ? Math.min(this.height, View.MeasureSpec.getSize(heightMeasureSpec)) : this.height);
        // AT_MOST lets the content end up shorter than the cap.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.AT_MOST));
    }
}
