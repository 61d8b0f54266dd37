/*
 * Launches with the swapped soft-key property and checks each screen on the way into play. On the
 * main menu left does nothing, while right confirms and left backs out. In play, the digit
 * sequence that cheats use leaves score, bar and state unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: JAD_SK_PLACEMENT 1 puts OK and Menu on the right soft key and Back on the left; cheats stay off. */
public class SoftKeySwapTest {
    @Test
    public void softKeysSwapAndCheatKeysDoNothing() throws Exception {
        Emulator.toMenu("JAD_SK_PLACEMENT: 1");
        Emulator.left();
        assertEquals(2, Emulator.screen.state);
        Emulator.right();
        assertTrue(Emulator.waitState(17, 2000));
        Emulator.left();
        assertTrue(Emulator.waitState(2, 2000));
        Emulator.right();
        assertTrue(Emulator.waitState(17, 2000));
        Emulator.right();
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        Thread.sleep(500);
        Emulator.right();
        assertEquals(-1, game.transitionTimer);
        int bonus = game.bonusProgress;
        Emulator.key('7');
        Emulator.key('1');
        Emulator.key('0');
        Thread.sleep(300);
        assertEquals(3, Emulator.screen.state);
        assertEquals(0, game.score);
        assertEquals(bonus, game.bonusProgress);
        // In play, Back does nothing and the state stays 3; only right, acting as Menu, opens
        // state 4.
        Emulator.left();
        Thread.sleep(100);
        assertEquals(3, Emulator.screen.state);
        Emulator.right();
        assertTrue(Emulator.waitState(4, 2000));
    }
}
