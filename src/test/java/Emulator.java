import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator, headless, as the host does (one launch per JVM), and drives
 * GameScreen with key codes.
 */
public final class Emulator {
    public static GameScreen screen;

    /** Launches with game.jad's properties, each "NAME: value" line given replacing its own. */
    public static void launch(String... properties) throws Exception {
        StringBuffer jad = new StringBuffer();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("game.jad"));
        for (String line; (line = in.readLine()) != null; ) {
            for (int i = 0; i < properties.length; i++) {
                if (line.startsWith(properties[i].substring(0, properties[i].indexOf(':') + 1))) {
                    line = properties[i];
                }
            }
            jad.append(line).append('\n');
        }
        in.close();
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "208", "208",
                "--propertiesjad", file.getAbsolutePath(), "MainMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((screen = MainMidlet.gameScreen) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Launches and waits for the main menu. */
    public static void toMenu(String... properties) throws Exception {
        launch(properties);
        waitState(2, 20000);
    }

    public static boolean waitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (screen.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return screen.state == state;
    }

    /** Presses a raw key code and waits until GameScreen has taken it off its queue. */
    public static void key(int code) throws Exception {
        screen.keyPressed(code);
        Field head = GameScreen.class.getDeclaredField("queueHead");
        Field tail = GameScreen.class.getDeclaredField("queueTail");
        head.setAccessible(true);
        tail.setAccessible(true);
        long end = System.currentTimeMillis() + 2000;
        while (head.getByte(screen) != tail.getByte(screen) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(30);
    }

    /** Presses the key of a MIDP game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static void action(int gameAction) throws Exception {
        key(screen.getKeyCode(gameAction));
    }

    public static void left() throws Exception {
        key(-6);
    }

    public static void right() throws Exception {
        key(-7);
    }

    /** From the main menu, moves to row and opens it. */
    public static void openRow(int row) throws Exception {
        while (GameScreen.mainMenuIndex > row) {
            action(Canvas.UP);
        }
        while (GameScreen.mainMenuIndex < row) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    public static void press(int... actions) throws Exception {
        for (int a : actions) {
            action(a);
        }
    }

    /** Launches, opens Arcade's first mode and waits for play; returns the game. */
    public static StackGame arcade() throws Exception {
        toMenu();
        openRow(0);
        action(Canvas.FIRE);
        Assert.assertTrue(waitState(3, 5000));
        return screen.game;
    }

    /** From play, pauses and quits to the main menu. */
    public static void quit() throws Exception {
        left();
        Assert.assertTrue(waitState(4, 2000));
        press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.FIRE);
        Assert.assertTrue(waitState(2, 2000));
    }

    /** Marks every one-time message as already seen. */
    public static void seenMessages() {
        for (int j = 0; j < 12; j++) {
            Records.writeInt(5, j, 0, 1);
        }
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
