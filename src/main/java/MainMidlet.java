/*
 * Starts the game. The constructor reads settings from application properties. The first startApp
 * loads the text table, shows GameCanvas until it has painted once, records the first run, loads
 * 33 sound entries, waits out any pause and then hands the display to GameScreen. Static helpers
 * used elsewhere play notes through Music, keep the vibration setting in Records, load numbered
 * images, and draw gradients and word-wrapped text. instance, midletDisplay, music and gameScreen
 * are set during startup, so helpers that use them must run after it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public Display display;

    public static GameScreen gameScreen;

    public StackGame gameState;

    public static Music music;

    /**
     * Filled by loadMidi with signed bytes; playNote skips an entry whose note is -1.
     */
    public static int midiNotes[] = new int[33];

    public static int midiDurations[] = new int[33];

    public String serverUrl = "live";

    public int deviceId = 78;

    public byte carrierId = 5;

    public String version = "1.0";

    public static int skPlacement = 0;

    /**
     * Set from DISABLE_GAME_SOUND; when it is true, playNote plays only index 0.
     */
    public static boolean isSoundOn = false;

    private String jadSecurity = "false";

    public static byte tileSize = 8;

    public static boolean cheatsEnabled = false;

    /**
     * Written by GameCanvas on one thread and polled by startApp on another, which is why it is
     * volatile.
     */
    public static volatile boolean paused = false;

    /**
     * Set while startApp waits out a pause.
     */
    public static boolean pauseAck = false;

    /**
     * Set by GameCanvas.paint; startApp spins until it becomes true.
     */
    public static volatile boolean rendered = false;

    public static Display midletDisplay;

    public static MainMidlet instance = null;

    /**
     * Seeded with the start time; randomInt draws from it.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Each property, when present, is trimmed and replaces the field default. A non-numeric
     * SWP-Carrier-Id, SWP-Device-Id or JAD_SK_PLACEMENT throws NumberFormatException here.
     * DISABLE_GAME_SOUND counts when it reads true in any letter case, but ENABLE-CHEATS must be
     * exactly true with no trimming.
     */
    public MainMidlet() {
        String property = getAppProperty("JAD_SECURITY");
        jadSecurity = property == null ? jadSecurity : property.trim();
        property = getAppProperty("SWP-Carrier-Id");
        carrierId = property == null ? carrierId : Byte.parseByte(property.trim());
        property = getAppProperty("SWP-Device-Id");
        deviceId = property == null ? deviceId : Integer.parseInt(property.trim());
        property = getAppProperty("SWP-Server");
        serverUrl = property == null ? serverUrl : property.trim();
        property = getAppProperty("MIDlet-Version");
        version = property == null ? version : property.trim();
        getAppProperty("SWP-All-Time-Best");
        property = getAppProperty("JAD_SK_PLACEMENT");
        skPlacement = property == null ? skPlacement : Integer.parseInt(property.trim());
        property = getAppProperty("DISABLE_GAME_SOUND");
        isSoundOn = property == null ? false : property.trim().toLowerCase().equals("true");
        cheatsEnabled = false;
        property = getAppProperty("ENABLE-CHEATS");
        if (property != null && property.equals("true")) {
            cheatsEnabled = true;
        }
    }

    /**
     * Setup runs only while gameScreen is null, so later calls, after a pause, only reset
     * instance.
     */
    public final void startApp() {
        instance = this;
        if (gameScreen == null) {
            loadLanguage();
            GameCanvas loadingCanvas = new GameCanvas();
            midletDisplay = Display.getDisplay(this);
            midletDisplay.setCurrent(loadingCanvas);
            loadingCanvas.startThread();

            // Blocks until the loading canvas has painted once, so it is on screen before the
            // loading below starts.
            while (!rendered)
                Thread.yield();

            verifyLicense();

            // loadMidi reads the record that verifyLicense has just set on a first run, so this
            // order matters.
            loadMidi();

            display = Display.getDisplay(instance);
            gameScreen = new GameScreen(this);
            // Spins, setting pauseAck, until a key press on the canvas clears paused, so the game
            // screen is shown only once the app is back in front.
            while (true) {
                try {
                    if (paused) {
                        pauseAck = true;
                        Thread.yield();
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    continue;
                }
            }

            // Ends the loading screen's repaint loop before it is hidden.
            loadingCanvas.thread = null;
            display.setCurrent(gameScreen);
            gameScreen.start();
        }
    }

    /**
     * On first run, stores 1 in the record that loadMidi reads as the sound setting, so sound
     * starts enabled.
     */
    private final void verifyLicense() {
        if (Records.isFirstRun()) {
            Records.writeInt(0, 0, 0, 1);
        }
    }

    /**
     * Any exception here is swallowed, leaving the text table as far as Records.load got.
     */
    private final void loadLanguage() {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));

            Records.load(dataInputStream);
            dataInputStream.close();

            // Uses version, so the constructor must already have read MIDlet-Version.
            Records.texts[57] = Records.format(57, version);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void pauseApp() {
        if (music != null)
            music.stop();
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (gameState != null) {
            gameState = null;
        }

        notifyDestroyed();
    }

    /**
     * Casting each read to byte turns both 255 and the end-of-stream value -1 into -1, which
     * playNote treats as no sound.
     */
    public final void loadMidi() {
        InputStream inputStream = getClass().getResourceAsStream("/midiDat.dat");

        try {
            for (int b = 0; b < 33; b++) {
                midiNotes[b] = (byte) inputStream.read();
                midiDurations[b] = (byte) inputStream.read();
            }
            inputStream.close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }

        // Record 0,0,0 holds the sound setting that becomes music.enabled.
        boolean enabled = Records.readInt(0, 0, 0) == 1;
        music = new Music(this);

        music.load(midiNotes, midiDurations);
        music.enabled = enabled;
    }

    /**
     * index must be between 0 and 32 to stay within the arrays loadMidi filled.
     */
    public static final void playNote(int index) {
        if (isSoundOn && index != 0)
            return;

        if (midiNotes[index] != -1)
            music.play(index, 0);
    }

    public static final void setSoundEnabled(boolean enabled) {
        music.enabled = enabled;
        if (!enabled) {
            music.stop();
        }
    }

    public static final void setVibration(boolean enabled) {
        Records.writeInt(0, 0, 1, enabled ? 1 : 0);
    }

    /**
     * Checks on every call the vibration setting that setVibration stores in record 0,0,1.
     */
    public static final void vibrate(int duration) {
        if (Records.readInt(0, 0, 1) == 1)
            midletDisplay.vibrate(duration);
    }

    /**
     * Pads seconds to two digits: 125 gives 2:05. Minutes are neither padded nor capped, so 3600
     * gives 60:00.
     */
    public static final String formatTime(int seconds) {
        String minutes = Integer.toString(seconds / 60);
        int second;
        String secondText = ((second = seconds % 60) < 10) ? new StringBuffer().append("0").append(Integer.toString(second)).toString() : Integer.toString(second);
        return new StringBuffer().append(minutes).append(":").append(secondText).toString();
    }

    /**
     * Loads /id.png; an IOException is printed and null is returned instead.
     */
    public static final Image loadImage(int id) {
        Image image = null;

        String name = new StringBuffer().append("/").append(Integer.toString(id)).append(".png").toString();
        try {
            image = Image.createImage(name);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return image;
    }

    public static final int randomInt(int bound) {
        // The result is below bound, and zero throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Colors are 0xRRGGBB. When horizontal is true, height rows of height 1 are drawn, each width
     * wide; otherwise width columns are drawn, each height high. Line b starts inset*b in and
     * step*b along. With keepLength 0, its length also shrinks by 2*inset*b, which keeps it
     * centred.
     */
    public static final void drawGradient(Graphics graphics, boolean horizontal, int x, int y, int width, int height, int fromColor, int toColor, int inset, int step, int keepLength) {
        // Shifting left and then right unsigned isolates one 8-bit channel; left 8 and right 24
        // leaves bits 16 to 23, the red byte.
        int fromRed = fromColor << 8 >>> 24;
        int fromGreen = fromColor << 16 >>> 24;
        int fromBlue = fromColor << 24 >>> 24;
        int toRed = toColor << 8 >>> 24;
        int toGreen = toColor << 16 >>> 24;
        int toBlue = toColor << 24 >>> 24;
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        if (lines <= 0)
            return;
        for (int b = 0; b < lines; b++) {
            int red = fromRed;
            int green = fromGreen;
            int blue = fromBlue;
            if (lines != 1) {
                red += b * (toRed - fromRed) / (lines - 1);
                green += b * (toGreen - fromGreen) / (lines - 1);
                blue += b * (toBlue - fromBlue) / (lines - 1);
            }
            graphics.setColor(red << 16 | green << 8 | blue);
            int lineInset = inset * b;
            int lineLength = length - (1 - keepLength) * 2 * lineInset;
            if (horizontal) {
                graphics.fillRect(x + lineInset, y + step * b, lineLength, 1);
                continue;
            }
            graphics.fillRect(x + step * b, y + lineInset, 1, lineLength);
        }
    }

    /**
     * Draws lines from y downward, one font height apart, and skips lines above the clip before
     * restoring the font. The returned y lies below all lines, drawn or not: a start of 10, a font
     * height of 12 and 3 lines give 46.
     */
    public static final short drawLines(Graphics graphics, String[] lines, int x, int y, Font font) {
        Font oldFont = graphics.getFont();
        graphics.setFont(font);
        graphics.getClipX();
        int clipY = graphics.getClipY();
        graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startY = y;
        // stops at the first line that would cross the bottom of the clip
        for (int b = 0; b < lines.length && y + font.getHeight() <= clipY + clipHeight; y += font.getHeight(), b++) {
            if (y >= clipY)
                graphics.drawString(lines[b].trim(), x, y, 0);
        }
        graphics.setFont(oldFont);
        return (short) (startY + font.getHeight() * lines.length);
    }

    public static final short drawWrapped(Graphics graphics, String text, int x, int y, int width, Font font) {
        return drawLines(graphics, wrapText(font, text, width, 0), x, y, font);
    }

    /**
     * indent is taken off the width. Words are never split. For example, "a\nb" gives "a", "",
     * "b", because each line break adds an empty line.
     */
    public static final String[] wrapText(Font font, String text, int width, int indent) {
        // lineWidth adds each word's width plus one space, and a word fits while lineWidth plus
        // its width stays within width. A word wider than width still gets a line of its own. If
        // it comes first, an empty line is emitted before it.
        width -= indent;
        int lineWidth = 0;
        String[] words = splitWords(text);
        Vector vector = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        for (int b = 0; b < words.length; b++) {
            if ((words[b]).equals("\n")) {
                if (stringBuffer.length() > 0) {
                    vector.addElement(stringBuffer.toString());
                    stringBuffer.delete(0, stringBuffer.length());
                }

                vector.addElement("");
                lineWidth = 0;
                continue;
            }
            int wordWidth = font.stringWidth(words[b]);
            if (lineWidth + wordWidth <= width) {
                if (stringBuffer.length() > 0)
                    stringBuffer.append(' ');

                stringBuffer.append(words[b]);
                lineWidth += wordWidth + font.charWidth(' ');
                continue;
            }
            vector.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append(words[b]);
            lineWidth = wordWidth + font.charWidth(' ');
        }

        if (stringBuffer.length() > 0)
            vector.addElement(stringBuffer.toString());

        String[] lines = new String[vector.size()];
        for (int b = 0; b < vector.size(); b++) {
            lines[b] = (String) vector.elementAt(b);
        }
        return lines;
    }

    /**
     * Splits on spaces and drops empty words, so runs of spaces collapse. A line break ends the
     * word before it and becomes its own element. For example, ab, two spaces, c, a line break and
     * d give ab, c, the break and d.
     */
    public static final String[] splitWords(String text) {
        char c = ' ';
        Vector vector = new Vector();
        StringBuffer stringBuffer = new StringBuffer();

        for (int b = 0; b < text.length(); b++) {
            if ((c = text.charAt(b)) != ' ') {
                if (c == '\n' && stringBuffer.length() > 0) {
                    vector.addElement(stringBuffer.toString());
                    stringBuffer.delete(0, stringBuffer.length());
                }

                stringBuffer.append(c);

                // a line break is kept as a word of its own
                if (c == '\n') {
                    vector.addElement(stringBuffer.toString());
                    stringBuffer.delete(0, stringBuffer.length());
                    continue;
                }
            }

            if ((c == ' ' || b == text.length() - 1) && stringBuffer.length() > 0) {
                vector.addElement(stringBuffer.toString());
                stringBuffer.delete(0, stringBuffer.length());
            }
        }

        String[] words = new String[vector.size()];
        for (int b = 0; b < vector.size(); b++)
            words[b] = (String) vector.elementAt(b);

        return words;
    }

    /**
     * Finds the first count whose total height reaches height, then steps back one when the count
     * is above 1. With font height 10, a height of 35 or 40 gives 4, then 3, so 30. A height of 5
     * gives 1, which is kept, so 10. A height of 0 gives 0.
     */
    public static final short fitLines(Font font, short height) {
        short b;
        for (b = 0; (b * font.getHeight()) < height; b++)
            ;

        if (b > 1)
            b--;

        return (short) (b * font.getHeight());
    }
}
