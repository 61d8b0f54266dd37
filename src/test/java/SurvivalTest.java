/*
 * Starts Survival from the main menu and fakes the passing of time to check the speed-ups at one
 * and two minutes. It then forces overflows to reach survival over, and checks the saved best
 * time, a retry that resets the game, and the way back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: Survival's free play speeds up each minute; survival over (9) with retry or menu. */
public class SurvivalTest {
    /** Holds the pressure high so rows keep coming until the game ends. */
    private static void overflow() throws Exception {
        // Sets the pressure again every 20 ms while the state is 3, for up to 20 seconds, after
        // which the state must be 9.
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.screen.state == 3 && System.currentTimeMillis() < end) {
            Emulator.screen.game.pressure = 1 << 30;
            Thread.sleep(20);
        }
        assertEquals(9, Emulator.screen.state);
    }

    /** Lets play run (as after the first match) with the clock just short of the given minute. */
    private static void nearMinute(final StackGame game, final int minute) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The changes run on the display thread through callSerially so they do not interleave
        // with a game step, and the latch waits up to 2 seconds for them.
        Emulator.screen.midlet.display.callSerially(new Runnable() {
            public void run() {
                game.running = game.fastFall = game.spawnEnabled = true;
                // Puts both clocks 50 ms short of the minute; for minute 2 that is 119950.
                game.elapsedTime = game.survivalTime = minute * 60000 - 50;
                done.countDown();
            }
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 2000;
        // Waits until play carries elapsedTime past the minute, then lets another 50 ms pass
        // before the checks.
        while (game.elapsedTime < minute * 60000 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    @Test
    public void speedsUpEachMinuteThenSurvivalOver() throws Exception {
        Emulator.toMenu();
        Emulator.seenMessages();
        for (int i = 0; i < 8; i++) {
            Records.writeInt(4, i, 1, Integer.MAX_VALUE); // no time ranks
        }
        Emulator.openRow(1);
        assertTrue(Emulator.waitState(17, 2000));
        assertEquals(0, GameScreen.playMode);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        assertEquals(0, game.level);
        // dropSpeed goes 1, 4, 7, rising by 3 at each minute.
        assertEquals(1, game.dropSpeed);
        assertEquals(Records.texts[51], game.effectTexts[0]); // no best time yet
        int limit = game.pressureLimit;
        nearMinute(game, 1);
        assertEquals(4, game.dropSpeed);
        assertEquals(Records.texts[47], game.effectTexts[2]);
        assertTrue(game.pressureLimit != limit);
        nearMinute(game, 2);
        assertEquals(7, game.dropSpeed);
        assertEquals(Records.format(48, "2"), game.effectTexts[2]);

        overflow();
        // survivalTime is in milliseconds, and both the saved best and the shown text, formatTime
        // of whole seconds, come from it.
        int time = game.survivalTime;
        assertTrue(time >= 120000);
        assertEquals(time, Records.readInt(1, 0, 2)); // the mode's best time
        assertEquals(MainMidlet.formatTime(time / 1000), GameScreen.survivalTimeText);
        Emulator.action(Canvas.FIRE); // retry
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(0, game.level);
        assertEquals(0, game.survivalTime);
        assertEquals(1, game.dropSpeed);
        // After the retry, the first effect line shows the best time just saved, where the first
        // game showed texts[51].
        assertEquals(Records.format(52, MainMidlet.formatTime(time / 1000)), game.effectTexts[0]);
        overflow();
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE); // menu
        assertTrue(Emulator.waitState(2, 2000));
    }
}
