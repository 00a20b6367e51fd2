package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.screen.FrameTimer;
import app.screen.MapScreen;
import app.screen.TitleScreen;
import app.unit.District;
import app.unit.Unit2;
import ralrarex.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomsTest {
    // A new game whose first plan is laid, as the map's menu lays it, and whose first visitor is
    // given the room under the cursor (mode 12, select, then the confirm's first button).
    static Unit2 moveIn(Game game) throws Exception {
        MapScreen map = BuildModesTest.layPlan(game);
        for (int i = 0; i < 100 && game.visitors.size() == 0; i++) {
            MainTest.waitForFrames();
        }
        assertTrue(game.districts.size() > 0);
        // a wall (chip 10) parts the plan's first room, at (34, 18), from the one to its right
        assertEquals(10, game.board.tiles[18][41].getSlotId(3));
        // the view's centre, where mode 9 brought the plan, shows its floor, not the backdrop
        // (128, 216, 255 in the map's RGB_565 buffer)
        android.graphics.Bitmap shot = UiManager.getInstance().copyScreen();
        assertTrue(shot.getPixel(shot.getWidth() / 2, shot.getHeight() * 3 / 8) != 0xff84d7ff);
        Unit2 visitor = (Unit2) game.visitors.elementAt(0);
        map.pickEntity(visitor);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.press(UiManager.KEY_SELECT);
        assertTrue(visitor.owner.units.contains(visitor));
        return visitor;
    }

    // What the title's row 0 (a new game in save 1) or row 2 (continue save 1) runs, called directly:
    // the view of an earlier test in this JVM takes no input.
    static void pickTitleRow(int row) throws Exception {
        MainTest.waitFor(1);
        if (row == 0) {
            Game.getInstance().newGame(1);
        } else {
            assertTrue(Game.getInstance().continueGame(1));
        }
        FrameTimer.getInstance().removeTask(new MapScreen());
        MainTest.waitFor(2);
    }

    @Test
    public void aLaidPlanGivesRoomsWhereAResidentMovesInAndPaysRent() throws Exception {
        Game game = Game.getInstance();
        District room = moveIn(game).owner;
        long money = game.state.longs[0];
        // his first working day: command 70 at 8:00, closed by select, then he acts from 9:00
        setClock(game, 28500);
        MainTest.waitFor(4);
        MainTest.press(UiManager.KEY_SELECT);
        for (int i = 0; i < 50 && game.state.values[3] < 33000; i++) {
            MainTest.waitForFrames();
        }
        // rent is paid at 22:00 on a month's second day
        setClock(game, 78900);
        for (int i = 0; i < 50 && game.state.longs[0] == money; i++) {
            MainTest.waitForFrames();
        }
        assertEquals(money + room.rent(), game.state.longs[0]);
    }

    // Day 1 (a month's second day) at the time given; set again if a running tick wrote over it.
    static void setClock(Game game, int seconds) throws InterruptedException {
        setClock(game, game.state.values[1], 1, seconds);
    }

    static void setClock(Game game, int month, int day, int seconds) throws InterruptedException {
        while (game.state.values[1] != month || game.state.values[2] != day || game.state.values[3] < seconds) {
            game.state.values[1] = month;
            game.state.values[2] = day;
            game.state.values[3] = seconds;
            Thread.sleep(20);
        }
    }

    @Test
    public void aSavedResidentAndHisRoomComeBackOnContinuing() throws Exception {
        Game game = Game.getInstance();
        Unit2 resident = moveIn(game);
        int room = game.districts.indexOf(resident.owner);
        long money = game.state.longs[0];
        game.save(false);
        FrameTimer.getInstance().removeTask(new TitleScreen());
        pickTitleRow(2);
        Unit2 loaded = game.findById(resident.uid);
        assertTrue(loaded != resident);
        assertSame(game.districts.elementAt(room), loaded.owner);
        assertTrue(loaded.owner.units.contains(loaded));
        assertEquals(money, game.state.longs[0]);
    }
}
