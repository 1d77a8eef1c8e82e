/*
 * At first start, selecting the sound entry turns sound off and on again, which plays a sound.
 * Vibration is then turned off, and back writes the settings before the main menu appears.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the first-start sound settings toggle sound and vibration, then save and go on. */
public class SoundSettingsTest {
    @Test
    public void togglesSaveAndGoOnToTheMainMenu() throws Exception {
        start();
        waitLanguageList();
        press(SELECT);
        waitScreen(0);
        press(SELECT);
        assertFalse(GameMidlet.soundOn);
        // A second select turns sound back on, which queues the shot sound.
        press(SELECT);
        assertTrue(GameMidlet.soundOn);
        waitFor("the shot sound played", () -> GameMidlet.pendingTune == -1);
        press(DOWN, SELECT);
        assertFalse(GameMidlet.vibrationOn);
        press(RIGHT_SOFT);
        // Screen 2 passes first, and the record is checked before the main menu.
        waitScreen(2);
        // Sound on with vibration off gives 0x80.
        assertArrayEquals(new byte[] {(byte) 0x80}, record("shlang", 1));
        waitScreen(3);
    }
}
