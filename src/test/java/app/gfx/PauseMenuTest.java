/*
 * Drives the pause menu in a room. Right soft opens it and suspends the game. The passes then
 * resume play, turn sound off through options, open a help text and back out, and finally quit
 * through a confirmation to the main menu.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 15: the pause menu resumes, sets options, shows help and quits to the main menu. */
public class PauseMenuTest {
    @Test
    public void resumeOptionsHelpQuit() throws Exception {
        continueIn(18, items());
        press(RIGHT_SOFT);
        // The order of the five entries is what the key runs below count their DOWNs and UPs
        // against.
        assertEquals(Arrays.asList("en 2816", "en 2817", "en 1799", "en 1797", "en 2819"), menu());
        assertTrue(game.gameSuspended);
        press(SELECT);
        assertFalse(game.gameSuspended);

        press(RIGHT_SOFT, DOWN, DOWN, SELECT, SELECT, DOWN, SELECT); // options, sound, off
        assertFalse(GameMidlet.soundOn);
        // The record is polled rather than read at once; 64 is 0x40, which is sound off with
        // vibration still on.
        waitFor("the settings saved", () -> Arrays.equals(new byte[] {64}, record("shlang", 1)));
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(game.gameSuspended);

        press(RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT, SELECT); // help, first text
        assertEquals(Arrays.asList("en 1025"), menu());
        // Three backs leave the text, the help list and then the pause menu.
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(game.gameSuspended);

        press(RIGHT_SOFT, UP, SELECT); // quit, confirm
        // The two entries of the quit confirmation; selecting the first returns to the main menu.
        assertEquals(Arrays.asList("en 529", "en 523"), menu());
        press(SELECT);
        waitScreen(3);
    }
}
