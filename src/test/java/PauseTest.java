import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: the pause menu from the Menu soft key or a hidden screen, and quitting with the level kept. */
public class PauseTest {
    @Test
    public void pauseMenuResumesOpensOptionsHelpAndQuits() throws Exception {
        StackGame g = Emulator.arcade();
        Emulator.left();
        Emulator.left();
        assertTrue(Emulator.waitState(4, 2000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        Emulator.screen.hideNotify();
        assertTrue(Emulator.waitState(4, 2000));

        int[] opens = {5, 13, 20};
        for (int i = 0; i < 3; i++) {
            Emulator.action(Canvas.DOWN);
            Emulator.action(Canvas.FIRE);
            assertEquals(opens[i], Emulator.screen.state);
            if (i < 2) {
                Emulator.right();
            } else {
                Emulator.action(Canvas.FIRE);
            }
            assertEquals(4, Emulator.screen.state);
        }
        assertEquals(0, GameScreen.pauseMenu.selected);

        // The level is on record as a saved game; quitting keeps it with the charge of the bar.
        Records.writeInt(2, 0, 0, 1);
        g.bonusProgress = g.bonusTotal / 4;
        for (int i = 0; i < 3; i++) {
            Emulator.action(Canvas.DOWN);
        }
        Emulator.action(Canvas.FIRE);
        assertEquals(20, Emulator.screen.state);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        assertEquals(2, Emulator.screen.state);
        assertEquals(1, Records.readInt(2, 0, 0));
        assertEquals(75, Records.readInt(2, 0, 4));
        Emulator.openRow(0);
        assertEquals(18, Emulator.screen.state);
        Emulator.action(Canvas.FIRE);
        assertEquals(3, Emulator.screen.state);
        assertEquals(1, g.level);
        assertEquals(g.bonusTotal / 4, g.bonusProgress);
        assertEquals(-1, g.transitionTimer);
    }
}
