package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.model.NpcRecord;
import app.screen.FrameTimer;
import app.screen.GameScreen2;
import app.screen.MapScreen;
import app.screen.TitleScreen;
import app.unit.Unit2;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResidentsTest {
    // Where the map draws the unit, in view pixels (the game's 240 px are the view's 320).
    private static int[] onView(Unit2 u) {
        MapScreen map = (MapScreen) FrameTimer.getInstance().top();
        return new int[] {((int) u.posX + map.getOffsetX()) * 4 / 3, ((int) u.posY - 10 + map.getOffsetY()) * 4 / 3};
    }

    // Taps on the unit where the map draws him, while he walks in view, until the map follows him.
    private static void tapOn(Unit2 u) throws InterruptedException {
        for (int i = 0; i < 100 && FrameTimer.getInstance().top() instanceof MapScreen
                && !((MapScreen) FrameTimer.getInstance().top()).dirty; i++) {
            int[] p = onView(u);
            if (p[0] > 20 && p[0] < 300 && p[1] > 60 && p[1] < 260) {
                MainTest.tap(p[0], p[1]);
            } else {
                MainTest.waitForFrames();
            }
        }
    }

    // A visitor as the map spawns one. The map's tick rebuilds the rooms' tile groups, so a spawn
    // from the test's thread that meets the rebuild (no group to stand on) is tried again.
    private static Unit2 spawnVisitor(Game game) {
        while (true) {
            try {
                Game.spawnVisitor();
                return (Unit2) game.visitors.lastElement();
            } catch (ArrayIndexOutOfBoundsException e) {
                Thread.yield();
            }
        }
    }

    // A visitor as the map spawns one on the first plan's rooms, on the month's second day (when
    // visitors walk in), seen viewing (kind 20) a spot of his room (tileX, tileY) once he has
    // scored there. A viewing lasts a few frames, after which he makes for his next spot.
    private static Unit2 viewingVisitor(Game game) throws Exception {
        BuildModesTest.layPlan(game);
        RoomsTest.setClock(game, 32400);
        Unit2 visitor = spawnVisitor(game);
        boolean viewing = false;
        for (int i = 0; i < 300 && !viewing; i++) {
            MainTest.waitForFrames();
            viewing = visitor.kind == 20 && visitor.attemptCount > 0 && visitor.owner.contains(visitor.tileX, visitor.tileY);
        }
        assertTrue(viewing);
        return visitor;
    }

    private static GameScreen2 command() throws InterruptedException {
        MainTest.waitFor(4);
        return (GameScreen2) FrameTimer.getInstance().top();
    }

    // A visitor given a room (RoomsTest.moveIn) moves in at 8:00 (command 70, closed by select) as a resident.
    private static Unit2 resident(Game game) throws Exception {
        Unit2 resident = RoomsTest.moveIn(game);
        RoomsTest.setClock(game, 28500);
        assertEquals(70, command().value);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(2);
        return resident;
    }

    // A resident (above) once he has left by the street gate (kind 15) in his job's hours
    // (jobs.txt: home from 18 to 8).
    private static Unit2 residentGoneOut(Game game) throws Exception {
        Unit2 resident = resident(game);
        for (int i = 0; i < 300 && resident.kind != 15; i++) {
            MainTest.waitForFrames();
        }
        return resident;
    }

    // A visitor chosen as he walks by (27's 搬家, map mode 12, the room under the cursor and 确认) goes
    // out by the gate, and at 8:00 the next day he moves in (70).
    private static void chosenMovesIn(Game game, Unit2 visitor) throws Exception {
        MapScreen map = (MapScreen) FrameTimer.getInstance().top();
        map.pickEntity(visitor);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.press(UiManager.KEY_SELECT);
        assertTrue(visitor.owner.units.contains(visitor) && BitUtils.testBits(visitor.flags2, 16384));
        for (int i = 0; i < 300 && visitor.kind != 15; i++) {
            MainTest.waitForFrames();
        }
        RoomsTest.setClock(game, 85800);
        for (int i = 0; i < 100 && game.state.values[2] == 1; i++) {
            MainTest.waitForFrames();
        }
        RoomsTest.setClock(game, game.state.values[1], 0, 28500);
        GameScreen2 moveIn = command();
        assertEquals(70, moveIn.value);
        assertSame(visitor, moveIn.unit);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(2);
        assertEquals(0, visitor.mode);
    }

    @Test
    public void aVisitorGivenARoomStandsInItAndMovesInNextMorningAsAResident() throws Exception {
        Game game = Game.getInstance();
        Unit2 resident = RoomsTest.moveIn(game);
        // he stands on the map by his room, not off the view
        int[] at = game.toTile((int) resident.posX, (int) resident.posY);
        assertTrue(Math.abs(at[0] - resident.owner.minX) < 9 && Math.abs(at[1] - resident.owner.minY) < 9);
        // in year 1, at 8:00, he moves in (command 70) as a resident and comes home on the map
        game.state.values[0] = 1;
        RoomsTest.setClock(game, 28500);
        assertEquals(70, command().value);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(2);
        assertEquals(0, resident.mode);
        assertTrue(resident.kind != 15);
        // a tap on him on the map follows him (the map's hint on tracking shows once a save)
        tapOn(resident);
        if (!(FrameTimer.getInstance().top() instanceof MapScreen)) {
            MainTest.press(UiManager.KEY_SELECT);
            MainTest.waitFor(2);
        }
        MapScreen map = (MapScreen) FrameTimer.getInstance().top();
        assertTrue(map.dirty && map.hoverEntity == resident);
        // tapped again while followed, he shows his details (27); a tap that meets another unit
        // (followed then) or a room (its box, closed) as he walks is tried again
        for (int i = 0; i < 20 && !(FrameTimer.getInstance().top() instanceof GameScreen2
                && ((GameScreen2) FrameTimer.getInstance().top()).value == 27); i++) {
            if (!(FrameTimer.getInstance().top() instanceof MapScreen)) {
                MainTest.press(UiManager.KEY_SOFT2);
            }
            int[] at2 = onView(resident);
            MainTest.tap(at2[0], at2[1]);
            MainTest.waitForFrames();
        }
        assertEquals(27, command().value);
        // 27 counts his years from the year he moved in
        assertEquals(1, resident.getAge());
    }

    @Test
    public void aResidentGoesOutByDayAndComesHomeWhenHisJobsDayEnds() throws Exception {
        Game game = Game.getInstance();
        Unit2 resident = residentGoneOut(game);
        RoomsTest.setClock(game, 17 * 3600);
        for (int i = 0; i < 10; i++) {
            MainTest.waitForFrames();
        }
        assertEquals(15, resident.kind);
        // at 18 he comes home and walks into his room
        RoomsTest.setClock(game, 18 * 3600);
        for (int i = 0; i < 100 && (resident.kind == 15 || !resident.owner.isCellAtPoint(resident.posX, resident.posY)); i++) {
            MainTest.waitForFrames();
        }
        assertTrue(resident.kind != 15 && resident.owner.isCellAtPoint(resident.posX, resident.posY));
    }

    @Test
    public void aGrownResidentLeavingHomeIsAskedAbout() throws Exception {
        Game game = Game.getInstance();
        Unit2 resident = RoomsTest.moveIn(game);
        // a resident one year short of adulthood, with a partner, at the year's last moment
        resident.mode = 0;
        resident.unitType = NpcRecord.ageThresholds[4] - 1;
        resident.tier = 3;
        resident.partner = spawnVisitor(game);
        game.state.values[1] = 3;
        RoomsTest.setClock(game, 86300);
        GameScreen2 leaving = command();
        assertEquals(95, leaving.value);
        assertSame(resident, leaving.unit);
        // its first button picks him a room (map mode 12); cancelled, his room's pending members follow (73)
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(2);
        MapScreen map = (MapScreen) FrameTimer.getInstance().top();
        assertEquals(12, map.mode);
        assertSame(resident, map.movingUnit);
        MainTest.press(UiManager.KEY_SOFT2);
        assertEquals(73, command().value);
        assertTrue(command().list.contains(resident));
    }

    @Test
    public void aVisitorGoesInThroughHisRoomsDoorViewsItAndLeaves() throws Exception {
        Game game = Game.getInstance();
        // he comes in through the door beside the doorway and views his room: a score shows there
        Unit2 visitor = viewingVisitor(game);
        assertTrue(BitUtils.testBits(visitor.flags2, 8));
        // not given the room, he leaves after his third score (and the next tick drops him from the visitors)
        for (int i = 0; i < 900 && (game.units.contains(visitor) || game.visitors.contains(visitor)); i++) {
            MainTest.waitForFrames();
        }
        assertTrue(!game.units.contains(visitor) && !game.visitors.contains(visitor));
    }

    @Test
    public void aResidentComingHomeFromAnOutingBringsItsReward() throws Exception {
        Game game = Game.getInstance();
        Unit2 resident = residentGoneOut(game);
        // home at 18 from his outing (outplace.txt), its roll gives an item or a cloth, which a notice names
        int notices = game.noticeQueue.size();
        RoomsTest.setClock(game, 18 * 3600);
        for (int i = 0; i < 100 && game.noticeQueue.size() == notices; i++) {
            MainTest.waitForFrames();
        }
        String notice = (String) ((Object[]) game.noticeQueue.lastElement())[1];
        assertTrue(notice.equals("得到了道具『物品』") || notice.equals("得到了衣服『衣服』"));
    }

    @Test
    public void aResidentSavedContinuesAndPassesAYearEnd() throws Exception {
        Game game = Game.getInstance();
        Unit2 resident = resident(game);
        // saved as a resident (mode 0), the game continues: loading draws his partners (charas.txt)
        game.save(false);
        FrameTimer.getInstance().removeTask(new TitleScreen());
        RoomsTest.pickTitleRow(2);
        assertEquals(0, game.findById(resident.uid).mode);
        // the year's last moment passes and the game goes on into the next year
        int year = game.state.values[0];
        RoomsTest.setClock(game, 3, 1, 86300);
        int frame = FrameTimer.getInstance().frameCount;
        for (int i = 0; i < 100 && (game.state.values[0] == year || FrameTimer.getInstance().frameCount < frame + 40); i++) {
            MainTest.waitForFrames();
        }
        assertTrue(game.state.values[0] == year + 1 && FrameTimer.getInstance().frameCount >= frame + 40);
    }

    @Test
    public void visitorsOfOneRoomWhoComeTogetherLineUpAtItsDoorAndEachViewsItAndLeaves() throws Exception {
        Game game = Game.getInstance();
        BuildModesTest.layPlan(game);
        RoomsTest.setClock(game, 32400);
        // three visitors for the third room (its open house, values[32]) walk to its door together
        game.data.values[32] = 2;
        Unit2[] visitors = new Unit2[3];
        for (int i = 0; i < visitors.length; i++) {
            visitors[i] = spawnVisitor(game);
        }
        game.data.values[32] = -1;
        for (int i = 0; i < 900 && (game.units.contains(visitors[0]) || game.units.contains(visitors[1])
                || game.units.contains(visitors[2])); i++) {
            MainTest.waitForFrames();
        }
        // each went in by the door in his turn, scored three viewings and left
        for (int i = 0; i < visitors.length; i++) {
            assertTrue(visitors[i].attemptCount >= 3 && !game.units.contains(visitors[i]));
        }
    }

    @Test
    public void aVisitorChosenWhileViewingARoomMovesInAtEightTheNextMorning() throws Exception {
        Game game = Game.getInstance();
        chosenMovesIn(game, viewingVisitor(game));
    }

    @Test
    public void aVisitorChosenWhileHeGoesInByHisRoomsDoorMovesInAtEightTheNextMorning() throws Exception {
        Game game = Game.getInstance();
        BuildModesTest.layPlan(game);
        RoomsTest.setClock(game, 32400);
        Unit2 visitor = spawnVisitor(game);
        for (int i = 0; i < 300 && !(visitor.kind == 3 && BitUtils.testBits(visitor.flags2, 65536)); i++) {
            MainTest.waitForFrames();
        }
        assertEquals(3, visitor.kind);
        chosenMovesIn(game, visitor);
    }
}
