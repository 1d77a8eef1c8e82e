package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the language choice loads that language's texts and is saved. */
public class LanguageTest {
    @Test
    public void germanIsLoadedAndSaved() throws Exception {
        start();
        waitLanguageList();
        // The fourth entry, German, is saved as index 3 in record 2 of "shlang".
        press(DOWN, DOWN, DOWN, SELECT);
        waitScreen(0);
        assertEquals("de", GameMidlet.language);
        assertEquals("de 2307", game.getString(2307));
        assertArrayEquals(new byte[] {3}, record("shlang", 2));
    }
}
