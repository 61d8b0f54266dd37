/*
 * Plays Arcade with cheats enabled to reach a saved level, then follows table 2 through resume and
 * discard. The cells are (2,0,0) level, (2,0,2) score, (2,0,3) starts since the level was cleared
 * and (2,0,4) bar charge in percent. Each accepted start raises the start count, clearing a level
 * resets it to 0, and once the third start has been used, opening Arcade finds no save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The saved game: offered on the next Arcade (18), the last-chance prompt (11), discarded after it. */
public class SavedGameTest {
    /**
     * Opens the Arcade row and waits for the given state: 17 when no save is offered, 18 when one
     * is.
     */
    private static void arcade(int state) throws Exception {
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(state, 2000));
    }

    @Test
    public void resumeLastChanceDiscard() throws Exception {
        Emulator.toMenu("ENABLE-CHEATS: true");
        Emulator.seenMessages();
        arcade(17);
        Emulator.press(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        assertEquals(1, Records.readInt(2, 0, 3));
        Emulator.key('7'); // score 2000000
        Emulator.key('0');
        assertTrue(Emulator.waitState(6, 3000));
        assertEquals(2, Records.readInt(2, 0, 0));
        assertEquals(2000000, Records.readInt(2, 0, 2));
        assertEquals(0, Records.readInt(2, 0, 3));
        Emulator.press(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        game.bonusProgress = game.bonusTotal / 2;
        Emulator.quit();
        // A bar at half of bonusTotal is stored as 50.
        assertEquals(50, Records.readInt(2, 0, 4));

        arcade(18);
        Emulator.press(Canvas.DOWN, Canvas.FIRE); // new game
        assertTrue(Emulator.waitState(17, 2000));
        // Backing out of the new-game screen returns to the menu without touching the save, since
        // the next Arcade still offers it.
        Emulator.right();
        assertTrue(Emulator.waitState(2, 2000));
        arcade(18);
        Emulator.press(Canvas.UP, Canvas.FIRE); // resume
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(2, game.level);
        assertEquals(0, game.mode);
        assertEquals(2000000, game.score);
        assertEquals(game.bonusTotal / 2, game.bonusProgress);
        assertEquals(1, Records.readInt(2, 0, 3));
        Emulator.quit();

        Records.writeInt(2, 0, 3, 2); // two starts since the level was cleared
        arcade(18);
        Emulator.press(Canvas.FIRE);
        assertTrue(Emulator.waitState(11, 2000));
        // Declining the prompt returns to the menu and keeps the save, since the next Arcade
        // offers it again.
        Emulator.press(Canvas.DOWN, Canvas.FIRE); // no
        assertTrue(Emulator.waitState(2, 2000));
        arcade(18);
        Emulator.press(Canvas.FIRE);
        assertTrue(Emulator.waitState(11, 2000));
        Emulator.press(Canvas.UP, Canvas.FIRE); // yes
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(2, game.level);
        assertEquals(2000000, game.score);
        // Accepting at a count of 2 makes this the third start, so the count reaches 3.
        assertEquals(3, Records.readInt(2, 0, 3));
        Emulator.quit();
        arcade(17); // the third start used the last chance
        assertEquals(0, Records.readInt(2, 0, 0));
    }
}
