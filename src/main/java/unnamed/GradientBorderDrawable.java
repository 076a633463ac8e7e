/*
 * Drawable that paints a rounded rectangle with a vertical gradient fill, a thin solid outline,
 * and a thicker highlight stroke that shows only along the top edge. The fill shader is built in
 * onBoundsChange because the gradient spans the current bounds, while stroke widths and radius are
 * converted from dp once in the constructor. draw reuses a single RectF for both shapes and clips
 * the highlight to a top band as tall as the corner radius.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import net.welrifen.teste.LauncherActivity;

public final class GradientBorderDrawable extends Drawable {
    /**
     * Gradient colour stops, spread evenly from top to bottom of the bounds since no positions are
     * given.
     */
    public final int[] colors;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final float radius;
    public final float borderWidth;
    public final float highlightWidth;

    public GradientBorderDrawable(LauncherActivity activity, int[] colors, int borderColor, float radius) {
        this.colors = colors;
        this.radius = DownloadUtils.dpToPx(activity, radius);
        
        // Rounded to whole pixels with floors of 1 and 2 px, but stored as float so halving below
        // keeps fractions, for example 1.5 for a 3 px border.
        this.borderWidth = Math.max(1, Math.round(DownloadUtils.dpToPx(activity, 1.0f)));
        this.highlightWidth = Math.max(2, Math.round(DownloadUtils.dpToPx(activity, 2.0f)));
        
        // Borda principal - usar STROKE
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        
        // Highlight na parte superior
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(highlightWidth);
        highlightPaint.setColor(0xffc8161f);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Strokes are centred on the path, so insetting by half the width keeps the outline inside
        // the bounds instead of half of it being clipped.
        float left = bounds.left + borderWidth / 2;
        float top = bounds.top + borderWidth / 2;
        float right = bounds.right - borderWidth / 2;
        float bottom = bounds.bottom - borderWidth / 2;
        
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
        
        // Highlight apenas na parte superior (dentro da borda)
        canvas.save();
        // Limits the highlight to a band as tall as the corner radius, so only the top edge and
        // upper corner arcs of the full-size stroke are visible.
        canvas.clipRect(bounds.left, bounds.top, bounds.right, bounds.top + radius);
        float highlightInset = highlightWidth / 2;
        rect.set(bounds.left + highlightInset, bounds.top + highlightInset, 
                 bounds.right - highlightInset, bounds.bottom - highlightInset);
        canvas.drawRoundRect(rect, radius, radius, highlightPaint);
        canvas.restore();
    }

    @Override
    public final void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        highlightPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        highlightPaint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        // Always reported as translucent, whatever the gradient colours are.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // Gradient runs in absolute coordinates from the top to the bottom of the new bounds, so
        // it must be rebuilt whenever the bounds change.
        Shader shader = new LinearGradient(0.0f, bounds.top, 0.0f, bounds.bottom, colors, null, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);
    }
}
