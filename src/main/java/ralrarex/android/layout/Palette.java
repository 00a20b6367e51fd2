package ralrarex.android.layout;

/**
 * Options of a touch item: flag bits, a value range, the control's bounds, touch margins
 * {left, right, top, bottom}, a group mask, a scroll step and linked values. Every factory returns
 * a new object, because callers chain the mutators on it. The int argument of the factories is
 * the initial flags.
 */
public class Palette {
    public int flags;
    public int groupMask;
    public int scrollStep;
    public int[] range;
    public int[] bounds;
    public int[] margins;
    public int[] linkedValues;

    public Palette() {
    }

    public Palette(int flags) {
        this.flags = flags;
    }

    public static Palette create() {
        return new Palette();
    }

    public static Palette create(int flags) {
        return new Palette(flags);
    }

    public static Palette getInstance() {
        return new Palette();
    }

    public static Palette getDefault() {
        return new Palette();
    }

    public static Palette of(int flags) {
        return new Palette(flags);
    }

    public static Palette ofType(int flags) {
        return new Palette(flags);
    }

    public static Palette forType(int flags) {
        return new Palette(flags);
    }

    public static Palette get(int flags) {
        return new Palette(flags);
    }

    /** A palette whose range is a copy of the array. */
    public static Palette fromArray(int[] range) {
        return new Palette().withRange(range);
    }

    public Palette withRange(int[] range) {
        this.range = range == null ? null : range.clone();
        return this;
    }

    /** Touch margins left, right, top, bottom. */
    public Palette inset(int left, int right, int top, int bottom) {
        this.margins = new int[] {left, right, top, bottom};
        return this;
    }

    public Palette withInsets(int left, int right, int top, int bottom) {
        return inset(left, right, top, bottom);
    }

    public Palette area(int left, int right, int top, int bottom) {
        return inset(left, right, top, bottom);
    }

    public Palette getColor(int left, int right, int top, int bottom) {
        return inset(left, right, top, bottom);
    }

    /** Adds flag bits. */
    public Palette derive(int flags) {
        this.flags |= flags;
        return this;
    }
}
