/*
 * Opens the about page from the main menu, checks that its wrapped lines hold the suite's name,
 * version and vendor, checks that it scrolls one line per key, and goes back.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 7: the about page holds its texts and the suite's name, version and vendor, and scrolls. */
public class AboutTest {
    @Test
    public void showsTheSuiteAndScrolls() throws Exception {
        toMainMenu();
        // Three DOWNs move from the first entry to the fourth, the about entry.
        press(DOWN, DOWN, DOWN, SELECT);
        waitScreen(7);
        // The list itself is the failure message, so a miss shows every wrapped line.
        List<String> lines = Arrays.asList((String[]) field(MenuCanvas.class, "wrappedLines"));
        assertTrue(lines.toString(), lines.contains("en 257: Game"));
        assertTrue(lines.contains("en 259: 1.0.0"));
        assertTrue(lines.contains("en 258: Game Developers"));
        assertTrue(lines.contains("en 787"));
        press(DOWN, DOWN);
        // Each DOWN scrolls by one line, so two DOWNs give offset 2 and one UP brings it back to
        // 1.
        assertEquals(2, field(MenuCanvas.class, "scrollOffset"));
        press(UP);
        assertEquals(1, field(MenuCanvas.class, "scrollOffset"));
        press(RIGHT_SOFT);
        waitScreen(3);
    }
}
