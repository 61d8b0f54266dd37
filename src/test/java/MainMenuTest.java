/*
 * Checks the main menu's index and slide timer, and which screens row 2, the last row and the row
 * above it open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu moves with the slide animation and FIRE opens the row's screen. */
public class MainMenuTest {
    @Test
    public void movesSlidesAndOpensRows() throws Exception {
        Emulator.toMenu();
        assertEquals(0, GameScreen.mainMenuIndex);
        Emulator.action(Canvas.DOWN);
        assertEquals(1, GameScreen.mainMenuIndex);
        // Right after a move the slide timer lies strictly between 0 and 200, then counts down to
        // 0 within a second.
        assertTrue(GameScreen.menuAnimTime > 0 && GameScreen.menuAnimTime < 200);
        long end = System.currentTimeMillis() + 1000;
        while (GameScreen.menuAnimTime > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, GameScreen.menuAnimTime);
        // DOWN then UP returns to index 1, so the next DOWN and FIRE open row 2, the high scores
        // (12).
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.UP);
        assertEquals(1, GameScreen.mainMenuIndex);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(12, 2000));
        Emulator.left();
        assertTrue(Emulator.waitState(2, 2000));
        assertEquals(2, GameScreen.mainMenuIndex);
        Emulator.openRow(Records.rowLabels.length - 1);
        assertTrue(Emulator.waitState(16, 2000));
        Emulator.action(Canvas.FIRE); // exit's default answer is No
        assertTrue(Emulator.waitState(2, 2000));
        // DOWN on the last row leaves the index there without wrapping to the top.
        Emulator.action(Canvas.DOWN);
        assertEquals(Records.rowLabels.length - 1, GameScreen.mainMenuIndex);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(14, 2000));
    }
}
