/*
 * Launches with game sound disabled by the JAD property while both sound flags still read true. It
 * opens the options row and presses FIRE twice, then requires MIDletBridge's private player list
 * to be empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: DISABLE_GAME_SOUND true mutes: no Player is made through the splash, menu and options. */
public class MuteTest {
    @Test
    public void noPlayerIsMade() throws Exception {
        Emulator.toMenu("DISABLE_GAME_SOUND: true");
        assertTrue(MainMidlet.isSoundOn);
        assertTrue(MainMidlet.music.enabled);
        Emulator.openRow(4);
        assertTrue(Emulator.waitState(5, 2000));
        Emulator.action(Canvas.FIRE);
        Emulator.action(Canvas.FIRE);
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        assertEquals(0, ((List) players.get(null)).size());
    }
}
