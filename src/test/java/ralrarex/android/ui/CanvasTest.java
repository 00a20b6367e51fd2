/*
 * Checks Canvas by drawing into bitmaps made with Image.create and reading single pixels back. The
 * tests cover filling under an origin, zoom and device offset, a clip kept in device pixels with
 * push and pop, copying and scaling images (one decoded from PNG bytes), blending, the placement
 * of anchored text, and colour tags in RichText. The last test also loads a sprite pack from the
 * app's data and draws two frames side by side. Every expected value is a full-alpha ARGB int as
 * Bitmap.getPixel returns it.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.resource.ResourceBytes;
import ralrarex.android.resource.ResourceStreams;

/** Canvas draws into a Bitmap with Robolectric's native graphics; pixels are checked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    /**
     * Fully opaque ARGB, as Bitmap.getPixel reports; BLACK is what a newly created image holds, as
     * the first assert shows.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int BLACK = 0xFF000000;

    /**
     * getBitmap is cast because the pixel checks need Android's Bitmap.getPixel.
     */
    private static int px(Image img, int x, int y) {
        return ((Bitmap) img.getBitmap()).getPixel(x, y);
    }

    @Test
    public void fillRectUsesColourOriginZoomAndOffset() {
        Image img = Image.create(100, 100, false, Bitmap.Config.ARGB_8888);
        Canvas g = img.getCanvas();
        assertEquals(BLACK, px(img, 0, 0));
        g.setColor(Canvas.rgb(255, 0, 0));
        // Covers x and y 10 to 14: the fourth and fifth arguments are counts, so pixel 15 stays
        // black.
        g.fillRect(10, 10, 5, 5);
        assertEquals(RED, px(img, 10, 10));
        assertEquals(RED, px(img, 14, 14));
        assertEquals(BLACK, px(img, 15, 15));

        // origin (20, 0) at zoom 200 with a device offset of (1, 1): (0, 0, 5, 5) covers
        // device x 41..50, y 1..10.
        g.setOrigin(20, 0);
        // Zoom is in percent, so 200 doubles. Trace for x: (0 + origin 20) × 2 + offset 1 = 41,
        // and the 5-wide rect becomes 10 device pixels, ending at 50; for y: (0 + 0) × 2 + 1 = 1,
        // ending at 10.
        g.setZoom(200);
        g.setOffset(1, 1);
        g.setColor(0, 255, 0);
        g.fillRect(0, 0, 5, 5);
        assertEquals(GREEN, px(img, 41, 1));
        assertEquals(GREEN, px(img, 50, 10));
        assertEquals(BLACK, px(img, 40, 1));
        assertEquals(BLACK, px(img, 51, 10));
        assertEquals(20, g.getTranslateX());
        assertEquals(200, g.getZoom());
        // release puts the origin back to 0 and the zoom to 100, as the next two asserts check.
        g.release();
        assertEquals(0, g.getOriginX());
        assertEquals(100, g.getZoom());
    }

    @Test
    public void clipStaysInDevicePixelsAndPushPopRestoresIt() {
        Image img = Image.create(50, 50, false, Bitmap.Config.ARGB_8888);
        Canvas g = img.getCanvas();
        g.setColor(Canvas.rgb(0, 0, 255));
        // Device pixels 10 to 19 in both directions.
        g.clipRect(10, 10, 10, 10);
        g.setOrigin(5, 5); // does not move the clip
        // With origin 5 this fill covers device 0 to 49, the whole image, so only the clip limits
        // what turns blue.
        g.fillRect(-5, -5, 50, 50);
        assertEquals(BLUE, px(img, 10, 10));
        assertEquals(BLUE, px(img, 19, 19));
        assertEquals(BLACK, px(img, 9, 9));
        assertEquals(BLACK, px(img, 20, 20));

        g.resetClip();
        g.setOrigin(0, 0);
        // The pushed clip allows only 30 to 34; popClip must restore the unclipped state left by
        // resetClip.
        g.pushClip(30, 30, 5, 5);
        g.setColor(Canvas.rgb(255, 0, 0));
        g.fillRect(0, 0, 50, 50);
        g.popClip();
        assertEquals(RED, px(img, 32, 32));
        // The red fill left the blue square alone, so the pushed clip held until the pop.
        assertEquals(BLUE, px(img, 15, 15));
        // Drawn after the pop and outside the old clip, so red here shows the clip was removed.
        g.fillRect(0, 0, 2, 2);
        assertEquals(RED, px(img, 0, 0));
    }

    @Test
    public void drawImageCopiesRegionsAndScales() throws Exception {
        Image src = Image.create(4, 4, false, Bitmap.Config.ARGB_8888);
        Canvas s = src.getCanvas();
        s.setColor(Canvas.rgb(255, 0, 0));
        // Left half red (x 0 to 1), right half green (x 2 to 3), every row.
        s.fillRect(0, 0, 2, 4);
        s.setColor(Canvas.rgb(0, 255, 0));
        s.fillRect(2, 0, 2, 4);

        // Round trip through PNG bytes, as images come from the data pack.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ((Bitmap) src.getBitmap()).compress(Bitmap.CompressFormat.PNG, 100, png);
        Image loaded = Image.fromBytes(png.toByteArray());
        assertNotNull(loaded);
        assertEquals(4, loaded.getWidth());

        Image dst = Image.create(40, 40, false, Bitmap.Config.ARGB_8888);
        Canvas g = dst.getCanvas();
        // From the asserts: destination x and y, then source x and y, then width and height;
        // source x 2 picks the green half.
        g.drawImage(loaded, 0, 0, 2, 0, 2, 4); // the green half, unscaled
        assertEquals(GREEN, px(dst, 0, 0));
        assertEquals(GREEN, px(dst, 1, 3));
        assertEquals(BLACK, px(dst, 2, 0));

        // A 4x4 source into a 20x20 target: each source pixel becomes 5, so red covers x 10 to 19,
        // green 20 to 29, and 31 lies outside.
        g.drawImage(loaded, 10, 10, 20, 20, 0, 0, 4, 4); // scaled 5x
        assertEquals(RED, px(dst, 12, 15));
        assertEquals(GREEN, px(dst, 27, 15));
        assertEquals(BLACK, px(dst, 31, 15));

        // Only the alpha read back is asserted exactly; white over black is checked just for a red
        // channel near half, since the exact blended value may round.
        g.setBlend(1, 128, 127);
        g.setColor(Canvas.rgb(255, 255, 255));
        g.fillRect(35, 35, 2, 2);
        int blended = px(dst, 35, 35);
        assertTrue(((blended >> 16) & 0xFF) > 100 && ((blended >> 16) & 0xFF) < 160);
        assertEquals(128, g.getBlendAlpha());
    }

    @Test
    public void textIsDrawnFromTheTopAndAnchorsPlaceIt() {
        Image img = Image.create(120, 40, false, Bitmap.Config.ARGB_8888);
        Canvas g = img.getCanvas();
        FontMetrics f = new FontMetrics();
        f.setSize(16);
        g.setFont(f);
        g.setColor(Canvas.rgb(255, 255, 255));
        // The two width calls are expected to agree.
        int w = f.measureWidth("WWWW");
        assertTrue(w > 20);
        assertEquals(w, f.stringWidth("WWWW"));
        g.drawString("WWWW", 110, 5, 4); // right-anchored at x 110, top at y 5
        // Sentinels that any lit pixel replaces, so maxX above 0 means something was drawn.
        int minX = 999, maxX = -1, minY = 999;
        Bitmap b = (Bitmap) img.getBitmap();
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 120; x++) {
                // The blue channel is enough to find white text on black.
                if ((b.getPixel(x, y) & 0xFF) > 128) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                }
            }
        }
        assertTrue("text drawn", maxX > 0);
        // Glyph edges may stop a few pixels short of the anchor, hence the range 105 to 110 and
        // the tolerance of 3 on the left.
        assertTrue("right edge near 110: " + maxX, maxX <= 110 && maxX >= 105);
        assertTrue("left edge near 110 - w: " + minX, Math.abs(minX - (110 - w)) <= 3);
        assertTrue("below the top: " + minY, minY >= 5 && minY <= 12);
    }

    @Test
    public void richTextColoursSpansAndSpritesDrawFromAPack() throws Exception {
        Image img = Image.create(200, 40, false, Bitmap.Config.ARGB_8888);
        Canvas g = img.getCanvas();
        g.setFont(new FontMetrics(20));
        RichText.drawAt(g, "<co=FF0000>\u25a0\u25a0</co><co=0,0,255>\u25a0\u25a0</co>", 0, 0, 0xFFFFFF, 1);
        boolean red = false, blue = false;
        Bitmap b = (Bitmap) img.getBitmap();
        for (int x = 0; x < 200; x++) {
            // For a size-20 font drawn from top 0, row 12 crosses the squares.
            int c = b.getPixel(x, 12);
            red |= c == RED;
            blue |= c == BLUE;
        }
        assertTrue(red && blue);

        // A pack: an Archive of sprites.txt and its PNG; the boot's background "load.dat" is the
        // folder load/ packed. Sprite 2 has two frames of different colours.
        ResourceStreams.setContext(RuntimeEnvironment.getApplication());
        SpriteGroup pack = new SpriteGroup().build();
        pack.load(ResourceBytes.readAll("load.dat"));
        assertEquals(6, pack.sprites.length);
        assertEquals(2, pack.sprites[2].frameCount());
        // bounds[2] is used as the frame's width and bounds[3] as its height to place and probe
        // the second frame.
        short[] bounds = pack.sprites[2].getBounds(1);
        Image out = Image.create(60, 20, false, Bitmap.Config.ARGB_8888);
        // The last argument picks the frame: 0 here, 1 on the next line.
        pack.sprites[2].draw(out.getCanvas(), 5, 5, pack.images, 0);
        pack.sprites[2].draw(out.getCanvas(), 5 + bounds[2], 5, pack.images, 1);
        int unlit = px(out, 5, 5);
        int lit = px(out, 5 + bounds[2], 5 + bounds[3] - 1);
        assertNotEquals(BLACK, unlit);
        assertNotEquals(BLACK, lit);
        assertNotEquals(unlit, lit);
        // Just past the two frames stays black, so neither frame spills beyond its width.
        assertEquals(BLACK, px(out, 5 + 2 * bounds[2], 5));
    }
}
