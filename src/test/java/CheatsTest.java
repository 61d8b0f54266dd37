/*
 * Starts Arcade's first mode with cheats enabled and checks each cheat key's effect on the live
 * game, including that ending the level saves 2 in record table 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: ENABLE-CHEATS true turns on the cheat keys in play ('7' score, '1' bar, '0' ends the level). */
public class CheatsTest {
    @Test
    public void cheatKeysWorkInPlay() throws Exception {
        Emulator.toMenu("ENABLE-CHEATS: true");
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(17, 2000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        // Waits up to about two seconds for the opening transition to reach zero, because FIRE
        // then sets it to -1, and only after that are the cheat keys tried.
        for (int i = 0; i < 100 && game.transitionTimer != 0; i++) {
            Thread.sleep(20);
        }
        Emulator.action(Canvas.FIRE);
        assertEquals(-1, game.transitionTimer);
        Emulator.key('7');
        assertEquals(2000000, game.score);
        Emulator.key('1');
        assertTrue(game.bonusProgress > 1500 && game.bonusProgress <= 2000);
        Emulator.key('0');
        assertTrue(Emulator.waitState(6, 2000));
        assertEquals(2, Records.readInt(2, 0, 0));
    }
}
