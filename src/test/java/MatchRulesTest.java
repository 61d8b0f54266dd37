import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Pulling, throwing back, runs of four that blast and chains, on boards laid out cell by cell. */
public class MatchRulesTest {
    static StackGame g;

    @Test
    public void pullStopsThrowBackBlastsAndChains() throws Exception {
        g = Emulator.arcade();
        Emulator.left();
        // Column 5 (the cursor) holds 2, special 12, 0 from the top; 6 holds 3 1 0 0; 7 holds 2 0 0 0 0.
        board("23 32 23 32 23 2c0 3100 20000 32 23");
        pull(1);
        assertEquals(2, g.stackSize[5]);
        Emulator.action(Canvas.RIGHT);
        pull(3);
        assertEquals(2, g.stackSize[6]);
        Emulator.action(Canvas.RIGHT);
        pull(6);
        assertEquals(2, g.stackSize[7]);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.UP);
        Emulator.until(() -> g.score == 60);
        Emulator.until(() -> g.stackSize[8] == 2 && g.chain == 0);
        assertEquals(1, g.lastChain);

        // Three 0s touch and stay; a fourth blasts them, the 1s below the blasted 0 of column 6 fall
        // back into a run of four, and that second link scores its cells and chainScore * 2.
        board("23 32 23 32 2323 30 11011 20 30 23");
        pull(1);
        for (int i = 0; i < 3; i++) {
            Emulator.action(Canvas.LEFT);
        }
        Emulator.action(Canvas.UP);
        Emulator.until(() -> g.stackSize[5] == 3 && g.reserveSize[5] == 0);
        Thread.sleep(600);
        assertEquals(3, g.stackSize[5]);
        assertEquals(60, g.score);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        pull(1);
        Emulator.action(Canvas.LEFT);
        Emulator.action(Canvas.LEFT);
        Emulator.action(Canvas.UP);
        Emulator.until(() -> g.score == 60 + 40 + 40 + 80 * 2);
        assertEquals(2, g.lastChain);
        assertEquals(2, g.peakChain);
        assertEquals(1, g.stackSize[5]);
        assertEquals(0, g.stackSize[6]);

        // A blast next to a kind-6 cell sets it off: the level bar moves by 15 % of the goal, on
        // top of one for each cell removed (four 0s and the 6).
        board("23 32 23 30 1000 26 23 32 23 32");
        while (g.cursorColumn != 3) {
            Emulator.action(Canvas.LEFT);
        }
        pull(1);
        Emulator.action(Canvas.RIGHT);
        final int before = g.linesCleared;
        Emulator.action(Canvas.UP);
        Emulator.until(() -> g.linesCleared == before + g.lineGoal * 15 / 100 + 5);
        assertEquals(1, g.stackSize[5]);
    }

    /** Pulls at the cursor and waits until the carried cells number n. */
    private static void pull(int n) throws Exception {
        Emulator.action(Canvas.DOWN);
        Emulator.until(() -> g.fallingCount == 0 && g.pendingCount == n);
    }

    /** Pauses, lays the ten columns out (kinds in hex, top row first) and resumes with no pressure. */
    private static void board(String layout) throws Exception {
        Emulator.left();
        assertTrue(Emulator.waitState(4, 2000));
        String[] cols = layout.split(" ");
        for (int c = 0; c < 10; c++) {
            for (; g.stackSize[c] > 0; g.stackSize[c]--) {
                g.cellPool[g.poolCount++] = g.stacks[c][g.stackHead[c]];
                g.stacks[c][g.stackHead[c]] = null;
                g.stackHead[c] = (byte) ((g.stackHead[c] + 1) % 17);
            }
            for (int r = 0; r < cols[c].length(); r++) {
                Cell cell = g.cellPool[--g.poolCount];
                cell.init((byte) Character.digit(cols[c].charAt(r), 16), (byte) c, (short) (r * 9), false, false);
                g.stackHead[c] = (byte) ((g.stackHead[c] + 16) % 17);
                g.stacks[c][g.stackHead[c]] = cell;
                g.stackSize[c]++;
            }
        }
        g.pressure = -1000000;
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
    }
}
