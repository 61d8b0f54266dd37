/*
 * Forces game overs in Arcade by pinning the game's pressure field and checks what state 8 leaves
 * behind. A stored progress of 1 and score of 5000 in mode 0 let the prompt's second entry start a
 * later level. Finishing one level saves 6 in record table 2, and the game over clears it. Retry
 * restarts at level 5 with the stored score, and leaving for the menu then shows the mode screen
 * without a start-level prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Game over in Arcade (8): the saved level is dropped, retry restarts the difficulty's block, menu leaves. */
public class GameOverTest {
    /** Holds the pressure high so rows keep coming until the game ends. */
    private static void overflow(int state) throws Exception {
        // Rewrites pressure every 20 ms for up to 20 s, and the loop stops as soon as play (state
        // 3) ends.
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.screen.state == 3 && System.currentTimeMillis() < end) {
            Emulator.screen.game.pressure = 1 << 30;
            Thread.sleep(20);
        }
        assertEquals(state, Emulator.screen.state);
    }

    @Test
    public void gameOverRetryAndMenu() throws Exception {
        Emulator.toMenu("ENABLE-CHEATS: true");
        Emulator.seenMessages();
        for (int i = 0; i < 8; i++) {
            // Integer.MAX_VALUE in all eight rows of table 3 means no score ranks, so state 8 is
            // reached instead of a name entry.
            Records.writeInt(3, i, 1, Integer.MAX_VALUE); // no score ranks
        }
        Records.writeInt(1, 0, 0, 1);
        Records.writeInt(1, 0, 1, 5000);
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(17, 2000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(19, 2000));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        Emulator.key('0');
        assertTrue(Emulator.waitState(6, 3000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(6, game.level);
        assertEquals(6, Records.readInt(2, 0, 0));
        overflow(8);
        // The result shows the failed level 6 while the retry target is 5, and the saved level in
        // table 2 is gone.
        assertEquals("6", GameScreen.levelText);
        assertEquals(5, GameScreen.nextLevel);
        assertEquals(0, Records.readInt(2, 0, 0));
        Emulator.action(Canvas.FIRE); // retry
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(5, game.level);
        assertEquals(1, game.difficulty);
        assertEquals(5000, game.score);
        assertEquals(0, game.bonusProgress);
        overflow(8);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE); // menu
        assertTrue(Emulator.waitState(2, 2000));
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(17, 2000)); // no saved game offered
    }
}
