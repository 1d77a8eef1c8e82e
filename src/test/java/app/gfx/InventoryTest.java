package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: the item bubble cycles through held items; an item is used, alone or on a hotspot. */
public class InventoryTest {
    @Test
    public void drinkThenUseAnItemOnAHotspot() throws Exception {
        continueIn(19, items(3, 4));
        SpriteManager board = board();
        // Below the 5 from the save, so the drink's gain shows: 3 becomes 5 and counter 3 drops to
        // 0.
        game.energy = 3;
        int texts = (Short) field(board, "textCount");
        press(35, RIGHT_SOFT, 35); // a closed bubble gives its label's text back to the pool
        assertEquals(texts + 1, (int) (Short) field(board, "textCount"));
        assertEquals(0, board.bubbleIcon);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, board.bubbleIcon);
        press(SELECT);
        assertEquals(4, menu().size()); // the actions of mask 15
        press(DOWN, SELECT);
        assertEquals(5, game.energy);
        assertEquals(0, GameMidlet.counters[3]);
        assertEquals("en 7442", menu().get(0));
        press(SELECT);

        // Half the map width less the width of image 1; hotspot 89 lies 73 pixels right of it.
        int leftX = (game.mapWidth >> 1) - SpriteManager.images[1].getWidth();
        cursorAt(leftX + 73, 106); // hotspot 89
        press(SELECT, LEFT, SELECT); // use an item on it
        // -1 means no bubble is open.
        assertNotEquals(-1, board.bubbleId);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(4, board.bubbleIcon);
        press(SELECT, DOWN, SELECT);
        assertTrue(GameMidlet.flags[5]);
        assertEquals("en 7174", menu().get(0));
    }
}
