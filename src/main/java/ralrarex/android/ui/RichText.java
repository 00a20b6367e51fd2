/*
 * Turns colour markup into lines of coloured runs, wraps them by character against FontMetrics
 * widths, and draws each run through Canvas. Instances keep state: the setters store the box,
 * colour, font size and text, layout() parses and wraps into the lines field, and draw() paints
 * whatever the last layout() left there. So layout() must run again after any setter before draw()
 * shows the change. The static drawInRect and drawAt use the canvas's current font and never
 * shrink it.
 */
package ralrarex.android.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Text with colour spans: {@code <co=RRGGBB>...</co>} or {@code <co=r,g,b>...</co>}, and "\n"
 * for new lines. Text outside spans takes the box colour. layout() wraps the lines to the box
 * width and shrinks the font until the lines fit the box height.
 */
public class RichText {
    private float width = 240f;
    private float height = 240f;
    private int color = 0xFF000000;
    private int fontSize = FontMetrics.DEFAULT_SIZE;
    private int lineSpacing;
    private String text = "";
    /**
     * Reused by every layout() call, which sets its size; draw() measures runs with it.
     */
    private final FontMetrics font = new FontMetrics();
    /** Laid-out lines; each is a list of runs. */
    private List<List<Run>> lines = new ArrayList<List<Run>>();

    static final class Run {
        final String text;
        final int color;
        final boolean colored;

        Run(String text, int color, boolean colored) {
            this.text = text;
            this.color = color;
            this.colored = colored;
        }
    }

    public RichText() {
    }

    public void setSize(float w, float h) {
        this.width = w;
        this.height = h;
    }

    public void setColor(int c) {
        // A zero alpha byte is read as opaque, so 0x00FF0000 is stored as 0xFFFF0000.
        this.color = (c & 0xFF000000) == 0 ? c | 0xFF000000 : c;
    }

    public void setFontSize(int size) {
        this.fontSize = size > 0 ? size : FontMetrics.DEFAULT_SIZE;
    }

    public void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    public void setText(String markup) {
        this.text = markup == null ? "" : markup;
    }

    /** Wraps the text to the width, shrinking the font (down to 6 px) until it fits the height. */
    public void layout() {
        List<List<Run>> parsed = parse(text);
        int size = fontSize;
        while (true) {
            font.setSize(size);
            lines = wrap(parsed, font, (int) width);
            // Spacing falls only between lines. For example, 3 lines with font height 20 and
            // spacing 4 give 3 * 24 - 4 = 68.
            int total = lines.size() * (font.getHeight() + lineSpacing) - lineSpacing;
            // At size 6 the loop stops even when the text still overflows. The lines wrapped at
            // that size are kept, and drawLines later drops the ones that do not fit.
            if (total <= height || size <= 6) {
                break;
            }
            size--;
        }
    }

    /** Draws the laid-out lines with the top left of the box at (x, y). */
    public void draw(Canvas g, int x, int y) {
        drawLines(g, lines, font, x, y, width, height, color, lineSpacing, Canvas.LEFT);
    }

    /** Lays out markup in a w by h box at (x, y) and draws it; anchor places each line. */
    public static void drawInRect(Canvas g, String markup, int x, int y, float w, float h, int color,
            int lineSpacing, int anchor) {
        if (g == null || markup == null) {
            return;
        }
        FontMetrics f = g.getFont();
        List<List<Run>> l = wrap(parse(markup), f, (int) w);
        // OR-ing in full alpha makes the default colour opaque whatever alpha the caller passed.
        drawLines(g, l, f, x, y, w, h, color | 0xFF000000, lineSpacing, anchor);
    }

    /** Draws markup at (x, y) without wrapping; anchor places each line about x. */
    public static void drawAt(Canvas g, String markup, int x, int y, int color, int anchor) {
        if (g == null || markup == null) {
            return;
        }
        FontMetrics f = g.getFont();
        List<List<Run>> l = parse(markup);
        int lineH = f.getHeight();
        int ly = y;
        for (List<Run> line : l) {
            drawLine(g, line, f, x, ly, color | 0xFF000000, anchor);
            ly += lineH;
        }
    }

    private static void drawLines(Canvas g, List<List<Run>> l, FontMetrics f, float x, float y, float w, float h,
            int color, int spacing, int anchor) {
        // Picks each line's reference x: the box centre for HCENTER, the right edge for RIGHT,
        // otherwise the left edge. drawLine then offsets from it by the line's width.
        float lx = (anchor & Canvas.HCENTER) != 0 ? x + w / 2f : (anchor & Canvas.RIGHT) != 0 ? x + w : x;
        float ly = y;
        for (List<Run> line : l) {
            // A line whose bottom passes the box bottom by more than half a pixel ends drawing, so
            // no later lines are drawn either.
            if (ly + f.getHeight() > y + h + 0.5f) {
                break;
            }
            drawLine(g, line, f, lx, ly, color, anchor);
            ly += f.getHeight() + spacing;
        }
    }

    private static void drawLine(Canvas g, List<Run> line, FontMetrics f, float x, float y, int color, int anchor) {
        int w = 0;
        for (Run r : line) {
            w += f.measureWidth(r.text);
        }
        // For example, a 40 px line centred on x = 100 starts at 80, and right-anchored at 100 it
        // starts at 60.
        float cx = (anchor & Canvas.HCENTER) != 0 ? x - w / 2f : (anchor & Canvas.RIGHT) != 0 ? x - w : x;
        for (Run r : line) {
            g.drawTextWith(r.text, cx, y, Canvas.LEFT, r.colored ? r.color : color, f);
            cx += f.measureWidth(r.text);
        }
    }

    /** Markup to lines of runs. */
    static List<List<Run>> parse(String markup) {
        List<List<Run>> out = new ArrayList<List<Run>>();
        List<Run> line = new ArrayList<Run>();
        out.add(line);
        // Stack of open span colours; only 16 levels are kept, and a deeper opening tag pushes
        // nothing.
        int[] colors = new int[16];
        int depth = 0;
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < markup.length()) {
            char c = markup.charAt(i);
            // A tag is taken only when a '>' follows somewhere. Otherwise the '<' is kept as plain
            // text.
            if (c == '<' && markup.startsWith("<co=", i) && markup.indexOf('>', i) > 0) {
                int end = markup.indexOf('>', i);
                // Pending text is flushed first, so it keeps the colour that was in force before
                // this tag.
                flush(line, buf, depth > 0, depth > 0 ? colors[depth - 1] : 0);
                if (depth < colors.length) {
                    colors[depth++] = parseColor(markup.substring(i + 4, end));
                }
                i = end + 1;
            } else if (c == '<' && markup.startsWith("</co>", i)) {
                flush(line, buf, depth > 0, depth > 0 ? colors[depth - 1] : 0);
                if (depth > 0) {
                    depth--;
                }
                i += 5;
            } else if (c == '\n') {
                flush(line, buf, depth > 0, depth > 0 ? colors[depth - 1] : 0);
                // A new line does not close open spans, so the current colour carries on into the
                // next line.
                line = new ArrayList<Run>();
                out.add(line);
                i++;
            } else {
                buf.append(c);
                i++;
            }
        }
        flush(line, buf, depth > 0, depth > 0 ? colors[depth - 1] : 0);
        return out;
    }

    private static void flush(List<Run> line, StringBuilder buf, boolean colored, int color) {
        if (buf.length() > 0) {
            line.add(new Run(buf.toString(), color, colored));
            buf.setLength(0);
        }
    }

    /**
     * "r,g,b" is read as decimal parts and anything else as hex with any '#' removed; for example,
     * "#FF8000" gives 0xFFFF8000. A parse failure or a missing part gives opaque black.
     */
    static int parseColor(String spec) {
        try {
            if (spec.indexOf(',') >= 0) {
                String[] p = spec.split(",");
                return Canvas.rgb(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()));
            }
            return 0xFF000000 | Integer.parseInt(spec.trim().replace("#", ""), 16);
        } catch (RuntimeException e) {
            return 0xFF000000;
        }
    }

    /** Breaks lines wider than width between characters, keeping run colours. */
    static List<List<Run>> wrap(List<List<Run>> in, FontMetrics f, int width) {
        List<List<Run>> out = new ArrayList<List<Run>>();
        for (List<Run> line : in) {
            List<Run> cur = new ArrayList<Run>();
            int curW = 0;
            for (Run r : line) {
                StringBuilder piece = new StringBuilder();
                for (int k = 0; k < r.text.length(); k++) {
                    String ch = r.text.substring(k, k + 1);
                    int cw = f.measureWidth(ch);
                    // A break happens only when the line already holds something, so a character
                    // wider than the box still gets its own line. A width of zero or less turns
                    // wrapping off.
                    if (width > 0 && curW + cw > width && (curW > 0)) {
                        if (piece.length() > 0) {
                            cur.add(new Run(piece.toString(), r.color, r.colored));
                            piece.setLength(0);
                        }
                        out.add(cur);
                        cur = new ArrayList<Run>();
                        curW = 0;
                    }
                    piece.append(ch);
                    curW += cw;
                }
                if (piece.length() > 0) {
                    cur.add(new Run(piece.toString(), r.color, r.colored));
                }
            }
            // Every input line yields at least one output line, even an empty one, so blank lines
            // still take up height in layout and drawing.
            out.add(cur);
        }
        return out;
    }
}
