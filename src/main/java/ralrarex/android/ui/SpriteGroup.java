package ralrarex.android.ui;

import android.graphics.Paint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ralrarex.android.util.Archive;

/**
 * A sprite pack: images and the sprites cut from them. ui.SpriteGroup and ui.ImageSet in the app
 * code are this class. The app reads the sprite array as sprites, sheets, parts, frames, groups,
 * tiles, children or cells, and the image array as images, image, mode, palette, bitmap or atlas: each group of
 * names is one array.
 *
 * A pack is an Archive holding the PNG images and a text file "sprites.txt": its first line names
 * the images, space-separated, and each further line is one sprite, its frames separated by "|",
 * a frame's parts by ";", a part being "image sx sy w h dx dy" (image is an index into the first
 * line). Bytes that are a PNG file load as one image with one sprite of one frame covering it.
 */
public class SpriteGroup {
    public Sprite[] sprites = new Sprite[0];
    public Sprite[] sheets = sprites;
    public Sprite[] parts = sprites;
    public Sprite[] frames = sprites;
    public Sprite[] groups = sprites;
    public Sprite[] tiles = sprites;
    public Sprite[] children = sprites;
    public Cell[] cells = sprites;

    public Image[] images = new Image[0];
    public Image[] image = images;
    public Image[] mode = images;
    public Image[] palette = images;
    public Image[] bitmap = images;
    public Image[] atlas = images;
    /** The paint a whole image of the pack is drawn with. */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SpriteGroup() {
    }

    /** Returns this, for the new SpriteGroup().build() chains of the app. */
    public SpriteGroup build() {
        return this;
    }

    /** Loads a pack, replacing what was loaded before. Bad data leaves the set empty. */
    public void load(byte[] data) {
        release();
        if (data == null || data.length < 4) {
            return;
        }
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            Image img = Image.fromBytes(data);
            if (img != null) {
                short[][][] f = {{{0, 0, 0, (short) img.getWidth(), (short) img.getHeight(), 0, 0}}};
                set(new Image[] {img}, new Sprite[] {new Sprite(f)});
            }
            return;
        }
        try {
            Archive pack = new Archive(data);
            String[] lines = new String(pack.readBytes("sprites.txt"), StandardCharsets.UTF_8).split("\r?\n");
            String[] names = lines[0].trim().split(" +");
            Image[] imgs = new Image[names.length];
            set(imgs, new Sprite[0]);
            for (int i = 0; i < imgs.length; i++) {
                imgs[i] = Image.fromBytes(pack.readBytes(names[i]));
            }
            Sprite[] spr = new Sprite[lines.length - 1];
            for (int s = 0; s < spr.length; s++) {
                String[] frameText = lines[s + 1].split("\\|");
                short[][][] f = new short[frameText.length][][];
                for (int k = 0; k < f.length; k++) {
                    String[] partText = frameText[k].split(";");
                    f[k] = new short[partText.length][7];
                    for (int p = 0; p < partText.length; p++) {
                        String[] v = partText[p].trim().split(" +");
                        for (int i = 0; i < 7; i++) {
                            f[k][p][i] = Short.parseShort(v[i]);
                        }
                    }
                }
                spr[s] = new Sprite(f);
            }
            set(imgs, spr);
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    private void set(Image[] imgs, Sprite[] spr) {
        images = image = mode = palette = bitmap = atlas = imgs;
        cells = sprites = sheets = parts = frames = groups = tiles = children = spr;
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

    public void drawFrame(Canvas g, int x, float y, int index, int frame) {
        drawSprite(g, x, y, index, frame);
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
