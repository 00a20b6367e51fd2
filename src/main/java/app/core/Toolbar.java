package app.core;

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
    }

    /** A button; selected is the entry its screen opens at. */
    public static final class Item {
        public int selected;

        public void setSelected(int selected) {
            this.selected = selected;
        }
    }
}
