package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: an exit leads to the map, which unloads the room; the map leads to another room. */
public class RoomsTest {
    @Test
    public void officeToMapToRoomFour() throws Exception {
        continueIn(18, items());
        assertNotNull(SpriteManager.images[36]);
        // The exit lies at the bottom-left of the scene.
        cursorAt(10, game.mapHeight - 5); // exit 103
        press(SELECT);
        waitRoom(2);
        // Image 36 belongs to the office and is unloaded with it; image 61 belongs to room 4.
        assertNull(SpriteManager.images[36]);
        cursorAt(8 + 30 + 5, 22 + 98 + 5); // map entry 94
        press(SELECT);
        waitRoom(4);
        assertNotNull(SpriteManager.images[61]);
    }
}
