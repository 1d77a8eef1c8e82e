package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the exit screen quits on select; back returns to the menu. */
public class ExitTest {
    @Test
    public void backThenQuit() throws Exception {
        toMainMenu();
        press(UP, SELECT);
        waitScreen(9);
        press(RIGHT_SOFT);
        waitScreen(3);
        press(UP, SELECT);
        waitScreen(9);
        press(SELECT);
        // Select sets the quit request; the test checks that flag rather than the suite's end.
        assertEquals(true, field(game, "quitRequested"));
    }
}
