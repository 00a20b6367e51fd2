package ralrarex.android.ui;

import java.nio.ByteBuffer;
import java.nio.BufferUnderflowException;

/**
 * A sprite pack: images and the sprites cut from them. ui.SpriteGroup and ui.ImageSet in the app
 * code are this class. The app reads the sprite array as sprites, sheets, parts, frames, groups or
 * tiles, and the image array as images, image, mode, palette or bitmap: each group of names is one
 * array.
 *
 * Pack format (big-endian), as load reads it:
 * <pre>
 *   "SPK1"
 *   u16 imageCount, then per image: i32 length, that many bytes of PNG
 *   u16 spriteCount, then per sprite: u16 frameCount, then per frame:
 *       u16 partCount, then per part: u16 image, s16 sx, sy, w, h, dx, dy
 * </pre>
 * Bytes that are a PNG file load as one image with one sprite of one frame covering it.
 */
public class SpriteSet {
    private static final byte[] MAGIC = {'S', 'P', 'K', '1'};

    public Sprite[] sprites = new Sprite[0];
    public Sprite[] sheets = sprites;
    public Sprite[] parts = sprites;
    public Sprite[] frames = sprites;
    public Sprite[] groups = sprites;
    public Sprite[] tiles = sprites;

    public Image[] images = new Image[0];
    public Image[] image = images;
    public Image[] mode = images;
    public Image[] palette = images;
    public Image[] bitmap = images;

    public SpriteSet() {
    }

    /** Returns this, for the new SpriteSet().build() chains of the app. */
    public SpriteSet build() {
        return this;
    }

    /** Loads a pack, replacing what was loaded before. Bad data leaves the set empty. */
    public void load(byte[] data) {
        release();
        if (data == null || data.length < 4) {
            return;
        }
        try {
            if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                Image img = Image.fromBytes(data);
                if (img != null) {
                    short[][][] f = {{{0, 0, 0, (short) img.getWidth(), (short) img.getHeight(), 0, 0}}};
                    set(new Image[] {img}, new Sprite[] {new Sprite(f)});
                }
                return;
            }
            for (int i = 0; i < 4; i++) {
                if (data[i] != MAGIC[i]) {
                    return;
                }
            }
            ByteBuffer in = ByteBuffer.wrap(data, 4, data.length - 4);
            Image[] imgs = new Image[in.getShort() & 0xFFFF];
            for (int i = 0; i < imgs.length; i++) {
                byte[] png = new byte[in.getInt()];
                in.get(png);
                imgs[i] = Image.fromBytes(png);
            }
            Sprite[] spr = new Sprite[in.getShort() & 0xFFFF];
            for (int s = 0; s < spr.length; s++) {
                short[][][] f = new short[in.getShort() & 0xFFFF][][];
                for (int k = 0; k < f.length; k++) {
                    f[k] = new short[in.getShort() & 0xFFFF][7];
                    for (int p = 0; p < f[k].length; p++) {
                        for (int v = 0; v < 7; v++) {
                            f[k][p][v] = in.getShort();
                        }
                    }
                }
                spr[s] = new Sprite(f);
            }
            set(imgs, spr);
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            release();
        }
    }

    private void set(Image[] imgs, Sprite[] spr) {
        images = image = mode = palette = bitmap = imgs;
        sprites = sheets = parts = frames = groups = tiles = spr;
        for (Sprite s : spr) {
            s.owner = this;
        }
    }

    /** Frees the images and empties the set. */
    public void release() {
        for (Image img : images) {
            if (img != null) {
                img.dispose();
            }
        }
        set(new Image[0], new Sprite[0]);
    }

    public int size() {
        return sprites.length;
    }

    /** Sprite index with its frame, drawn from the pack's own images. */
    public void drawSprite(Canvas g, float x, float y, int index, int frame) {
        if (index >= 0 && index < sprites.length) {
            sprites[index].draw(g, x, y, images, frame);
        }
    }

    /** Every sprite's first frame at (0, 0). */
    public void draw(Canvas g) {
        draw(g, 0f, 0f, 0);
    }

    /** Every sprite's given frame at (x, y). */
    public void draw(Canvas g, float x, float y, int frame) {
        for (Sprite s : sprites) {
            s.draw(g, x, y, images, frame);
        }
    }

    public void drawIcon(Canvas g, int x, int y, int index) {
        drawSprite(g, x, y, index, 0);
    }

    public void drawIconState(Canvas g, int x, int y, int index, int state) {
        drawSprite(g, x, y, index, state);
    }

    /** Sprite index drawn at (x, y) with only the left part ratio (0..1) of its width shown. */
    public void drawGauge(Canvas g, int index, float ratio, int x, int y) {
        if (index < 0 || index >= sprites.length) {
            return;
        }
        short[] b = sprites[index].getBounds(0);
        g.pushClip(x + b[0], y + b[1], b[2] * Math.max(0f, Math.min(1f, ratio)), b[3]);
        sprites[index].draw(g, x, y, images, 0);
        g.popClip();
    }
}
