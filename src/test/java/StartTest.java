/*
 * Launches the MIDlet and follows its start-up states to the main menu. It then reloads the packed
 * resources through private StackGame loaders on a stream that returns short reads, and checks
 * that the piece and chance tables come out equal to those loaded at start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

/** Job 1: loading screen, three splash images with sound, then the main menu. */
public class StartTest {
    @Test
    public void loadingScreenThenSplashThenMainMenu() throws Exception {
        Emulator.launch();
        assertTrue(MainMidlet.rendered);
        assertTrue(Emulator.waitState(1, 10000));
        assertTrue(Emulator.waitState(2, 20000));
        assertEquals(2, GameScreen.splashIndex);
        assertEquals(Records.texts[0], Records.rowLabels[GameScreen.mainMenuIndex]);

        // The art and tables load whole from a stream that hands out at most 50 bytes a read.
        DataInputStream index = new DataInputStream(StackGame.class.getResourceAsStream("/0.rpk"));
        // The index holds four groups, each a short count followed by that many short sizes; max
        // keeps the largest size so that the scratch buffer passed to loadCellImages fits any
        // entry.
        short[][] sizes = new short[4][];
        short max = 0;
        for (int g = 0; g < 4; g++) {
            sizes[g] = new short[index.readShort()];
            for (int i = 0; i < sizes[g].length; i++) {
                sizes[g][i] = index.readShort();
                max = (short) Math.max(max, sizes[g][i]);
            }
        }
        DataInputStream in = new DataInputStream(new FilterInputStream(StackGame.class.getResourceAsStream("/1.rpk")) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 50 bytes means a loader that expects one read to fill its
                // buffer would load short data, so the loaders must keep reading until each size
                // is complete.
                return super.read(b, off, Math.min(len, 50));
            }
        });
        // References to the tables loaded at start are kept here so that the checks compare them
        // with the arrays the reload puts in place.
        byte[][] pieceTables = StackGame.pieceTables;
        byte[] chanceTable = StackGame.chanceTable;
        byte[][] palettes = new byte[sizes[0].length][];
        call("readBlobs", new Class[]{short[].class, DataInputStream.class, byte[][].class}, sizes[0], in, palettes);
        call("loadCellImages", new Class[]{short[].class, DataInputStream.class, byte[].class, byte[][].class},
                sizes[1], in, new byte[max], palettes);
        // The loaders share one stream, so each one starts where the one before it stopped.
        call("loadTables", new Class[]{short[].class, DataInputStream.class}, sizes[3], in);
        assertArrayEquals(pieceTables, StackGame.pieceTables);
        assertArrayEquals(chanceTable, StackGame.chanceTable);
    }

    /**
     * Looks up a private StackGame method by name and parameter types and invokes it on the
     * running game's instance.
     */
    private static void call(String name, Class[] types, Object... args) throws Exception {
        Method method = StackGame.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(Emulator.screen.game, args);
    }
}
