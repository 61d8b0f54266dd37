/*
 * Opens the exit prompt from main menu row 7 twice. FIRE on the default answer returns to the menu
 * with the MIDlet's context still registered, and FIRE on the first entry ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: exit (16), no returns to the menu, yes destroys the MIDlet. */
public class ExitTest {
    @Test
    public void noReturnsYesEndsTheMidlet() throws Exception {
        Emulator.toMenu();
        Emulator.openRow(7);
        assertTrue(Emulator.waitState(16, 2000));
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.waitState(2, 2000));
        assertNotNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
        Emulator.openRow(7);
        assertTrue(Emulator.waitState(16, 2000));
        // DOWN moves to index 1 and UP back to 0, so the FIRE below answers with the first entry.
        Emulator.action(Canvas.DOWN);
        assertEquals(1, GameScreen.exitMenu.selected);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        // The MIDlet's end is awaited by polling for up to two seconds until MIDletBridge no
        // longer has a context for the instance.
        long end = System.currentTimeMillis() + 2000;
        while (MIDletBridge.getMIDletContext(MainMidlet.instance) != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
    }
}
