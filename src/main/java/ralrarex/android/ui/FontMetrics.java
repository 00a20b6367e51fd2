package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font: a size in logical pixels and the metrics measured with it. The default size is 12, the
 * DoJa default font height.
 */
public class FontMetrics {
    public static final int DEFAULT_SIZE = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size;

    public FontMetrics() {
        paint.setTypeface(Typeface.DEFAULT);
        setSize(DEFAULT_SIZE);
    }

    public FontMetrics(int size) {
        paint.setTypeface(Typeface.DEFAULT);
        setSize(size);
    }

    public void setSize(int size) {
        this.size = size > 0 ? size : DEFAULT_SIZE;
        paint.setTextSize(this.size);
    }

    public int getSize() {
        return size;
    }

    /** Width of the string in logical pixels, rounded up. */
    public int measureWidth(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return (int) Math.ceil(paint.measureText(text));
    }

    public int stringWidth(String text) {
        return measureWidth(text);
    }

    /** Distance from the top of a line to its baseline. */
    public int getAscent() {
        return (int) Math.ceil(-paint.ascent());
    }

    public int getDescent() {
        return (int) Math.ceil(paint.descent());
    }

    public int getHeight() {
        return getAscent() + getDescent();
    }

    /** Copies the typeface and size into a paint used for drawing. */
    void applyTo(Paint target) {
        target.setTypeface(paint.getTypeface());
        target.setTextSize(size);
    }
}
