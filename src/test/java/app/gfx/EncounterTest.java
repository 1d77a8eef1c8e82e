package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: aim, shots use rounds, four hits end the danger; an empty gun reloads from the rounds. */
public class EncounterTest {
    @Test
    public void shootTheTargetThenReload() throws Exception {
        continueIn(9, items());
        assertEquals("en 4609", menu().get(0));
        press(SELECT);
        assertEquals(0, SpriteManager.mode);
        // Key 49 is the 1 key; after it the cursor shows frame 139.
        press(49);
        SpriteManager board = board();
        assertEquals(139, board.frame[board.cursorId]);
        for (int shot = 0; shot < 4; shot++) {
            cursorAt(board.posX[SpriteManager.selectedSlot] + 3, board.posY[SpriteManager.selectedSlot] + 3);
            press(SELECT);
        }
        // The save loads 10 rounds into the gun, so four shots leave 6.
        assertEquals(6, game.ammo);
        assertEquals(3, SpriteManager.mode);
        waitFor("the danger ended", () -> GameMidlet.flags[25]);

        cursorAt(1, 1);
        game.ammo = 1;
        press(SELECT); // a miss empties the gun
        assertEquals(0, game.ammo);
        // The reload moves the three rounds of counter 2 into the gun.
        waitFor("the reload", () -> game.ammo == 3 && GameMidlet.counters[2] == 0);
    }
}
