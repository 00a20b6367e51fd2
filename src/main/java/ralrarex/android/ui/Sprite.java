package ralrarex.android.ui;

/**
 * One sprite of a SpriteGroup pack: a list of frames, each a list of parts. A part is
 * {image index, source x, source y, width, height, dest x, dest y}; dest is relative to the point
 * the sprite is drawn at. ui.TileSet, ui.Tileset and ui.SpriteSheet in the app code are this
 * class.
 *
 * The image argument of the draw calls may be an Image, an Image[] (indexed by the part's image
 * index) or null (the pack's own images).
 */
public class Sprite extends Cell {
    /** frames[f][p] = {image, sx, sy, w, h, dx, dy}. */
    public short[][][] frames;
    SpriteGroup owner;
    private int current;
    private int mode = 1;

    public Sprite() {
        this.frames = new short[0][][];
    }

    public Sprite(short[][][] frames) {
        this.frames = frames == null ? new short[0][][] : frames;
    }

    public int frameCount() {
        return frames.length;
    }

    public int getFrameCount() {
        return frames.length;
    }

    /** Sets the sprite's own frame counter; -1 is before the first frame. */
    public void setIndex(int index) {
        current = index;
    }

    /** Mode 0 stops the frame counter, mode 1 (the default) lets animate advance it. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Advances the sprite's own frame counter, wrapping at frameCount. */
    public void animate() {
        if (mode != 0 && frames.length > 0) {
            current = (current + 1) % frames.length;
        }
    }

    public void tick() {
        animate();
    }

    /** Bounds {x, y, w, h} of the frame relative to the draw point. */
    public short[] getBounds(int frame) {
        short[] r = new short[4];
        if (frames.length == 0) {
            return r;
        }
        short[][] parts = frames[Math.floorMod(frame, frames.length)];
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, rr = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (short[] p : parts) {
            l = Math.min(l, p[5]);
            t = Math.min(t, p[6]);
            rr = Math.max(rr, p[5] + p[3]);
            b = Math.max(b, p[6] + p[4]);
        }
        if (parts.length > 0) {
            r[0] = (short) l;
            r[1] = (short) t;
            r[2] = (short) (rr - l);
            r[3] = (short) (b - t);
        }
        return r;
    }

    /** Bounds {x, y, w, h} of the current frame. */
    public int[] getBounds() {
        short[] s = getBounds(current);
        return new int[] {s[0], s[1], s[2], s[3]};
    }

    /** The images this sprite draws from by default. */
    public TileInfo getInfo() {
        return new TileInfo(owner != null ? owner.images : null);
    }

    /** Part p of frame f as {part index, image, sx, sy, w, h, dx, dy} (the map's status strip reads its image), or null. */
    public int[] frameAt(int frame, int part) {
        if (frames.length == 0) {
            return null;
        }
        short[][] parts = frames[Math.floorMod(frame, frames.length)];
        if (part < 0 || part >= parts.length) {
            return null;
        }
        int[] r = new int[8];
        r[0] = part;
        for (int i = 0; i < 7; i++) {
            r[i + 1] = parts[part][i];
        }
        return r;
    }

    public void draw(Canvas g, float x, float y, Object images, int frame) {
        if (g == null || frames.length == 0) {
            return;
        }
        short[][] parts = frames[Math.floorMod(frame, frames.length)];
        for (short[] p : parts) {
            Image img = pick(images, p[0]);
            if (img != null) {
                g.drawImage(img, x + p[5], y + p[6], p[1], p[2], p[3], p[4]);
                drawCount++;
            }
        }
    }

    public void draw(Canvas g, float x, float y, Object images) {
        draw(g, x, y, images, 0);
    }

    public void drawFrame(Canvas g, float x, float y, Object images, int frame) {
        draw(g, x, y, images, frame);
    }

    /** mode 1 mirrors the frame horizontally about x; other modes draw it as is. */
    public void drawFrame(Canvas g, float x, float y, Object images, int frame, int mode) {
        drawWithMode(g, x, y, images, frame, mode);
    }

    public void drawWithMode(Canvas g, float x, float y, Object images, int frame, int mode) {
        if (mode != 1 || g == null || frames.length == 0) {
            draw(g, x, y, images, frame);
            return;
        }
        short[][] parts = frames[Math.floorMod(frame, frames.length)];
        for (short[] p : parts) {
            Image img = pick(images, p[0]);
            if (img != null) {
                // Mirrored: the part's x range [dx, dx+w) becomes [-dx-w, -dx).
                g.drawImageMirrored(img, x - p[5] - p[3], y + p[6], p[1], p[2], p[3], p[4]);
                drawCount++;
            }
        }
    }

    private Image pick(Object images, int index) {
        if (images instanceof Image) {
            return (Image) images;
        }
        Image[] arr = images instanceof Image[] ? (Image[]) images : owner != null ? owner.images : null;
        if (arr == null || arr.length == 0) {
            return null;
        }
        return arr[Math.min(Math.max(index, 0), arr.length - 1)];
    }

    private static int drawCount;

    /** Ends a drawing pass: resets the count of parts drawn. */
    public static void flush() {
        drawCount = 0;
    }

    /** The parts of frame f, each as {part index, image, sx, sy, w, h, dx, dy}. */
    public int[][] getFrame(int frame) {
        int n = frames.length == 0 ? 0 : frames[Math.floorMod(frame, frames.length)].length;
        int[][] r = new int[n][];
        for (int p = 0; p < n; p++) {
            r[p] = frameAt(frame, p);
        }
        return r;
    }
}
