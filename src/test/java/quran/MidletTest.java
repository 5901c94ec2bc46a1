package quran;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, in-process and headless, before each test, and waits for its
 * main screen to finish loading.
 */
public abstract class MidletTest {

    ReaderCanvas reader;

    @Before
    public void startMidlet() throws Exception {
        // A phone starts each run in a new VM; here the classes stay loaded between tests.
        QuranPageCanvas.currentSurah = -1;
        Quran.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "quran.Quran"});
        reader = (ReaderCanvas) awaitCurrent(ReaderCanvas.class);
        await(() -> !reader.loading);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Display.setCurrent takes effect on the host's event thread, a moment later. */
    static Displayable awaitCurrent(Class<?> type) throws InterruptedException {
        await(() -> Quran.instance != null && type.isInstance(Quran.instance.display.getCurrent()));
        return Quran.instance.display.getCurrent();
    }

    static void press(ReaderCanvas canvas, int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void press(QuranPageCanvas canvas, int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    void select() {
        reader.commandAction(reader.selectCommand, reader);
    }

    static Vector<?> commands(Displayable displayable) throws Exception {
        java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<?>) getCommands.invoke(displayable);
    }

    /** The strings that one paint of the canvas draws, the red (highlighted) ones in brackets. */
    static List<String> drawnStrings(ReaderCanvas canvas) {
        final List<String> drawn = new ArrayList<String>();
        canvas.paint(new Graphics() {
            int color;

            public void setColor(int rgb) {
                color = rgb;
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(color == 0xFF0000 ? "[" + text + "]" : text);
            }
        });
        return drawn;
    }
}
