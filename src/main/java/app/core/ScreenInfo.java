package app.core;

import ralrarex.android.layout.LayoutItem;
import ralrarex.android.ui.IApplication;

/**
 * Screen metrics of the main view in unscaled units, and the touch point on the map area
 * (item type 17), which MainScreen records as it passes by.
 */
public final class ScreenInfo {

    public static int touchX;
    public static int touchY;

    private ScreenInfo() {
    }

    public static int getWidth() {
        return MainScreen.getInstance().getCenterX();
    }

    public static int getHeight() {
        return MainScreen.getInstance().getCenterY();
    }

    public static int getScalePercent() {
        return IApplication.getInstance().getScalePercent();
    }

    /** Width of the side bar the status overlay takes in its layout mode 2, else 0. */
    public static int getSideWidth() {
        return MainScreen.getInstance().getBarWidth();
    }

    /** True while the touch in progress is over an item of this type. */
    public static boolean isPressed(int type) {
        return MainScreen.getInstance().hasOverlay(type);
    }

    public static PieceEvent createCommand(int slot, int x, int y, int frameKind, LayoutItem item) {
        return MainScreen.getInstance().createSprite(slot, x, y, frameKind, item);
    }
}
