import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * '*' fires the mode's power only with a full bar: mode 0 lifts the cells at the cursor once a
 * pull starts the lock, mode 1's event blasts the cells nearest the cursor, mode 2's boss blasts
 * the marked specials. Each first full bar and first power opens its message once.
 */
public class PowerTest {
    static StackGame g;

    @Test
    public void starFiresThePowerOfEachMode() throws Exception {
        Emulator.toMenu();
        Records.writeInt(1, 0, 0, 2);
        Records.writeInt(1, 1, 0, 4);
        Records.writeInt(1, 2, 0, 1);
        play(0);
        Emulator.left();
        Emulator.key(42);
        assertEquals(0, g.lockTimer);
        g.fastFall = true;
        g.running = true;
        g.bonusProgress = 1;
        Emulator.until(() -> g.transitionTimer == 0);
        assertTrue(Records.isSet(5, 1, 0));
        Emulator.action(Canvas.FIRE);
        assertEquals(-1, g.transitionTimer);
        g.pressure = -1000000;
        star(0);
        assertEquals(1000 * StackGame.powerTable[2], g.lockTimer);
        Thread.sleep(200);
        assertEquals(g.lockTotal, g.lockTimer);
        int size = g.stackSize[5];
        Emulator.action(Canvas.DOWN);
        Emulator.until(() -> g.stackSize[5] < size && g.liftState == 0);
        assertTrue(g.lockTimer < g.lockTotal);

        play(1);
        assertEquals(-1, g.transitionTimer);
        g.fastFall = true;
        g.running = true;
        g.bonusProgress = 1;
        Emulator.until(() -> g.bonusProgress == 0);
        assertEquals(-1, g.transitionTimer);
        g.pressure = -1000000;
        byte[] sizes = g.stackSize.clone();
        star(1);
        Emulator.until(() -> {
            for (int c = 0; c < 10; c++) {
                if (g.stackSize[c] > sizes[c] - 2) {
                    return false;
                }
            }
            return g.lockTimer == 0;
        });

        play(2);
        Emulator.left();
        assertTrue(Emulator.waitState(4, 2000));
        Cell special = g.stacks[0][g.stackHead[0]];
        special.kind = 12;
        g.bonusProgress = 0;
        g.pressure = -1000000;
        Emulator.action(Canvas.FIRE);
        star(2);
        Emulator.until(() -> special.state == -1);
        assertTrue(g.comboTimer > 0);
    }

    /** From the main menu or play, starts survival in the given mode. */
    private static void play(int mode) throws Exception {
        if (Emulator.screen.state == 3) {
            Emulator.left();
            for (int i = 0; i < 3; i++) {
                Emulator.action(Canvas.DOWN);
            }
            Emulator.action(Canvas.FIRE);
            Emulator.action(Canvas.UP);
            Emulator.action(Canvas.FIRE);
        }
        Emulator.openRow(1);
        while (GameScreen.selectedSlot < mode) {
            Emulator.action(Canvas.RIGHT);
        }
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 5000));
        g = Emulator.screen.game;
        assertEquals(mode, g.mode);
    }

    /** Fires the power for the first time in the mode, which opens its message once, and closes it. */
    private static void star(int mode) throws Exception {
        Emulator.key(42);
        assertTrue(g.transitionTimer >= 0);
        assertTrue(Records.isSet(1, mode, 3));
        Emulator.left();
        assertEquals(-1, g.transitionTimer);
    }
}
