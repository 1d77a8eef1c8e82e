package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the keypad fills a five-digit code; a wrong code is marked, the right one opens; left soft leaves. */
public class CodeEntryTest {
    /**
     * Top-left corners of the keypad keys, indexed by digit; enter aims 5 pixels inside each.
     */
    static final int[][] KEYS = {{83, 117}, {67, 69}, {83, 69}, {99, 69}, {67, 85}, {83, 85}, {99, 85},
        {67, 101}, {83, 101}, {99, 101}};

    static void enter(int... digits) throws Exception {
        for (int digit : digits) {
            cursorAt(KEYS[digit][0] + 5, KEYS[digit][1] + 5);
            press(SELECT);
        }
    }

    /** The picture of the blinking marker sprite (frames 1 and -1 alternate, so read its frame list). */
    static int marker() throws Exception {
        return ((int[][]) field(board(), "frames"))[(Integer) field(game, "codeMarker")][1];
    }

    @Test
    public void wrongThenRightCode() throws Exception {
        continueIn(1, items(), 29);
        enter(1, 2, 3, 4, 5);
        assertFalse(GameMidlet.flags[27]);
        // A wrong code leaves flag 27 clear and marks with picture 168; the right code sets it and
        // shows 167.
        assertEquals(168, marker());
        enter(2, 1, 5, 3, 6);
        assertTrue(GameMidlet.flags[27]);
        assertEquals(167, marker());
        assertEquals("en 7425", menu().get(0)); // dialoguePages[1]
        press(SELECT);
        tap(LEFT_SOFT); // a tapped soft key is read once a frame, so it is not lost
        waitRoom(16);
    }
}
