package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a new game plays the intro cutscene and the story pages, then builds the first room. */
public class NewGameTest {
    @Test
    public void cutsceneStoryPagesThenFirstRoom() throws Exception {
        toMainMenu();
        press(SELECT); // no save: starts at once
        waitScreen(8);
        waitFor("the cutscene's first frame", () -> GameMidlet.cutsceneActive && !game.menuOpen);
        assertEquals("en 788", menu().get(0));
        press(SELECT);
        // Each select moves the cutscene one frame: 788, then 789.
        assertEquals(1, field(GameMidlet.class, "cutsceneFrame"));
        assertEquals("en 789", menu().get(0));
        press(RIGHT_SOFT); // skips the rest
        assertFalse(GameMidlet.cutsceneActive);
        assertTrue(GameMidlet.inStory);
        assertEquals(3, field(GameMidlet.class, "storyPage"));
        press(SELECT);
        assertEquals(4, field(GameMidlet.class, "storyPage"));
        press(SELECT);
        waitRoom(18);
        assertNotNull(field(game, "backBuffer"));
        assertTrue(board().cursorId != -1);
        // The high 32 bits of a slot's data hold its id; 103 is the room's exit.
        assertEquals(103, (int) (board().data[SpriteManager.getSlot(103)] >> 32));
    }
}
