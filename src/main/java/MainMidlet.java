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

/**
 * Entry point. The constructor reads JAD properties. startApp shows a GameCanvas until its first
 * paint, loads language, settings and music, then switches the display to a GameScreen.
 */
public final class MainMidlet extends MIDlet {
    public Display display;

    public static GameScreen gameScreen;

    public StackGame gameState;

    public static Music music;

    public static int midiNotes[] = new int[33];

    public static int midiDurations[] = new int[33];

    public String gcoDatServerUrl = "live";

    public int showDatDeviceId = 78;

    public byte showDatCarrierId = 5;

    public String gcoDatVersion = "1.0";

    public static int skPlacement = 0;

    public static boolean isSoundOn = false;

    private String jadSecurity = "false";

    public static byte tileSize = 8;

    public static boolean cheatsEnabled = false;

    public static volatile boolean paused = false;

    public static boolean pauseAck = false;

    public static volatile boolean rendered = false;

    public static Display midletDisplay;

    public static MainMidlet instance = null;

    private static Random removedVariable = new Random(System.currentTimeMillis());

    public MainMidlet() {
        // Each property keeps the field's default when it is absent. A numeric value that is
        // present but unparseable throws NumberFormatException, and SWP-Carrier-Id must fit a
        // byte, -128 to 127.
        String property = getAppProperty("JAD_SECURITY");
        jadSecurity = property == null ? jadSecurity : property.trim();
        property = getAppProperty("SWP-Carrier-Id");
        showDatCarrierId = property == null ? showDatCarrierId : Byte.parseByte(property.trim());
        property = getAppProperty("SWP-Device-Id");
        showDatDeviceId = property == null ? showDatDeviceId : Integer.parseInt(property.trim());
        property = getAppProperty("SWP-Server");
        gcoDatServerUrl = property == null ? gcoDatServerUrl : property.trim();
        property = getAppProperty("MIDlet-Version");
        gcoDatVersion = property == null ? gcoDatVersion : property.trim();
        getAppProperty("SWP-All-Time-Best");
        property = getAppProperty("JAD_SK_PLACEMENT");
        skPlacement = property == null ? skPlacement : Integer.parseInt(property.trim());
        property = getAppProperty("DISABLE_GAME_SOUND");
        // isSoundOn is true only when DISABLE_GAME_SOUND reads "true" in any letter case; playNote
        // then lets only note 0 through.
        isSoundOn = property == null ? false : property.trim().toLowerCase().equals("true");
        cheatsEnabled = false;
        property = getAppProperty("ENABLE-CHEATS");
        // Unlike the line above, this match is case-sensitive and untrimmed.
        if (property != null && property.equals("true")) {
            cheatsEnabled = true;
        }
    }

    public final void startApp() {
        MainMidlet mainMidlet = this;
        instance = mainMidlet;
        // Setup runs only on the first call. A resume after pauseApp finds gameScreen set and does
        // nothing here.
        if (gameScreen == null) {
            loadLanguage();
            GameCanvas temp = new GameCanvas();
            midletDisplay = Display.getDisplay(this);
            midletDisplay.setCurrent(temp);
            temp.startThread();

            // Waits until GameCanvas.paint has run once, so the loading screen is up before the
            // slow steps below.
            while (!rendered)
                Thread.yield();

            // Must come before loadMidi, which reads the same setting to decide music.enabled.
            verifyLicense();

            loadMidi();

            display = Display.getDisplay(instance);
            gameScreen = new GameScreen(this);
            // Holds here while GameCanvas.hideNotify has set paused, raising pauseAck. Only the
            // '*' key on that canvas clears it.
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
            temp.thread = null;
            display.setCurrent(gameScreen);
            gameScreen.start();
        }
    }

    private final void verifyLicense() {
        // Stores 1 on first run, so music starts enabled.
        if (Records.isFirstRun()) {
            Records.writeInt(0, 0, 0, 1);
        }
    }

    private final void loadLanguage() {
        try {
            // Any failure here, including a missing resource, is swallowed.
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));

            Records.load(dataInputStream);
            dataInputStream.close();

            // Uses gcoDatVersion, so the constructor must already have read MIDlet-Version.
            Records.texts[57] = new StringBuffer().append(Records.format(57, gcoDatVersion)).append("").toString();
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

    public final void destroyApp(boolean paramBoolean) {
        if (gameState != null) {
            gameState = null;
        }

        notifyDestroyed();
    }

    public final void loadMidi() {
        InputStream inputStream = getClass().getResourceAsStream("/midiDat.dat");

        // Only IOException is caught. Each pair is one note byte and one duration byte.
        try {
            for (int b = 0; b < 33; b++) {
                // The cast keeps values in -128..127. End of stream gives -1, which playNote
                // treats as no note.
                midiNotes[b] = (byte) inputStream.read();
                midiDurations[b] = (byte) inputStream.read();
            }
            inputStream.close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }

        int i = Records.readInt(0, 0, 0);

        boolean bool = (i == 1) ? true : false;
        music = new Music(this);

        music.load(midiNotes, midiDurations);
        music.enabled = bool;
    }

    public static final void playNote(int paramInt) {
        // The index must be 0..32.
        if (isSoundOn && paramInt != 0)
            return;

        int i = -1;

        if (midiNotes[paramInt] != i)
            music.play(paramInt, 0);
    }

    public static final void setSoundEnabled(boolean paramBoolean) {
        music.enabled = paramBoolean;
        if (!paramBoolean) {
            music.stop();
        }
    }

    public static final void setVibration(boolean paramBoolean) {
        Records.writeInt(0, 0, 1, paramBoolean ? 1 : 0);
    }

    public static final void vibrate(int paramInt) {
        if (Records.readInt(0, 0, 1) == 1)
            midletDisplay.vibrate(paramInt);
    }

    /**
     * Converts seconds to m:ss. For example, 125 gives "2:05" and 600 gives "10:00"; minutes are
     * not padded.
     */
    public static final String formatTime(int paramInt) {
        String str1 = Integer.toString(paramInt / 60);
        int i;
        String str2 = ((i = paramInt % 60) < 10) ? new StringBuffer().append("0").append(Integer.toString(i)).toString() : Integer.toString(i);
        return new StringBuffer().append(str1).append(":").append(str2).toString();
    }

    public static final Image loadImage(int paramInt) {
        Image image = null;

        // For example, 3 loads "/3.png". On IOException, null is returned.
        String str = new StringBuffer().append("/").append(Integer.toString(paramInt)).append(".png").toString();
        try {
            image = Image.createImage(str);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return image;
    }

    public static final int randomInt(int paramInt) {
        // The result is below paramInt, and zero throws ArithmeticException.
        return Math.abs(removedVariable.nextInt()) % paramInt;
    }

    /**
     * Colors are 0xRRGGBB. When paramBoolean is true, paramInt4 rows of height 1 are drawn, each
     * paramInt3 wide; otherwise paramInt3 columns are drawn, each paramInt4 high. Line b starts
     * paramInt7*b in and paramInt8*b along. With paramInt9 0, its length also shrinks by
     * 2*paramInt7*b, which keeps it centred.
     */
    public static final void drawGradient(Graphics paramGraphics, boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9) {
        // For example, 0x336699 splits into 0x33, 0x66 and 0x99.
        int i = paramInt5 << 8 >>> 24;
        int j = paramInt5 << 16 >>> 24;
        int k = paramInt5 << 24 >>> 24;
        int m = paramInt6 << 8 >>> 24;
        int n = paramInt6 << 16 >>> 24;
        int i1 = paramInt6 << 24 >>> 24;
        int i2 = paramBoolean ? paramInt4 : paramInt3;
        int i3 = paramBoolean ? paramInt3 : paramInt4;
        if (i2 <= 0)
            return;
        for (int b = 0; b < i2; b++) {
            int i4 = i;
            int i5 = j;
            int i6 = k;
            // A single line takes the start color, which avoids division by zero. For 5 lines from
            // 0x000000 to 0xFF0000, the red values are 0, 63, 127, 191 and 255.
            if (i2 != 1) {
                i4 += b * (m - i) / (i2 - 1);
                i5 += b * (n - j) / (i2 - 1);
                i6 += b * (i1 - k) / (i2 - 1);
            }
            paramGraphics.setColor(i4 << 16 | i5 << 8 | i6);
            int i7 = paramInt7 * b;
            int i8 = i3 - (1 - paramInt9) * 2 * i7;
            if (paramBoolean) {
                paramGraphics.fillRect(paramInt1 + i7, paramInt2 + paramInt8 * b, i8, 1);
                continue;
            }
            paramGraphics.fillRect(paramInt1 + paramInt8 * b, paramInt2 + i7, 1, i8);
        }
    }

    /**
     * Lines above the clip are skipped but still advance y. The return is the y below all lines,
     * drawn or not, cut to a short. Anchor 0 is TOP|LEFT.
     */
    public static final short drawLines(Graphics paramGraphics, String[] paramArrayOfString, int paramInt1, int paramInt2, Font paramFont) {
        Font oldFont = paramGraphics.getFont();
        paramGraphics.setFont(paramFont);
        paramGraphics.getClipX();
        int clipY = paramGraphics.getClipY();
        paramGraphics.getClipWidth();
        int clipHeight = paramGraphics.getClipHeight();
        int startY = paramInt2;
        // stops at the first line that would cross the bottom of the clip
        for (int b = 0; b < paramArrayOfString.length && paramInt2 + paramFont.getHeight() <= clipY + clipHeight; paramInt2 += paramFont.getHeight(), b++) {
            if (paramInt2 >= clipY)
                paramGraphics.drawString(paramArrayOfString[b].trim(), paramInt1, paramInt2, 0);
        }
        paramGraphics.setFont(oldFont);
        return (short) (startY + paramFont.getHeight() * paramArrayOfString.length);
    }

    public static final short drawWrapped(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, Font paramFont) {
        return drawLines(paramGraphics, wrapText(paramFont, paramString, paramInt3, 0), paramInt1, paramInt2, paramFont);
    }

    /**
     * paramInt2 is an indent taken off the width, then reused as the running line width. Words are
     * never split. For example, "a\nb" gives "a", "", "b", because each line break adds an empty
     * line.
     */
    public static final String[] wrapText(Font paramFont, String paramString, int paramInt1, int paramInt2) {
        paramInt1 -= paramInt2;
        paramInt2 = 0;
        String[] arrayOfString = splitWords(paramString);
        Vector vector = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        for (int b = 0; b < arrayOfString.length; b++) {
            if ((arrayOfString[b]).equals("\n")) {
                if (stringBuffer.length() > 0) {
                    vector.addElement(stringBuffer.toString());
                    stringBuffer.delete(0, stringBuffer.length());
                }

                vector.addElement("");
                paramInt2 = 0;
                continue;
            }
            int i = paramFont.stringWidth(arrayOfString[b]);
            if (paramInt2 + i <= paramInt1) {
                if (stringBuffer.length() > 0)
                    stringBuffer.append(' ');

                stringBuffer.append(arrayOfString[b]);
                // Adds the width of a space so the next fit check counts the separator.
                paramInt2 += i + paramFont.charWidth(' ');
                continue;
            }
            // If the first word of a line is already too wide, the empty buffer is added as a line
            // before it.
            vector.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append(arrayOfString[b]);
            paramInt2 = i + paramFont.charWidth(' ');
        }

        if (stringBuffer.length() > 0)
            vector.addElement(stringBuffer.toString());

        String[] arrayOfString1 = new String[vector.size()];
        for (paramInt1 = 0; paramInt1 < vector.size(); paramInt1++) {
            arrayOfString1[paramInt1] = (String) vector.elementAt(paramInt1);
        }
        return arrayOfString1;
    }

    /**
     * Runs of spaces collapse, and each '\n' becomes its own element. For example, "hi
     * there\nyou" gives "hi", "there", "\n", "you".
     */
    public static final String[] splitWords(String paramString) {
        char c = ' ';
        Vector vector = new Vector();
        StringBuffer stringBuffer = new StringBuffer();

        for (int b = 0; b < paramString.length(); b++) {
            if ((c = paramString.charAt(b)) != ' ') {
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

            // The last character also flushes the buffer, so a final word needs no trailing space.
            if ((c == ' ' || b == paramString.length() - 1) && stringBuffer.length() > 0) {
                vector.addElement(stringBuffer.toString());
                stringBuffer.delete(0, stringBuffer.length());
            }
        }

        String[] arrayOfString = new String[vector.size()];
        for (int b = 0; b < vector.size(); b++)
            arrayOfString[b] = (String) vector.elementAt(b);

        return arrayOfString;
    }

    /**
     * Returns a multiple of the font height. With height 10, 35 gives 30 and 30 gives 20; anything
     * from 1 to 10 gives 10, and 0 gives 0.
     */
    public static final short fitLines(Font paramFont, short paramShort) {
        short b;
        for (b = 0; (b * paramFont.getHeight()) < paramShort; b++)
            ;

        if (b > 1)
            b--;

        // This reduces to b times the font height.
        return (short) (paramShort - (short) (paramShort - b * paramFont.getHeight()));
    }
}
