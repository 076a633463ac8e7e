/*
 * Renders a full-screen animated backdrop: a pre-rendered background bitmap plus six small glowing
 * dots that drift upward and fade. onSizeChanged builds the background once per size by decoding a
 * drawable resource with downsampling, cropping it to fill the view, falling back to a vertical
 * gradient if decoding fails, then layering darkening gradients and a radial glow on top. onDraw
 * stretches that cached bitmap over the view, then draws the dots from elapsed time and per-dot
 * random parameters. When system animators are disabled only the static background is drawn and no
 * redraws are scheduled.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

import net.welrifen.teste.LauncherActivity;
import net.welrifen.teste.R;

public final class AnimatedBackgroundView extends View {
    public final Paint gradientPaint = new Paint();
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint overlayPaint = new Paint();
    /**
     * Per-dot parameters, indexed 0 to 5, filled once in the constructor and only read by onDraw.
     */
    public final float[] xFactors = new float[6];
    public final float[] speeds = new float[6];
    public final float[] phases = new float[6];
    /**
     * Time origin for the dot cycles, so every dot's position depends only on elapsed
     * milliseconds.
     */
    public final long startTime = System.currentTimeMillis();
    
    // Cache do background para evitar recriar a cada frame
    public Bitmap background;
    
    // Paint reutilizável para desenhar bitmaps
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Rect destRect = new Rect();
    /**
     * Read once at construction, so toggling the system animator setting later has no effect on an
     * existing view.
     */
    public final boolean animationsEnabled;

    public AnimatedBackgroundView(LauncherActivity activity) {
        super(activity);
        animationsEnabled = ValueAnimator.areAnimatorsEnabled();
        // A fixed seed gives the same dot layout on every launch.
        Random random = new Random(7L);
        for (int index = 0; index < xFactors.length; ++index) {
            // Horizontal start lies between 6% and 94% of the width, keeping dots off the edges.
            xFactors[index] = 0.06f + 0.88f * random.nextFloat();
            // Each dot's cycle lasts 9 to 13 seconds; the phase offsets it by up to 9 seconds so
            // dots do not rise in step.
            speeds[index] = 9_000.0f + 4_000.0f * random.nextFloat();
            phases[index] = 9_000.0f * random.nextFloat();
        }
        circlePaint.setColor(0xffff4a2a);
        glowPaint.setColor(0xffff3a37);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Desenhar background primeiro
        if (background != null) {
            destRect.set(0, 0, width, height);
            // Stretches the cached bitmap to the view size, which also covers the quarter-size
            // bitmap made when full-size allocation fails.
            canvas.drawBitmap(background, null, destRect, bitmapPaint);
        }

        // Se animações estão desabilitadas, não desenhar bolinhas
        if (!animationsEnabled) return;

        long currentTime = System.currentTimeMillis() - startTime;
        // Dots rise at most 1.05 times the view height, capped at 420dp on tall screens.
        float maxDistance = Math.min(height * 1.05f, DownloadUtils.dpToPx(getContext(), 420.0f));
        float radius = DownloadUtils.dpToPx(getContext(), 1.5f);
        
        for (int index = 0; index < 6; ++index) {
            // Progress runs 0 to 1 over one cycle; for example, 20000 ms elapsed with a phase of
            // 1000 and a speed of 10000 gives 21000 % 10000 = 1000, so progress 0.1.
            float progress = ((currentTime + phases[index]) % (long)speeds[index]) / speeds[index];
            // Piecewise fade that is continuous at the joins: ramps from 0 to 0.75 over the first
            // 12%, eases to 0.35 by 70%, then falls to 0. Progress 0.06 gives 0.375, 0.41 gives
            // 0.55, 0.85 gives 0.175.
            float alpha = progress < 0.12f
                ? 0.75f * (progress / 0.12f)
                : (progress < 0.7f
                    ? 0.75f - 0.4f * ((progress - 0.12f) / 0.58f)
                    : 0.35f * (1.0f - (progress - 0.7f) / 0.3f));
            
            // Dots drift up to 14dp to the right over a cycle while rising.
            float x = width * xFactors[index] + DownloadUtils.dpToPx(getContext(), 14.0f) * progress;
            // Each cycle starts 10dp below the bottom edge, so a dot enters from off-screen and
            // climbs maxDistance.
            float y = DownloadUtils.dpToPx(getContext(), 10.0f) + height - maxDistance * progress;
            
            // Brilho ao redor da bolinha
            glowPaint.setAlpha((int)(0.30f * alpha * 255.0f));
            canvas.drawCircle(x, y, radius * 3.0f, glowPaint);
            
            // Bolinha principal
            circlePaint.setAlpha((int)(255.0f * alpha));
            canvas.drawCircle(x, y, radius, circlePaint);
        }
        
        // Anima a cerca de 30 FPS
        postInvalidateDelayed(33);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Recriar o background quando o tamanho muda com tratamento de erro
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        
        if (background != null) {
            // The old bitmap is released before the new allocation, lowering peak memory during
            // the resize.
            background.recycle();
            background = null;
        }
        
        try {
            background = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            // Tentar com menos memória em caso de erro
            safeWidth = Math.max(1, width / 4);
            safeHeight = Math.max(1, height / 4);
            background = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
        }
        
        Canvas canvas = new Canvas(background);
        int baseColor = 0xff070203;
        canvas.drawColor(baseColor);

        // Carregar imagem de fundo com limite de memória
        Bitmap photo = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.md_fundo, options);
            
            int sampleSize = 1;
            // Doubles the sample size only while the next halving still leaves the image at least
            // as large as the target in both dimensions. A 4000x3000 image for a 480x800 target
            // gives 2 (2000x1500), because halving again would drop the height to 750.
            while (options.outWidth / (sampleSize * 2) >= safeWidth && 
                   options.outHeight / (sampleSize * 2) >= safeHeight) {
                sampleSize *= 2;
            }
            
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            photo = BitmapFactory.decodeResource(getResources(), R.drawable.md_fundo, options);
        } catch (Throwable ignored) {
            // Se falhar, continua com gradiente padrão
        }
        
        if (photo != null) {
            // Calcular escala para preencher a tela
            float scaleX = safeWidth / (float) photo.getWidth();
            float scaleY = safeHeight / (float) photo.getHeight();
            // Taking the larger scale fills the target with no empty bands, cropping the
            // overflowing side.
            float scale = Math.max(scaleX, scaleY);
            
            float w = photo.getWidth() * scale;
            float h = photo.getHeight() * scale;
            // Horizontal overflow is split 22% off the left and 78% off the right rather than
            // centred; a 2000x1000 photo on 1080x1920 scales by 1.92 to 3840 wide, giving offsetX
            // -607.2. Vertical overflow is centred.
            float offsetX = (safeWidth - w) * 0.22f;
            float offsetY = (safeHeight - h) * 0.5f;
            
            canvas.drawBitmap(photo, null, 
                new RectF(offsetX, offsetY, offsetX + w, offsetY + h), 
                bitmapPaint);
            photo.recycle();
        } else {
            // Fallback: gradiente se a foto não carregar
            int[] colors = new int[] { baseColor, 0xff120506, 0xff170608 };
            float[] positions = new float[] { 0.0f, 0.6f, 1.0f };
            gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, safeHeight, colors, positions, Shader.TileMode.CLAMP));
            canvas.drawRect(0.0f, 0.0f, safeWidth, safeHeight, gradientPaint);
        }
        
        // Overlay para escurecer a foto
        int[] colors = new int[] { 0x73050203, 0x0d050203, 0x59050203, 0xb3050203 };
        float[] positions = new float[] { 0.0f, 0.34f, 0.55f, 1.0f };
        // Horizontal darkening whose alpha is strongest at the right edge, weakest around one
        // third across.
        gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, safeWidth, 0.0f, colors, positions, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0f, 0.0f, safeWidth, safeHeight, gradientPaint);
        
        // Vertical darkening from fully transparent at the top to partly opaque at the bottom.
        gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, safeHeight, new int[]{0x00050203, 0x8c050203}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0f, 0.0f, safeWidth, safeHeight, gradientPaint);
        
        // Brilho central
        RadialGradient radialGradient = new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{0x2bc8161f, 0x00c8161f}, new float[]{0.0f, 0.7f}, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(safeWidth * 0.6f, safeHeight * 0.45f);
        matrix.postTranslate(safeWidth * 0.18f, safeHeight * 0.42f);
        radialGradient.setLocalMatrix(matrix);
        overlayPaint.setShader(radialGradient);
        canvas.drawRect(0.0f, 0.0f, (float) safeWidth, (float) safeHeight, overlayPaint);
        
        // Drops the last shader so gradientPaint holds no reference to it between resizes.
        gradientPaint.setShader(null);
    }
}
