package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: the last room's pages lead to the ending pages, which return to the main menu. */
public class EndingTest {
    @Test
    public void endingReturnsToTheMenu() throws Exception {
        continueIn(17, items());
        assertEquals("en 6657", menu().get(0));
        press(SELECT);
        assertTrue(GameMidlet.inStory);
        // Select on the last room's page starts story 1; two more selects end it at the main menu.
        assertEquals(1, field(GameMidlet.class, "story"));
        press(SELECT, SELECT);
        waitScreen(3);
        assertFalse(GameMidlet.inStory);
    }
}
