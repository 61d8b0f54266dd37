/*
 * Opens each of the three help pages from the help list and checks that its scroll stays at 0
 * going up. Going down it stops at the first position that shows the text's end. Right then leaves
 * the page and resets that page's scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: help (13) opens pages 28, 29 and 30, each scrolling to its end and no further; Back returns. */
public class HelpTest {
    /**
     * Reads the page's scroll field afresh on each call, since GameScreen changes these statics as
     * keys arrive.
     */
    private static short scroll(int page) {
        return new short[]{GameScreen.firstHelpScroll, GameScreen.secondHelpScroll, GameScreen.thirdHelpScroll}[page];
    }

    @Test
    public void pagesScrollToTheirEndsAndBackReturns() throws Exception {
        Emulator.toMenu();
        Emulator.openRow(5);
        assertTrue(Emulator.waitState(13, 2000));
        int[] over = {GameScreen.firstHelpTextHeight - GameScreen.firstHelpViewHeight,
                GameScreen.secondHelpTextHeight - GameScreen.secondHelpViewHeight,
                GameScreen.thirdHelpTextHeight - GameScreen.thirdHelpViewHeight};
        for (int page = 0; page < 3; page++) {
            Emulator.action(Canvas.FIRE);
            assertTrue(Emulator.waitState(28 + page, 2000));
            Emulator.action(Canvas.UP);
            assertEquals(0, scroll(page));
            for (int i = 0; i < 25; i++) {
                Emulator.action(Canvas.DOWN);
            }
            // the last position is the first that shows the end of the text
            int step = GameScreen.scrollStep;
            // With an overflow of 50 and a step of 12, the expected scroll is (50 + 11) / 12 = 5,
            // while a text that fits its view expects 0.
            assertEquals("page " + page, over[page] > 0 ? (over[page] + step - 1) / step : 0, scroll(page));
            Emulator.right();
            assertTrue(Emulator.waitState(13, 2000));
            assertEquals(0, scroll(page));
            // DOWN moves the list to the next page before the next loop's FIRE.
            Emulator.action(Canvas.DOWN);
        }
        Emulator.right();
        assertTrue(Emulator.waitState(2, 2000));
    }
}
