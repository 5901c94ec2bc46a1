/*
 * Drives the page screen through the headless MIDlet that MidletTest starts before each test. Each
 * test reaches a page by selecting Index and then a sura on the main screen, presses keys or calls
 * commandAction directly, and checks the page's fields: the static current sura, the first and
 * last aya shown and the bismillah flag. Screen changes are awaited because setCurrent takes
 * effect on the host's event thread. The bookmark tests read the "Bookmark" record store that the
 * page writes, with the sura in record 1 and the aya in record 2.
 */
package quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The reader: opening a sura, paging, Goto Aya, bookmarks and its commands. */
public class QuranPageCanvasTest extends MidletTest {

    /** Opens the index from the main menu, steps the cursor down to the sura and selects it. */
    private QuranPageCanvas open(int sura) throws Exception {
        // The first select acts on the main-menu item under the cursor, so callers must leave it
        // on Index, as it is after start.
        select();
        // DOWN steps one entry at a time and wraps from 114 back to 1, so any sura from 1 to 114
        // is reached.
        while (reader.selectedSura != sura) {
            press(reader, Canvas.DOWN);
        }
        select();
        return (QuranPageCanvas) awaitCurrent(QuranPageCanvas.class);
    }

    /**
     * The static sura and the index cursor must agree, and the aya must lie between firstAyaOnPage
     * and ayaNumber, which is the last aya on the page.
     */
    private void assertShows(QuranPageCanvas page, int sura, int aya) {
        assertEquals(sura, QuranPageCanvas.currentSurah);
        assertEquals(sura, reader.selectedSura);
        assertTrue(page.firstAyaOnPage + " > " + aya, page.firstAyaOnPage <= aya);
        assertTrue(page.ayaNumber + " < " + aya, aya <= page.ayaNumber);
    }

    @Test
    public void selectOpensTheSuraUnderTheCursorAtItsFirstPage() throws Exception {
        QuranPageCanvas page = open(2);
        assertShows(page, 2, 1);
        assertEquals(1, page.firstAyaOnPage);
        assertTrue(page.showBismillah);

        // Going back to the index and selecting the same sura shows the same page object instead
        // of a new one.
        page.commandAction(page.cmdIndex, page);
        awaitCurrent(ReaderCanvas.class);
        select();
        assertSame(page, awaitCurrent(QuranPageCanvas.class));

        page.commandAction(page.cmdIndex, page);
        awaitCurrent(ReaderCanvas.class);
        // Selecting a different sura replaces the page; sura 9 opens without the bismillah.
        while (reader.selectedSura != 9) {
            press(reader, Canvas.DOWN);
        }
        select();
        await(() -> Quran.instance.display.getCurrent() != page
                && Quran.instance.display.getCurrent() instanceof QuranPageCanvas);
        QuranPageCanvas sura9 = (QuranPageCanvas) Quran.instance.display.getCurrent();
        assertShows(sura9, 9, 1);
        assertFalse(sura9.showBismillah);
    }

    @Test
    public void pagesForwardBackAndOnToTheNextSura() throws Exception {
        QuranPageCanvas page = open(2);
        int lastOnFirst = page.ayaNumber;
        // KEY_NUM1 turns to the next page, which starts one aya after the last one shown.
        page.keyPressed(Canvas.KEY_NUM1);
        assertEquals(lastOnFirst + 1, page.firstAyaOnPage);
        assertFalse(page.showBismillah);
        // RIGHT goes back and lands on the first page again with the same last aya, so paging back
        // mirrors paging forward.
        press(page, Canvas.RIGHT);
        assertEquals(1, page.firstAyaOnPage);
        assertEquals(lastOnFirst, page.ayaNumber);
        assertTrue(page.showBismillah);
        // KEY_NUM3 also pages back, and on the first page it stays where it is.
        page.keyPressed(Canvas.KEY_NUM3);
        assertEquals(1, page.firstAyaOnPage);
        assertTrue(page.showBismillah);

        // Every sura pages through all its ayas in turn, then LEFT opens the next one at its
        // first page with the index cursor on it; sura 114 is followed by sura 1.
        for (int sura = 2; sura <= 114; sura++) {
            // atEnd is set once the page shows the sura's last aya; until then each LEFT starts
            // the next page right after the previous one.
            while (!page.atEnd) {
                int last = page.ayaNumber;
                press(page, Canvas.LEFT);
                assertEquals(last + 1, page.firstAyaOnPage);
            }
            // ayaCounts is indexed from 0, so sura s is at s - 1.
            assertEquals(page.ayaCounts[sura - 1], page.ayaNumber);
            press(page, Canvas.LEFT);
            // The sura number wraps: 113 gives 114, and 114 gives 1.
            int next = sura % 114 + 1;
            assertShows(page, next, 1);
            assertEquals(1, page.firstAyaOnPage);
            // Every first page shows the bismillah except in sura 9.
            assertEquals(next != 9, page.showBismillah);
        }
    }

    /**
     * Fires Ok with the form as the displayable, as the form's own command would.
     */
    private void gotoAya(QuranPageCanvas page, String aya) {
        page.ayaField.setString(aya);
        page.commandAction(page.cmdOk, page.form);
    }

    @Test
    public void gotoAyaShowsThePageHoldingTheAya() throws Exception {
        QuranPageCanvas page = open(2);
        page.commandAction(page.cmdGoto, page);
        assertSame(page.form, awaitCurrent(Form.class));
        // An empty field leaves the page where it was.
        gotoAya(page, "");
        assertEquals(1, page.firstAyaOnPage);
        // The field takes no symbol key but a minus sign, and Ok ignores a lone minus.
        for (String symbol : new String[] {"+", "*", "#"}) {
            // setString itself throws for these symbols, so fail() runs only if one is accepted.
            try {
                page.ayaField.setString("1" + symbol);
                fail(symbol);
            } catch (IllegalArgumentException rejected) {
            }
        }
        gotoAya(page, "-");
        assertEquals(1, page.firstAyaOnPage);

        // 286 is the last aya of sura 2, per the error message below.
        gotoAya(page, "286");
        assertSame(page, awaitCurrent(QuranPageCanvas.class));
        assertShows(page, 2, 286);
        gotoAya(page, "40");
        assertShows(page, 2, 40);

        page.commandAction(page.cmdGoto, page);
        awaitCurrent(Form.class);
        // One past the last aya shows an Alert and leaves the page on aya 40.
        gotoAya(page, "287");
        Alert error = (Alert) awaitCurrent(Alert.class);
        assertEquals("Aya number must be lower or equal to 286", error.getString());
        assertShows(page, 2, 40);
        page.commandAction(page.cmdCancel, page.form);
        assertSame(page, awaitCurrent(QuranPageCanvas.class));
    }

    /**
     * The store is opened without creating it, so it must already exist; it holds exactly two
     * records, ids 1 and 2, as decimal text.
     */
    private static void assertBookmark(int sura, int aya) throws Exception {
        RecordStore book = RecordStore.openRecordStore("Bookmark", false);
        assertEquals(2, book.getNumRecords());
        assertEquals(String.valueOf(sura), new String(book.getRecord(1)));
        assertEquals(String.valueOf(aya), new String(book.getRecord(2)));
        book.closeRecordStore();
    }

    @Test
    public void saveBookmarkStoresTheSuraAndLastAyaOfThePage() throws Exception {
        QuranPageCanvas page = open(2);
        page.commandAction(page.cmdSaveBookmark, page);
        assertEquals("Bookmark is set", ((Alert) awaitCurrent(Alert.class)).getString());
        assertBookmark(2, page.ayaNumber);

        // A second save overwrites the same two records instead of adding more.
        press(page, Canvas.LEFT);
        page.commandAction(page.cmdSaveBookmark, page);
        assertBookmark(2, page.ayaNumber);
    }

    @Test
    public void gotoBookmarkOpensTheSavedSuraAtTheSavedAya() throws Exception {
        // DOWN moves the main-menu cursor from Index to Goto Bookmark; selecting it with nothing
        // saved yet keeps the main screen current and out of the index.
        press(reader, Canvas.DOWN);
        select();
        assertSame(reader, Quran.instance.display.getCurrent());
        assertFalse(reader.inIndex);
        assertSame(reader.mainMenuItems, reader.currentMenu);

        // UP puts the cursor back on Index, which open() selects first.
        press(reader, Canvas.UP);
        QuranPageCanvas page = open(3);
        // Two page turns make the saved aya lie past the first page, which the check after opening
        // relies on.
        press(page, Canvas.LEFT);
        press(page, Canvas.LEFT);
        int aya = page.ayaNumber;
        page.commandAction(page.cmdSaveBookmark, page);
        page.commandAction(page.cmdIndex, page);
        // menuCommand leaves the index for the main menu, where DOWN again reaches Goto Bookmark.
        reader.commandAction(reader.menuCommand, reader);
        press(reader, Canvas.DOWN);
        select();

        await(() -> Quran.instance.display.getCurrent() != page
                && Quran.instance.display.getCurrent() instanceof QuranPageCanvas);
        QuranPageCanvas opened = (QuranPageCanvas) Quran.instance.display.getCurrent();
        assertShows(opened, 3, aya);
        assertTrue(opened.firstAyaOnPage > 1);

        // A record that does not parse shows the error over the index.
        RecordStore book = RecordStore.openRecordStore("Bookmark", false);
        // Overwrites the sura record with text that is not a number.
        book.setRecord(1, "x".getBytes(), 0, 1);
        book.closeRecordStore();
        opened.commandAction(opened.cmdIndex, opened);
        reader.commandAction(reader.menuCommand, reader);
        press(reader, Canvas.DOWN);
        select();
        // The error Alert shows while the reader stays in the index.
        assertEquals("Bookmark is not set", ((Alert) awaitCurrent(Alert.class)).getString());
        assertTrue(reader.inIndex);
    }

    @Test
    public void indexAndQuitCommandsOfTheReader() throws Exception {
        // cmdIndex returns to the reader in the index with the cursor on the page's sura.
        QuranPageCanvas page = open(5);
        page.commandAction(page.cmdIndex, page);
        assertSame(reader, awaitCurrent(ReaderCanvas.class));
        assertTrue(reader.inIndex);
        assertEquals(5, reader.selectedSura);

        Quran midlet = Quran.instance;
        // A MIDlet that has ended has no context left in the bridge.
        page.commandAction(page.cmdQuit, page);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
