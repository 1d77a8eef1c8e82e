package app.gfx;

import static app.gfx.Phone.*;
import static org.junit.Assert.*;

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
        waitFor("the end of the trial", 75000, () -> MenuCanvas.screenState == 14);
        assertTrue(System.currentTimeMillis() - started > 59000);
    }
}
