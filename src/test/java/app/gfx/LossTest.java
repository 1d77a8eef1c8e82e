package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14's loss: the danger wears health down; at 0 the loss message ends the game. */
public class LossTest {
    @Test
    public void healthRunsOut() throws Exception {
        continueIn(9, items());
        press(SELECT);
        // Energy starts at 5; after one hit it is set to 1 so the next hit ends the game.
        waitFor("a hit", 15000, () -> game.energy < 5);
        game.energy = 1;
        waitFor("the loss", 15000, () -> game.menuOpen);
        assertEquals("en 7438", menu().get(0));
        press(SELECT);
        waitScreen(3);
    }
}
