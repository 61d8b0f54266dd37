/*
 * A second thread catches the loading GameCanvas as soon as it becomes current, hides it, and
 * checks that startApp stays paused on that canvas and ignores '5' until '*' releases it. Results
 * pass through static fields because the watcher runs beside Emulator.launch, which returns once
 * the game screen exists or 20 s pass. The test then requires the main menu, the game screen as
 * current display, and the loading thread ended.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: GameCanvas hidden during loading holds startApp until '*' on that canvas. */
public class LoadingInterruptTest {
    private static GameCanvas canvas;
    private static boolean held;
    private static Thread loader;

    @Test
    public void hiddenLoadingScreenWaitsForStar() throws Exception {
        Thread watcher = new Thread() {
            public void run() {
                try {
                    long end = System.currentTimeMillis() + 20000;
                    while (canvas == null && System.currentTimeMillis() < end) {
                        // Yields rather than sleeps, so the display is polled as often as
                        // possible.
                        Thread.yield();
                        if (MainMidlet.midletDisplay != null && MainMidlet.midletDisplay.getCurrent() instanceof GameCanvas) {
                            canvas = (GameCanvas) MainMidlet.midletDisplay.getCurrent();
                        }
                    }
                    // The thread is taken before hiding so the test can join it after loading
                    // completes.
                    loader = canvas.thread;
                    canvas.hideNotify();
                    while (!MainMidlet.pauseAck && System.currentTimeMillis() < end) {
                        Thread.sleep(5);
                    }
                    // After pauseAck, a further 300 ms shows that the pause holds, and held turns
                    // false if the canvas stopped being current.
                    Thread.sleep(300);
                    held = MainMidlet.paused && MainMidlet.midletDisplay.getCurrent() == canvas;
                    canvas.keyPressed('5');
                    Thread.sleep(100);
                    held &= MainMidlet.paused;
                    canvas.keyPressed('*');
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        watcher.start();
        Emulator.launch();
        watcher.join(25000);
        assertTrue(held);
        assertTrue(Emulator.waitState(2, 20000));
        assertSame(Emulator.screen, MainMidlet.midletDisplay.getCurrent());
        loader.join(2000);
        assertFalse("loading thread still runs", loader.isAlive());
    }
}
