/*
 * Checks that a mode stays locked until the progress of the mode before it, written straight into
 * record table 1, reaches the needed value, that the start-level prompt offers a later level with
 * the stored score, and that a level's result can skip ahead. The arcade helper reopens the mode
 * screen from the main menu, so each section first returns there, by Right from the mode screen or
 * Emulator.quit from play. The selected slot carries over between visits, and the later presses
 * rely on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Mode locks on the mode screen (17), the start-level prompt (19) and the skip on a level's result (6). */
public class ArcadeModesTest {
    /**
     * Opens the main menu's first row and requires the mode screen, so callers must already be on
     * the main menu.
     */
    private static void arcade() throws Exception {
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(17, 2000));
    }

    @Test
    public void locksPromptAndSkip() throws Exception {
        Emulator.toMenu("ENABLE-CHEATS: true");
        Emulator.seenMessages();
        // Progress 1 in mode 0 and 3 in mode 1 are each one short of their unlock, so both FIREs
        // below are refused.
        Records.writeInt(1, 0, 0, 1);
        Records.writeInt(1, 1, 0, 3);
        arcade();
        Emulator.press(Canvas.RIGHT, Canvas.FIRE);
        assertEquals(17, Emulator.screen.state); // mode 1 needs progress 2 in mode 0
        Emulator.press(Canvas.RIGHT, Canvas.FIRE);
        assertEquals(17, Emulator.screen.state); // mode 2 needs progress 4 in mode 1
        Emulator.press(Canvas.RIGHT);
        assertEquals(2, GameScreen.selectedSlot);
        Emulator.right();
        assertTrue(Emulator.waitState(2, 2000));

        // Raises both progress values to their thresholds and stores 7000 in mode 0's field 1,
        // which the prompt's second entry later carries into play.
        Records.writeInt(1, 0, 0, 2);
        Records.writeInt(1, 1, 0, 4);
        Records.writeInt(1, 0, 1, 7000);
        arcade();
        Emulator.press(Canvas.FIRE); // mode 2 (still selected), no progress: level 1 at once
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        assertEquals(2, game.mode);
        assertEquals(1, game.level);
        Emulator.quit();
        arcade();
        Emulator.press(Canvas.LEFT, Canvas.FIRE);
        assertTrue(Emulator.waitState(19, 2000));
        // This is mode 1's prompt, and its second label differs from mode 0's below, so the
        // offered level depends on the mode.
        assertEquals(Records.format(83, "17"), GameScreen.startLevelMenu.labels[1]);
        Emulator.right();
        assertTrue(Emulator.waitState(17, 2000));
        Emulator.press(Canvas.LEFT, Canvas.FIRE);
        assertTrue(Emulator.waitState(19, 2000));
        assertArrayEquals(new String[]{Records.format(83, "1"), Records.format(83, "9")}, GameScreen.startLevelMenu.labels);
        // The second entry resumes mode 0 at level 9 with difficulty 2 and the stored score of
        // 7000.
        Emulator.press(Canvas.DOWN, Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(0, game.mode);
        assertEquals(9, game.level);
        assertEquals(2, game.difficulty);
        assertEquals(7000, game.score);
        assertEquals(0, game.bonusProgress); // the power bar starts full
        Emulator.quit();
        arcade();
        // Mode 0 is still selected, so FIRE opens the prompt again, and UP picks level 1, which
        // keeps difficulty 2 but starts the score at zero.
        Emulator.press(Canvas.FIRE);
        assertTrue(Emulator.waitState(19, 2000));
        Emulator.press(Canvas.UP, Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(1, game.level);
        assertEquals(2, game.difficulty);
        assertEquals(0, game.score);
        // Cheat key '0' ends the level, and DOWN on the result's second entry then jumps to level
        // 4 instead of 2.
        Emulator.key('0');
        assertTrue(Emulator.waitState(6, 3000));
        assertArrayEquals(new String[]{Records.format(83, "2"), Records.format(84, "4")}, GameScreen.restartMenu.labels);
        Emulator.press(Canvas.DOWN, Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(4, game.level);
    }
}
