/*
 * Opens settings from the main menu, turns sound and vibration off, and checks that going back
 * writes both to the settings record.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the settings screen toggles sound and vibration; back saves them. */
public class SettingsTest {
    @Test
    public void togglesAreSavedOnBack() throws Exception {
        toMainMenu();
        // One DOWN reaches the second entry, settings.
        press(DOWN, SELECT);
        waitScreen(6);
        press(SELECT);
        assertFalse(GameMidlet.soundOn);
        // Stopping the music completes later, so the test polls for it.
        waitFor("the music stopped", () -> !GameMidlet.midiReleasePending);
        press(DOWN, SELECT);
        assertFalse(GameMidlet.vibrationOn);
        press(RIGHT_SOFT);
        waitScreen(3);
        // With both settings off, the byte is 0.
        assertArrayEquals(new byte[] {0}, record("shlang", 1));
    }
}
