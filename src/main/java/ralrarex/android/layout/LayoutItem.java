package ralrarex.android.layout;

/**
 * A touch item: a rectangle in the logical coordinates of its animator, made while the animator
 * draws and dropped when the next frame is drawn. value packs a property key (upper 16 bits) and
 * a value (lower 16 bits); id is the same number under the name the keypad overlay uses.
 */
public class LayoutItem {
    public int x;
    public int y;
    public int width;
    public int height;
    public int type;
    public int value;
    public int id;
    public Palette palette;
    public int anchorX;
    public int anchorY;
    public int anchorFrame;
    /** Position of the control itself, which may differ from the padded touch rectangle. */
    public int posX;
    public int posY;

    public LayoutItem() {
    }

    public LayoutItem(int type, int x, int y, int width, int height, int value, Palette palette) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.value = value;
        this.id = value;
        this.palette = palette;
        this.posX = x;
        this.posY = y;
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** The property key, the upper 16 bits of value. */
    public int getGroup() {
        return value >>> 16;
    }

    /** Type and value joined, as BitUtils.join(type, value) does. */
    public long getKey() {
        return ((long) type << 32) | (value & 0xFFFFFFFFL);
    }

    public boolean hasFlag(int flag) {
        return palette != null && (palette.flags & flag) != 0;
    }

    public void setAnchor(int x, int y, int frame) {
        this.anchorX = x;
        this.anchorY = y;
        this.anchorFrame = frame;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    @Override
    public String toString() {
        return "LayoutItem[type=" + type + " value=" + value + " " + x + "," + y + " " + width + "x" + height + "]";
    }
}
