/*
 * Under Robolectric, checks that saving writes a summary into the profile, that continuing a saved
 * slot restores its state, and that an unsaved slot refuses to continue.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralrarex.android.data.ResourceLocator;
import ralrarex.android.resource.ResourceStreams;

@RunWith(RobolectricTestRunner.class)
public class GameSaveTest {
    @Test
    public void aSavedGameContinuesAndAnEmptySlotDoesNot() throws Exception {
        ResourceStreams.setContext(RuntimeEnvironment.getApplication());
        // store 0 as the first run makes it: the profile and the four saves, all empty
        ResourceLocator store = ResourceLocator.open(0);
        for (int i = 0; i < 5; i++) {
            store.addRecord();
        }
        ResourceLocator.close();
        Game game = Game.getInstance();
        game.newGame(1);
        game.state.longs[0] = 12345L;
        game.state.texts[0] = "Town";
        game.save(false);
        // the title screen lists save 1 from the profile's summary
        assertEquals("12345", game.profile.texts[4]);
        assertEquals("Town", game.profile.texts[2]);

        // Starting slot 2 replaces the state, so 12345 seen after continueGame(1) must come from
        // the stored save.
        game.newGame(2);
        assertTrue(game.continueGame(1));
        assertEquals(12345L, game.state.longs[0]);
        // Slot 2 was started but never saved, so continueGame returns false.
        assertFalse(game.continueGame(2));
    }
}
