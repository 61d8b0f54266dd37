import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The high-score name, spelt with the digit keys by multi-tap as on a phone keypad. A letter
 * stays open to change until another key is pressed or 1000 ms pass without a press.
 */
public final class NameEntry {
    /** Letters of the keys '0' to '9'; each press of the same key takes the next one. */
    private static final String[] keyLetters = {" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    public Image image;
    /** Time of the last change; the multi-tap pause and the caret blink count from it. */
    public long lastTime;
    private Font font;
    private int maxLength;
    private StringBuffer text = new StringBuffer();
    /** The key code whose letter is still open (-1 none) and how often it has been pressed. */
    private int pendingKey = -1;
    private int taps;
    private boolean caretOn = true;

    public static final NameEntry create(Font font, int maxLength, int width) {
        NameEntry entry = new NameEntry();
        entry.font = font;
        entry.maxLength = maxLength;
        entry.image = Image.createImage(width, font.getHeight() + 4);
        return entry;
    }

    /** Digits (48 to 57) spell and LEFT (2) deletes; returns "" when the name changed, else null. */
    public final String keyLabel(int code) {
        if (code == 2 && this.text.length() > 0) {
            this.text.setLength(this.text.length() - 1);
            this.pendingKey = -1;
        } else if (code == this.pendingKey) {
            String letters = keyLetters[code - 48];
            this.taps++;
            this.text.setCharAt(this.text.length() - 1, letters.charAt(this.taps % letters.length()));
        } else if (code >= 48 && code <= 57 && this.text.length() < this.maxLength) {
            this.pendingKey = code;
            this.taps = 0;
            this.text.append(keyLetters[code - 48].charAt(0));
        } else {
            return null;
        }
        this.lastTime = System.currentTimeMillis();
        this.caretOn = true;
        return "";
    }

    /** Closes the open letter after 1000 ms and blinks the caret every 500 ms; true to repaint. */
    public final boolean tick() {
        long elapsed = System.currentTimeMillis() - this.lastTime;
        boolean on = elapsed / 500 % 2 == 0;
        if (this.pendingKey != -1 && elapsed >= 1000) {
            this.pendingKey = -1;
        } else if (on == this.caretOn) {
            return false;
        }
        this.caretOn = on;
        return true;
    }

    public final void clear() {
        this.text.setLength(0);
        this.pendingKey = -1;
    }

    /** Takes the open letter as it stands. */
    public final void reset() {
        this.pendingKey = -1;
    }

    public final void setText(String name) {
        this.text = new StringBuffer(name);
        this.pendingKey = -1;
    }

    /** The name padded with spaces to maxLength bytes; readers trim it or draw it left-aligned. */
    public final byte[] toBytes() {
        byte[] bytes = new byte[this.maxLength];
        for (int i = 0; i < this.maxLength; i++) {
            bytes[i] = (byte) (i < this.text.length() ? this.text.charAt(i) : ' ');
        }
        return bytes;
    }

    /** Draws the box, the name and the open letter or the caret into image, then image at x, y. */
    public final void paint(Graphics g, int x, int y) {
        Graphics ig = this.image.getGraphics();
        int w = this.image.getWidth();
        int h = this.image.getHeight();
        String name = this.text.toString();
        int end = 4 + this.font.stringWidth(name);
        ig.setColor(0);
        ig.fillRect(0, 0, w, h);
        ig.setColor(8429823);
        ig.drawRect(0, 0, w - 1, h - 1);
        if (this.pendingKey != -1) {
            int charWidth = this.font.charWidth(name.charAt(name.length() - 1));
            ig.setColor(255);
            ig.fillRect(end - charWidth, 2, charWidth, h - 4);
        } else if (this.caretOn && name.length() < this.maxLength) {
            ig.setColor(16777215);
            ig.fillRect(end + 1, 2, 1, h - 4);
        }
        ig.setColor(16777215);
        ig.setFont(this.font);
        ig.drawString(name, 4, 2, 20);
        g.drawImage(this.image, x, y, 20);
    }
}
