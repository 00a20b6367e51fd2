package effect;

import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;

/**
 * The plain backdrops a screen lays under its content. Id 17 is the map's sky, the colour the map
 * layer clears to; id 4 is the header band, shaded in bands of the given height. A palette with
 * flags draws the backdrop at that much less opacity, as the derived palette of a device with
 * flag 17 asks for.
 */
public final class Backdrop {

    private Backdrop() {
    }

    public static void draw(Canvas g, int id, int x, int y, int w, int h, int band, Palette palette) {
        int alpha = 255 - palette.flags;
        if (alpha != 255) {
            g.setBlend(0, alpha, 0);
        }
        if (id == 17) {
            g.setColor(Canvas.rgb(128, 216, 255));
            g.fillRect(x, y, w, h);
        } else {
            // Bands darken downwards by 8 per step; a band height of 0 gives one flat fill.
            int step = band > 0 ? band : h;
            for (int by = 0, shade = 0; by < h; by += step, shade += 8) {
                g.setColor(Canvas.rgb(Math.max(0, 96 - shade), Math.max(0, 176 - shade), Math.max(0, 232 - shade)));
                g.fillRect(x, y + by, w, Math.min(step, h - by));
            }
        }
        if (alpha != 255) {
            g.setBlend(0, 255, 0);
        }
    }
}
