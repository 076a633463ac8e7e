/*
 * Draws a rounded progress bar in layers: a track, a gradient fill for 0-100 percent or a sliding
 * segment when progress is negative, an optional moving shimmer over the fill, and a border. The
 * animation phase comes from wall-clock time since construction. The view schedules its own
 * redraws while anything moves.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import net.welrifen.teste.LauncherActivity;

public final class ProgressBarView extends View {
    public final Paint trackPaint;
    public final Paint borderPaint;
    public final Paint fillPaint;
    public final Paint shimmerPaint;
    public final RectF rect;
    public final long startTime;
    public int progress = 0;
    public boolean animating = false;
    /**
     * Chooses the fill gradient: 1 and 2 have their own colors, and any other value uses the
     * four-color default.
     */
    public int style = 0;

    public ProgressBarView(LauncherActivity launcherActivity) {
        super(launcherActivity);
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.rect = new RectF();
        this.startTime = System.currentTimeMillis();
        this.trackPaint.setColor(0x0FFFFFFF);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(Math.max(1.0f, DownloadUtils.dpToPx(launcherActivity, 1.0f)));
        this.borderPaint.setColor(0x47C8161F);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = (float) getWidth();
        float height = (float) getHeight();
        // Using half the height as the corner radius makes the ends fully round.
        float cornerRadius = height / 2.0f;
        this.rect.set(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.trackPaint);
        // Phase in [0, 1), repeating every 1600 ms.
        float relTime = ((System.currentTimeMillis() - this.startTime) % 1600L) / 1600.0f;
        float endValue = 0.0f;
        float startValue = 0.0f;
        // A negative progress shows a sliding indeterminate segment
        if (this.progress < 0) {
            // The segment's leading edge sweeps to 1.25 times the width, so the segment slides
            // fully off the right. Example: width 400 at phase 0.5 gives loc 250 and a segment
            // from 150 to 250.
            float loc = (relTime % 1.0f) * (width * 1.25f);
            float size = width * 0.25f;
            endValue = Math.min(width, size + (loc - size));
            startValue = Math.max(0.0f, loc - size);
        } else {
            // Progress above 100 is capped; 40 on a 400-px bar fills to 160.
            endValue = (width * ((float) Math.min(100, this.progress))) / 100.0f;
        }

        if (endValue > startValue) {
            // Keeps the gradient at least 1 px long when the fill is very thin.
            float endX = Math.max(1.0f + startValue, endValue);
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            LinearGradient gradient = new LinearGradient(startValue, 0.0f, endX, 0.0f, this.style == 2 ? new int[]{0xFF8A2C2C, 0xFFF05252} : this.style == 1 ? new int[]{0xFFA8661F, 0xFFF5B041} : new int[]{0xFF5E070C, 0xFFC8161F, 0xFFFF3A37, 0xFFF6D48A}, null, tileMode);
            this.fillPaint.setShader(gradient);
            this.rect.set(startValue, 0.0f, endValue, height);
            canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.fillPaint);
            if (this.animating && ValueAnimator.areAnimatorsEnabled() && this.progress >= 0) {
                // The shimmer band is as wide as the fill and moves from one fill length before
                // its start to one fill length past it. Example: a fill of 0-160 at phase 0.25
                // puts the band at -80 to 80.
                float loc = (endValue - startValue) * 2.0f * (relTime % 1.0f) + (startValue - (endValue - startValue));

                gradient = new LinearGradient(loc, 0.0f, loc + (endValue - startValue), 0.0f, new int[]{0x00FFFFFF, 0x59FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
                this.shimmerPaint.setShader(gradient);
                canvas.save();
                // Clipping keeps the shimmer inside the fill.
                canvas.clipRect(startValue, 0.0f, endValue, height);
                canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.shimmerPaint);
                canvas.restore();
            }
        }

        this.rect.set(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.borderPaint);
        if ((this.animating || this.progress < 0) && ValueAnimator.areAnimatorsEnabled()) {
            // Redraws about 30 times a second, only while something animates and system animations
            // are on.
            postInvalidateDelayed(33);
        }
    }
}
