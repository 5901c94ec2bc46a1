/*
 * Shows a main menu and a multi-column, right-to-left index of the 114 suras drawn from glyph
 * codes, then opens the reading screen for the chosen sura or for the saved bookmark. The first
 * paint starts a background thread. That thread reads the data resources, passes them to a
 * GlyphCanvas, splits the first 1105 codes into index entries and page boundaries, and then
 * enables the commands. The cursor state (pageIndex, columnIndex, lineIndex, columnNumber and
 * selectedSura) has to move as one unit. DOWN and UP change the row and hand column changes to the
 * LEFT and RIGHT handlers, which redraw the off-screen index page when the page changes. paint
 * only copies that buffer, so drawPage must run before the index is shown.
 */
package quran;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 
 * Pour lire le coran
 */

public class ReaderCanvas extends Canvas implements CommandListener, Runnable {

    Font font = Font.getFont( // font pour les menus
            Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    final String[] mainMenuItems = new String[]{
        // liste du menu principal
        "Index", "Goto Bookmark", "Help", "About", "Quit"
    };
    /** menu shown while the sura index is displayed */
    final String[] indexMenuItems = new String[]{"Souar"};
    String[] currentMenu;// menu actuelle
    /**
     * Cached height of font, used as the row pitch of the main menu.
     */
    int fontHeight;
    int selectedItem;
    int linesPerPage; // lines per page
    int columnsPerPage; // colonnes par page
    /**
     * Current index page, 1-based; page p covers glyphCodes from pages[p-1] up to but not
     * including pages[p].
     */
    int pageIndex = 1;
    /**
     * Column on the current screen, from 1 to columnsPerPage, counted from the right edge.
     */
    int columnIndex = 1;
    /**
     * Row of the cursor within its column, from 1 to linesPerPage.
     */
    int lineIndex = 1;
    /**
     * Sura under the cursor, kept between 1 and 114.
     */
    int selectedSura = 1;
    int columnCount;
    /**
     * Column counted across the whole index, from 1 to columnCount, unlike columnIndex, which
     * restarts on every page.
     */
    int columnNumber = 1;
    int[] glyphCodes; // glyph codes
    /**
     * Start position in glyphCodes of each sura's index entry, filled by buildPages.
     */
    int[] suraOffsets;
    boolean isActive = true;
    boolean inIndex = false;
    /**
     * Stays true until run finishes; while it is set, paint shows the loading text and FIRE is
     * ignored.
     */
    boolean loading = true;
    Command selectCommand, menuCommand;
    /**
     * Off-screen image of the current index page, rewritten by drawPage and copied by paint.
     */
    Image logoImage, indexBuffer;
    Image arrowImage, barImage, barBuffer, headerImage;
    GlyphCanvas glyphRenderer;
    /**
     * Page boundaries into glyphCodes; size() - 1 is the number of index pages.
     */
    Vector pages = new Vector();
    Thread loaderThread;
    byte[] rawData;

    /**
     * If init throws, for example when an image resource cannot be read, the trace is printed and
     * the canvas keeps whatever fields were set before the failure.
     */
    public ReaderCanvas() {
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        loadData();
        buildPages();

        // Commands are added only after glyphCodes and pages exist, so Select cannot reach
        // drawPage on empty data.
        addCommand(selectCommand);
        addCommand(menuCommand);

        loaderThread = null;
        loading = false;
        repaint();
    }

    /**
     * charge les composants initiaux
     */
    private void init() throws Exception {
        setCommandListener(this);// écouteur de commandes

        fontHeight = font.getHeight();
        currentMenu = mainMenuItems;
        selectedItem = 0;
        suraOffsets = new int[114]; // 114 sourates

        // Rows are 20 pixels high under a 20-pixel top band, the same sizes drawPage uses; a
        // 320-pixel-high screen gives (320 - 20) / 20 = 15 lines.
        linesPerPage = (getHeight() - 20) / 20; // lignes par page
        columnsPerPage = getWidth() / 85; // colonnes par page
        // This is the number of index columns needed for 114 entries, rounded up; with
        // linesPerPage 15 it is 7 + 1 = 8. columnNumber runs from 1 to this value.
        columnCount = 114 / linesPerPage
                + ((114 % linesPerPage) != 0 ? 1 : 0);

        // The leading 0 is the start of page 1; buildPages appends each later boundary.
        pages.addElement(new Integer(0));

        selectCommand = new Command("Select.", Command.OK, 0);
        menuCommand = new Command("Menu", Command.OK, 1);

        arrowImage = Image.createImage("/quran/Image/arrow.png");
        barImage = Image.createImage("/quran/Image/bas.png");
        headerImage = Image.createImage("/quran/Image/fahress.png");
        barBuffer = Image.createImage(90, 20);

        indexBuffer = Image.createImage(getWidth(), getHeight());
        glyphRenderer = new GlyphCanvas();

        // Created here but started by the first paint while loading is true.
        loaderThread = new Thread(this);
    }

    /**
     * Select acts on the highlighted main-menu item. In index mode it opens the sura under the
     * cursor. Menu returns to the main menu and leaves selectedItem as it was.
     */
    public void commandAction(Command command, Displayable displayable) {// manager des commandes
        if (command == selectCommand) {
            if (currentMenu[selectedItem].equals("Index")) {
                // The current index page is rendered into indexBuffer before inIndex is set,
                // because paint only copies that buffer.
                drawPage((Integer) pages.elementAt(pageIndex - 1),
                        (Integer) pages.elementAt(pageIndex));
                inIndex = true;
                currentMenu = indexMenuItems;
                repaint();
            } else if (currentMenu[selectedItem].equals("Goto Bookmark")) {
                loadBookmark();
            } else if (currentMenu[selectedItem].equals("Quit")) {
                Quran.quitApp();

            } else if (currentMenu[selectedItem].equals("Help")) {
                Alert alert = new Alert("Help");
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Use the Left key or 1 for the next screen, \n"
                        + "Use the Right key or 3 for the previous screen.");

                Quran.instance.display.setCurrent(alert, this);
            } else if (currentMenu[selectedItem].equals("About")) {
                Alert alert = new Alert("About");
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Quran 1.0\nby\n contact@reader.example");

                Quran.instance.display.setCurrent(alert, this);
            } else if (currentMenu[0].equals("Souar")) {
                // If that sura is already open, the existing reader instance is shown again
                // instead of building a new one.
                if (selectedSura == QuranPageCanvas.currentSurah) {
                    Quran.instance.display.setCurrent(QuranPageCanvas.instance);
                } else {
                    Quran.instance.display.setCurrent(new QuranPageCanvas(this));
                }
            }
        } else if (command == menuCommand) {
            inIndex = false;
            currentMenu = mainMenuItems;
            repaint();
        }
    }

    /**
     * In index mode, UP and DOWN move one sura within a column. Crossing a column edge goes
     * through the LEFT or RIGHT branch, so all column and page bookkeeping stays in those two
     * branches.
     */
    public void keyPressed(int keyCode) {// manager des touches
        if (keyCode == getKeyCode(Canvas.DOWN)) {
            if (currentMenu == mainMenuItems) {
                if (selectedItem < (currentMenu.length - 1)) {
                    selectedItem++;
                } else {
                    selectedItem = 0;
                }
            } else if (currentMenu == indexMenuItems) {
                lineIndex++;
                selectedSura++;
                // Past the last row, or past sura 114, the cursor goes to row 1 of the next
                // column. After 114 it restarts from sura 1 with columnIndex 0, so the LEFT call's
                // increment lands on column 1.
                if (lineIndex > linesPerPage || selectedSura > 114) {
                    lineIndex = 1;
                    if (selectedSura > 114) {
                        selectedSura = 1;
                        columnIndex = 0;
                    }
                    // selectedSura is lowered by one column here because the LEFT call adds
                    // linesPerPage back. With 15 lines, entry 15 becomes 16, then 1, then 16 again
                    // in the next column with lineIndex 1.
                    selectedSura -= linesPerPage;
                    keyPressed(getKeyCode(Canvas.LEFT));
                }
            }
            repaint();
        } else if (keyCode == getKeyCode(Canvas.UP)) {
            if (currentMenu == mainMenuItems) {
                if (selectedItem > 0) {
                    selectedItem--;
                } else {
                    selectedItem = currentMenu.length - 1;
                }
            } else if (currentMenu == indexMenuItems) {
                // At sura 1, UP does nothing and returns without a repaint.
                if (--selectedSura < 1) {
                    selectedSura = 1;
                    return;
                }
                // Above row 1, the cursor moves to the last row of the previous column. With 15
                // lines, sura 16 on row 1 becomes 15, then 30, and the RIGHT call subtracts 15
                // again.
                if (--lineIndex < 1 || selectedSura < 1) {
                    if (selectedSura < 1) {
                        selectedSura = 114;
                    }
                    lineIndex = linesPerPage;
                    selectedSura += linesPerPage;
                    keyPressed(getKeyCode(Canvas.RIGHT));
                }
            }
            repaint();
        } else if (keyCode == getKeyCode(Canvas.FIRE) && !loading) {
            commandAction(selectCommand, this);
        } else if (keyCode == getKeyCode(Canvas.LEFT)
                || keyCode == Canvas.KEY_NUM1) {
            {
                if (currentMenu.equals(indexMenuItems)) {
                    columnNumber += 1;
                    // After the last column, or from sura 114, the cursor wraps to the first
                    // column on the same row. Adding columnsPerPage to columnIndex forces the
                    // page-change branch below.
                    if (selectedSura == 114 || columnNumber > columnCount) {
                        selectedSura = lineIndex;
                        columnIndex += columnsPerPage;
                        columnNumber = 1;
                    } else {
                        selectedSura += linesPerPage;
                    }
                    columnIndex += 1;
                    // If the same row does not exist in the shorter last column, the cursor walks
                    // forward until row 1 of that column or sura 114. With 15 lines, going LEFT
                    // from sura 100 on row 10 gives 115, which is too big, so it steps 101 to 106
                    // and ends on 106, row 1.
                    if (selectedSura > 114) {
                        selectedSura -= linesPerPage;
                        while (selectedSura < 114 && columnNumber <= columnCount) {
                            selectedSura++;
                            if (++lineIndex > linesPerPage) {
                                lineIndex = 1;
                                break;
                            }
                        }
                    }
                    if (columnIndex > columnsPerPage) {
                        columnIndex = 1;
                        pageIndex++;

                        // After the last page the index wraps back to page 1.
                        if (pageIndex > pages.size() - 1) {
                            pageIndex = 1;
                        }
                        drawPage((Integer) pages.elementAt(pageIndex - 1),
                                (Integer) pages.elementAt(pageIndex));
                    }
                    repaint();
                }

            }


        } else if (keyCode == getKeyCode(Canvas.RIGHT)
                || keyCode == Canvas.KEY_NUM3) {
            // Moves one column back, toward lower suras. In the first column the subtraction is
            // undone and the handler returns without a repaint.
            columnNumber -= 1;
            selectedSura -= linesPerPage;
            if (selectedSura < 1) {
                selectedSura += linesPerPage;
                columnNumber += 1;
                return;
            }
            columnIndex -= 1;
            // Leaving the first column on a screen goes to the last column of the previous page,
            // and before page 1 it wraps to the last page.
            if (columnIndex < 1) {
                columnIndex = columnsPerPage;
                pageIndex -= 1;
                if (pageIndex < 1) {
                    pageIndex = pages.size() - 1;
                }
                drawPage((Integer) pages.elementAt(pageIndex - 1),
                        (Integer) pages.elementAt(pageIndex));
            }
            repaint();
        }

    }

    /**
     * charge les données du coran depuis le dossier data
     */
    void loadData() {
        // Nine resources, data/00 to data/08, are each read fully into a buffer of the listed
        // size. A failure on one file is printed, and the loop goes on with the next.
        final int[] sizes = new int[]{41046, 40078, 40153, 43637,
                    40110, 40240, 40212, 40102, 36471};

        for (int index = 0; index < sizes.length; ++index) {
            final byte[] result = new byte[sizes[index]];

            final InputStream in = getClass()
                    .getResourceAsStream("data/0" + index);
            try {
                new DataInputStream(in).readFully(result);
                in.close();

                // Only the first file is kept in rawData for buildPages. Its loadImages call gets
                // the same 1105 that buildPages reads as index codes.
                if (index == 0) {
                    rawData = result;
                    glyphRenderer.loadImages(result, 1105);
                } else {
                    glyphRenderer.loadImages(result, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void paint(final Graphics g) {
        int i, yy;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        // While loading, only the message is drawn, and the first paint starts the loader thread.
        if (loading) {
            g.setColor(0x000000);
            g.drawString("Loading ..", (getWidth() - font.stringWidth("Loading ..")) / 2,
                    getHeight() / 2, Graphics.LEFT | Graphics.TOP);

            // Only the first paint starts the loader; run() clears loaderThread when done.
            final Thread loader = loaderThread;
            if (loader != null && !loader.isAlive()) {
                loader.start();
            }
        } else if (inIndex) {
            g.drawImage(indexBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            // The arrow is right-aligned to the cursor's column, 75 pixels per column from the
            // right edge, the same spacing drawPage uses, and sits 10 pixels below the top of its
            // 20-pixel row.
            g.drawImage(arrowImage, getWidth() - 2 - (columnIndex - 1) * 75,
                    lineIndex * 20 + 10, Graphics.RIGHT | Graphics.TOP);
            // The header is placed at half the difference between the screen width and 128 pixels.
            g.drawImage(headerImage, Math.abs(getWidth() - 128) / 2, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            // Starts the menu so the whole block of items is centred vertically; the selected item
            // is drawn in red.
            yy = (getHeight() - currentMenu.length * fontHeight) / 2;

            for (i = 0; i < currentMenu.length; ++i, yy += fontHeight) {
                if (i == selectedItem) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0x000000);
                }

                g.drawString(currentMenu[i],
                        (getWidth() - font.stringWidth(currentMenu[i])) / 2,
                        yy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * charge le favoris du coran si il est defini
     */
    void loadBookmark() {
        // The record store is created if absent. Record 1 holds the sura number and record 2 the
        // aya number, both as decimal text.
        try {
            final RecordStore book = RecordStore.openRecordStore("Bookmark",
                    true);

            // An empty store leaves the screen unchanged, with no alert.
            if (book.getNumRecords() == 0) {

                book.closeRecordStore();
                return;
            }
            final int sura = Integer.parseInt(new String(book
                    .getRecord(1)));
            final int aya = Integer.parseInt(new String(book
                    .getRecord(2)));

            book.closeRecordStore();

            // Selecting item 0, Index, draws the index page and enters index mode before the
            // cursor is moved.
            selectedItem = 0;
            commandAction(selectCommand, this);

            // Stepping with DOWN and UP keeps lineIndex, columnIndex, columnNumber and the drawn
            // page in step with selectedSura.
            while (selectedSura < sura) {
                keyPressed(getKeyCode(Canvas.DOWN));
            }

            // With DOWN before this loop, only one of the two loops runs, depending on whether the
            // bookmark sura is above or below the cursor.
            while (selectedSura > sura) {
                keyPressed(getKeyCode(Canvas.UP));
            }

            final QuranPageCanvas reader = new QuranPageCanvas(this);
            reader.gotoAya(aya);
            Quran.instance.display.setCurrent(reader);
        } catch (Exception e) {
            // Any failure, such as a missing record or a number that does not parse, resets to the
            // main menu, opens the index, then shows the alert before returning to this canvas.
            currentMenu = mainMenuItems;
            selectedItem = 0;
            commandAction(selectCommand, this);
            final Alert alert = new Alert("Error");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("Bookmark is not set");

            Quran.instance.display.setCurrent(alert, this);
        }
    }

    /**
     * builds the pages
     */
    void buildPages() {// gereration des versets 
        // Copies the first 1105 bytes of rawData into glyphCodes, records where each sura's entry
        // starts and where each index page ends.
        int code, i;
        int suraNumber = 1, entryCount = 0;

        glyphCodes = new int[1105];
        suraOffsets[0] = 0;

        for (i = 0; i < glyphCodes.length; ++i) {
            code = rawData[i];

            // Code 94 closes one index entry, so the next sura's entry begins at i + 1.
            if (code == 94) {
                ++entryCount;

                // The guard stops at 113 recorded starts, which keeps suraOffsets inside its 114
                // slots.
                if (suraNumber < 114) {
                    suraOffsets[suraNumber++] = i + 1;
                }
            }
            // A page closes after linesPerPage*columnsPerPage entries, and the stored boundary is
            // just past the marker.
            if (entryCount == linesPerPage * columnsPerPage) {
                pages.addElement(new Integer(i + 1));
                entryCount = 0;
            }

            glyphCodes[i] = code;
        }

        // A final, partly filled page gets glyphCodes.length as its end boundary.
        if (entryCount != 0) {
            pages.addElement(new Integer(glyphCodes.length));
        }

        // Dropping the reference lets the first file's buffer be reclaimed once its codes are
        // copied.
        rawData = null;
    }

    /**
     * gets the glyph's width
     */
    int glyphWidth(int frame) {
        // Returns the amount drawPage adds back to x after a glyph, chosen by the frame code's
        // range; codes outside every range, including 94, give 0.
        int x = 0;

        if (frame > 43 && frame < 53) {
            x += 7;
        } else if (frame > 52 && frame < 55) {
            x += 9;
        } else if (frame > 37 && frame < 44) {
            x += 10;
        } else if (frame > 54 && frame < 59) {
            x += 6;
        } else if (frame == 59) {
            x += 5;
        } else if (frame == 60) {
            x += 7;
        } else if (frame > 60 && frame < 71) {
            x += 6;
        } else if (frame > 70 && frame < 80) {
            x += 4;
        } else if (frame > 79 && frame < 82) {
            x += 2;
        } else if (frame < 10) {
            x += 8;
        } else if (frame > 9 && frame < 27) {
            x += 7;
        } else if (frame > 26 && frame < 36) {
            x += 5;
        } else if (frame > 35 && frame < 38) {
            x += 3;
        } else if (frame == 93) {
            x += 12;
        }

        return x;
    }

    /**
     * draws the page
     */
    void drawPage(int startIndex, int endIndex) {
        // Each index entry goes on its own 20-pixel row. When the next row would pass the bottom,
        // drawing starts a new column 75 pixels further left, back at the top.
        int i, x, yy = 20;
        int xx = getWidth();
        final Graphics g = indexBuffer.getGraphics();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Glyphs run right to left. Each step moves x left by 14 and glyphWidth(frame) gives some
        // back, so the net advance is 14 minus that width; frame 5 advances 6 pixels.
        for (i = startIndex, x = xx - 14 - 15; i < endIndex; ++i, x -= 14) {
            // The column break happens before the glyph is drawn, so x is set directly to the
            // column's first position without the loop's step of 14.
            if (yy + 20 > getHeight()) {
                yy = 20;
                xx -= 75;
                x = xx - 29;
            }

            glyphRenderer.setPosition(x, yy);
            glyphRenderer.setFrame(glyphCodes[i]);
            glyphRenderer.paint(g);

            int frame = glyphCodes[i];
            x += glyphWidth(frame);

            if (frame == 94) {
                yy += 20;
                // Set to xx - 15 because the loop step subtracts 14 next, which gives the same xx
                // - 29 start as the first row.
                x = xx - 15;
            }
        }
    }
}
