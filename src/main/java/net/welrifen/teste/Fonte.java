/*
 * Renders one code point to a 0/1 ink silhouette plus layout metrics, using Android Paint with the
 * game's typeface. criarPaint builds every Paint, so glifo and metricas always measure with the
 * same typeface, size and hinting. glifo draws the glyph twice on a padded bitmap, once aliased
 * and once antialiased, and merges the bright pixels of both passes. It then crops the result to
 * the inked box and packs it after five header ints. The typeface fields are volatile, so a write
 * from another thread is seen by later calls.
 */
package net.welrifen.teste;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/** Rasteriza um glifo com a fonte do jogo e devolve a silhueta binarizada (0/1).
 *  Formato do retorno:
 *    [0] avanco horizontal (Paint.measureText, arredondado)
 *    [1] offsetX   (esquerda do recorte em relacao ao ponto de base)
 *    [2] offsetY   (topo do recorte em relacao a linha de base)
 *    [3] largura w (recorte ao redor dos pixels com tinta)
 *    [4] altura  h
 *    [5..] w*h valores (linha-maior: idx = 5 + linha*w + col) 0 = vazio, 1 = tinta. */
@SuppressWarnings("unused")
public final class Fonte {
    /**
     * Read on every criarPaint call. Null here or in boldTypeface selects the sans-serif fallback.
     */
    public static volatile Typeface regularTypeface;
    public static volatile Typeface boldTypeface;

    /**
     * A pixel is ink only when alpha and all three colour channels are at least 128. For example,
     * 0xFF808080 passes and 0xFF7FFFFF fails on red, so dim antialiased edges of the white text
     * drop out.
     */
    public static boolean isInkPixel(int color) {
        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return a >= 128 && r >= 128 && g >= 128 && b >= 128;
    }

    /** Remove espacos, tabs e quebras de linha das pontas. */
    public static String trimWhitespace(String s) {
        // Both ends move inward, and the start < end guard makes an all-whitespace string return
        // an empty one. A null argument throws NullPointerException at length().
        int end = s.length();
        int start = 0;
        while (start < end && " \t\r\n".indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && " \t\r\n".indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    /** Sem typeface carregada usa Typeface.create(SANS_SERIF, estilo). */
    public static Paint criarPaint(float textSize, boolean bold) {
        // Rasterizacao sem antialias nem subpixel, com hinting ligado.
        Paint p = new Paint();
        p.setAntiAlias(false);
        p.setSubpixelText(false);
        p.setHinting(Paint.HINTING_ON);
        // The bold flag selects both the loaded face and the style of the fallback face.
        Typeface tf = bold ? boldTypeface : regularTypeface;
        if (tf == null) {
            tf = Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
        p.setTypeface(tf);
        p.setTextSize(textSize);
        // Opaque white lets fully covered pixels reach 255 in every channel, which is what
        // isInkPixel tests.
        p.setColor(0xFFFFFFFF);
        return p;
    }

    /**
     * Character.toChars turns a supplementary code point into a surrogate pair and throws
     * IllegalArgumentException for an invalid one. When the bounds are empty, only the advance is
     * meaningful and the result has exactly five elements.
     */
    public static int[] glifo(float textSize, boolean bold, int cp) {
        Paint p = criarPaint(textSize, bold);
        String s = new String(Character.toChars(cp));
        int advanceTotal = Math.round(p.measureText(s));

        Rect bnd = new Rect();
        p.getTextBounds(s, 0, s.length(), bnd);
        if (bnd.width() <= 0 || bnd.height() <= 0) {
            return new int[] { advanceTotal, 0, 0, 0, 0 };
        }
        // Margem em volta da caixa do glifo.
        int pad = (int) Math.ceil(0.25f * textSize) + 2;
        int bw = bnd.width() + pad * 2;
        int bh = bnd.height() + pad * 2;
        // bnd.left and bnd.top are relative to the text origin. With left = -1 and pad 7, the
        // origin is drawn at bitmap x 8, so the left edge lands at x 7.
        int baseX = pad - bnd.left; // bitmap-pixel onde o ponto de base (0,0) cai
        int baseY = pad - bnd.top;

        Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        float drawX = baseX;
        float drawY = baseY;
        // Passada 1 (sem antialias).
        cv.drawText(s, drawX, drawY, p);
        int[] aliased = new int[bw * bh];
        bmp.getPixels(aliased, 0, bw, 0, 0, bw, bh);
        // Passada 2 (com antialias): seus pixels claros entram na silhueta da passada 1.
        Paint pAa = criarPaint(textSize, bold);
        pAa.setAntiAlias(true);
        // Clearing to transparent keeps the second pass from stacking on the first, whose pixels
        // are already copied into aliased.
        bmp.eraseColor(0);
        cv.drawText(s, drawX, drawY, pAa);
        int[] px = new int[bw * bh];
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
        // Both pixel copies are taken, so the bitmap is no longer needed.
        bmp.recycle();

        // Silhueta = uniao das duas passadas; so pixels com todos os canais >= 128
        // contam como tinta.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
        // Antialiased ink is written into aliased as opaque white and no aliased pixel is cleared.
        // A pixel therefore counts as ink if either pass marked it.
        for (int i = 0; i < px.length; i++) {
            if (isInkPixel(px[i])) {
                aliased[i] = 0xFFFFFFFF;
            }
        }
        // Finds the smallest rectangle holding every ink pixel of the merged image.
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                if (isInkPixel(aliased[y * bw + x])) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
            }
        }
        // x1 still at -1 means no ink pixel was found, for example with a space.
        if (x1 < 0) { // glifo sem tinta (espaco etc)
            return new int[] { advanceTotal, 0, 0, 0, 0 };
        }

        // Recorta ao redor dos pixels com tinta e devolve um valor 0/1 por pixel.
        int w = x1 - x0 + 1, h = y1 - y0 + 1;
        int[] res = new int[5 + w * h];
        res[0] = advanceTotal;
        // Subtracting the origin position converts bitmap coordinates to baseline-relative ones.
        // For y0 = 3 and baseY = 20, offsetY is -17, meaning the crop starts 17 pixels above the
        // baseline.
        res[1] = x0 - baseX; // offsetX relativo ao ponto de base
        res[2] = y0 - baseY; // offsetY relativo a linha de base
        res[3] = w;
        res[4] = h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // The crop is re-thresholded so only 0 or 1 is stored, in row-major order.
                res[5 + j * w + i] = isInkPixel(aliased[(y0 + j) * bw + x0 + i]) ? 1 : 0;
            }
        }
        return res;
    }

    public static int[] metricas(float textSize, boolean bold) {
        // FontMetrics.ascent is negative above the baseline, so it is negated. For example, ascent
        // -18.3 gives 19 and descent 4.1 gives 5.
        Paint.FontMetrics fm = criarPaint(textSize, bold).getFontMetrics();
        // Distancia acima/abaixo da linha de base, arredondada para cima.
        return new int[] { (int) Math.ceil(-fm.ascent), (int) Math.ceil(fm.descent) };
    }
}
