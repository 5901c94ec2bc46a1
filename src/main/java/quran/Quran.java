package quran;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the reader's main screen.
 */
public class Quran extends MIDlet {

    static Quran instance;
    Display display;

    public Quran() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        // A resumed MIDlet keeps the screen it had.
        if (display.getCurrent() == null) {
            display.setCurrent(new ReaderCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet and tells the host.
     */
    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
