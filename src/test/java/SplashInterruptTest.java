import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: hidden during the splash, the paused screen (state 0) stays until '*', then the splash goes on. */
public class SplashInterruptTest {
    @Test
    public void hiddenSplashWaitsForStar() throws Exception {
        Emulator.launch();
        assertTrue(Emulator.waitState(1, 10000));
        Emulator.screen.hideNotify();
        assertEquals(0, Emulator.screen.state);
        assertTrue(GameScreen.interrupted);
        Emulator.screen.keyPressed('5');
        Thread.sleep(500);
        assertEquals(0, Emulator.screen.state);
        Emulator.key('*');
        assertEquals(false, GameScreen.interrupted);
        assertTrue(Emulator.waitState(2, 20000));
    }
}
