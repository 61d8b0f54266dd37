/*
 * Walks one Arcade run: the mode screen opens with play mode 1, and FIRE on the locked second slot
 * keeps the screen but creates a Player. The first slot then starts level 1 of mode 0. Cheat key
 * '0' ends the level, and the result's single entry starts level 2 in the same game object.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: Arcade's mode screen, a locked mode refused with a sound, a level, its result, the next level. */
public class ArcadeTest {
    @Test
    public void modeScreenLevelResultNextLevel() throws Exception {
        Emulator.toMenu("ENABLE-CHEATS: true");
        Emulator.seenMessages();
        Emulator.openRow(0);
        assertTrue(Emulator.waitState(17, 2000));
        assertEquals(1, GameScreen.playMode);
        Emulator.action(Canvas.RIGHT);
        assertEquals(1, GameScreen.selectedSlot);
        // Clearing Music's private player field by reflection lets the later non-null check show
        // that the refusal itself played a sound.
        Field player = Music.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(MainMidlet.music, null);
        Emulator.action(Canvas.FIRE);
        assertEquals(17, Emulator.screen.state);
        assertNotNull(player.get(MainMidlet.music));
        Emulator.action(Canvas.LEFT);
        assertEquals(0, GameScreen.selectedSlot);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        StackGame game = Emulator.screen.game;
        assertEquals(1, game.level);
        assertEquals(0, game.mode);
        Emulator.key('0');
        assertTrue(Emulator.waitState(6, 3000));
        assertArrayEquals(new String[]{Records.format(83, "2")}, GameScreen.restartMenu.labels);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(3, 2000));
        assertEquals(2, game.level);
    }
}
