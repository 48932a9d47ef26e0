/*
 * Drives the MIDlet lifecycle through a static state number: 0 before start, 5 while running, 3
 * when paused, -1 once destroyed. The first startApp shows the canvas and initialises the game,
 * and a later startApp after a pause resumes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainMidlet instance;
    public static int state;

    public MainMidlet() {
        instance = this;
        state = 0;
    }

    public final void startApp() {
        if (state == 0) {
            state = 1;
            Display.getDisplay(this).setCurrent(new MainCanvas());
            GameEngine.init();
            state = 5;
            return;
        }
        if (state == 3) {
            state = 4;
            GameEngine.resume();
            state = 5;
            return;
        }
    }

    public final void pauseApp() {
        if (state == 5) {
            state = 2;
            state = 3;
            return;
        }
    }

    public final void destroyApp(boolean unconditional) {
        state = -1;
        notifyDestroyed();
    }
}
