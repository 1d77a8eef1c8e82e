package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: help opens each of its two texts as a page, and back returns to the help list. */
public class HelpTest {
    @Test
    public void opensBothTexts() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, SELECT);
        waitScreen(5);
        // The first entry opens text 1025, the second 1024.
        press(SELECT);
        waitScreen(7);
        assertEquals("en 1025", ((String[]) field(MenuCanvas.class, "wrappedLines"))[0]);
        press(DOWN); // a text shorter than the page does not scroll
        assertEquals(0, field(MenuCanvas.class, "scrollOffset"));
        // Back goes to the help list, screen 5.
        press(RIGHT_SOFT);
        waitScreen(5);
        press(DOWN, SELECT);
        waitScreen(7);
        assertEquals("en 1024", ((String[]) field(MenuCanvas.class, "wrappedLines"))[0]);
    }
}
