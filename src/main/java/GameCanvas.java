/*
 * Loading screen that repaints itself from its own thread while startApp works, drawing one
 * text-table message or another depending on paused. Each paint sets MainMidlet.rendered, which
 * startApp waits for before loading further. hideNotify raises both paused flags so that run only
 * yields, and a key press with code 42 lowers them again. run ends once thread no longer refers to
 * the running thread.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public volatile boolean paused = false;

    public Thread thread = new Thread(this);

    public final void startThread() {
        thread.start();
    }

    public final void showNotify() {
        repaint();
    }

    public final void hideNotify() {
        paused = true;
        repaint();
        MainMidlet.paused = true;
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        // startApp sets thread to null, which ends this loop.
        while (thread == this.thread) {
            while (paused) {
                try {
                    Thread.yield();
                } catch (Exception exception) {
                }
            }
            try {
                Thread.yield();
                repaint();
            } catch (Exception exception) {
            }
        }
    }

    public final void keyPressed(int paramInt) {
        if (paramInt == 42) {
            paused = false;
            MainMidlet.paused = false;
            try {
                notifyAll();
            } catch (Exception exception) {
                return;
            }
        }
    }

    public final void paint(Graphics paramGraphics) {
        paramGraphics.setColor(0);
        paramGraphics.setClip(0, 0, getWidth(), getHeight());
        paramGraphics.fillRect(0, 0, getWidth(), getHeight());
        paramGraphics.setColor(16711680);
        if (!paused) {
            paramGraphics.drawString(Records.texts[138], getWidth() >> 1, getHeight() >> 1, 17);
        } else {
            paramGraphics.drawString(Records.texts[140], getWidth() >> 1, getHeight() >> 1, 17);
        }
        MainMidlet.rendered = true;
    }
}
