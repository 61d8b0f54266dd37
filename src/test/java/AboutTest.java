import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 12 and 15: About (14) scrolls a text holding the JAD's MIDlet-Version; OK returns. */
public class AboutTest {
    @Test
    public void aboutShowsTheJadVersionAndScrolls() throws Exception {
        Emulator.toMenu("MIDlet-Version: 4.5.6");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.aboutLines.length; i++) {
            text.append(GameScreen.aboutLines[i]).append(' ');
        }
        assertTrue(text.toString(), text.toString().indexOf("Version 4.5.6 ") >= 0);
        Emulator.openRow(6);
        assertTrue(Emulator.waitState(14, 2000));
        Emulator.action(Canvas.UP);
        assertEquals(0, GameScreen.aboutScroll);
        for (int i = 0; i < 10; i++) {
            Emulator.action(Canvas.DOWN);
        }
        // the last position is the first that shows the end of the text
        int over = GameScreen.aboutTextHeight - GameScreen.textViewHeight;
        assertEquals(over > 0 ? (over + GameScreen.scrollStep - 1) / GameScreen.scrollStep : 0, GameScreen.aboutScroll);
        Emulator.left();
        assertTrue(Emulator.waitState(2, 2000));
    }
}
