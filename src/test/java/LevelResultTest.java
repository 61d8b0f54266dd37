/*
 * Plays Arcade's first mode with cheats and forces level numbers to reach two special endings.
 * Finishing level 3 leads into a preset board, marked by level -1 in state 3. Ending that board
 * early with cells left gives a penalty result (state 7) before the level result offers level 4. A
 * level with a score of 2000000 then reaches state 21 with difficulty 1 and a reward but no
 * unlock, and a later one from level 8 raises difficulty to 2 and unlocks the next mode. Record
 * tables 1 and 2 are read back to confirm what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Arcade's level ends: the preset board after level 3 and its result, difficulty raises with reward and unlock. */
public class LevelResultTest {
    /**
     * Runs the write on the display's event thread through callSerially, in order with its other
     * events, and the latch makes the test wait up to two seconds for it.
     */
    private static void setLevel(final StackGame game, final int level) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Emulator.screen.midlet.display.callSerially(new Runnable() {
            public void run() {
                game.level = (short) level;
                done.countDown();
            }
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void presetBoardAndDifficultyRaises() throws Exception {
        Emulator.toMenu("ENABLE-CHEATS: true");
        Emulator.seenMessages();
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(17, 2000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        setLevel(game, 3);
        Emulator.key('0');
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s until the level reads -1.
        while (game.level != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(-1, game.level); // preset board 1 follows level 3
        assertEquals(3, Emulator.screen.state);
        assertEquals(4, Records.readInt(2, 0, 0));
        int target = game.targetScore;
        int cells = game.cellsLeft;
        assertTrue(target > 0 && cells > 0 && cells == game.lineGoal);
        assertTrue(game.transitionTimer >= 0); // the board's target message
        Emulator.left();
        Emulator.key('*'); // ends the board, cells left
        assertTrue(Emulator.waitState(7, 3000));
        // For a target of 2000 with 30 cells left, target / 20 is 100 and 30 * 100 = 3000 exceeds
        // the target, so the penalty is 2000 and the total 0.
        int penalty = Math.min(target, cells * (target / 20));
        assertEquals("-" + penalty, GameScreen.penaltyText);
        assertEquals(Integer.toString(target - penalty), GameScreen.totalText);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(6, 2000));
        assertArrayEquals(new String[]{Records.format(83, "4")}, GameScreen.restartMenu.labels);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(4, game.level);

        Emulator.key('7'); // score 2000000
        Emulator.key('0');
        assertTrue(Emulator.waitState(21, 3000));
        assertEquals(1, game.difficulty);
        assertEquals(1, Records.readInt(1, 0, 0));
        assertEquals(2000000, Records.readInt(1, 0, 1));
        // There is no unlock text at difficulty 1, and the reward text is built from the first
        // slot title and 4.
        assertNull(GameScreen.unlockText);
        assertEquals(Records.format(119, new String[]{Records.slotTitles[0], "4"}), GameScreen.rewardText);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(6, 2000));
        assertArrayEquals(new String[]{Records.format(83, "5")}, GameScreen.restartMenu.labels);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        // The end of level 8 lifts difficulty to 2, stores 2 in table 1 and adds mode 1's unlock
        // text.
        setLevel(game, 8);
        Emulator.key('0');
        assertTrue(Emulator.waitState(21, 3000));
        assertEquals(2, game.difficulty);
        assertEquals(2, Records.readInt(1, 0, 0));
        assertEquals(Records.format(116, Records.modeNames[1]), GameScreen.unlockText);
        assertEquals(Records.format(118, Records.slotTitles[0]), GameScreen.rewardText);
    }
}
