package ralrarex.android.ui;

import java.util.ArrayList;
import java.util.List;

/** Text laid out in a box: wrapped to the width, cut at the height. Not a widget. */
public class TextBox {

    public TextBox() {
    }

    /**
     * Draws text wrapped to w in the current colour, line by line from y, with lineSpacing pixels
     * between lines, dropping lines that do not fit in h. anchor places each line (1 left,
     * 2 centre, 4 right) within the box.
     */
    public static void draw(Canvas g, String text, float x, float y, float w, float h, FontMetrics font,
            int lineSpacing, int anchor) {
        if (g == null || text == null) {
            return;
        }
        FontMetrics f = font != null ? font : g.getFont();
        int lineH = f.getHeight() + lineSpacing;
        float lx = (anchor & Canvas.HCENTER) != 0 ? x + w / 2f : (anchor & Canvas.RIGHT) != 0 ? x + w : x;
        int align = (anchor & (Canvas.HCENTER | Canvas.RIGHT)) != 0 ? (anchor & (Canvas.HCENTER | Canvas.RIGHT)) : Canvas.LEFT;
        float ly = y;
        for (String line : wrap(text, f, (int) w)) {
            if (ly + f.getHeight() > y + h + 0.5f) {
                break;
            }
            g.drawTextWith(line, lx, ly, align, g.getColor(), f);
            ly += lineH;
        }
    }

    /** Splits on newlines and breaks lines wider than width, character by character. */
    static List<String> wrap(String text, FontMetrics f, int width) {
        List<String> out = new ArrayList<String>();
        for (String para : text.split("\n", -1)) {
            if (width <= 0 || f.measureWidth(para) <= width) {
                out.add(para);
                continue;
            }
            int start = 0;
            while (start < para.length()) {
                int end = start + 1;
                while (end < para.length() && f.measureWidth(para.substring(start, end + 1)) <= width) {
                    end++;
                }
                out.add(para.substring(start, end));
                start = end;
            }
        }
        return out;
    }
}
