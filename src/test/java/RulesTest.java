/*
 * Launches the MIDlet once for all tests, then calls helpers directly instead of driving screens.
 * It covers MenuView key handling, MainMidlet's word splitting, wrapping and time format,
 * Records.format with the label arrays that alias Records.texts, and Music's player handling, read
 * through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the menus and texts: MenuView keys, wrapping, times, formats, labels, Music. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.launch();
    }

    @Test
    public void menuKeysMoveStopAndAnswer() {
        // The labels are built with new String so that assertSame can tell the label instance
        // itself from an equal copy.
        MenuView menu = MenuView.create((short) 208, GameScreen.textFont);
        menu.labels = new String[]{new String("a"), new String("b")};
        // 1 and 6 are MIDP's UP and DOWN game actions, and 56 and 50 are the key codes of '8' and
        // '2'. Moving past either end leaves the selection where it is, the four moves answer the
        // empty string, 2 (LEFT) answers null, and 8 (FIRE) answers the selected label itself.
        int[] codes = {1, 56, 6, 50, 2, 8};
        int[] selected = {0, 1, 1, 0, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            String answer = menu.keyLabel(codes[i]);
            assertSame(i < 4 ? "" : i == 4 ? null : menu.labels[0], answer);
            assertEquals(selected[i], menu.selected);
        }
    }

    @Test
    public void wrapKeepsWordsWhole() {
        Font f = GameScreen.textFont;
        int w = f.stringWidth("one two");
        // Runs of spaces are dropped, and a newline becomes its own "\n" token.
        assertArrayEquals(new String[]{"hi", "there", "\n", "you"}, MainMidlet.splitWords(" hi  there\nyou "));
        assertArrayEquals(new String[]{"one two", "three"}, MainMidlet.wrapText(f, "one  two three", w, 0));
        // With a last argument of 1, the same width that holds "one two" splits it into two lines.
        assertArrayEquals(new String[]{"one", "two"}, MainMidlet.wrapText(f, "one two", w, 1));
        // A newline ends the line, and the newline token itself yields an empty line between "a"
        // and "b".
        assertArrayEquals(new String[]{"a", "", "b"}, MainMidlet.wrapText(f, "a\nb", w, 0));
        // a first word wider than the line goes alone on its own line, after an empty one
        assertArrayEquals(new String[]{"", "onetwo", "a"}, MainMidlet.wrapText(f, "onetwo a", f.stringWidth("onetwo") - 1, 0));
    }

    @Test
    public void timesFormatsAndLabels() {
        // formatTime takes seconds and pads them to two digits after the minutes: 125 gives 2:05
        // and 600 gives 10:00.
        assertEquals("0:59 2:05 10:00", MainMidlet.formatTime(59) + " " + MainMidlet.formatTime(125) + " " + MainMidlet.formatTime(600));
        String kept = Records.texts[83];
        // %N takes argument N, while %U, an index with no argument such as %2, and a trailing %
        // stay as written.
        Records.texts[83] = "%1 %0 %U %2 50%";
        try {
            assertEquals("b a %U %2 50%", Records.format(83, new String[]{"a", "b"}));
        } finally {
            // texts is static and shared by every test, so the original entry is put back even
            // when the check fails.
            Records.texts[83] = kept;
        }
        String[][] arrays = {Records.modeNames, Records.slotTitles, Records.onLabels, Records.offLabels,
                Records.messages, Records.levelNames, Records.modeTags};
        int from = 9;
        for (int a = 0; a < arrays.length; a++) {
            for (int i = 0; i < arrays[a].length; i++) {
                assertSame(Records.texts[from++], arrays[a][i]);
            }
        }
        // The seven arrays are consecutive slices of texts starting at 9, holding 35 entries in
        // all, so the count ends at 44.
        assertEquals(44, from);
        int[] rows = {0, 1, 2, 4, 5, 6, 7, 8};
        // rowLabels alias texts 0, 1 and 2 and then 4 to 8, skipping 3.
        for (int i = 0; i < rows.length; i++) {
            assertSame(Records.texts[rows[i]], Records.rowLabels[i]);
        }
    }

    @Test
    public void musicPlaysOnlyWhileEnabledAndStopLeavesNothingStarted() throws Exception {
        Music music = new Music(null);
        music.load(MainMidlet.midiNotes, MainMidlet.midiDurations);
        Field field = Music.class.getDeclaredField("player");
        field.setAccessible(true);
        // While music is disabled, play creates no player.
        music.play(3, 0);
        assertNull(field.get(music));
        music.enabled = true;
        music.play(3, 0);
        Player first = (Player) field.get(music);
        assertEquals(Player.STARTED, first.getState());
        // A new play closes the running player before starting its own, and stop closes the
        // current one and clears the field.
        music.play(4, 0);
        Player second = (Player) field.get(music);
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, second.getState());
        music.stop();
        assertEquals(Player.CLOSED, second.getState());
        assertNull(field.get(music));
    }
}
