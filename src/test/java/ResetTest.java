/*
 * Seeds one record cell in each of tables 1 to 6, plus the vibration option, then answers the
 * reset screen twice. The first time it answers at once, with nothing moved, and everything is
 * kept. The second time it scrolls the warning to its last page and back before answering, which
 * clears the six tables while both option cells keep 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: reset (15) scrolls its warning; no keeps everything, yes clears tables 1 to 6 but not options. */
public class ResetTest {
    /**
     * Reads exactly the cells the seeding loop writes (table 4 at row 2, tables 3 and 4 at column
     * 1), so the sum is 6 when all are set and 0 once cleared.
     */
    private static int sum() {
        return Records.readInt(1, 0, 0) + Records.readInt(2, 0, 0) + Records.readInt(3, 0, 1)
                + Records.readInt(4, 2, 1) + Records.readInt(5, 0, 0) + Records.readInt(6, 0, 0);
    }

    @Test
    public void noKeepsYesClearsAllButOptions() throws Exception {
        Emulator.toMenu();
        for (int t = 1; t < 7; t++) {
            Records.writeInt(t, t == 4 ? 2 : 0, t == 3 || t == 4 ? 1 : 0, 1);
        }
        Records.writeInt(0, 0, 1, 1);
        Emulator.openRow(3);
        assertTrue(Emulator.waitState(15, 2000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(2, 2000));
        assertEquals(6, sum());
        Emulator.openRow(3);
        assertTrue(Emulator.waitState(15, 2000));
        // Each DOWN advances the warning's scroll until its last page, resetPageCount - 1, and
        // only the next DOWN moves the selection; the same number of UP presses brings the scroll
        // back to 0.
        for (int i = 1; i < GameScreen.resetPageCount; i++) {
            Emulator.action(Canvas.DOWN);
        }
        assertEquals(GameScreen.resetPageCount - 1, GameScreen.resetScroll);
        Emulator.action(Canvas.DOWN);
        assertEquals(1, GameScreen.resetMenu.selected);
        for (int i = 1; i < GameScreen.resetPageCount; i++) {
            Emulator.action(Canvas.UP);
        }
        assertEquals(0, GameScreen.resetScroll);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(2, 2000));
        assertEquals(0, sum());
        assertEquals(1, Records.readInt(0, 0, 1));
        assertEquals(1, Records.readInt(0, 0, 0));
    }
}
