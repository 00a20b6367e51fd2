package ralrarex.android.input;

import ralrarex.android.layout.LayoutItem;

/**
 * One touch event for one touch item, in logical (unscaled) coordinates of the animator that
 * owns the item. Action codes: 0 press, 1 release, 2 write value silently, 5 tap, 6 end of touch,
 * 7 deselect, 8 drag (dx, dy, relative offset), 9 absolute offset/position, 10 cancel,
 * 12 pinch (delta), 13 hold/repeat.
 *
 * The item is also reachable as data, source and sprite, and the action as kind: the app code
 * uses all of these names.
 */
public class InputEvent {
    public static final int PRESS = 0;
    public static final int RELEASE = 1;
    public static final int WRITE = 2;
    public static final int TAP = 5;
    public static final int END = 6;
    public static final int DESELECT = 7;
    public static final int DRAG = 8;
    public static final int SET = 9;
    public static final int CANCEL = 10;
    public static final int PINCH = 12;
    public static final int HOLD = 13;

    public LayoutItem item;
    public LayoutItem data;
    public LayoutItem source;
    public LayoutItem sprite;
    public int action;
    public int kind;
    public int offset;
    public int position;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int delta;

    public InputEvent() {
    }

    public InputEvent(LayoutItem item, int action, int x, int y) {
        setItem(item);
        setAction(action);
        this.x = x;
        this.y = y;
    }

    public final void setItem(LayoutItem item) {
        this.item = item;
        this.data = item;
        this.source = item;
        this.sprite = item;
    }

    public final void setAction(int action) {
        this.action = action;
        this.kind = action;
    }

    @Override
    public String toString() {
        return "InputEvent[action=" + action + " x=" + x + " y=" + y + " dx=" + dx + " dy=" + dy
                + " item=" + item + "]";
    }
}
