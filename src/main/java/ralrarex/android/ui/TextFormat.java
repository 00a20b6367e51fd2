package ralrarex.android.ui;

/**
 * A text format spec "size,colour,offset": font size in pixels, an optional colour (RRGGBB hex)
 * and an optional vertical offset ("+2" moves the text 2 pixels down). Empty fields keep the
 * defaults: size 12, the canvas colour, offset 0. A fourth field, when present, is the anchor.
 */
public class TextFormat {
    private final FontMetrics font;
    private final boolean hasColor;
    private final int color;
    private final int offsetY;
    private final int anchor;

    private TextFormat(int size, boolean hasColor, int color, int offsetY, int anchor) {
        this.font = new FontMetrics(size);
        this.hasColor = hasColor;
        this.color = color;
        this.offsetY = offsetY;
        this.anchor = anchor;
    }

    public static TextFormat parse(String spec) {
        String[] f = (spec == null ? "" : spec).split(",", -1);
        int size = parseInt(f, 0, FontMetrics.DEFAULT_SIZE);
        boolean hasColor = f.length > 1 && f[1].trim().length() > 0;
        int color = 0xFF000000;
        if (hasColor) {
            try {
                color = 0xFF000000 | Integer.parseInt(f[1].trim().replace("#", ""), 16);
            } catch (NumberFormatException e) {
                hasColor = false;
            }
        }
        int offset = parseInt(f, 2, 0);
        int anchor = parseInt(f, 3, Canvas.LEFT);
        return new TextFormat(size, hasColor, color, offset, anchor);
    }

    private static int parseInt(String[] f, int i, int def) {
        if (i >= f.length) {
            return def;
        }
        String s = f[i].trim();
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        try {
            return s.length() == 0 ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public FontMetrics getFont() {
        return font;
    }

    public boolean hasColor() {
        return hasColor;
    }

    public int getColor() {
        return color;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getAnchor() {
        return anchor;
    }
}
