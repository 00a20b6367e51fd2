package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.screen.MapScreen;
import app.unit.MapTile;
import ralrarex.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMenuTest {
    @Test
    public void theMapMenuOpensABuildModeAndLaysTheFirstPlan() throws Exception {
        MapScreen map = StagesDecorAndSettingsTest.map();
        // the menu's second page (right of the first), its third entry: mode 2
        MainTest.press(UiManager.KEY_SOFT1);
        MainTest.waitFor(4);
        MainTest.press(UiManager.KEY_RIGHT);
        MainTest.press(UiManager.KEY_DOWN);
        MainTest.press(UiManager.KEY_DOWN);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(2);
        assertEquals(2, map.mode);
        // back to mode 0, then the plan page (left of the first) lays stage 0's plan at (34, 18)
        MainTest.press(UiManager.KEY_SOFT2);
        MapTile[][] tiles = Game.getInstance().board.tiles;
        assertEquals(0, tiles[18][34].getCommandCount());
        MainTest.press(UiManager.KEY_SOFT1);
        MainTest.waitFor(4);
        MainTest.press(UiManager.KEY_LEFT);
        // the plan page's box is smaller: where the first page's box stood, the backdrop is drawn again
        android.graphics.Bitmap shot = UiManager.getInstance().copyScreen();
        assertEquals(0xff84d7ff, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 5));
        MainTest.press(UiManager.KEY_SELECT);
        // the plan's blocks replace the cells of its tile with the map archive's
        for (int i = 0; i < 20 && tiles[18][34].getCommandCount() == 0; i++) {
            MainTest.waitForFrames();
        }
        assertTrue(tiles[18][34].getCommandCount() > 0);
        assertEquals(0, tiles[17][34].getCommandCount());
    }

    @Test
    public void aHeldArrowScrollsTheMapOnAndFaster() throws Exception {
        StagesDecorAndSettingsTest.map();
        int[] cursor = Game.getInstance().state.values;
        // the cursor goes on right while the key is down, by slow steps at first, then faster
        UiManager.getInstance().keyDown(UiManager.KEY_RIGHT);
        int x = cursor[4];
        MainTest.waitForFrames();
        int first = cursor[4] - x;
        MainTest.waitForFrames();
        MainTest.waitForFrames();
        x = cursor[4];
        MainTest.waitForFrames();
        int later = cursor[4] - x;
        UiManager.getInstance().keyUp(UiManager.KEY_RIGHT);
        assertTrue(first > 0);
        assertTrue(later > first);
    }
}
