package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.screen.FrameTimer;
import app.screen.MapScreen;
import app.screen.TitleScreen;
import app.unit.MapTile;
import ralrarex.android.ui.UiManager;

// The methods share one game, in name order: the plans laid first (at night), then decor, then the settings.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesDecorAndSettingsTest {
    static MapScreen map() throws Exception {
        if (FrameTimer.getInstance().top() == null) {
            MainTest.startNewGame();
        }
        return (MapScreen) FrameTimer.getInstance().top();
    }

    // Opens the map's menu, turns right to a page (0 建设, 1 改建, 2 系统, 3 设定, 4 扩建) and runs an entry.
    static void runEntry(int page, int entry) throws Exception {
        MainTest.press(UiManager.KEY_SOFT1);
        MainTest.waitFor(4);
        for (int i = 0; i < page; i++) {
            MainTest.press(UiManager.KEY_RIGHT);
        }
        for (int i = 0; i < entry; i++) {
            MainTest.press(UiManager.KEY_DOWN);
        }
        MainTest.press(UiManager.KEY_SELECT);
    }

    static void waitForStage(Game game, int stage) throws InterruptedException {
        for (int i = 0; i < 30 && game.board.currentLevel < stage; i++) {
            MainTest.waitForFrames();
        }
    }

    @Test
    public void aLaterStageOffersItsPlanAndASaveByTapContinuesAsSaved() throws Exception {
        Game game = Game.getInstance();
        MapScreen map = map();
        for (int stage = 1; stage <= 2; stage++) {
            map.focusGoal(game.skills[0]);
            waitForStage(game, stage);
        }
        // reaching stage 2 opens the plan page, which offers plan 4; its cell of the plan grid is (1, 1)
        MainTest.waitFor(4);
        MainTest.press(UiManager.KEY_SELECT);
        waitForStage(game, 3);
        assertEquals(3, game.board.currentLevel);
        assertEquals(4, game.planGrid[1][1]);
        // saved at 3:00 and continued at 10:30, the plan's floor at the view's centre looks the same
        RoomsTest.setClock(game, 3 * 3600);
        MainTest.waitForFrames();
        android.graphics.Bitmap shot = UiManager.getInstance().copyScreen();
        int floor = shot.getPixel(shot.getWidth() / 2, shot.getHeight() * 3 / 8);
        // saved by a tap on the 系统 page's first entry, 保存, which lies under the page arrows' row
        MainTest.press(UiManager.KEY_SOFT1);
        MainTest.waitFor(4);
        MainTest.press(UiManager.KEY_RIGHT);
        MainTest.press(UiManager.KEY_RIGHT);
        MainTest.tap(80, 162);
        FrameTimer.getInstance().removeTask(new TitleScreen());
        RoomsTest.pickTitleRow(2);
        RoomsTest.setClock(game, 10 * 3600 + 1800);
        MainTest.waitForFrames();
        shot = UiManager.getInstance().copyScreen();
        assertEquals(floor, shot.getPixel(shot.getWidth() / 2, shot.getHeight() * 3 / 8));
    }

    @Test
    public void decorGoesOnAnyFreeCellItsChipMayTake() throws Exception {
        Game game = Game.getInstance();
        MapScreen map = map();
        // funds for whatever the chip costs
        game.state.longs[0] = 100000000L;
        // the cursor on the first plan's cell (42, 26)
        map.focusTile(game.board.tiles[26][42]);
        while (map.mode != 0) {
            MainTest.waitForFrames();
        }
        // 建设's third chip (门口, 2) chosen (its first-use hint closed by select, back by soft key 2);
        // 改建's 摆设 takes it as decor to the cell at the cursor
        runEntry(0, 2);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.press(UiManager.KEY_SOFT2);
        runEntry(1, 1);
        assertEquals(7, map.mode);
        int[] pos = map.getPreviewPos();
        MapTile cell = game.board.tiles[pos[1]][pos[0]];
        MainTest.press(UiManager.KEY_SELECT);
        assertEquals(2, cell.getTopTypeId());
        // its top taken, the cell is no longer offered
        assertFalse(game.collectTiles(2).contains(cell));
        MainTest.press(UiManager.KEY_SOFT2);
    }

    @Test
    public void theScreenEffectSettingKeepsTheGameRunning() throws Exception {
        map();
        // 设定's first entry, 画面效果, stepped to 1, 2 and back to 0
        runEntry(3, 0);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.press(UiManager.KEY_SELECT);
        int frame = FrameTimer.getInstance().frameCount;
        MainTest.waitForFrames();
        assertTrue(FrameTimer.getInstance().frameCount > frame);
        MainTest.press(UiManager.KEY_SOFT2);
    }
}
