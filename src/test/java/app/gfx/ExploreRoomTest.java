package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the cursor moves over the room, a hotspot highlights, and its chosen action runs. */
public class ExploreRoomTest {
    @Test
    public void takeTheItemOnTheFloor() throws Exception {
        continueIn(18, items());
        SpriteManager board = board();
        int x = board.posX[board.cursorId];
        // Held 400 ms, longer than press holds, so the cursor moves over several frames.
        canvas.keyPressed(RIGHT);
        Thread.sleep(400);
        canvas.keyReleased(RIGHT);
        assertTrue(board.posX[board.cursorId] > x);

        cursorAt(28, 134); // hotspot 85
        // Frame 159 marks the cursor over a hotspot.
        assertEquals(159, board.frame[board.cursorId]);
        press(SELECT);
        assertTrue(board.dialogOpen);
        press(RIGHT, SELECT); // the first action: take
        // Taking counts item 13 and sets flag 1.
        assertEquals(1, GameMidlet.counters[13]);
        assertTrue(GameMidlet.flags[1]);
        assertEquals("en 1305", menu().get(1)); // the item's picture and description
        press(SELECT);
        assertFalse(game.menuOpen);
    }
}
