package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: up and down wrap over the main menu's entries; select opens the entry. */
public class MainMenuTest {
    @Test
    public void upWrapsToExitAndDownOpensSettings() throws Exception {
        toMainMenu();
        press(UP, SELECT);
        waitScreen(9);
        // Back puts the cursor on the first entry again; six downs go once round the five entries.
        press(RIGHT_SOFT);
        waitScreen(3);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT); // wraps past Exit to Settings
        waitScreen(6);
    }
}
