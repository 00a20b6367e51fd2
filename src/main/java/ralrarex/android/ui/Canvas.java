package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A DoJa-Graphics-like drawing context over android.graphics, drawing into a Bitmap (the app's
 * ui.Graphics is this class).
 *
 * Coordinates are logical. A logical point (x, y) lands on the device pixel
 * offset + (origin + (x, y)) * zoom / 100. The origin is absolute (setOrigin and translate both
 * set it, as DoJa's setOrigin does). The clip is fixed in device pixels when it is set, so later
 * origin changes do not move it. Text is drawn with y at the top of the line. Anchors: 1 left,
 * 2 centre, 4 right; 16 top, 32 middle, 64 bottom (top is the default).
 */
public class Canvas {
    public static final int LEFT = 1;
    public static final int HCENTER = 2;
    public static final int RIGHT = 4;
    public static final int TOP = 16;
    public static final int VCENTER = 32;
    public static final int BOTTOM = 64;

    private Bitmap bitmap;
    private android.graphics.Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    private int color = 0xFF000000;
    private int originX;
    private int originY;
    private int zoom = 100;
    private int shownScale = 100;
    private int offsetX;
    private int offsetY;
    private int alpha = 255;
    private FontMetrics font = new FontMetrics();
    /** Clip in device pixels {left, top, right, bottom}, or null for the whole bitmap. */
    private float[] clip;
    private int baseSave = -1;
    private final ArrayList<float[]> clipStack = new ArrayList<float[]>();
    private final ArrayList<State> saved = new ArrayList<State>();

    private static final class State {
        int color, originX, originY, zoom, offsetX, offsetY, alpha;
        FontMetrics font;
        float[] clip;
    }

    public Canvas(Bitmap bitmap) {
        setTarget(bitmap);
    }

    /** Points the canvas at another bitmap (the UiManager does this when the view resizes). */
    final void setTarget(Bitmap target) {
        this.bitmap = target;
        this.canvas = target == null ? null : new android.graphics.Canvas(target);
        this.baseSave = -1;
        paint.setStyle(Paint.Style.FILL);
        apply();
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    // ---------------------------------------------------------------- colour

    public static int rgb(int r, int g, int b) {
        return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /** An int colour with alpha 0 (as rgb gives no alpha bits in DoJa) is taken as opaque. */
    public void setColor(int c) {
        this.color = (c & 0xFF000000) == 0 ? (c | 0xFF000000) : c;
    }

    public void setColor(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public void setRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public void setRGB(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public void setOutlineRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public void setBackground(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public int getColor() {
        return color;
    }

    private int paintColor(int c) {
        int a = ((c >>> 24) * alpha) / 255;
        return (a << 24) | (c & 0x00FFFFFF);
    }

    // ---------------------------------------------------------------- shapes

    public void fillRect(float x, float y, float w, float h) {
        if (canvas == null || w <= 0 || h <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(paintColor(color));
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** Outline covering w+1 by h+1 pixels, as DoJa's drawRect does. */
    public void drawRect(float x, float y, float w, float h) {
        if (canvas == null || w < 0 || h < 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(paintColor(color));
        canvas.drawRect(x, y, x + w + 1, y + 1, paint);
        canvas.drawRect(x, y + h, x + w + 1, y + h + 1, paint);
        canvas.drawRect(x, y, x + 1, y + h + 1, paint);
        canvas.drawRect(x + w, y, x + w + 1, y + h + 1, paint);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        if (canvas == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(paintColor(color));
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // ---------------------------------------------------------------- text

    public void drawString(String s, float x, float y) {
        drawString(s, x, y, LEFT);
    }

    public void drawString(String s, float x, float y, int anchor) {
        drawTextWith(s, x, y, anchor, color, font);
    }

    public void drawStringAligned(String s, float x, float y, int anchor) {
        drawString(s, x, y, anchor);
    }

    /** Draws with the format's font size, shifted down by its line offset. */
    public void drawString(TextFormat format, String s, float x, float y) {
        if (format == null) {
            drawString(s, x, y);
            return;
        }
        FontMetrics f = format.getFont();
        drawTextWith(s, x, y + format.getOffsetY(), format.getAnchor(),
                format.hasColor() ? format.getColor() : color, f != null ? f : font);
    }

    public void drawText(String s, float x, float y) {
        drawString(s, x, y, LEFT);
    }

    public void drawText(String s, float x, float y, int anchor) {
        drawString(s, x, y, anchor);
    }

    /** Text in the current colour with a one-pixel outline in outlineColor. */
    public void drawOutlined(String s, float x, float y, int outlineColor, int anchor) {
        int body = color;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0) {
                    drawTextWith(s, x + dx, y + dy, anchor, outlineColor | 0xFF000000, font);
                }
            }
        }
        drawTextWith(s, x, y, anchor, body, font);
    }

    public void drawOutlinedString(String s, float x, float y, int outlineColor, int anchor) {
        drawOutlined(s, x, y, outlineColor, anchor);
    }

    void drawTextWith(String s, float x, float y, int anchor, int c, FontMetrics f) {
        if (canvas == null || s == null || s.length() == 0) {
            return;
        }
        f.applyTo(textPaint);
        textPaint.setColor(paintColor(c));
        float w = textPaint.measureText(s);
        if ((anchor & HCENTER) != 0) {
            x -= w / 2f;
        } else if ((anchor & RIGHT) != 0) {
            x -= w;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineH = fm.descent - fm.ascent;
        if ((anchor & VCENTER) != 0) {
            y -= lineH / 2f;
        } else if ((anchor & BOTTOM) != 0) {
            y -= lineH;
        }
        canvas.drawText(s, x, y - fm.ascent, textPaint);
    }

    // ---------------------------------------------------------------- images

    /** Draws the source rectangle (sx, sy, sw, sh) scaled into (dx, dy, dw, dh). */
    public void drawImage(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        if (canvas == null || img == null || img.bitmap() == null || img.bitmap().isRecycled()) {
            return;
        }
        srcRect.set(sx, sy, sx + sw, sy + sh);
        dstRect.set(dx, dy, dx + dw, dy + dh);
        imagePaint.setAlpha(alpha);
        canvas.drawBitmap(img.bitmap(), srcRect, dstRect, imagePaint);
    }

    public void drawCommand(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        drawImage(img, dx, dy, dw, dh, sx, sy, sw, sh);
    }

    public void drawScaled(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        drawImage(img, dx, dy, dw, dh, sx, sy, sw, sh);
    }

    /** Draws the source rectangle (sx, sy, w, h) unscaled at (dx, dy). */
    public void drawImage(Image img, float dx, float dy, int sx, int sy, int w, int h) {
        drawImage(img, dx, dy, w, h, sx, sy, w, h);
    }

    /** Like drawImage(img, dx, dy, sx, sy, w, h), mirrored left to right. */
    public void drawImageMirrored(Image img, float dx, float dy, int sx, int sy, int w, int h) {
        if (canvas == null || img == null || img.bitmap() == null || img.bitmap().isRecycled()) {
            return;
        }
        int count = canvas.save();
        canvas.scale(-1f, 1f, dx + w / 2f, dy + h / 2f);
        drawImage(img, dx, dy, w, h, sx, sy, w, h);
        canvas.restoreToCount(count);
    }

    public void drawRegion(Image img, float dx, float dy, int sx, int sy, int w, int h) {
        drawImage(img, dx, dy, sx, sy, w, h);
    }

    /** The whole image at (x, y). */
    public void drawImage(Image img, float x, float y) {
        if (img != null) {
            drawImage(img, x, y, 0, 0, img.getWidth(), img.getHeight());
        }
    }

    /** The whole image at (0, y) (the two-argument call BootForm makes). */
    public void drawImage(Image img, int y) {
        drawImage(img, 0f, (float) y);
    }

    // ---------------------------------------------------------------- clip and state

    /** Sets the clip to the rectangle (relative to the current origin and zoom). */
    public void clipRect(float x, float y, float w, float h) {
        clip = toDevice(x, y, w, h);
        apply();
    }

    public void clip(float x, float y, float w, float h) {
        clipRect(x, y, w, h);
    }

    public void setClip(float x, float y, float w, float h) {
        clipRect(x, y, w, h);
    }

    /** Saves the clip and narrows it to the intersection with the rectangle. */
    public void pushClip(float x, float y, float w, float h) {
        clipStack.add(clip);
        float[] r = toDevice(x, y, w, h);
        if (clip != null) {
            r[0] = Math.max(r[0], clip[0]);
            r[1] = Math.max(r[1], clip[1]);
            r[2] = Math.min(r[2], clip[2]);
            r[3] = Math.min(r[3], clip[3]);
        }
        clip = r;
        apply();
    }

    public void popClip() {
        clip = clipStack.isEmpty() ? null : clipStack.remove(clipStack.size() - 1);
        apply();
    }

    public void resetClip() {
        clip = null;
        clipStack.clear();
        apply();
    }

    public void save() {
        State s = new State();
        s.color = color;
        s.originX = originX;
        s.originY = originY;
        s.zoom = zoom;
        s.offsetX = offsetX;
        s.offsetY = offsetY;
        s.alpha = alpha;
        s.font = font;
        s.clip = clip;
        saved.add(s);
    }

    public void restore() {
        if (saved.isEmpty()) {
            return;
        }
        State s = saved.remove(saved.size() - 1);
        color = s.color;
        originX = s.originX;
        originY = s.originY;
        zoom = s.zoom;
        offsetX = s.offsetX;
        offsetY = s.offsetY;
        alpha = s.alpha;
        font = s.font;
        clip = s.clip;
        apply();
    }

    // ---------------------------------------------------------------- origin, zoom, offset

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        apply();
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void translate(int x, int y) {
        setOrigin(x, y);
    }

    public void setTranslate(int x, int y) {
        setOrigin(x, y);
    }

    public int getTranslateX() {
        return originX;
    }

    public int getTranslateY() {
        return originY;
    }

    /** The x origin (the app reads it for both axes). */
    public int getTranslate() {
        return originX;
    }

    /** The zoom counted with the scale at which this canvas's image is shown (setShownScale). */
    public int getZoom() {
        return zoom * shownScale / 100;
    }

    public void setZoom(int percent) {
        zoom = percent > 0 ? percent * 100 / shownScale : 100;
        apply();
    }

    /**
     * The percent at which the view shows this canvas's image: an off-screen buffer drawn in
     * logical units and scaled up to the view reports that scale as its zoom.
     */
    public void setShownScale(int percent) {
        shownScale = percent > 0 ? percent : 100;
    }

    /** Used by the app as a zoom: setAlpha(getScale()), then setAlpha(100) to restore. */
    public void setAlpha(int percent) {
        setZoom(percent);
    }

    /** Device pixel offset {x, y} added after the zoom. */
    public int[] getOffset() {
        return new int[] {offsetX, offsetY};
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        apply();
    }

    // ---------------------------------------------------------------- blending

    /** Mode 1 blends with alpha src (the app passes (1, a, 255 - a)); mode 0 is opaque drawing. */
    public void setBlend(int mode, int src, int dst) {
        setBlend(mode, src);
    }

    public void setBlend(int mode, int a) {
        alpha = mode == 0 ? 255 : Math.max(0, Math.min(255, a));
    }

    public void setBlendMode(int mode, int src, int dst) {
        setBlend(mode, src);
    }

    public void setFade(int mode, int src, int dst) {
        setBlend(mode, src);
    }

    public void resetBlend() {
        alpha = 255;
    }

    public void resetBlendMode() {
        alpha = 255;
    }

    /** Back to opaque drawing with the full clip. */
    public void resetState() {
        alpha = 255;
        resetClip();
    }

    public int getBlendAlpha() {
        return alpha;
    }

    // ---------------------------------------------------------------- font

    public FontMetrics getFont() {
        return font;
    }

    public void setFont(FontMetrics f) {
        font = f != null ? f : new FontMetrics();
    }

    public FontMetrics getFontMetrics() {
        return font;
    }

    public void setViewport(FontMetrics f) {
        setFont(f);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Resets origin, zoom, offset, clip, blending and colour; the target stays. */
    public void release() {
        originX = 0;
        originY = 0;
        zoom = 100;
        offsetX = 0;
        offsetY = 0;
        alpha = 255;
        color = 0xFF000000;
        clip = null;
        clipStack.clear();
        saved.clear();
        apply();
    }

    /** Drops the target; drawing afterwards does nothing. */
    public void dispose() {
        canvas = null;
        bitmap = null;
    }

    // ---------------------------------------------------------------- internals

    /** Converts a logical rectangle to device {left, top, right, bottom}. */
    private float[] toDevice(float x, float y, float w, float h) {
        float z = zoom / 100f;
        float l = offsetX + (originX + x) * z;
        float t = offsetY + (originY + y) * z;
        return new float[] {l, t, l + w * z, t + h * z};
    }

    private void apply() {
        if (canvas == null) {
            return;
        }
        if (baseSave >= 0) {
            canvas.restoreToCount(baseSave);
        }
        baseSave = canvas.save();
        if (clip != null) {
            canvas.clipRect(clip[0], clip[1], clip[2], clip[3]);
        }
        float z = zoom / 100f;
        matrix.reset();
        matrix.postTranslate(originX, originY);
        matrix.postScale(z, z);
        matrix.postTranslate(offsetX, offsetY);
        canvas.concat(matrix);
    }
}
