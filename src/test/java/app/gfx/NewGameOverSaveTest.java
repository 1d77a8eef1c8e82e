package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9 with a save: continue or new game; new game asks first, then deletes the save. */
public class NewGameOverSaveTest {
    @Test
    public void confirmedNewGameDeletesTheSave() throws Exception {
        toMainMenu();
        // A record in "shsav" makes select open the continue screen, 4.
        writeSave(new byte[57]);
        press(SELECT);
        waitScreen(4);
        press(DOWN, SELECT);
        waitScreen(10);
        // Back from the question keeps the save.
        press(RIGHT_SOFT);
        waitScreen(4);
        assertTrue(GameMidlet.hasSavedGame());
        press(DOWN, SELECT);
        waitScreen(10);
        // Confirming deletes the save and starts the intro, screen 8.
        press(SELECT);
        waitScreen(8);
        assertFalse(GameMidlet.hasSavedGame());
        assertTrue(GameMidlet.cutsceneActive);
    }
}
