/*
 * Reads one surah's glyph codes from a resource, splits them into pages of justified right-to-left
 * lines, and paints the current page into an off-screen image that paint copies to the screen.
 * loadSurah fills pageText and resets pageStarts. layoutPage turns pageText from a start index
 * into lineCodes, tracking aya numbers and recording where the next page begins. renderPage then
 * stamps lineCodes through the shared GlyphCanvas. Key presses walk pageStarts back and forth, and
 * gotoAya replays those presses with seeking set so only the final page is drawn; bookmarks keep
 * the surah and aya as two records.
 */
package quran;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that lays out and draws one page of a surah, with page navigation,
 * a "goto aya" form and bookmark saving.
 */
public class QuranPageCanvas extends Canvas implements CommandListener
{
  /**
   * Off-screen page buffer, filled by renderPage and copied to the screen by paint.
   */
  Image pageImage;
  Image bismillahImage;
  GlyphCanvas glyphs;
  /**
   * Codes built by layoutPage for renderPage: glyphs, ']' (93) between words and at the end, '^'
   * (94) between lines, '_' (95) as padding, and 92 followed by a digit count and its digits.
   */
  int[] lineCodes;
  /**
   * Whole surah, one char per resource byte.
   */
  char[] pageText;
  int linesPerPage;
  int nextStart=0;
  /**
   * 23 when mainScreen.isActive, else 0; computeLines subtracts it from the height.
   */
  int barHeight=23;
  int yOffset;
  /**
   * Last aya marker laid out; the bookmark and gotoAya read it.
   */
  int ayaNumber=1;
  /**
   * First aya marker laid out on the current page.
   */
  int firstAyaOnPage=1;
  /**
   * Integer indices into pageText: 0, then each page start found going forward. Outside atEnd the
   * shown page starts at the second-to-last entry, and the last entry holds the next page's start.
   */
  Vector pageStarts = new Vector();
  /**
   * Set while moving back so layoutPage does not push a start that is already in pageStarts.
   */
  boolean goingBack=false;
  /**
   * True when the last forward layout ran out of text.
   */
  boolean atEnd=false;
  boolean showBismillah;
  /**
   * Set by gotoAya to skip rendering the pages it passes.
   */
  boolean seeking = false;
  ReaderCanvas mainScreen;
  /**
   * 1-based number of the surah shown.
   */
  static int currentSurah = -1;

  public QuranPageCanvas(ReaderCanvas mainScreen)
  {
    this.mainScreen = mainScreen;
    try
    {
      init();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    instance = this;
  }

  Command cmdGoto;
  Command cmdSaveBookmark;
  Command cmdIndex;
  Command cmdQuit;
  static QuranPageCanvas instance;

  private void init() throws Exception
  {
    this.form = new Form("Goto Aya");
    this.form.setCommandListener(this);        
    this.ayaField = new TextField("Enter Aya number", "", 3, TextField.NUMERIC);              
    this.form.append(this.ayaField);                
    this.cmdOk = new Command("Ok", Command.OK, 0);      
    this.cmdCancel = new Command("Cancel", Command.OK, 1);
    this.form.addCommand(this.cmdOk);        
    this.form.addCommand(this.cmdCancel);

    setCommandListener(this);
    // Must precede computeLines, which uses it.
    barHeight = mainScreen.isActive?23:0;      
    this.cmdGoto = new Command("Goto Aya", Command.OK, 0);      
    this.cmdSaveBookmark = new Command("Save Bookmark", Command.OK, 1);
    this.cmdIndex = new Command("Index", Command.OK, 2);
    this.cmdQuit = new Command("Quit", Command.OK, 3);
    addCommand(this.cmdGoto);
    addCommand(this.cmdSaveBookmark);
    addCommand(this.cmdIndex);
    addCommand(this.cmdQuit);

    computeLines();    
    bismillahImage = Image.createImage("/quran/Image/bism.png");
    pageImage = Image.createImage(getWidth(), getHeight());
    // Set before loadSurah, which draws the title glyphs through it.
    glyphs = mainScreen.glyphRenderer;
    loadSurah(mainScreen.selectedSura);
    currentSurah = mainScreen.selectedSura;
    layoutPage(0);
    renderPage();
  }

  public void commandAction(Command command, Displayable displayable)
  {    
    if(command == this.cmdQuit)
      {        
        Quran.quitApp();
      }
    else if(command == this.cmdIndex)
      {        
            Quran.instance.display.setCurrent(this.mainScreen);                  
      }
    else if(command == this.cmdGoto)
      {        
            Quran.instance.display.setCurrent(this.form);                  
      }
    else if(command == this.cmdSaveBookmark)
      {        
            // Saves ayaNumber, which is the last aya marker on the page, not the first.
            saveBookmark(currentSurah,ayaNumber);                
      }
    else if(command == this.cmdOk)
      {          
          // An empty field, or a lone minus sign, is ignored and the form stays shown.
          if(this.ayaField.getString().equals("") || this.ayaField.getString().equals("-"))
              return;
    
          // For example, surah 1 accepts 1 to 7.
          if(Integer.parseInt(this.ayaField.getString()) > ayaCounts[currentSurah-1])
          {              
              Alert a = new Alert("Error","Aya number must be lower or equal to " + ayaCounts[currentSurah-1],null,AlertType.ERROR);
              a.setTimeout(Alert.FOREVER);
              // After the alert is dismissed, the form is shown again.
              Quran.instance.display.setCurrent(a,this.form);
          }
          else
          {              
              gotoAya(Integer.parseInt(this.ayaField.getString()));

          }
      }
      else if(command == this.cmdCancel)
      {          
          Quran.instance.display.setCurrent(this);
      }
  }  

  /**
   * Called when a key is pressed.
   */
  public void keyPressed(int keyCode)
  {
    // Text is read right to left, so LEFT / 1 moves to the next page
    if (keyCode == getKeyCode(Canvas.LEFT) || keyCode == Canvas.KEY_NUM1)
    {
      if(!atEnd)
      {
        goingBack = false;
        showBismillah = false;
        // The last entry is where the next page starts; laying it out pushes the start of the page
        // after it.
        layoutPage(((Integer)pageStarts.elementAt(pageStarts.size()-1)).intValue());
      }
      else
      {
        goingBack = false;
        // Past the last page, surah numbers wrap from 114 to 1.
        currentSurah++;
        if(currentSurah > 114)
          currentSurah = 1;
        mainScreen.keyPressed( getKeyCode(Canvas.DOWN));
        loadSurah(currentSurah);
        layoutPage(0);
        // A surah that fits on one page pushes no start, so atEnd stays true.
        if(pageStarts.size() > 1)
          atEnd = false;
        if(currentSurah != 9)
          showBismillah = true;
      }
      // During gotoAya only the final page is rendered.
      if(!seeking)
        renderPage();
    }
    else
    if(keyCode == getKeyCode(Canvas.RIGHT) || keyCode == Canvas.KEY_NUM3)
    {
        goingBack = true;
        // With a single entry the surah has one page, and nothing happens.
        if(pageStarts.size() > 2)
        {
          // Going from page 2 ([0, s2, s3]) back to page 1 brings back the bismillah header.
          if(pageStarts.size() == 3 && !atEnd && currentSurah != 9)
            showBismillah = true;
          // On the last page no start was pushed, so its own start is the last entry and is kept.
          if(!atEnd)
            pageStarts.removeElementAt(pageStarts.size()-1);
          else atEnd = false;
          layoutPage(((Integer)pageStarts.elementAt(pageStarts.size()-2)).intValue());
          if(!seeking)
            renderPage();
        }
        else if(pageStarts.size() == 2)
        {
            if(currentSurah != 9)
              showBismillah = true;
            atEnd = false;
            layoutPage(((Integer)pageStarts.elementAt(pageStarts.size()-2)).intValue());
            if(!seeking)
              renderPage();
        }
    }
  }

  /**
   * Resets paging for the surah and reads resource data/<surah>, resolved relative to this class's
   * package, into pageText. It also redraws the title in mainScreen.barBuffer, and layoutPage must
   * follow it.
   */
  public void loadSurah(int surah)
  {
    pageStarts.removeAllElements();
    ayaNumber = 1;
    pageStarts.addElement(new Integer(0));
    StringBuffer result = new StringBuffer();
    InputStream in = getClass().getResourceAsStream("data/"+surah);
    try
    {
      int read;
      // Each byte becomes a char 0..255, so the codes keep their values.
      while ((read = in.read()) != -1)
        result.append((char)read);
      in.close();
    }
    catch (Exception e)
    {
      // A missing resource (null stream) or a read error returns before pageText or the title
      // change.
      return;
    }

    if(surah != 9)
      showBismillah = true;
    else showBismillah = false;

    pageText = result.toString().toCharArray();
    // The bar background is copied first so the old title is covered.
    mainScreen.barBuffer.getGraphics().drawImage(mainScreen.barImage,0,0,0);
    // Title codes start at suraOffsets[surah-1] and end at the first 94. x starts at 70 and moves
    // by mainScreen.glyphWidth(frame) minus 14 for each glyph.
    for (int i = mainScreen.suraOffsets[surah-1], x = 70; i < mainScreen.glyphCodes.length; i++)
    {
      if (mainScreen.glyphCodes[i] == 94)
        break;
      int frame = mainScreen.glyphCodes[i];
      mainScreen.barBuffer.getGraphics().drawImage(glyphs.getImage(mainScreen.glyphCodes[i]), x, -4, 0);
      x += mainScreen.glyphWidth(frame);
      x -= 14;
    }
  }

  /**
   * Draws the background, the border, the bottom bar when barHeight is non-zero, the bismillah
   * header and then lineCodes into pageImage, and finally asks for a repaint.
   */
  public void renderPage()
  {
    Graphics g = pageImage.getGraphics();
    g.setColor(0x00FFFF99);
    g.fillRect(0, 0, getWidth(), getHeight());

    //Text border
    g.setColor(102, 153, 102);
    g.drawRect(2, 2, getWidth() - 5, getHeight() - 5);

    if (barHeight != 0)
    {
      //Bar
      g.fillRect(4, getHeight() - 25, getWidth() - 8, 21);
      g.drawImage(mainScreen.barBuffer, Math.abs(getWidth() - 90) / 2, getHeight() - 4,
                  Graphics.LEFT | Graphics.BOTTOM);
    }
    g.drawRect(0, 0, getWidth()-1 , getHeight()-1);

    //Text
    int y = yOffset + 1;
    if (showBismillah)
    {
      g.drawImage(bismillahImage, Math.abs(getWidth() - 116) / 2, y, 0);
      y += 27;
    }
    // The pen starts 24 pixels left of the right edge; each code moves it by its own step below
    // and then 14 to the left.
    for (int i = 0, x = getWidth() - 14 - 10; i < lineCodes.length; i++)
    {
      int frame = lineCodes[i];
      glyphs.setFrame(frame);
      if (frame == 92)
        x -= 3;
      else if(frame == 96 || frame == 97)
        x --;

      // Codes 84..91 sit over the previous glyph. The +14 cancels the closing x -= 14, and these
      // codes have no step, so the pen does not move.
      if(frame > 83 && frame < 92)
      {
        x += 14;
        glyphs.setPosition(x - 6, y);
      }
      else
        glyphs.setPosition(x, y);

      // 94 only starts a new line below; it is not drawn.
      if (frame != 94)
        glyphs.paint(g);

      // The marker also gets glyph 98 drawn 10 pixels to its left.
      if (frame == 92)
      {
        glyphs.setPosition(x - 10, y);
        glyphs.setFrame(98);
        glyphs.paint(g);
      }

      // Each step here is 14 minus glyphWidth(frame), so after the x -= 14 below, the pen moves
      // exactly the width layoutPage measured. For example, frame 40 moves 14 - 10 = 4 pixels, ']'
      // moves 5 and '_' moves 2. The two tables must stay in step.
      if (frame > 43 && frame < 53)
        x += 7;
      else if (frame > 52 && frame < 55)
        x += 9;
      else if (frame > 37 && frame < 44)
        x += 10;
      else if (frame > 54 && frame < 59)
        x += 4;
      else if (frame == 59)
        x += 5;
      else if (frame == 60)
        x += 7;
      else if (frame > 60 && frame < 71)
        x += 6;
      else if (frame > 70 && frame < 80)
        x += 3;
      else if (frame > 79 && frame < 82)
        x += 2;
      else if (frame > 81 && frame < 84)
        x += 0;
      else if (frame > 9 && frame < 27)
        x += 7;
      else if (frame > 26 && frame < 36)
        x += 5;
      else if (frame > 35 && frame < 38)
        x += 3;
      else if(frame == 95)
        x+=12;
      else if(frame==93)
        x+=9;
      else if(frame == 96 || frame == 97)
        x--;
      else if(frame == 92)
        {
          // Aya marker: digit count followed by the digits, drawn right to left
          x -= 9;
          // The next code is the digit count written by layoutPage.
          frame = lineCodes[++i];
          glyphs.setFrame(frame);
          int longue = frame;
          int xx = x;
          // Digits are centred: 3 digits start at x+6 and step 6 to the left, ending at x-6.
          if(longue==1)
            xx+=2;
          else if(longue==2)
            xx+=4;
          else if(longue==3)
            xx+=6;
          // layoutPage stores digits units-first, so drawing leftward shows them in reading order;
          // 123 is stored as 3, 2, 1.
          frame = lineCodes[++i];
          glyphs.setFrame(frame);
          for(int j=0;j<longue;j++)
            {
              glyphs.setPosition(xx,y-1);
              glyphs.paint(g);
              frame = lineCodes[++i];
              glyphs.setFrame(frame);
              xx-=6;
            }
          // The loop read one code past the last digit; stepping back lets the outer i++ land on
          // it.
          frame = lineCodes[--i];
          glyphs.setFrame(frame);
        }
      else if(frame == 94)
        {
          // x is reset so that after x -= 14 it equals width-24, as on the first line.
          y += 27;
          x = getWidth() - 10;
        }
      x -= 14;
    }
    repaint();
  }

  /**
   * Pixels that layoutPage charges for each glyph code. Codes 0..8 cost 6, while 9 and every code
   * from 84 up cost 0; for example, code 60 costs 7.
   */
  int glyphWidth(int frame)
  {
    int largeur = 0;
    if (frame > 43 && frame < 53)
      largeur += 7;
    else if (frame > 52 && frame < 55)
      largeur += 5;
    else if (frame > 37 && frame < 44)
      largeur += 4;
    else if (frame > 54 && frame < 59)
      largeur += 10;
    else if (frame == 59)
      largeur += 9;
    else if (frame == 60)
      largeur += 7;
    else if (frame > 60 && frame < 71)
      largeur += 8;
    else if (frame > 70 && frame < 80)
      largeur += 11;
    else if (frame > 79 && frame < 82)
      largeur += 12;
    else if (frame > 81 && frame < 84)
      largeur += 14;
    else if (frame > 9 && frame < 27)
      largeur += 7;
    else if (frame > 26 && frame < 36)
      largeur += 9;
    else if (frame > 35 && frame < 38)
      largeur += 11;
    else if (frame < 9)
      largeur += 6;
    return largeur;
  }

  /**
   * Lays out one page from pageText index begin into lineCodes. Codes gather into a word (mot)
   * whose width is summed in largeur. A separator (93), an aya marker (92) or 96/97 places the
   * word on the line if it fits; otherwise the line is justified and a new one is started. A new
   * line beyond maxLines stops the page, stores the overflowing word's start in nextStart and,
   * unless goingBack is set, pushes it onto pageStarts.
   */
  public void layoutPage(int begin)
  {
    // The bismillah header takes up one line.
    int maxLines;
    if(showBismillah)
      maxLines = linesPerPage - 1;
    else maxLines =  linesPerPage;

    // A page is never allowed to start with a word gap.
    if(pageText[begin] == ']')
      begin++;

    StringBuffer sPage = new StringBuffer();
    StringBuffer mot = new StringBuffer();
    int line = 1;
    int largeur = 0;
    // True at the start of a line or after a marker, so the next word gets no 5-pixel gap and no
    // ']'.
    boolean debut = true;
    boolean firstAyaSeen = false;
    // Going forward, if the size of pageStarts is unchanged at the end, the text ran out.
    int max = pageStarts.size();
    // x is the left end of the text placed on the line; a word fits only if it leaves x at 10 or
    // more.
    int x = getWidth() - 10;
    for (int i = begin, frame; i < pageText.length; i++)
    {
      frame = pageText[i];
      largeur += glyphWidth(frame);

      if (frame == 93)
      {
        // For example, with x=40 and a 28-pixel word following another word: 40 - 33 = 7, which is
        // below 10, so the word wraps.
        if (x - (largeur + (debut ? 0 : 5)) < 10)
        {
          // Justify the full line by padding after its last glyph
          int room = x;
          int padAt=-1;
          // Scans back to the line's '^' for the last code in 10..37 other than 30 and 31. Padding
          // goes after that code, or after up to two following codes above 83 so those marks stay
          // with it.
          for(int j=sPage.length()-1;j>0 && sPage.charAt(j)!='^' && room>11;j--)
          {
              if(sPage.charAt(j) <= 9)
                continue;
              if(sPage.charAt(j) >= 38)
                continue;
              if(sPage.charAt(j) == 31 || sPage.charAt(j) == 30)
                continue;
              padAt = j+1;
              if(sPage.charAt(j+1) > 83)
                if(sPage.charAt(j+2) > 83)
                  padAt = j+3;
                else
                  padAt = j+2;
              break;
          }
          // Each '_' moves the pen 2 pixels in renderPage. Padding stops once 11 or fewer pixels
          // remain; for example, room 20 gets 5 of them.
          while(room > 11 && padAt !=-1)
          {
            sPage.insert(padAt,'_');
            room -= 2;
          }
          line++;
            if (line > maxLines)
            {
              // The next page begins with the word that did not fit.
              nextStart = i - mot.length();
              if(!goingBack)
                pageStarts.addElement(new Integer(nextStart));
              break;
            }
          sPage.append('^');
          sPage.append(mot);
          // The new line already holds the overflowing word.
          x = getWidth() - 10 - largeur;
          largeur = 0;
          mot = new StringBuffer();
        }
        else
        {
          if (!debut)
          {
            // 5 pixels for the gap drawn by ']'.
            x -= largeur + 5;
            sPage.append(']');
          }
          else
            x -= largeur;

          sPage.append(mot);
          largeur = 0;
          mot = new StringBuffer();
        }
        debut = false;
      }
      else if (frame == 92 || frame == 97|| frame==96)
      {
        // A pending word of non-zero width is placed first, as at a separator.
        if (largeur != 0)
        {
          if (x - (largeur + (debut ? 0 : 5)) < 10)
          {
            int room = x;
          int padAt=-1;
          for(int j=sPage.length()-1;j>0 && sPage.charAt(j)!='^' && room>11;j--)
          {
              if(sPage.charAt(j) <= 9)
                continue;
              if(sPage.charAt(j) >= 38)
                continue;
              if(sPage.charAt(j) == 31 || sPage.charAt(j) == 30)
                continue;
              padAt = j+1;
              if(sPage.charAt(j+1) > 83)
                if(sPage.charAt(j+2) > 83)
                  padAt = j+3;
                else
                  padAt = j+2;
              break;
          }
          while(room > 11 && padAt !=-1)
          {
            sPage.insert(padAt,'_');
            room -= 2;
          }
            line++;

            if (line > maxLines)
            {
              nextStart = i - mot.length();
              if(!goingBack)
                pageStarts.addElement(new Integer(nextStart));
              break;
            }

            sPage.append('^');
            sPage.append(mot);
            x = getWidth() - 10 - largeur;
            largeur = 0;
            mot = new StringBuffer();
          }
          else
          {
            if (!debut)
            {
              x -= largeur + 5;
              sPage.append(']');
            }
            else
              x -= largeur;

            sPage.append(mot);
            largeur = 0;
            mot = new StringBuffer();
          }
        }
        // The marker is 26 pixels wide and may itself wrap to a new line.
        if (frame == 92)
        {
          if (x - 26 < 10)
          {
            int room = x;
          int padAt=-1;
          for(int j=sPage.length()-1;j>0 && sPage.charAt(j)!='^' && room>11;j--)
          {
              if(sPage.charAt(j) <= 9)
                continue;
              if(sPage.charAt(j) >= 38)
                continue;
              if(sPage.charAt(j) == 31 || sPage.charAt(j) == 30)
                continue;
              padAt = j+1;
              if(sPage.charAt(j+1) > 83)
                if(sPage.charAt(j+2) > 83)
                  padAt = j+3;
                else
                  padAt = j+2;
              break;
          }
          while(room > 11 && padAt !=-1)
          {
            sPage.insert(padAt,'_');
            room -= 2;
          }             
            if (++line > maxLines)
            {
              nextStart = i - mot.length();
              if(!goingBack)
                pageStarts.addElement(new Integer(nextStart));
              break;
            }
            
            sPage.append('^');
            sPage.append((char)92);
            String ay="";
            // Aya numbers above 255 are stored with a marker other than 1
            if (pageText[++i] == 1)
            {
              // When the marker is 1, the next code is the aya number; otherwise the aya number is
              // the next code plus 255, so 31 gives 286.
              ay = "" + (ayaNumber = pageText[++i]);
              // Only the first marker on the page sets firstAyaOnPage, which gotoAya uses.
              if (!firstAyaSeen)
              {
                firstAyaOnPage = ayaNumber;
                firstAyaSeen = true;
              }              
            }
            else
            {
              ay = "" + (ayaNumber = pageText[++i] + 255);
              if (!firstAyaSeen)
              {
                firstAyaOnPage = ayaNumber;
                firstAyaSeen = true;
              }
              
            }
            // Writes the digit count, then the digits units-first, so aya 45 becomes 2, 5, 4.
            sPage.append((char)ay.length());
            for (int h = ay.length() - 1; h >= 0; h--)
              sPage.append((char) Integer.parseInt("" + ay.charAt(h)));
            // Setting 92 keeps the code out of mot below, and debut removes the gap before the
            // next word.
            frame = 92;
            debut = true;
          x = getWidth() - 10 - 26;

          }
          else
          {
            x -= 26;

            sPage.append((char)92);
            String ay="";
            if (pageText[++i] == 1)
            {
              ay = "" + (ayaNumber = pageText[++i]);
              if (!firstAyaSeen)
              {
                firstAyaOnPage = ayaNumber;
                firstAyaSeen = true;
              }        
            }
            else
            {              
              ay = "" + (ayaNumber = pageText[++i] + 255);
              if (!firstAyaSeen)
              {                
                firstAyaOnPage = ayaNumber;
                firstAyaSeen = true;
              }
              
            }
            sPage.append((char)ay.length());
            for (int h = ay.length() - 1; h >= 0; h--)
              sPage.append((char) Integer.parseInt("" + ay.charAt(h)));
            frame = 92;
            debut = true;
          }
        }
        else if(frame == 96 || frame == 97)
          {
            // 96 and 97 take 16 pixels and may wrap the same way.
            if (x - 16 < 10)
            {
              int room = x;
              int padAt=-1;
              for(int j=sPage.length()-1;j>0 && sPage.charAt(j)!='^' && room>11;j--)
                {
                  if(sPage.charAt(j)<=9)
                    continue;
                  if(sPage.charAt(j)>= 38)
                    continue;
                  if(sPage.charAt(j)==31|| sPage.charAt(j)==30)
                    continue;
                  padAt = j+1;
                  if(sPage.charAt(j+1)>83)
                    if(sPage.charAt(j+2)>83)
                      padAt = j+3;
                    else
                      padAt = j+2;
                  break;
                }
              while(room > 11 && padAt !=-1)
                {
                  sPage.insert(padAt,'_');
                  room -= 2;
                }             
              line++;

              if (line > maxLines)
                {
                  nextStart = i - mot.length();
                  if(!goingBack)
                    pageStarts.addElement(new Integer(nextStart));
                  break;
                }
              sPage.append('^');
              sPage.append((char)frame);
              // Set to 92 only so the code is not also added to mot.
              frame = 92;
              debut = true;
              x = getWidth() - 10 - 16;
              }
            else
              {
                x-=16;
                sPage.append((char)frame);
                frame = 92;
                debut = true;
              }
          }
      }
      // Separators and markers are already in sPage, so only word glyphs go into mot.
      if(frame != 92 && frame != 93)
        mot.append((char)frame);
    }
    // Every page ends with ']', which is a 5-pixel step in renderPage.
    sPage.append(']');
    // Only keyPressed clears atEnd.
    if(!goingBack && max == pageStarts.size())
        atEnd=true;

    this.lineCodes = new int[sPage.length()];
    for(int i=0;i<lineCodes.length;i++)
      lineCodes[i] = sPage.charAt(i);
  }

  /**
   * Called when screen is to be repainted.
   */
  protected void paint(Graphics g)
  {
    // The screen only shows pageImage; all drawing happens in renderPage.
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(pageImage, 0, 0, 0);    
  }

  void computeLines()
  {
    // For example, height 320 with barHeight 23 gives (320-25)/27 = 10 lines, and a yOffset of
    // (320-23-270)/2 = 13 centres them.
    linesPerPage = (getHeight() - (2 + barHeight)) / 27;
    yOffset = (getHeight() - (barHeight + linesPerPage * 27)) / 2;
  }

  Form form;
  TextField ayaField;
  Command cmdOk;

  Command cmdCancel;

  /**
   * Keeps one bookmark in the record store "Bookmark": record 1 holds the surah and record 2 the
   * aya, both as decimal text. RMS record ids start at 1, so the first save adds both records and
   * later saves overwrite them.
   */
  void saveBookmark(int surahNum, int ayaNum)
  {
      Alert a = new Alert("Bookmark");
      a.setTimeout(Alert.FOREVER);
      RecordStore book = null;
      try
      {
          book = RecordStore.openRecordStore("Bookmark", true);
          if(book.getNumRecords()==0)
          {
            book.addRecord((""+surahNum).getBytes(),0,(""+surahNum).getBytes().length);
            book.addRecord((""+ayaNum).getBytes(),0,(""+ayaNum).getBytes().length);
          }
          else
          {            
            book.setRecord(1,(""+surahNum).getBytes(),0,(""+surahNum).getBytes().length);            
            book.setRecord(2,(""+ayaNum).getBytes(),0,(""+ayaNum).getBytes().length);
          }
          book.closeRecordStore();

          a.setString("Bookmark is set");
          Quran.instance.display.setCurrent(a, this);
      }
      catch(Exception e)
      {
          e.printStackTrace();
          // Closes the store on failure, ignoring any error from closing.
          try { if(book != null) book.closeRecordStore(); } catch(Exception ce) {}
          a.setString("Error setting Bookmark!!");
          Quran.instance.display.setCurrent(a, this);
      }
  }

  /**
   * Going forward, LEFT presses repeat until ayaNumber, the last marker laid out, reaches target.
   * Going back, RIGHT presses repeat until the page's first aya is at or below target. A target
   * between firstAyaOnPage and ayaNumber keeps the current page and just shows it.
   */
  void gotoAya(int target)
  {
    if(target < 1)
      return;
    if(target > ayaNumber)
    {
      while(ayaNumber < target)
      {
        seeking = true;
        keyPressed(getKeyCode(LEFT));
      }
      renderPage();
    }

    else if(target < firstAyaOnPage)
    {
      seeking = true;
      while(firstAyaOnPage > target)
      {
        keyPressed(getKeyCode(RIGHT));
      }
      renderPage();
    }   

    // Cleared before the canvas is shown so that later key presses render again.
    seeking = false;
    Quran.instance.display.setCurrent(this);
  }

  final int[] ayaCounts = new int[]{7,286,200,176,120,165,206,75,129,109,123,111,43,52,99,
                128,111,110,98,135,112,78,118,64,77,227,93,88,69,60,34,30,73,54,54,83,
                182,88,75,85,54,53,98,59,37,35,38,29,18,45,60,49,62,55,78,96,94,22,24,13,
                14,11,11,18,12,12,30,52,52,44,28,28,20,56,40,31,50,40,46,42,29,19,36,25,22,
                17,19,26,30,20,15,21,11,8,8,19,5,8,8,11,11,8,3,9,5,4,7,3,6,3,5,4,5,6};
}
