/*
 * Writes names and scores into rows of record tables 3 and 4 after launch, then checks the
 * high-score screen's row strings and its page changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: high scores (12), rows from tables 3 and 4, two pages with LEFT/RIGHT stopping at the ends. */
public class HighScoresTest {
    @Test
    public void tablesFillTheRowsAndPagesStopAtTheEnds() throws Exception {
        Emulator.toMenu();
        Records.writeInt(3, 0, 1, 900);
        Records.writeBytes(3, 0, 0, "ANN".getBytes());
        // A negative score leaves row 1 of the level table blank, matching the unwritten row 0 of
        // the time table.
        Records.writeInt(3, 1, 1, -5);
        Records.writeBytes(3, 1, 0, "X".getBytes());
        Records.writeInt(4, 1, 1, 125000);
        Records.writeBytes(4, 1, 0, "BO".getBytes());
        Emulator.openRow(2);
        assertTrue(Emulator.waitState(12, 2000));
        assertEquals("ANN 900", GameScreen.levelNames[0] + " " + GameScreen.levelScores[0]);
        assertEquals("", GameScreen.levelNames[1] + GameScreen.levelScores[1]);
        // The time table shows 125000 as 2:05, which is 125 seconds in minutes and seconds.
        assertEquals("BO 2:05", GameScreen.timeNames[1] + " " + GameScreen.timeScores[1]);
        assertEquals("", GameScreen.timeNames[0] + GameScreen.timeScores[0]);
        int[] keys = {Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT};
        int[] pages = {0, 1, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            Emulator.action(keys[i]);
            assertEquals(pages[i], GameScreen.scoreTablePage);
        }
        // Key '6' is pressed raw and the page stays 1 after it; Left then returns to the main
        // menu.
        Emulator.key('6');
        assertEquals(1, GameScreen.scoreTablePage);
        Emulator.left();
        assertTrue(Emulator.waitState(2, 2000));
    }
}
