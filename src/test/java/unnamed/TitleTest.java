/*
 * Brings the game to the title menu before each test, then checks entries through emulator key
 * presses and the game's statics. Tests cover the music question's two answers, the seven-entry
 * menu wrapping, the sound entry toggling music, the portal entry passing its address to the
 * emulator, and help and credits paging. The music player's state 400 is the Player STARTED state
 * of the mobile media API.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The title part: music question, menu, sound, portal, help and credits. Exit is checked by a run
 * (README): the emulator closes the players and the game thread runs on, so no test follows it.
 */
public class TitleTest {
    @Before
    public void toMenu() throws Exception {
        titleMenu();
    }

    @Test
    public void musicQuestionTurnsMusicOnOrOff() throws Exception {
        // Sets state 3, the music question, directly, so each answer can be tried from it in turn.
        Screen.state = 3;
        press(SOFT_RIGHT);
        assertEquals(4, Screen.state);
        assertEquals(1, GameScreen.soundMode);
        Screen.state = 3;
        press(FIRE);
        assertEquals(0, GameScreen.soundMode);
        waitFor(() -> GameScreen.titleScreen.music.getState() == 400, 2000);
        // At state 4, any key goes on to the menu.
        press(DOWN);
        assertEquals(5, Screen.state);
    }

    @Test
    public void menuWrapsOverSevenEntries() throws Exception {
        while (GameScreen.titleScreen.selection != 0) {
            press(DOWN);
        }
        // UP from entry 0 wraps to entry 6, and DOWN from 6 wraps back to 0.
        press(UP);
        assertEquals(6, GameScreen.titleScreen.selection);
        press(DOWN);
        assertEquals(0, GameScreen.titleScreen.selection);
    }

    @Test
    public void soundEntryFlipsMusic() throws Exception {
        int mode = GameScreen.soundMode;
        chooseTitleEntry(2);
        assertEquals(1 - mode, GameScreen.soundMode);
        press(FIRE);
        assertEquals(mode, GameScreen.soundMode);
        // The extra FIRE when mode started at 0 makes the music stopped at the next check in
        // either case. The last FIRE restarts it and leaves it playing.
        if (mode == 0) {
            press(FIRE);
        }
        assertNotEquals(400, GameScreen.titleScreen.music.getState());
        press(FIRE);
        waitFor(() -> GameScreen.titleScreen.music.getState() == 400, 2000);
    }

    @Test
    public void portalEntryHandsTheAddressToTheEmulator() throws Exception {
        Vector<String> shown = new Vector<>();
        // Collects the text of each message the emulator shows; the portal's address must turn up
        // there within 2 s.
        Message.addListener((level, title, text, error) -> shown.add(text));
        chooseTitleEntry(3);
        waitFor(() -> shown.toString().contains("http://wap.portal.example"), 2000);
        assertEquals(5, Screen.state);
    }

    @Test
    public void helpAndCreditsPageAndReturn() throws Exception {
        MainScreen title = GameScreen.titleScreen;
        chooseTitleEntry(4);
        assertSame(title.helpText, title.lines);
        press(FIRE);
        // In help, FIRE moves scrollPos to 13, DOWN wraps it back to 0, and UP returns it to 13.
        assertEquals(13, title.scrollPos);
        press(DOWN);
        assertEquals(0, title.scrollPos);
        press(UP);
        assertEquals(13, title.scrollPos);
        press(SOFT_RIGHT);
        assertEquals(5, Screen.state);
        chooseTitleEntry(5);
        assertSame(title.creditLines, title.lines);
        press(FIRE);
        // In the credits, FIRE leaves scrollPos at 0.
        assertEquals(0, title.scrollPos);
        press(SOFT_RIGHT);
        assertEquals(5, Screen.state);
    }
}
