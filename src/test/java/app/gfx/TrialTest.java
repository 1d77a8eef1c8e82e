/*
 * Starts play in trial mode, waits for screen 14 and checks that at least 59 seconds passed, then
 * swaps that screen's text for 60 words and checks that scrolling stops at the last wrapped line.
 */
package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

/** Job 19: in trial mode, play ends after one minute. */
public class TrialTest {
    @Test
    public void playEndsAfterOneMinute() throws Exception {
        toMainMenu("ms-demoMode: 1", "ms-demoUrl: none");
        assertEquals(1, GameMidlet.demoState());
        press(SELECT);
        waitScreen(13);
        press(SELECT);
        waitScreen(8);
        long started = System.currentTimeMillis();
        // The 75-second limit leaves room past the one-minute trial before the test fails.
        waitFor("the end of the trial", 75000, () -> MenuCanvas.screenState == 14);
        assertTrue(System.currentTimeMillis() - started > 59000);

        // its text scrolls until the last line drawn is the text's last line
        String[] labels = (String[]) field(game, "labels");
        short[][] textIndexes = (short[][]) field(game, "textIndexes");
        labels[textIndexes[8][13]] = String.join(" ", Collections.nCopies(60, "word")); // text 2061
        // Gives the canvas time to rewrap the new text.
        Thread.sleep(300);
        String[] lines = (String[]) field(MenuCanvas.class, "wrappedLines");
        int lineHeight = (Integer) field(MenuCanvas.class, "lineHeight");
        // Lines that fit below the text's top; e.g. height 320, centerY 160, lineHeight 20 gives
        // (320-140-19)/20 = 8.
        int drawn = (MenuCanvas.screenHeight - (canvas.centerY - lineHeight) - 19) / lineHeight;
        assertTrue(lines.length > drawn);
        // More presses than needed, so the offset must stop at lines.length - drawn.
        for (int i = 0; i < lines.length; i++) {
            press(DOWN);
        }
        assertEquals(lines.length - drawn, field(MenuCanvas.class, "scrollOffset"));
    }
}
