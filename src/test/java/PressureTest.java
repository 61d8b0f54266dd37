import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Pressure past the limit pushes the spawn row into every column and makes a new one; a column of
 * 14 starts the danger warning; a cursor column reaching the carried cells ends the game.
 */
public class PressureTest {
    static StackGame g;

    @Test
    public void rowsComeInThenDangerThenLoss() throws Exception {
        g = Emulator.arcade();
        Emulator.left();
        Cell[] spawn = g.activeCells.clone();
        raise();
        for (int c = 0; c < 10; c++) {
            assertEquals(5, g.stackSize[c]);
            assertSame(spawn[c], g.stacks[c][(g.stackTail[c] + 16) % 17]);
            assertNotSame(spawn[c], g.activeCells[c]);
            assertEquals(-9, g.activeCells[c].position);
        }
        assertTrue(g.pressure < g.pressureLimit);

        while (g.stackSize[0] < 13) {
            raise();
        }
        assertEquals(-1, g.hintTimer);
        raise();
        long end = System.currentTimeMillis() + 2000;
        while (g.hintTimer == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(g.hintTimer >= 0);

        raise();
        raise();
        assertEquals(16, g.stackSize[g.cursorColumn]);
        g.pressure = 1000000;
        assertTrue(Emulator.waitState(8, 6000));
        assertEquals(16, g.stackSize[0]);
    }

    /** Sets the pressure past any limit and waits for the new row and the end of its slide. */
    private static void raise() throws InterruptedException {
        int size = g.stackSize[0];
        g.pressure = 1000000;
        long end = System.currentTimeMillis() + 2000;
        while ((g.stackSize[0] == size || g.flashing) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(size + 1, g.stackSize[0]);
    }
}
