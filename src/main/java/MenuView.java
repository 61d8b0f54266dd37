import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of labels centred in a given width, one of them selected. The framed kind draws
 * a box behind its rows.
 */
public final class MenuView {
    public String[] labels;
    public byte selected;
    private short width;
    private Font font;
    private boolean framed;

    public static final MenuView create(short width, Font font) {
        MenuView menu = new MenuView();
        menu.width = width;
        menu.font = font;
        return menu;
    }

    public static final MenuView createFramed(short width, Font font) {
        MenuView menu = create(width, font);
        menu.framed = true;
        return menu;
    }

    /** Rows are the font height plus 2 px; the frame adds 4 px above and below. */
    public final int height() {
        return this.labels.length * (this.font.getHeight() + 2) + (this.framed ? 8 : 0);
    }

    public final void paint(Graphics g, int y) {
        int rowHeight = this.font.getHeight() + 2;
        if (this.framed) {
            g.setColor(0);
            g.fillRect(8, y, this.width - 16, height());
            g.setColor(8429823);
            g.drawRect(8, y, this.width - 17, height() - 1);
            y += 4;
        }
        g.setFont(this.font);
        for (int i = 0; i < this.labels.length; i++) {
            // The selected row sits on a blue bar 6 px wider than its label on each side.
            if (i == this.selected) {
                int barWidth = this.font.stringWidth(this.labels[i]) + 12;
                g.setColor(255);
                g.fillRect((this.width - barWidth) / 2, y, barWidth, rowHeight);
            }
            g.setColor(16777215);
            g.drawString(this.labels[i], this.width / 2, y + 1, 17);
            y += rowHeight;
        }
    }

    /**
     * UP or '2' and DOWN or '8' move the selection, stopping at the ends, and return the literal
     * "" (callers compare it by identity). FIRE returns the selected label, any other code null.
     */
    public final String keyLabel(int code) {
        if (code == 1 || code == 50) {
            if (this.selected > 0) {
                this.selected--;
            }
            return "";
        }
        if (code == 6 || code == 56) {
            if (this.selected < this.labels.length - 1) {
                this.selected++;
            }
            return "";
        }
        return code == 8 ? this.labels[this.selected] : null;
    }
}
