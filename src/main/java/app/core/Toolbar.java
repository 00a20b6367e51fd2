package app.core;

import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;

/**
 * The map's menu bar along the bottom of the view, drawn from the menu sprite set in the layout
 * Game.setToolbar picks. items holds one button per screen the bar opens, by screen id. height is
 * how far the bar sits below its place (0 in place, HEIGHT out of view); the map's overlay and
 * footer end at the bar's top.
 */
public final class Toolbar {

    public static final int HEIGHT = 35;
    /** Screen ids 0-15. */
    public static final int SCREENS = 16;

    public int layout;
    public int height;
    public final Item[] items = new Item[SCREENS];
    public final Item[] buttons = items;
    /** The screens the bar shows a button for, in order, and their labels. */
    public static final int[] PAGES = {0, 1, 5, 6, 10};
    public static final String[] NAMES = {"建设", "改建", "系统", "设定", "扩建"};
    /** The value key of a button's touch area (its low half the screen id), which the map hands to showScreen. */
    public static final int PAGE = 12 << 16;

    public Toolbar(int layout) {
        this.layout = layout;
        for (int i = 0; i < SCREENS; i++) {
            this.items[i] = new Item();
        }
    }

    /** Draws the bar with its left edge at x and its place's bottom at bottom. */
    public void draw(Canvas g, int x, int bottom) {
        Game game = Game.getInstance();
        game.menuSprite.sprites[this.layout].draw(g, x, bottom - HEIGHT + this.height, game.menuSprite.images, 0);
        int w = 240 / PAGES.length;
        for (int i = 0; i < PAGES.length; i++) {
            g.setColor(Canvas.rgb(255, 255, 255));
            g.drawOutlined(NAMES[i], x + w * i + w / 2, bottom - HEIGHT + this.height + 11, Canvas.rgb(66, 144, 215), Canvas.HCENTER);
            MainScreen.addTouchArea(g, 7, x + w * i, bottom - HEIGHT + this.height, w, HEIGHT, PAGE | PAGES[i], Palette.of(4));
        }
    }

    /** A button; selected is the entry its screen opens at. */
    public static final class Item {
        public int selected;

        public void setSelected(int selected) {
            this.selected = selected;
        }

        public void setState(int selected) {
            setSelected(selected);
        }
    }
}
