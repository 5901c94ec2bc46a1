/*
 * Checks the main screen: after start it has loaded the glyph images and the sura index, offers
 * Select and Menu commands and paints five main-menu items, the selected one in red. drawnStrings
 * records one paint with highlighted strings in brackets, and assertCursor compares the index
 * cursor's entry, line, column and page, all counted from 1. The tests also cover loading on a
 * screen's first paint, menu wrapping, the Help and About alerts, cursor moves across the
 * two-column sura index and Quit.
 */
package quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main screen: start, main menu, sura index, quit. */
public class ReaderCanvasTest extends MidletTest {

    @Test
    public void startLoadsGlyphsAndIndexThenShowsMainMenu() throws Exception {
        // The two commands appear only once loading ends; a fresh canvas has none.
        assertEquals(Arrays.asList(reader.selectCommand, reader.menuCommand), commands(reader));
        for (int i = 0; i < 99; i++) {
            // Glyph images are indexed 0 to 98.
            assertNotNull("glyph " + i, reader.glyphRenderer.getImage(i));
        }
        int perPage = reader.linesPerPage * reader.columnsPerPage;
        // pages holds one entry more than the page count; with 20 entries per page, (114 + 19) /
        // 20 = 6 pages and a size of 7.
        assertEquals((114 + perPage - 1) / perPage, reader.pages.size() - 1);
        assertEquals(94, reader.glyphCodes[reader.suraOffsets[113] - 1]);
        assertEquals(Arrays.asList("[Index]", "Goto Bookmark", "Help", "About", "Quit"),
                drawnStrings(reader));

        // A screen not painted yet shows Loading .., and its first paint starts the loading.
        final ReaderCanvas fresh = new ReaderCanvas();
        assertTrue(commands(fresh).isEmpty());
        // FIRE before loading ends does not enter the index.
        press(fresh, Canvas.FIRE); // Index is selected, but there is no index yet
        assertFalse(fresh.inIndex);
        assertEquals(Arrays.asList("Loading .."), drawnStrings(fresh));
        // The loading flag stops a second paint from starting another loader.
        drawnStrings(fresh); // a repaint while loading does not start the loader again
        await(() -> !fresh.loading);
        assertEquals(2, commands(fresh).size());

        // A chunk whose last glyph does not decode still ends there; the next goes on after it.
        byte[] data = new byte[1105 + 3623 + 3625];
        new DataInputStream(getClass().getResourceAsStream("/quran/data/00")).readFully(data);
        GlyphCanvas glyphs = new GlyphCanvas();
        // A zeroed chunk yields no image at index 0, and the next chunk's first glyph still goes
        // to index 1.
        glyphs.loadImages(new byte[3623], 0);
        glyphs.loadImages(Arrays.copyOfRange(data, 1105 + 3623, data.length), 0);
        assertNull(glyphs.getImage(0));
        assertNotNull(glyphs.getImage(1));
    }

    @Test
    public void mainMenuWrapsAndShowsHelpAndAbout() throws Exception {
        // UP from the first item wraps to the last, Quit.
        press(reader, Canvas.UP);
        assertEquals("Quit", reader.currentMenu[reader.selectedItem]);
        // Three DOWNs go from Quit through Index and Goto Bookmark to Help.
        press(reader, Canvas.DOWN);
        press(reader, Canvas.DOWN);
        press(reader, Canvas.DOWN);
        assertEquals(Arrays.asList("Index", "Goto Bookmark", "[Help]", "About", "Quit"),
                drawnStrings(reader));

        select();
        Alert help = (Alert) awaitCurrent(Alert.class);
        assertEquals("Help", help.getTitle());
        assertTrue(help.getString().startsWith("Use the Left key or 1 for the next screen"));

        // The cursor is still on Help after the alert, so one DOWN reaches About.
        press(reader, Canvas.DOWN);
        select();
        await(() -> "About".equals(Quran.instance.display.getCurrent().getTitle()));
        assertTrue(((Alert) Quran.instance.display.getCurrent()).getString().startsWith("Quran 1.0"));
        assertSame(reader.mainMenuItems, reader.currentMenu);
    }

    private void assertCursor(int entry, int line, int column, int page) {
        assertEquals("entry", entry, reader.selectedSura);
        assertEquals("line", line, reader.lineIndex);
        assertEquals("column", column, reader.columnIndex);
        assertEquals("page", page, reader.pageIndex);
    }

    @Test
    public void indexCursorMovesAcrossRowsColumnsAndPages() throws Exception {
        // The row count depends on the screen size, so positions below are derived from it.
        int rows = reader.linesPerPage;
        assertEquals(2, reader.columnsPerPage);
        select();
        assertTrue(reader.inIndex);
        assertSame(reader.indexMenuItems, reader.currentMenu);

        // UP on entry 1 does not wrap.
        press(reader, Canvas.UP);
        assertCursor(1, 1, 1, 1);
        // Moving DOWN past the last row of column 1 goes to the top of column 2.
        for (int i = 0; i < rows; i++) {
            press(reader, Canvas.DOWN);
        }
        assertCursor(rows + 1, 1, 2, 1);
        press(reader, Canvas.UP);
        assertCursor(rows, rows, 1, 1);
        // KEY_NUM1 moves to the same row of the next column.
        reader.keyPressed(Canvas.KEY_NUM1);
        assertCursor(2 * rows, rows, 2, 1);
        // LEFT from column 2 opens the next page on the same row, column 1.
        press(reader, Canvas.LEFT);
        assertCursor(3 * rows, rows, 1, 2);
        reader.keyPressed(Canvas.KEY_NUM3);
        assertCursor(2 * rows, rows, 2, 1);
        // RIGHT moves back a column, and on column 1 of page 1 it stays.
        press(reader, Canvas.RIGHT);
        press(reader, Canvas.RIGHT);
        assertCursor(rows, rows, 1, 1);

        while (reader.selectedSura < 114) {
            press(reader, Canvas.DOWN);
        }
        int lastPage = reader.pages.size() - 1;
        assertCursor(114, (114 - 1) % rows + 1, 1, lastPage);
        // DOWN past entry 114 wraps to entry 1 on page 1.
        press(reader, Canvas.DOWN);
        assertCursor(1, 1, 1, 1);

        reader.commandAction(reader.menuCommand, reader);
        assertFalse(reader.inIndex);
        assertSame(reader.mainMenuItems, reader.currentMenu);
    }

    @Test
    public void indexCursorAtTheShortLastColumnAndTheEdges() throws Exception {
        int rows = reader.linesPerPage;
        select();
        // RIGHT on entry 1 of page 1 has no effect.
        press(reader, Canvas.RIGHT);
        assertCursor(1, 1, 1, 1);
        // Across to the short last column from a row it lacks: its first entry.
        while (reader.selectedSura < 112) {
            press(reader, Canvas.DOWN);
        }
        press(reader, Canvas.LEFT);
        assertEquals(113, reader.selectedSura);
        assertEquals(1, reader.lineIndex);
        // Past entry 114, back to the first column on the same row.
        press(reader, Canvas.DOWN);
        press(reader, Canvas.LEFT);
        assertCursor((114 - 1) % rows + 1, (114 - 1) % rows + 1, 1, 1);
    }

    @Test
    public void quitEndsTheMidlet() {
        Quran midlet = Quran.instance;
        // UP from Index wraps to Quit, and selecting it ends the MIDlet at once.
        press(reader, Canvas.UP);
        select();
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
