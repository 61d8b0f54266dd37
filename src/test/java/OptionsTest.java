/*
 * Drives the options screen through Emulator and checks that each toggle changes three things
 * together: the record cell, the shared label array in GameScreen and, for music,
 * MainMidlet.music.enabled. Music is switched off and back on before vibration is switched on, so
 * the last checks show that one toggle leaves the other record alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: options (5), music and vibration toggles kept in record (0,0,0) and (0,0,1). */
public class OptionsTest {
    @Test
    public void togglesWriteRecordsSwitchLabelsAndMusic() throws Exception {
        Emulator.toMenu();
        assertSame(Records.onLabels[0], GameScreen.optionsLabels[0]);
        assertSame(Records.offLabels[1], GameScreen.optionsLabels[1]);
        Emulator.openRow(4);
        assertTrue(Emulator.waitState(5, 2000));
        Emulator.action(Canvas.FIRE);
        assertEquals(0, Records.readInt(0, 0, 0));
        assertFalse(MainMidlet.music.enabled);
        assertSame(Records.offLabels[0], GameScreen.optionsLabels[0]);
        // Emulator.left on the same row flips music back: the record holds 1, the player is
        // enabled and the label is on again.
        Emulator.left();
        assertEquals(1, Records.readInt(0, 0, 0));
        assertTrue(MainMidlet.music.enabled);
        assertSame(Records.onLabels[0], GameScreen.optionsLabels[0]);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertEquals(1, Records.readInt(0, 0, 1));
        assertSame(Records.onLabels[1], GameScreen.optionsLabels[1]);
        assertEquals(1, Records.readInt(0, 0, 0));
        Emulator.right();
        assertTrue(Emulator.waitState(2, 2000));
    }
}
