/*
 * Enters Arcade's first level and presses digit key codes (54 is '6', 52 '4', 53 '5', 50 '2', 56
 * '8'). It checks that the open level message blocks play, that moving wraps across the ten
 * columns, and that pulling and throwing move cells between a column and the falling and pending
 * groups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: the first level's message closes with the Menu soft key, then the digit keys play. */
public class PlayControlsTest {
    @Test
    public void messageClosesThenKeysMovePullAndThrow() throws Exception {
        StackGame g = Emulator.arcade();
        assertTrue(g.transitionTimer >= 0);
        assertTrue(Records.isSet(5, 0, 0));
        // While the message is open, this press leaves the cursor at column 5; once the message is
        // closed, the same key moves it to 6.
        Emulator.key(54);
        assertEquals(5, g.cursorColumn);
        Emulator.left();
        assertEquals(3, Emulator.screen.state);
        assertEquals(-1, g.transitionTimer);

        Emulator.key(54);
        assertEquals(6, g.cursorColumn);
        // Seven steps left from column 6 wrap past 0, going 5, 4, 3, 2, 1, 0, 9; RIGHT from 9 then
        // wraps to 0.
        for (int i = 0; i < 7; i++) {
            Emulator.key(52);
        }
        assertEquals(9, g.cursorColumn);
        Emulator.action(Canvas.RIGHT);
        assertEquals(0, g.cursorColumn);

        int size = g.stackSize[0];
        Emulator.key(53);
        // The pulled cells sit in the falling or pending groups, and column 0 shrinks by exactly
        // their count.
        int pulled = g.fallingCount + g.pendingCount;
        assertTrue(pulled > 0);
        assertEquals(size - pulled, g.stackSize[0]);
        Emulator.key(50);
        assertEquals(0, g.pendingCount);
        // Allows up to 3 seconds for the thrown cells to land back on column 0 or for a match to
        // score.
        long end = System.currentTimeMillis() + 3000;
        while (g.stackSize[0] != size && g.score == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(g.stackSize[0] == size || g.score > 0);
        Emulator.key(54);
        Emulator.key(56);
        assertTrue(g.fallingCount + g.pendingCount > 0);

        Emulator.left();
        assertTrue(Emulator.waitState(4, 2000));
    }
}
