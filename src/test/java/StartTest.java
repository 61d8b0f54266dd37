import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: loading screen, three splash images with sound, then the main menu. */
public class StartTest {
    @Test
    public void loadingScreenThenSplashThenMainMenu() throws Exception {
        Emulator.launch();
        assertTrue(MainMidlet.rendered);
        assertTrue(Emulator.waitState(1, 10000));
        assertTrue(Emulator.waitState(2, 20000));
        assertEquals(2, GameScreen.splashIndex);
        assertEquals(Records.texts[0], Records.rowLabels[GameScreen.mainMenuIndex]);
    }
}
