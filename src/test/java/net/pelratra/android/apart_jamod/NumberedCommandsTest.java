/*
 * Pushes numbered commands (27, 28, 61, 73, 98) over the map of one new game and checks the text
 * each shows and what its select leaves behind. roomWithResident refreshes the map and game fields
 * and builds a one-tile District holding a Unit2 named Hanako. open pushes a command above the
 * map, waits for task kind 4 and reads its lines by reflection. After each select a group waits
 * for kind 2, the map, so the next group starts from the map the previous one left.
 */
package net.pelratra.android.apart_jamod;

import static net.pelratra.android.apart_jamod.MainTest.press;
import static net.pelratra.android.apart_jamod.MainTest.startNewGame;
import static net.pelratra.android.apart_jamod.MainTest.waitFor;
import static net.pelratra.android.apart_jamod.MainTest.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.billing.BillingManager;
import app.billing.ItemCatalog;
import app.core.Game;
import app.screen.Command;
import app.screen.FrameTimer;
import app.screen.GameScreen2;
import app.screen.MapScreen;
import app.unit.District;
import app.unit.Unit2;
import ralrarex.android.ui.UiManager;
import ralrarex.app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NumberedCommandsTest {

    /**
     * Reassigned by each roomWithResident call; open and the checks read them, so every group
     * calls roomWithResident before it opens a command.
     */
    private MapScreen map;
    private Game game;

    // A one-tile room on the map with a resident.
    private District roomWithResident() throws Exception {
        // The cast holds only while the map is the top task, as it is right after startNewGame or
        // a group's waitFor(2).
        map = (MapScreen) FrameTimer.getInstance().top();
        game = Game.getInstance();
        Vector tiles = new Vector();
        // Tile (5, 5) of the board, rows indexed first, is the room's only tile.
        tiles.addElement(game.board.tiles[5][5]);
        District room = new District(tiles);
        Unit2 resident = new Unit2();
        resident.name = "Hanako";
        room.addUnit(resident);
        return room;
    }

    // Opens the command over the map; returns the text it shows.
    private String open(GameScreen2 command) throws Exception {
        FrameTimer.getInstance().pushTask(map, command);
        waitFor(4);
        // String.valueOf of the list joins the lines as "[a, b]", so contains matches text on any
        // line.
        return String.valueOf(Arrays.asList((String[]) field(command, "lines")));
    }

    private static Object field(Object o, String name) throws Exception {
        // The field is looked up on GameScreen2 itself, so a field declared only in a subclass of
        // it would not be found.
        java.lang.reflect.Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // The game boots once a JVM, so the three groups run in turn on one new game.
    @Test
    public void numberedCommandsOpenOverTheMap() throws Exception {
        startNewGame();
        residentAndRoomDetailsLeadToAMove();
        examAndPendingMembersShowOnce();
        adRemovalIsOfferedAndEndsUnpaid();
    }

    private void residentAndRoomDetailsLeadToAMove() throws Exception {
        District room = roomWithResident();
        Unit2 resident = (Unit2) room.units.elementAt(0);
        Command details = new Command(27);
        details.unit = resident;
        // The details text is set by the test from describe(), not built by the command.
        details.detail = resident.describe();
        String text = open(details);
        assertTrue(text.contains("Hanako"));
        // years of residence, as the map's info bar labels them, not an age
        assertTrue(text.contains("第" + resident.getAge() + "年"));
        press(UiManager.KEY_SELECT);
        waitFor(2);
        assertEquals(12, map.mode);
        assertSame(resident, map.movingUnit);

        // Room info for the same room; its select is expected to put the map in mode 10 with this
        // district selected.
        Command info = new Command(28);
        info.target = room;
        assertTrue(open(info).contains("Hanako"));
        press(UiManager.KEY_SELECT);
        waitFor(2);
        assertEquals(10, map.mode);
        assertSame(room, game.selectedDistrict);
    }

    private void examAndPendingMembersShowOnce() throws Exception {
        District room = roomWithResident();
        Unit2 resident = (Unit2) room.units.elementAt(0);
        Command exam = new Command(61);
        exam.unit = resident;
        // With flag 1 the exam is expected to store the resident's uid in data.values[43] while
        // open and reset it to -1 once select closes it.
        exam.flag = 1;
        assertTrue(open(exam).contains("Hanako"));
        assertEquals(resident.uid, game.data.values[43]);
        press(UiManager.KEY_SELECT);
        waitFor(2);
        assertEquals(-1, game.data.values[43]);

        // A room's pending members, as the map hands them on, leave its list.
        room.members.addElement(resident);
        Command members = new Command(73);
        members.district = room;
        members.list = room.members;
        assertTrue(open(members).contains("Hanako"));
        press(UiManager.KEY_SELECT);
        waitFor(2);
        assertEquals(0, room.members.size());
        assertEquals(2, FrameTimer.getInstance().top().getKind());
    }

    private void adRemovalIsOfferedAndEndsUnpaid() throws Exception {
        // The room is unused here; the call only refreshes map and game for open and the checks
        // below.
        roomWithResident();
        // Tab- and newline-separated catalog text that gives item 98 the description "no ads",
        // which Command(98) then shows.
        ItemCatalog.loadItems("1\n98\t98\t0\t広告削除\tRemove ads\t100\t99\tno ads\n1\nad_off\t0\t1");
        assertTrue(open(new Command(98)).contains("no ads"));
        press(UiManager.KEY_SELECT);
        waitFor(2);
        // After select the purchase ends unpaid: state 2, nothing received, ads still enabled and
        // no item queued.
        assertEquals(2, BillingManager.getInstance().purchaseState);
        assertFalse(BillingManager.getInstance().purchaseReceived);
        assertTrue(AppConfig.adsEnabled);
        assertEquals(0, game.itemQueue.size());
    }
}
