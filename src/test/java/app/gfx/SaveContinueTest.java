package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: save writes the 57-byte record; continue restores the room and the state. */
public class SaveContinueTest {
    @Test
    public void saveQuitAndContinue() throws Exception {
        continueIn(18, items());
        cursorAt(28, 134);
        press(SELECT, RIGHT, SELECT, SELECT); // take item 13
        press(RIGHT_SOFT, DOWN, SELECT); // save
        byte[] save = record("shsav", 1);
        assertEquals(57, save.length);
        assertEquals(18, save[0]);
        // Counter 13 sits at 1 + 13 and flag 1 at 17 + 1.
        assertEquals(1, save[1 + 13]);
        assertEquals(1, save[17 + 1]);
        press(SELECT, RIGHT_SOFT, UP, SELECT, SELECT); // quit to the main menu
        waitScreen(3);
        // Cleared so only the continue can restore them.
        GameMidlet.counters[13] = 0;
        GameMidlet.flags[1] = false;

        press(SELECT);
        waitScreen(4);
        press(SELECT);
        waitRoom(18);
        assertEquals(1, GameMidlet.counters[13]);
        assertTrue(GameMidlet.flags[1]);
        cursorAt(28, 134);
        // Bits 16 to 23 of the cursor's data give the slot under it, whose high 32 bits give the
        // id; the taken item is gone.
        assertNotEquals(85, (int) (board().data[(byte) (board().data[board().cursorId] >> 16)] >> 32));
    }
}
