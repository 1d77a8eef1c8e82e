package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the logo fades in, then the language list; saved settings are read back instead. */
public class StartTest {
    @Test
    public void logoThenLanguageListThenSavedSettings() throws Exception {
        start();
        // The logo screen, 1, shows first.
        assertEquals(1, MenuCanvas.screenState);
        waitLanguageList();
        assertEquals("en 516", game.getString(516));

        press(DOWN, DOWN, SELECT); // French, saved to "shlang"
        waitScreen(0);
        GameMidlet.language = "en";
        MenuCanvas.pendingAction = 0; // the start's first action, now with settings saved
        // Back to the language list, which now reads French from the saved settings and goes on to
        // screen 0.
        MenuCanvas.setScreenState(11);
        waitFor("settings read back", () -> MenuCanvas.pendingAction == -1);
        assertEquals("fr", GameMidlet.language);
        assertEquals(0, MenuCanvas.screenState);
    }
}
