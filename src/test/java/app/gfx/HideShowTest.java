/*
 * Hides the game's canvas behind another screen, as an incoming call would, then shows it again
 * and checks that the game comes back paused until the first menu entry resumes it.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 18: hiding the game locks it; showing it again brings up the pause menu. */
public class HideShowTest {
    @Test
    public void showingAgainPauses() throws Exception {
        continueIn(18, items());
        Display display = Display.getDisplay(game);
        // Making a Form current is what takes the canvas off the display.
        display.setCurrent(new Form("call"));
        waitFor("the hide", () -> GameMidlet.inputLocked);
        display.setCurrent(canvas);
        waitFor("the pause menu", () -> game.gameSuspended && game.menuOpen);
        assertEquals("en 2816", menu().get(0));
        // The first entry resumes, which also unlocks input.
        press(SELECT);
        assertFalse(game.gameSuspended);
        assertFalse(GameMidlet.inputLocked);
    }
}
