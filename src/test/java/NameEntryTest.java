import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 7: a game ending with a score that ranks opens the name entry with the last name; the name
 * is spelt by multi-tap, and OK saves it at its rank, moving the lower rows down.
 */
public class NameEntryTest {
    static StackGame g;

    @Test
    public void rankedGameSavesTheNameAtItsRank() throws Exception {
        Emulator.toMenu();
        int[] scores = {900, 500, 100};
        for (int i = 0; i < 3; i++) {
            Records.writeInt(3, i, 1, scores[i]);
            Records.writeBytes(3, i, 0, ("ABC".substring(i, i + 1) + "         ").getBytes());
        }
        Records.writeBytes(6, 0, 0, "ZED       ".getBytes());
        Emulator.openRow(0);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 5000));
        g = Emulator.screen.game;
        Emulator.left();
        end(600, 0);
        assertEquals(1, GameScreen.highScoreRank);
        assertEquals("ZED", name());

        Emulator.right();
        Emulator.action(Canvas.LEFT);
        assertEquals("", name());
        assertEquals(10, Emulator.screen.state);
        int[] keys = {50, 50, 53, 54, 51};
        for (int key : keys) {
            Emulator.key(key);
        }
        assertEquals("BJMD", name());
        Emulator.action(Canvas.LEFT);
        Emulator.left();
        assertEquals(8, Emulator.screen.state);
        String[] names = {"A", "BJM", "B", "C"};
        int[] values = {900, 600, 500, 100};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], new String(Records.readBytes(3, i, 0)).trim());
            assertEquals(values[i], Records.readInt(3, i, 1));
        }
        assertEquals("BJM", new String(Records.readBytes(6, 0, 0)).trim());

        // A survival that ranks goes to table 4, by time, and returns to the survival result.
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.openRow(1);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 5000));
        end(0, 5000);
        assertEquals(0, GameScreen.highScoreRank);
        Emulator.left();
        assertEquals(9, Emulator.screen.state);
        assertEquals(5000, Records.readInt(4, 0, 1));
    }

    /** Ends the game at once with the given score and survival time, then waits for name entry. */
    private static void end(int score, int time) throws Exception {
        Emulator.left();
        assertTrue(Emulator.waitState(4, 2000));
        g.score = score;
        g.survivalTime = time;
        g.introTimer = 1;
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(10, 5000));
    }

    private static String name() {
        return new String(GameScreen.nameEntry.toBytes()).trim();
    }
}
