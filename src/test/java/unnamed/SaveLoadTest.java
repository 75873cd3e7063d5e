/*
 * Checks the hub's save command and the title menu's load through the emulator. The first test
 * saves a new game and then changes it by ending a turn. It loads from the title menu and expects
 * a new Empire object in force 0 holding the values that were saved. The second test writes an
 * all-zero record and expects a message followed by a return to the title menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import org.junit.Test;

/**
 * The hub's save command and the title menu's load.
 */
public class SaveLoadTest {
    @Test
    public void loadBringsBackTheSavedGame() throws Exception {
        newGame();
        // Opens officer row 1 and backs out at state 10 without appointing.
        hubCommand(1);
        press(DOWN);
        press(FIRE);
        waitFor(() -> Screen.state == 10, 3000);
        press(SOFT_RIGHT);
        // Hub command 5 saves. Ending a turn afterward, with a seed that sends no attack, moves
        // the turn count and gold past the saved values, so the asserts show the load restored
        // them.
        hubCommand(5);
        waitForHub();
        Empire saved = player();
        GameScreen.random.setSeed(endTurnSeed(roll -> roll == 0 || roll >= 4));
        hubCommand(6);
        waitForHub();
        // SOFT_RIGHT at the hub leaves for the title, and titleMenu waits for the menu state.
        press(SOFT_RIGHT);
        titleMenu();
        chooseTitleEntry(1);
        waitForHub();
        Empire loaded = player();
        // The load builds a new Empire and puts it in force slot 0.
        assertNotSame(saved, loaded);
        assertSame(force(0), loaded);
        assertEquals(0, loaded.turns);
        assertEquals(5000, loaded.stats[Empire.GOLD]);
        assertEquals(8000, loaded.stats[Empire.YIELD]);
        assertEquals("夏侯惇", loaded.selectedOfficer.name);
        assertEquals(1, loaded.selectedOfficer.stats[4]);
    }

    @Test
    public void loadWithoutSaveSaysSoAndReturns() throws Exception {
        titleMenu();
        // A zero-filled record, as loadRecord gives when there is no store, means no save.
        SaveStore.saveRecord(new byte[1024]);
        chooseTitleEntry(1);
        waitFor(() -> Screen.state == MESSAGE, 3000);
        // The message is read from the strategy screen's private field before the game returns to
        // the title menu by itself.
        assertEquals("沒有存檔", field(GameScreen.strategyScreen, "message"));
        waitFor(() -> GameScreen.currentScene == GameScreen.titleScreen && Screen.state == 5, 5000);
    }
}
