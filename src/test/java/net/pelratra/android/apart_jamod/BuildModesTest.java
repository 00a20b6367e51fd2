package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.screen.Command;
import app.screen.FrameTimer;
import app.screen.MapScreen;
import app.screen.TitleScreen;
import app.unit.District;
import app.unit.GameBoard;
import app.unit.MapTile;
import ralrarex.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildModesTest {
    private final Game game = Game.getInstance();

    // A new game with its first plan laid: rooms at (34..40, 18..24) and (42..48, 18..24), walled
    // apart at column 41.
    static MapScreen layPlan(Game game) throws Exception {
        if (FrameTimer.getInstance().top() == null) {
            MainTest.startNewGame();
        } else {
            // a game left running by an earlier test in this JVM goes back to the title for a new one
            FrameTimer.getInstance().removeTask(new TitleScreen());
            RoomsTest.pickTitleRow(0);
        }
        MapScreen map = (MapScreen) FrameTimer.getInstance().top();
        map.focusGoal(game.skills[0]);
        for (int i = 0; i < 100 && game.districts.size() == 0; i++) {
            MainTest.waitForFrames();
        }
        return map;
    }

    // The view is scrolled to the cell (its centre is what a mode acts on) and select pressed; a
    // mode's first-use hint is closed first.
    static void pick(Game game, int col, int row) throws Exception {
        while (!(FrameTimer.getInstance().top() instanceof MapScreen)) {
            MainTest.press(UiManager.KEY_SELECT);
        }
        game.state.values[4] = 20 * (col - row);
        game.state.values[5] = 10 * (col + row) + 10;
        MainTest.waitForFrames();
        MainTest.press(UiManager.KEY_SELECT);
    }

    @Test
    public void laidFloorIsNotPaidAgainAndADoorOnAWallIsPaid() throws Exception {
        MapScreen map = layPlan(game);
        long money = game.state.longs[0];
        // 建设 → 地板 by corners (35, 19) and (37, 21) over the plan's room, whose floor is laid
        // (chip 0): nothing is laid again or paid
        map.beginPlacement(0);
        pick(game, 35, 19);
        pick(game, 37, 21);
        assertEquals(money, game.state.longs[0]);
        // 改建 → 门 on the wall at (41, 20): the wall's door (chip 17) links the two rooms
        map.beginPlacement(0, null);
        pick(game, 41, 20);
        assertTrue(game.board.tiles[20][41].isLinked());
        assertEquals(money - game.unitTypes[17].price, game.state.longs[0]);
    }

    @Test
    public void aFloorLaidOverAnotherIsPaidOnceACell() throws Exception {
        MapScreen map = layPlan(game);
        long money = game.state.longs[0];
        // 建设 → 木地板 (chip 3) by corners (35, 19) and (37, 21) over the room's 地板: its four cells
        // are laid and paid; the same rectangle again pays nothing
        for (int i = 0; i < 2; i++) {
            map.beginPlacement(3);
            pick(game, 35, 19);
            pick(game, 37, 21);
        }
        assertEquals(3, game.board.tiles[21][37].getOwner());
        assertEquals(money - 4 * game.unitTypes[3].sellPrice, game.state.longs[0]);
    }

    @Test
    public void anObjectIsRemovedMovedAndDestroyedAtItsCost() throws Exception {
        MapScreen map = layPlan(game);
        MapTile[][] tiles = game.board.tiles;
        long money = game.state.longs[0];
        // the rug (chip 12, a floor item) is laid for 10 and taken up by 撤除 for 2
        map.beginPlacement(12);
        // it has no sides to turn to, so no soft key offers to turn it
        assertNotEquals("旋转", UiManager.getInstance().getLeftText());
        pick(game, 38, 22);
        assertEquals(12, tiles[22][38].getBottomTypeId());
        map.enterRoadMode();
        pick(game, 38, 22);
        assertEquals(-1, tiles[22][38].getBottomTypeId());
        assertEquals(money - 12, game.state.longs[0]);
        // the guard booth (chip 11) for 30, a second one on it refused (不能在那里建造); a tap on it
        // opens its details (19)
        map.beginPlacement(11);
        pick(game, 36, 20);
        pick(game, 36, 20);
        map.setMode(0);
        pick(game, 36, 20);
        assertEquals(19, ((Command) FrameTimer.getInstance().top()).value);
        // 移动 out of its room onto the wall at (41, 22) costs its full price
        map.enterRemoveMode();
        pick(game, 36, 20);
        pick(game, 41, 22);
        assertEquals(-1, tiles[20][36].getTypeId());
        assertEquals(11, tiles[22][41].getTypeId());
        assertEquals(money - 72, game.state.longs[0]);
        // 破坏 there takes the booth and the wall down, for the booth's removal cost, once
        map.enterWallMode();
        pick(game, 41, 22);
        assertNull(tiles[22][41].secondSlotData);
        assertEquals(-1, tiles[22][41].getTypeId());
        pick(game, 41, 22);
        assertEquals(money - 77, game.state.longs[0]);
    }

    @Test
    public void theGuardComesOnceHisBoothStands() throws Exception {
        MapScreen map = layPlan(game);
        // month 3, a day other than its second, 7:00 without a booth: no guard
        RoomsTest.setClock(game, 3, 2, 25100);
        for (int i = 0; i < 10; i++) {
            MainTest.waitForFrames();
        }
        assertFalse(game.hasEvent(183));
        map.beginPlacement(11);
        pick(game, 36, 20);
        map.setMode(0);
        // 15:00 with it: event 184 and his round (62)
        RoomsTest.setClock(game, 3, 2, 53900);
        for (int i = 0; i < 50 && !game.hasEvent(184); i++) {
            MainTest.waitForFrames();
        }
        MainTest.waitForFrames();
        assertEquals(62, ((Command) FrameTimer.getInstance().top()).value);
    }

    @Test
    public void everyPlanLaidInTurnLeavesRoomsOnlyOnTheBoardAndVisitorsCome() throws Exception {
        layPlan(game);
        // each later stage's plan laid from the 扩建 page, which reaching stages 2 and 5 opens itself
        for (int stage = 1; stage < GameBoard.tilePositions.length; stage++) {
            if (stage == 2 || stage == 5) {
                MainTest.waitFor(4);
                MainTest.press(UiManager.KEY_SELECT);
            } else {
                StagesDecorAndSettingsTest.runEntry(4, 0);
            }
            StagesDecorAndSettingsTest.waitForStage(game, stage + 1);
        }
        assertEquals(8, game.board.currentLevel);
        // no room was laid over: each room's cells are still the board's
        for (int i = 0; i < game.districts.size(); i++) {
            MapTile cell = (MapTile) ((District) game.districts.elementAt(i)).tiles.elementAt(0);
            assertSame(cell, game.board.tiles[cell.row][cell.col]);
        }
        // a visitor sent for each room while the map's menu is open (the map does not tick)
        MainTest.press(UiManager.KEY_SOFT1);
        MainTest.waitFor(4);
        int visitors = game.visitors.size();
        for (int i = 0; i < game.districts.size(); i++) {
            Game.spawnVisitor();
        }
        assertEquals(visitors + game.districts.size(), game.visitors.size());
        MainTest.press(UiManager.KEY_SOFT2);
    }
}
