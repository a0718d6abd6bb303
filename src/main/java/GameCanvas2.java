import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet for a 240 x 320 full-screen game. It holds the drawing helpers, screen switching, the
 * frame timer, RMS persistence in "options.sav" and "tournament.sav", and XML loading of rewards
 * and casinos.
 */
public class GameCanvas2
  extends MIDlet
{
  /** IEEE CRC-32 polynomial lookup table. */
  private int[] crcTable;
  
  /** Whether the CRC-32 lookup table has been initialized. */
  private boolean crcReady;
  
  /**
   * Set to this in startUp; the methods that go through root need that setup first.
   */
  private GameCanvas2 root;
  
  /**
   * Static reference to the singleton MIDlet instance.
   */
  static GameCanvas2 instance;
  
  public Screen nextScreen;
  public Screen currentScreen;
  
  private long frameStart;
  private boolean exitRequested;
  private boolean destroyed;
  private boolean started;
  public int keyLockFrames;
  public boolean paused;
  private boolean softKeysEnabled;
  public int softKeyHeight;
  public int wrapBreaks;
  public int lineCount;
  private int lineHeight;
  private int clipBottom;
  public boolean wholeLinesOnly;
  public MenuCache menuCache;
  public int resourceLength;
  public StringTable strings;
  public boolean popupsChanged;
  public Vector screenQueue;
  public SoundPlayer soundPlayer;
  
  private Thread renderThread;
  long nextFrameTime;
  boolean renderStop;
  GameCanvas gameCanvas;
  Graphics graphics;
  private boolean exitCalled;
  private Thread musicThread;
  boolean musicStop;
  int queuedSound;
  Painter font;
  public byte[] treeData;
  public BitReader bitReader;
  public int cursorX;
  public int cursorY;
  public GameController controller;
  public GameTicker tableScreen;
  private boolean stateLoaded;
  public boolean rewardsOpen;
  public boolean tournamentRunning;
  private long lastAnimTime;
  private Image menuFrameImage;
  private Image bulbsImage;
  private int bulbFrame;
  private Image titleImage;
  public Image chipsImage;
  private Image creditsImage;
  public Image menuImage;
  public Image glareImage;
  public Image highlightImage;
  public Image iconImage;
  /**
   * Ownership bits per list (index 0 rewards, 1 casinos), with entry i at bit i % 32 of word i /
   * 32.
   */
  int[][] ownedBits;
  public int[] chipValues;
  public boolean rewardsLoaded;
  private Image menuGlare;
  public boolean titleShown;
  public boolean menuActive;
  public Image overlayImage;
  public Image popupFrameImage;
  public Image tournamentChipsImage;
  public Image ribbonImage;
  public Image splashImage;
  public Image tileImage;
  public Image hintImage;
  public int frameCounter;
  private long lastDrawTime;
  private XmlParser xmlParser;
  public byte language;
  public int credits;
  public Image backdropImage;
  /**
   * Entry counts per list: index 0 is the rewards store, index 1 the casino list.
   */
  int[] entryCounts;
  private int[] availableCount;
  private int[] ownedCount;
  int[] selectedEntries;
  private int[] featureIndex;
  String[][] entryNames;
  private String[][] entryDescs;
  private int[][] entryVersions;
  int[][] entryIds;
  int[][] entryPrices;
  private int[][] entryIcons;
  int[] casinoFees;
  int[] casinoMinBank;
  int[] casinoMinBet;
  int[] casinoMaxBet;
  byte[][] casinoDecks;
  int[][] placePrizes;
  int[] casinoColors;
  private int storeVersion;
  public Painter titleFont;
  public Painter bodyFont;
  /**
   * Static, so it keeps its value across instances in the same VM. Only the first startApp creates
   * the Channel; later calls go to startUp.
   */
  public static int startCount = 0;
  
  /**
   * Resets the frame timer (sets nextFrameTime to far future)
   * and records frameStart as the current time.
   */
  private void resetTimer()
  {
    this.nextFrameTime = (System.currentTimeMillis() + Long.MAX_VALUE);
    this.frameStart = System.currentTimeMillis();
  }
  
  /**
   * Schedules the next frame render by setting nextFrameTime.
   * The delay is measured from the start of the current frame.
   *
   * @param delay The delay in milliseconds before the next frame (minimum 16ms, 10ms while exiting).
   * @param force Not used.
   */
  public final void scheduleFrame(long delay, boolean force)
  {
    // A requested delay is raised to at least 16 ms. Once exit has been requested, it is always 10
    // ms, whatever was asked.
    if (delay < 16L) {
      delay = 16L;
    }
    if (exitRequested) {
      delay = 10L;
    }
    long currentTimeMillis = System.currentTimeMillis();
    // The delay counts from the start of the current frame, so work already done shortens it. With
    // delay 33 and 20 ms spent, the next frame is due in 13 ms. If 40 ms were spent, the result of
    // -7 is raised to 5.
    long remaining = delay - (currentTimeMillis - frameStart);
    // This also restarts frameStart, so the next frame's delay is measured from now.
    resetTimer();
    if (remaining < 5L) {
      remaining = 5L;
    }
    nextFrameTime = (currentTimeMillis + remaining);
  }
  
  public void startApp()
  {
    // Only the first start creates and runs a Channel. Every later start goes straight to startUp.
    if (startCount == 0)
    {
      new Channel(this).boot();
      startCount += 1;
    }
    else
    {
      startUp();
    }
  }
  
  /**
   * Destroys the MIDlet and releases all resources.
   * Stops renderer thread, music player, saves state, and releases all game content.
   */
  public void destroyApp(boolean unconditional)
  {
    try
    {
      // The stop flags are raised before the sound player is released, so both threads are already
      // told to finish.
      renderStop = true;
      musicStop = true;
      
      root.soundPlayer.release();
      root.soundPlayer.stop();
      try {
        // stop is repeated after a 250 ms pause, once the music thread has had time to see
        // musicStop.
        Thread.sleep(250L);
      }
      catch (Exception e) {}
      root.soundPlayer.stop();
      
      if (currentScreen != null)
      {
        currentScreen.leave(2);
        currentScreen = null;
      }
      if (screenQueue != null)
      {
        screenQueue.removeAllElements();
        screenQueue = null;
      }
    }
    catch (Exception e) {}
    try
    {
      // destroyed makes the final save happen only once. With a saved game, the tournament is
      // marked as in progress and both records are written; otherwise only the options record is
      // written.
      if (!destroyed)
      {
        if (controller != null) {
          if (tournamentRunning)
          {
            controller.tournamentState = 1;
            saveState(1);
          }
          else
          {
            saveState(0);
          }
        }
      }
      destroyed = true;
      menuCache = null;
      // A failure partway through releasing skips the remaining releases, but the threads below
      // are still joined.
      try
      {
        titleFont.release();
        bodyFont.release();
        if (controller != null)
        {
          controller.release();
        }
        if (tableScreen != null)
        {
          TableView view = tableScreen.tableView;
          view.cardBack = null;
          view.cardFaces = null;
          view.shoeImage = null;
          view.chipsImage = null;
          view.smallDigits = null;
          view.maskImage = null;
          view.indicatorImage = null;
          view.handFrame = null;
          view.shoeBase = null;
          view.shoeFrame = null;
          view.shoeCards = null;
          view.smallPopup = null;
          view.chartYes = null;
          view.chartGreenSquare = null;
          view.chartRedSquare = null;
          view.hudCountCircle = null;
          view.hudObj1 = null;
          view.hudSb = null;
          view.hudSetBet = null;
          view.hudButtonNormal = null;
          view.hudButtonClicked = null;
          view.hudButtonDisabled = null;
          view.hudLabel = null;
          view.hudButtonDigits = null;
          view.hudTableSelect = null;
          view.hudTableSelect2 = null;
          view.headerItem = null;
        }
        for (int i = 0; i < 2; i++)
        {
          for (int j = 0; j < 255; j++)
          {
            entryNames[i][j] = null;
            entryDescs[i][j] = null;
          }
        }
        controller = null;
        tableScreen = null;
        backdropImage = null;
        menuImage = null;
        releaseImages();
      }
      catch (Exception e) {}
    }
    catch (Exception e) {}
    // join blocks until each thread's loop sees its stop flag and returns.
    if (renderThread != null)
    {
      renderStop = true;
      try
      {
        renderThread.join();
      }
      catch (Exception e) {}
      renderThread = null;
    }
    if (musicThread != null)
    {
      musicStop = true;
      try
      {
        musicThread.join();
      }
      catch (Exception e) {}
      musicThread = null;
    }
  }
  
  public void pauseApp() {}
  
  /**
   * Draws the outline of a rectangle using four line segments.
   *
   * @param x The x-coordinate of the top-left corner.
   * @param y The y-coordinate of the top-left corner.
   * @param w The width of the rectangle.
   * @param h The height of the rectangle.
   */
  public final void drawRect(int x, int y, int w, int h)
  {
    fillRect(x, y, w, 1);
    fillRect(x, y, 1, h);
    fillRect(x + w - 1, y, 1, h);
    fillRect(x, y + h - 1, w, 1);
  }
  
  /**
   * Draws a circle ring and optionally fills its interior, one row and column at a time.
   * Uses 14-bit fixed-point math with an integer square root.
   *
   * @param cx        Center x-coordinate.
   * @param cy        Center y-coordinate.
   * @param r         Radius in pixels.
   * @param ringColor Color for the circle outline.
   * @param fillColor Color for the filled interior.
   * @param filled    If true, fills the interior of the circle.
   */
  public final void drawCircle(int cx, int cy, int r, int ringColor, int fillColor, boolean filled)
  {
    int left = 0;
    // Values are 14-bit fixed point (16384 = 1.0, 8192 = 0.5). The ring spans radii r - 0.5 to r +
    // 0.5, and each row's span is rounded to the nearest pixel. innerFixed and outerFixed hold r
    // squared in fixed point, so r must stay below about 362, or r * r * 16384 no longer fits an
    // int.
    int rInner2 = (r << 14) - 8192;
    int rOuter2 = (r << 14) + 8192;
    int innerFixed = (int)((long)rInner2 * rInner2 >> 14);
    int outerFixed = (int)((long)rOuter2 * rOuter2 >> 14);
    // Only one octant is computed: y runs down from r until it drops below the inner span's start.
    // Each span is mirrored into the other seven octants below.
    for (int y = r; y >= left; y--)
    {
      int yFixed = (int)((long)(y << 14) * (y << 14) >> 14);
      if (yFixed <= innerFixed) {
        // For r = 10 and y = 10, the inner radius 9.5 is below y, so left is 0. The outer span is
        // sqrt(10.5^2 - 10^2) = sqrt(10.25) ≈ 3.2, which rounds to 3, so that row gets pixels 0..2
        // on each side of centre.
        left = isqrt(innerFixed - yFixed) + 8192 >> 14;
      } else {
        left = 0;
      }
      int right;
      // If the outer span rounds below the inner one, left is pulled down so the span width right
      // - left is never negative. A zero width draws nothing.
      if ((right = isqrt(outerFixed - yFixed) + 8192 >> 14) < left) {
        left = right;
      }
      setColor(ringColor);
      fillRect(cx + left, cy + y, right - left, 1);
      // cx - right + 1 mirrors the span [left, right) to the other side of centre, so both halves
      // cover the same number of pixels.
      fillRect(cx - right + 1, cy + y, right - left, 1);
      fillRect(cx + left, cy - y, right - left, 1);
      fillRect(cx - right + 1, cy - y, right - left, 1);
      
      fillRect(cx + y, cy + left, 1, right - left);
      fillRect(cx + y, cy - right + 1, 1, right - left);
      fillRect(cx - y, cy + left, 1, right - left);
      fillRect(cx - y, cy - right + 1, 1, right - left);
      if (filled)
      {
        setColor(fillColor);
        if (left > 0)
        {
          fillRect(cx - left + 1, cy + y, (left << 1) - 1, 1);
          fillRect(cx - left + 1, cy - y, (left << 1) - 1, 1);
        }
        // The filled interior is drawn as a row span (width 2*left - 1) on rows ±y, plus a centred
        // box 2y + 1 wide and 2*left - 1 tall. Together over all y these cover the disc inside the
        // ring.
        fillRect(cx - y, cy - left + 1, (y << 1) + 1, (left << 1) - 1);
      }
    }
  }
  
  /**
   * Draws a 9-slice (nine-patch) image within a rectangle.
   * The corners are drawn unscaled, the edges and the center are tiled.
   *
   * @param image The source image to draw.
   * @param x The x-coordinate of the top-left corner.
   * @param y The y-coordinate of the top-left corner.
   * @param w The total width of the rectangle to fill.
   * @param h The total height of the rectangle to fill.
   * @param srcW The source image width.
   * @param srcH The source image height.
   * @param cornerX The width of each corner in the source image.
   * @param cornerY The height of each corner in the source image.
   */
  public final void drawNinePatch(Image image, int x, int y, int w, int h, int srcW, int srcH, int cornerX, int cornerY)
  {
    // With both corner sizes 0, the image is drawn once at its own size; w and h are ignored.
    if ((cornerX == 0) && (cornerY == 0))
    {
      root.drawImageAt(image, x, y);
      return;
    }
    // With no corner width, only the vertical middle strip is tiled (a three-slice). The cornerY
    // == 0 branch below does the same horizontally.
    if (cornerX == 0)
    {
      root.drawImageRegion(image, x, y, srcW, cornerY, x, y);
      int remaining = h - cornerY * 2;
      int tile = srcH - cornerY * 2;
      int n = 0;
      while (remaining > 0)
      {
        int part = remaining < tile ? remaining : tile;
        root.drawImageRegion(image, x, y + cornerY + n * tile, srcW, part, x, y + n * tile);
        
        remaining -= tile;
        n++;
      }
      root.drawImageRegion(image, x, y + h - cornerY, srcW, cornerY, x, y + h - srcH);
      return;
    }
    if (cornerY == 0)
    {
      root.drawImageRegion(image, x, y, cornerX, srcH, x, y);
      int remaining = w - cornerX * 2;
      int tile = srcW - cornerX * 2;
      int n = 0;
      while (remaining > 0)
      {
        int part = remaining < tile ? remaining : tile;
        root.drawImageRegion(image, x + cornerX + n * tile, y, part, srcH, x + n * tile, y);
        
        remaining -= tile;
        n++;
      }
      root.drawImageRegion(image, x + w - cornerX, y, cornerX, srcH, x + w - srcW, y);
      return;
    }
    // tileW and tileH must be positive: with srcW <= 2 * cornerX or srcH <= 2 * cornerY, the
    // tiling loops below never finish once the box is wider than its corners.
    int tileW = srcW - cornerX * 2;
    int tileH = srcH - cornerY * 2;
    // drawImageRegion clips to the destination cell and draws the whole image at the given origin,
    // so the origin chooses which source pixels show. Right and bottom corners use x + w - srcW
    // and y + h - srcH to line up the image's far edge with the box's far edge.
    root.drawImageRegion(image, x, y, cornerX, cornerY, x, y);
    root.drawImageRegion(image, x + w - cornerX, y, cornerX, cornerY, x + w - srcW, y);
    root.drawImageRegion(image, x, y + h - cornerY, cornerX, cornerY, x, y + h - srcH);
    root.drawImageRegion(image, x + w - cornerX, y + h - cornerY, cornerX, cornerY, x + w - srcW, y + h - srcH);
    int tx = x + cornerX;
    for (int rest = w - cornerX * 2; rest > 0; rest -= tileW)
    {
      int step = rest < tileW ? rest : tileW;
      // Edge tiles are drawn with the image origin at tx - cornerX, so source columns cornerX..
      // appear at tx. With srcW 30, cornerX 10 and w 50, the tiles land at x+10, x+20 and x+30,
      // each showing source columns 10..19. The right corner at x+40 shows columns 20..29. The
      // last tile is cut to the remaining width.
      root.drawImageRegion(image, tx, y, step, cornerY, tx - cornerX, y);
      root.drawImageRegion(image, tx, y + h - cornerY, step, cornerY, tx - cornerX, y + h - srcH);
      
      tx += tileW;
    }
    int ty = y + cornerY;
    for (int rest = h - cornerY * 2; rest > 0; rest -= tileH)
    {
      int step = rest < tileH ? rest : tileH;
      root.drawImageRegion(image, x, ty, cornerX, step, x, ty - cornerY);
      root.drawImageRegion(image, x + w - cornerX, ty, cornerX, step, x + w - srcW, ty - cornerY);
      
      ty += tileH;
    }
    int cy = y + cornerY;
    for (int restY = h - cornerY * 2; restY > 0; restY -= tileH)
    {
      int cx = x + cornerX;
      for (int restX = w - cornerX * 2; restX > 0; restX -= tileW)
      {
        int partW = restX < tileW ? restX : tileW;
        int partH = restY < tileH ? restY : tileH;
        root.drawImageRegion(image, cx, cy, partW, partH, cx - cornerX, cy - cornerY);
        
        cx += tileW;
      }
      cy += tileH;
    }
  }
  
  private void drawLineIf(boolean draw, String text, int start, int length, int x, int y, int anchor)
  {
    if (y >= clipBottom) {
      clipBottom = Integer.MAX_VALUE;
    }
    if (draw) {
      drawTextAligned(text, start, length, x, y, anchor);
    }
  }
  
  /**
   * Word-wraps text within a bounding box, drawing lines if draw=true.
   * Supports scrolling (via scrollYOffset), right-alignment of the second half of
   * "A}B" formatted strings, and '\\' as a line break (repeated '\\' add paragraphGap each).
   *
   * @param draw If true, draws the text. If false, only measures it.
   * @param text The string to wrap. The '}' character triggers a right-aligned second segment.
   * @param x The x-coordinate of the text box.
   * @param y The y-coordinate of the text box top edge.
   * @param width The maximum line width in pixels.
   * @param height The vertical bound of the text box.
   * @param scrollYOffset The scroll offset in pixels.
   * @param indent Not used.
   * @param paragraphGap Extra vertical spacing added for each additional '\\'.
   * @param spacing Not used.
   * @param style The anchor used for left-aligned lines.
   * @param startOffset The character offset into the string. -1 for measure-only mode.
   * @return When startOffset < 0: total height required. Otherwise: the offset where drawing stopped, or -1 at the end of the text.
   */
  public final int wrapText(boolean draw, String text, int x, int y, int width, int height, int scrollYOffset, int indent, int paragraphGap, int spacing, int style, int startOffset)
  {
    wrapBreaks = 0;
    lineCount = 0;
    int lastBreak = startOffset < 0 ? 0 : startOffset;
    int lineStart = startOffset < 0 ? 0 : startOffset;
    int lineY = y - scrollYOffset;
    clipBottom += lineY;
    int fits = 0;
    int firstLine = 1;
    int rightAligned = 0;
    int length = 0;
    if (text != null) {
      length = text.length();
    }
    lineHeight = font.height;
    int rowHeight = lineHeight;
    if ((text != null) && (length != 0) && (height > 0))
    {
      // Clips to the box rows across the full 240-pixel width. Every exit path resets the clip to
      // the full screen, not to any clip the caller had.
      setClip(0, y, 240, height);
      
      // pos runs one past the last character, and that extra position is treated as a space so the
      // final line is flushed like any other.
      for (int pos = startOffset < 0 ? 0 : startOffset; pos <= length; pos++)
      {
        char ch;
        if (pos == length) {
          ch = ' ';  // Sentinel space at end.
        } else {
          ch = text.charAt(pos);
        }
        if ((ch == ' ') || (ch == '\\') || (ch == '}'))
        {
          int segWidth = measureText(text, lineStart, pos - lineStart);
          if ((segWidth <= width) && (pos != length) && (ch != '\\') && (ch != '}'))
          {
            fits = 1;
          }
          else
          {
            int drawStart = lineStart;
            int newline = 0;
            int split = 0;
            int count;
            // This is the overflow case: the segment is too wide, or a plain space was reached
            // after the line was already full. A forced break whose segment still fits goes to the
            // else branch and ends the line exactly at pos.
            if (((pos != length) && (ch != '\\') && (ch != '}')) || (segWidth > width))
            {
              // pos is stepped back so that the loop increment revisits the same break character,
              // now measured from the new line start. lastBreak below is also set to this earlier
              // position.
              pos--;
              // fits == 0 means no earlier space on this line kept it within width, so the word
              // itself must be cut. The cut goes at the widest prefix that fits, moved back to
              // just after the last non-alphanumeric character if there is one. wrapBreaks counts
              // these hard cuts.
              if (fits == 0)
              {
                int end;
                for (end = pos; measureText(text, lineStart, end - lineStart) > width; end--) {}
                // Break after the last character that is not a letter or digit.
                for (int k = end - 1; k > lineStart; k--) {
                  if ((((text.charAt(k) < '0') || (text.charAt(k) > '9'))) && (((text.charAt(k) < 'A') || (text.charAt(k) > 'Z'))) && (((text.charAt(k) < 'a') || (text.charAt(k) > 'z'))))
                  {
                    end = k + 1;
                    break;
                  }
                }
                count = end - lineStart;
                lineStart = end;
                wrapBreaks += 1;
              }
              else
              {
                // Soft wrap: the line ends at the last space that still fitted, and that space is
                // skipped by starting the next line one character after it.
                count = lastBreak - lineStart;
                lineStart = lastBreak + 1;
              }
            }
            else
            {
              count = pos - lineStart;
              lineStart = pos + 1;
              if (ch == '\\') {
                newline = 1;
              }
              if (ch == '}') {
                split = 1;
              }
            }
            if (count > 0)
            {
              if (rightAligned != 0)
              {
                // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the line ends at the box's right
                // edge. Anchor 20 (LEFT | TOP) and 17 (HCENTER | TOP) are handled the same way by
                // drawTextAligned.
                drawLineIf(draw, text, drawStart, count, x + width - 1, lineY, 24);
              }
              else
              {
                drawLineIf(draw, text, drawStart, count, x, lineY, style);
              }
              if (rightAligned == 0) {
                measureText(text, drawStart, count);
              }
              measureText(text, drawStart + count - 1, 1);
            }
            lineCount += 1;
            
            // After a '}', the text up to the next '\\' (or the end) is tried on the same line,
            // right-aligned at x + width - 1. It stays there only if left width + right width + 3
            // < width; 3 is the minimum gap, the same one drawFittedText adds. Otherwise pos is
            // restored, and the right part starts the next line with rightAligned set.
            if (split != 0)
            {
              int savedPos = pos;
              for (; (pos < length) && (text.charAt(pos) != '\\'); pos++) {}
              int rightWidth;
              if ((rightWidth = measureText(text, lineStart, pos - lineStart)) + segWidth + 3 < width)
              {
                drawLineIf(draw, text, lineStart, pos - lineStart, x + width - 1, lineY, 24);
                
                split = 0;
                if (pos < length) {
                  newline = 1;
                }
                lineStart = pos + 1;
              }
              else
              {
                pos = savedPos;
              }
            }
            lineY += rowHeight;
            rightAligned = split;
            firstLine = 0;
            // A run of '\\' characters gives one line break plus paragraphGap pixels for each
            // extra '\\'. With "a\\\\\\b" and paragraphGap 4, "b" lands 2 * 4 pixels lower than
            // after a single '\\'.
            if (newline != 0)
            {
              while ((pos + 1 < length) && (text.charAt(pos + 1) == '\\'))
              {
                pos++;
                lineStart++;
                lineY += paragraphGap;
              }
              firstLine = 1;
            }
            // Paging stop, used only when startOffset >= 0. It triggers at the end of the text,
            // when the next line would start at or below the box bottom, or when wholeLinesOnly is
            // set and the next line would not fully fit. Measuring (startOffset < 0) never stops
            // early and draws every line when draw is true.
            if ((startOffset >= 0) && ((pos == length) || (lineY >= y + height) || ((lineY + lineHeight > y + height) && (wholeLinesOnly))))
            {
              resetClip();
              wholeLinesOnly = false;
              // If the line just drawn reaches past the box bottom, it was clipped, so its own
              // start offset is returned to show it again on the next page. -1 means the text is
              // finished. Otherwise the next page starts at lineStart.
              if (lineY > y + height) {
                return drawStart;
              }
              if (pos == length) {
                return -1;
              }
              return lineStart;
            }
            fits = 0;
          }
          lastBreak = pos;
        }
      }
      resetClip();
      wholeLinesOnly = false;
      // The measured height is independent of scrolling: three lines of a 12-pixel font with no
      // '\\' give 36.
      return lineY - y + scrollYOffset;
    }
    // This is the no-layout path: null text, empty text, or height <= 0. For non-empty text,
    // measuring returns 0 and paging returns startOffset unchanged; for null or empty text,
    // measuring returns one row height and paging returns -1. wholeLinesOnly is cleared on every exit
    // from this method.
    wholeLinesOnly = false;
    if ((text != null) && (length != 0))
    {
      if (startOffset < 0) {
        return 0;
      }
      return startOffset;
    }
    if (startOffset < 0) {
      return rowHeight;
    }
    return -1;
  }
  
  /**
   * Draws text with automatic ellipsis truncation.
   * If the text fits within the specified width, it's drawn directly.
   * Otherwise, the text is truncated (measures until it exceeds (width - ellipsis_width))
   * and "..." is appended. Text is always drawn left-anchored.
   *
   * @param text  The string to draw.
   * @param x     The x-coordinate.
   * @param y     The y-coordinate.
   * @param width The maximum allowed width in pixels.
   * @param style Not used.
   */
  public final void drawFittedText(String text, int x, int y, int width, int style)
  {
    int length = 0;
    if (text != null) {
      length = text.length();
    }
    int textW = textWidth(text);
    int split;
    for (split = 0; (split < length) && (text.charAt(split) != '}'); split++) {}
    // A '}' string is measured the way wrapText lays it out: left part plus right part plus the
    // 3-pixel gap.
    if (split != length) {
      textW = measureText(text, 0, split) + measureText(text, split + 1, length - split - 1) + 3;
    }
    if (textW < width)
    {
      // Fitting text is drawn through wrapText in a one-line box with a negative offset, so it is
      // never paged.
      wrapText(true, text, x, y, width, font.height, 0, 0, 0, 0, 20, -1);
      return;
    }
    int dotsWidth = textWidth("...");
    int count;
    // Finds the longest prefix that leaves room for "...". If not even one character fits, nothing
    // is drawn.
    for (count = 0; measurePrefix(text, 0, count) < width - dotsWidth; count++) {}
    count--;
    if (count > 0)
    {
      int prefixWidth = measurePrefix(text, 0, count);
      
      drawTextAligned(text, 0, count, x, y, 20);
      drawTextLine("...", x + prefixWidth, y, 20);
    }
  }
  
  /**
   * Draws a sub-region of an image to the canvas.
   * Sets a clip rect for the draw area, draws the whole image at (sx, sy),
   * then resets the clip.
   *
   * @param image The source image.
   * @param x     The left edge of the clip and draw area.
   * @param y     The top edge of the clip and draw area.
   * @param w     The width of the clip region.
   * @param h     The height of the clip region.
   * @param sx    The x-coordinate at which the whole image is drawn.
   * @param sy    The y-coordinate at which the whole image is drawn.
   */
  public final void drawImageRegion(Image image, int x, int y, int w, int h, int sx, int sy)
  {
    // Anything entirely outside the 240 x 320 screen is skipped.
    if ((x < 240) && (y < 320) && (x + w > 0) && (y + h > 0))
    {
      // The clip is reset to the full screen afterwards, not to what the caller had set.
      root.setClip(x, y, w, h);
      graphics.drawImage(image, sx, sy, 20);
      root.resetClip();
    }
  }
  
  /**
   * Draws an image at the specified position.
   * Culls off-screen images (screen is 240x320).
   *
   * @param image The source image.
   * @param x     The left edge.
   * @param y     The top edge.
   */
  public final void drawImageAt(Image image, int x, int y)
  {
    int w = image.getWidth();
    int h = image.getHeight();
    if ((x < 240) && (y < 320) && (x + w > 0) && (y + h > 0)) {
      graphics.drawImage(image, x, y, 20);
    }
  }
  
  /**
   * Draws the soft-key graphics at the bottom corners of the screen.
   * Lazy-loads the sprite if needed. The sprite holds four frames side by side;
   * leftKey and rightKey select the frame for each corner (-1 = hidden).
   *
   * @param color    Not used.
   * @param leftKey  Frame for the left corner (-1 = hidden).
   * @param rightKey Frame for the right corner (-1 = hidden).
   * @param count    Not used.
   */
  public final void drawSoftKeys(int color, int leftKey, int rightKey, int count) {
    if (softKeysEnabled)
    {
      if (menuCache.softKeyImage == null)
      {
        try
        {
          menuCache.softKeyImage = ImageLoader.loadImage("/menu_sb.png");
        }
        catch (Exception e) {}
        if (menuCache.softKeyImage == null) {
          try
          {
            // If the PNG cannot be loaded, the same name with ".jpg" in place of ".png" is tried.
            // The other lazy loads in this class follow the same pattern.
            menuCache.softKeyImage = ImageLoader.loadImage(new StringBuffer().append("/menu_sb.png".substring(0, "/menu_sb.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      setColor(16777215);
      // The soft-key sprite holds four frames side by side. Frame n is shown by shifting the image
      // left by n frame widths. The keys sit one pixel above the bottom edge.
      int frameWidth = menuCache.softKeyImage.getWidth() / 4;
      int frameHeight = menuCache.softKeyImage.getHeight();
      int rightX = 240 - frameWidth;
      int top = 320 - frameHeight - 1;
      if (leftKey >= 0) {
        root.drawImageRegion(menuCache.softKeyImage, 0, top, frameWidth, frameHeight, 0 - frameWidth * leftKey, top - frameHeight * 0);
      }
      if (rightKey >= 0) {
        root.drawImageRegion(menuCache.softKeyImage, rightX, top, frameWidth, frameHeight, rightX - frameWidth * rightKey, top - frameHeight * 0);
      }
    }
  }
  
  /**
   * Clears the screen and redraws the menu background.
   * Resets the cursor position to origin, then draws the full menu (background gradient + frame).
   */
  public final void clearScreen()
  {
    setColor(16777215);
    fillRect(0, 0, 240, 320);
    cursorX = 0;
    cursorY = 0;
    drawMenu();
  }
  
  /**
   * Draws an item's display text with optional scrolling animation.
   * After 1250 ms the text scrolls up by one line over 500 ms, then the next page is shown.
   *
   * @param item The item whose text should be displayed.
   * @param x    The x-coordinate.
   * @param y    The y-coordinate.
   * @param w    The text box width.
   * @param style The text style.
   */
  public final void drawItemName(Item item, int x, int y, int w, int style)
  {
    long now;
    long elapsed = (now = System.currentTimeMillis()) - item.scrollStart;
    int h = font.height;
    int offset = 0;
    // Item text paging: for 1250 ms from scrollStart the page stands still. Over the next 500 ms
    // it scrolls up by one line height, then the next page takes its place and the cycle restarts.
    // With h 16, 250 ms into the scroll, the offset is 8 pixels.
    if (item.scrollStart == 0L) {
      item.scrollStart = now;
    } else if (elapsed > 1250L) {
      long scrollTime = elapsed - 1250L;
      // A negative nextOffset means the last page was shown. After the scroll period the text
      // restarts at offset 0, with no scrolling animation.
      if (item.nextOffset < 0)
      {
        if (scrollTime > 500L)
        {
          item.scrollOffset = 0;
          item.scrollStart = now;
        }
      }
      else if (scrollTime >= 500L)
      {
        item.scrollOffset = item.nextOffset;
        item.scrollStart = now;
      }
      else
      {
        offset = (int)(scrollTime * h / 500L);
      }
    }
    if ((item.leftArrow != 0) || (item.rightArrow != 0)) {
      // 18 pixels are kept free for the selection arrows.
      w -= 18;
    }
    if (item.text != null) {
      // The box is one line tall, so each page is a single line. wrapText's return value is the
      // next page start.
      item.nextOffset = wrapText(true, item.text, x, y, w, h, offset, 0, 0, 0, style, item.scrollOffset);
    }
  }
  
  /**
   * Draws the left and right selection arrows of an item as small triangles.
   * Only drawn if an arrow is present and bit 0x400000 is NOT set in the item flags.
   * An active arrow is white, an inactive one grey.
   *
   * @param item The item whose arrows to draw.
   * @param height The header height used to center the arrows in full-width layout.
   */
  private void drawItemArrows(Item item, int height) {
    if (((item.flags & 0x400000) == 0) && ((item.leftArrow != 0) || (item.rightArrow != 0)))
    {
      int centerY;
      int leftX;
      int rightX;
      if ((item.flags & 0x2000) == 0)
      {
        centerY = 25;
        leftX = 44;
        rightX = 196;
      }
      else
      {
        // In the full-width header, the arrows are centred in the bar: a height of 18 gives
        // centerY 6.
        centerY = (height - 4 >> 1) - 1;
        leftX = 3;
        rightX = 237;
      }
      // Each arrow is four columns of 7, 5, 3 and 1 pixels, centred on centerY. The left one has
      // its tip at leftX; the right one has its tip at rightX - 1. White (0xFFFFFF) marks an
      // active side and grey (0x808080) an inactive one.
      for (int i = 0; i < 4; i++)
      {
        if (item.leftArrow != 0) {
          setColor(16777215);
        } else {
          setColor(8421504);
        }
        fillRect(leftX + 4 - 1 - i, centerY - (3 - i), 1, (4 - i << 1) - 1);
        if (item.rightArrow != 0) {
          setColor(16777215);
        } else {
          setColor(8421504);
        }
        fillRect(rightX - 4 + i, centerY - (3 - i), 1, (4 - i << 1) - 1);
      }
    }
  }
  
  /**
   * Draws the item list header area.
   * If bit 0x4000 is set, the item's text is drawn with its arrows:
   * centered near the top when bit 0x2000 is not set,
   * or on a full-width header bar with a bottom line when bit 0x2000 is set.
   *
   * @param item  The item whose text to display.
   * @param flags The header layout flags.
   * @return The height reserved for the header.
   */
  public final int drawItemHeader(Item item, int flags)
  {
    if ((flags & 0x2000) == 0)
    {
      if ((flags & 0x4000) != 0)
      {
        root.bodyFont.setColors(13816495, 36089);
        drawItemName(item, 120, 18, 150, 17);
        drawItemArrows(item, root.bodyFont.height + 2);
      }
      // The compact header always reserves 16 pixels, whether or not text is drawn.
      return 16;
    }
    if ((flags & 0x4000) != 0)
    {
      setColor(13816495);
      // The bar is two pixels shorter than the reserved height, leaving room for the 2-pixel line
      // beneath it.
      fillRect(0, 0, 240, root.bodyFont.height + 2 - 2);
      root.bodyFont.setColors(13816495, 36089);
      drawItemName(item, 120, 0, 236, 17);
      drawItemArrows(item, root.bodyFont.height + 2);
      setColor(9210996);
      fillRect(0, root.bodyFont.height + 2 - 2, 240, 2);
    }
    return root.bodyFont.height + 2;
  }
  
  /**
   * Draws scroll arrows (up and/or down) for a list.
   * Arrows only appear if there are hidden items above or below the visible region.
   * Lazy-loads the arrow sprite on first use. The arrows blink once per second.
   *
   * @param totalItems   The total number of items in the list.
   * @param startIndex   The first visible item index.
   * @param visibleCount The number of visible items.
   * @param x            The x-coordinate of the arrows' center.
   * @param y            The top of the list area.
   * @param height       The height of the list area.
   */
  public final void drawScrollArrows(int totalItems, int startIndex, int visibleCount, int x, int y, int height)
  {
    if (visibleCount < totalItems)
    {
      if (menuCache.arrowsImage == null)
      {
        try
        {
          menuCache.arrowsImage = ImageLoader.loadImage("/menu_arrows.png");
        }
        catch (Exception e) {}
        if (menuCache.arrowsImage == null) {
          try
          {
            menuCache.arrowsImage = ImageLoader.loadImage(new StringBuffer().append("/menu_arrows.png".substring(0, "/menu_arrows.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      // The blink phase switches every 500 ms. Masking the clock to 31 bits keeps the modulo
      // non-negative.
      int blink = (System.currentTimeMillis() & 0x7FFFFFFFL) % 1000L < 500L ? 1 : 0;
      // The arrow sprite is a 2 x 2 grid: the up arrow in column 0 and the down arrow in column 1,
      // with one row per blink phase.
      int arrowHeight = menuCache.arrowsImage.getHeight() / 2;
      int arrowWidth = menuCache.arrowsImage.getWidth() / 2;
      int top;
      if ((top = y - arrowHeight) < 0) {
        top = 0;
      }
      if (startIndex != 0)
      {
        int upBottom = top + arrowHeight;
        int upX = x - (arrowWidth >> 1);
        int upY = upBottom - arrowHeight;
        root.drawImageRegion(menuCache.arrowsImage, upX, upY, arrowWidth, arrowHeight, upX, upY - arrowHeight * blink);
      }
      int bottom;
      // The down arrow is kept on screen even when the list reaches the bottom edge.
      if ((bottom = y + height) + arrowHeight >= 320) {
        bottom = 320 - arrowHeight;
      }
      if (startIndex + visibleCount < totalItems)
      {
        int downY = bottom;
        int downX = x - (arrowWidth >> 1);
        root.drawImageRegion(menuCache.arrowsImage, downX, downY, arrowWidth, arrowHeight, downX - arrowWidth, downY - arrowHeight * blink);
      }
    }
  }
  
  /**
   * Fixed-point integer square root using a bit-shift loop.
   * Used by drawCircle.
   *
   * @param val The fixed-point value to compute the square root of.
   * @return The fixed-point square root.
   */
  private static int isqrt(int val)
  {
    int result = 0;
    int bit = 4194304;
    int square = 1073741824;
    int steps = 9;
    do
    {
      int trial;
      if ((trial = (result << steps) + square) <= val)
      {
        val -= trial;
        result += bit;
      }
      bit >>= 1;square >>= 2;
    } while (--steps != 0);
    int fracSteps = 7;
    do
    {
      int trial;
      if ((trial = (result >> 7 - fracSteps) + square) <= val)
      {
        val -= trial;
        result += bit;
      }
      bit >>= 1;square >>= 2;
    } while (--fracSteps != 0);
    return result + 64;
  }
  
  /**
   * Computes a CRC-32 checksum using the standard polynomial (0xEDB88320) with table-driven method.
   * Initializes the CRC table on first call. Processes 16 bytes per iteration for throughput.
   *
   * @param data  The byte buffer to checksum.
   * @param end   The end index (exclusive).
   * @param start The start index (inclusive).
   * @return The CRC-32 checksum value.
   */
  public final int crc32(byte[] data, int end, int start)
  {
    if (!crcReady)
    {
      for (int i = 0; i < 256; i++)
      {
        int entry = i;
        for (int bit = 0; bit < 8; bit++)
        {
          if ((entry & 0x1) != 0) {
            // entry >> 1 & 0x7FFFFFFF is an unsigned shift: it keeps the sign bit from smearing into
            // the table entries.
            entry = 0xEDB88320 ^ (entry >> 1 & 0x7FFFFFFF);
          } else {
            entry = entry >> 1 & 0x7FFFFFFF;
          }
        }
        crcTable[i] = entry;
      }
      crcReady = true;
    }
    // Standard CRC-32: start at all ones and invert at the end. The ASCII bytes "123456789" give
    // 0xCBF43926, returned as a signed int. An empty range (end == start) returns 0.
    int crc = -1;
    int count = end - start;
    int blocks = count >> 4;
    int remainder = count - (blocks << 4);
    // The leftover count % 16 bytes are taken first and then the 16-byte blocks. start only ever
    // advances, so every byte from start to end - 1 is processed in order, and the result equals a
    // plain byte loop.
    for (int n = remainder - 1; n >= 0; n--) {
      crc = crcTable[((crc ^ data[(start++)]) & 0xFF)] ^ (crc >> 8 & 0xFFFFFF);
    }
    for (int n = blocks - 1; n >= 0; n--)
    {
      int c1 = crcTable[((crc ^ data[(start++)]) & 0xFF)] ^ (crc >> 8 & 0xFFFFFF);
      int c2 = crcTable[((c1 ^ data[(start++)]) & 0xFF)] ^ (c1 >> 8 & 0xFFFFFF);
      int c3 = crcTable[((c2 ^ data[(start++)]) & 0xFF)] ^ (c2 >> 8 & 0xFFFFFF);
      int c4 = crcTable[((c3 ^ data[(start++)]) & 0xFF)] ^ (c3 >> 8 & 0xFFFFFF);
      int c5 = crcTable[((c4 ^ data[(start++)]) & 0xFF)] ^ (c4 >> 8 & 0xFFFFFF);
      int c6 = crcTable[((c5 ^ data[(start++)]) & 0xFF)] ^ (c5 >> 8 & 0xFFFFFF);
      int c7 = crcTable[((c6 ^ data[(start++)]) & 0xFF)] ^ (c6 >> 8 & 0xFFFFFF);
      int c8 = crcTable[((c7 ^ data[(start++)]) & 0xFF)] ^ (c7 >> 8 & 0xFFFFFF);
      int c9 = crcTable[((c8 ^ data[(start++)]) & 0xFF)] ^ (c8 >> 8 & 0xFFFFFF);
      int c10 = crcTable[((c9 ^ data[(start++)]) & 0xFF)] ^ (c9 >> 8 & 0xFFFFFF);
      int c11 = crcTable[((c10 ^ data[(start++)]) & 0xFF)] ^ (c10 >> 8 & 0xFFFFFF);
      int c12 = crcTable[((c11 ^ data[(start++)]) & 0xFF)] ^ (c11 >> 8 & 0xFFFFFF);
      int c13 = crcTable[((c12 ^ data[(start++)]) & 0xFF)] ^ (c12 >> 8 & 0xFFFFFF);
      int c14 = crcTable[((c13 ^ data[(start++)]) & 0xFF)] ^ (c13 >> 8 & 0xFFFFFF);
      int c15 = crcTable[((c14 ^ data[(start++)]) & 0xFF)] ^ (c14 >> 8 & 0xFFFFFF);
      crc = crcTable[((c15 ^ data[(start++)]) & 0xFF)] ^ (c15 >> 8 & 0xFFFFFF);
    }
    return ~crc;
  }
  
  /**
   * read the entire resource as bytes array.
   *
   * @param resourceName resource path
   * @param size         bytes added to the skipped length to size the buffer
   * @return byte[] if success; null otherwise.
   */
  public final byte[] readResourceBytes(String resourceName, int size)
  {
    DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resourceName));
    int skipped;
    do
    {
      skipped = 0;
      try
      {
        // The length is found by reading through a first stream (skipping may run past the end
        // of a file). A second stream then reads that many bytes.
        while (input.read() >= 0) skipped++;
        size += skipped;
      }
      catch (Exception e) {}
      try
      {
        input.close();
      }
      catch (Exception e) {}
    } while (skipped > 0);
    DataInputStream data = new DataInputStream(getClass().getResourceAsStream(resourceName));
    // The buffer length is the skipped count plus size. readFully must fill it completely, so any
    // shortfall gives null and a resourceLength of 0.
    byte[] buffer = new byte[size];
    try
    {
      data.readFully(buffer);
    }
    catch (Exception e)
    {
      buffer = null;
    }
    try
    {
      data.close();
    }
    catch (Exception e) {}
    root.resourceLength = (buffer == null ? 0 : buffer.length);
    return buffer;
  }
  
  /**
   * checks if a resource file exists in the jar.
   *
   * @param resourceName resource path
   * @return true if exists; false otherwise.
   */
  public final boolean resourceExists(String resourceName)
  {
    boolean exists = false;
    InputStream in;
    if ((in = getClass().getResourceAsStream(resourceName)) != null)
    {
      exists = true;
      try
      {
        in.close();
      }
      catch (Exception e) {}
    }
    return exists;
  }
  
  /**
   * checks if an image resource (PNG or JPG variant) exists in the jar.
   *
   * @param name resource path
   * @return true if exists; false otherwise.
   */
  public static boolean imageExists(String name)
  {
    if (ImageLoader.exists(name)) {
      return true;
    }
    String altName = name;
    try
    {
      // Names shorter than four characters make substring throw. The original name is then checked
      // a second time.
      altName = altName.substring(0, altName.length() - 4) + ".jpg";
    }
    catch (Exception e) {}
    if ((altName != null) && (ImageLoader.exists(altName))) {
      return true;
    }
    return false;
  }
  
  /**
   * applies the queued screen transition if needed.
   * Dismisses the current screen, activates the pending screen.
   *
   * @param restartTimer whether to restart the frame timer after the switch
   * @return true if a transition was performed; false otherwise.
   */
  final boolean switchScreen(boolean restartTimer)
  {
    boolean transition = false;
    // This is a loop because a screen's enter() may queue yet another screen. Each queued screen
    // is entered in turn, and the frame timer restarts only once the chain settles.
    while (nextScreen != null)
    {
      if (currentScreen != nextScreen)
      {
        keyLockFrames = 2;
        transition = true;
        if (currentScreen != null) {
          // leave codes used in this class: 0 when pausing, 1 when switching screens, 2 on
          // destroy. enter uses 0 when resuming and 1 when switching.
          currentScreen.leave(1);
        }
        currentScreen = nextScreen;
        nextScreen = null;
        currentScreen.enter(1);
        if ((nextScreen == null) && (restartTimer))
        {
          resetTimer();
          frameStart = System.currentTimeMillis();
          scheduleFrame(0L, true);
        }
      }
      else
      {
        // Queuing the screen that is already current just clears the request.
        nextScreen = null;
      }
    }
    return transition;
  }
  
  /**
   * pauses the game: stops sound and deactivates the current screen.
   */
  public final void pauseGame()
  {
    synchronized (this)
    {
      // Pausing twice is harmless: the second call finds paused set and does nothing.
      if (!paused)
      {
        paused = true;
        root.soundPlayer.stop();
        resetTimer();
        if (currentScreen != null) {
          currentScreen.leave(0);
        }
        // stop is issued again after leave(0), so the player ends up stopped after whatever the
        // screen did while leaving.
        root.soundPlayer.stop();
      }
    }
  }
  
  /**
   * resumes the game and reactivates the current screen.
   * Triggers a frame render and applies any pending screen transition.
   */
  public final void resumeGame()
  {
    // The first call only marks the game as started, without entering any screen. Later calls
    // resume only if the game is paused.
    if (started) {
      synchronized (this)
      {
        if (paused)
        {
          paused = false;
          if (currentScreen != null) {
            currentScreen.enter(0);
          }
          scheduleFrame(5L, true);
          switchScreen(true);
        }
      }
    }
    started = true;
    root.keyLockFrames = 4;
  }
  
  /**
   * checks if the exit flag has been set, and if so halts processing.
   * Destroys the app and notifies the system.
   *
   * @return true if the app is exiting; false otherwise.
   */
  final boolean checkExit()
  {
    if (root.exitRequested)
    {
      // exitCalled makes destroyApp and notifyDestroyed run only once. Later calls still return
      // true, so callers keep halting.
      if (!exitCalled)
      {
        exitCalled = true;
        destroyApp(true);
        notifyDestroyed();
      }
      return true;
    }
    return false;
  }
  
  /**
   * sets the drawing color.
   */
  final void setColor(int color)
  {
    // Unlike setClip, there is no null check here, so graphics must already be set.
    graphics.setColor(color);
  }
  
  /**
   * sets the clipping rectangle.
   */
  final void setClip(int x, int y, int w, int h)
  {
    if (graphics != null) {
      graphics.setClip(x, y, w, h);
    }
  }
  
  private void resetClip()
  {
    if (graphics != null) {
      graphics.setClip(0, 0, 240, 320);
    }
  }
  
  final void fillRect(int x, int y, int w, int h)
  {
    graphics.fillRect(x, y, w, h);
  }
  
  private int measureText(String text, int start, int length)
  {
    return font.stringWidth(text, start, length);
  }
  
  final int textWidth(String text)
  {
    return font.stringWidth(text, 0, text.length());
  }
  
  private int measurePrefix(String str, int offset, int length)
  {
    // offset is ignored: the width is always measured from index 0.
    return font.stringWidth(str, 0, length);
  }
  
  private void drawTextAligned(String str, int offset, int length, int x, int y, int anchor)
  {
    // Anchor 20 draws at x. 17 centres on x. Any other anchor ends the text at x.
    if (anchor != 20)
    {
      int w = font.stringWidth(str, offset, length);
      if (anchor == 17)
      {
        w >>= 1;
      }
      x -= w;
    }
    font.drawString(str, offset, length, x, y);
  }
  
  final void drawTextLine(String str, int x, int y, int anchor)
  {
    drawTextAligned(str, 0, str.length(), x, y, anchor);
  }
  
  /**
   * Reads an unsigned byte (0-255) from the stream. Returns 0 on I/O error.
   *
   * @return The unsigned byte value.
   */
  private static int readUByte(DataInputStream stream)
  {
    if (stream != null) {
      try
      {
        return stream.readUnsignedByte();
      }
      catch (Exception e)
      {
        return 0;
      }
    }
    return 0;
  }
  
  /**
   * Reads a signed byte from the stream. Returns 0 on I/O error.
   *
   * @return The byte value.
   */
  private static byte readByte(DataInputStream stream)
  {
    if (stream != null) {
      try
      {
        return stream.readByte();
      }
      catch (Exception e)
      {
        return 0;
      }
    }
    return 0;
  }
  
  /**
   * Reads a 16-bit signed short from the stream. Returns 0 on I/O error.
   *
   * @return The short value.
   */
  private static short readShort(DataInputStream stream)
  {
    if (stream != null) {
      try
      {
        return stream.readShort();
      }
      catch (Exception e)
      {
        return 0;
      }
    }
    return 0;
  }
  
  /**
   * Reads a 32-bit signed int from the stream. Returns 0 on I/O error.
   *
   * @return The int value.
   */
  private static int readInt(DataInputStream stream)
  {
    if (stream != null) {
      try
      {
        return stream.readInt();
      }
      catch (Exception e)
      {
        return 0;
      }
    }
    return 0;
  }
  
  /**
   * Reads a boolean from the stream. Returns false on I/O error.
   *
   * @return The boolean value.
   */
  private static boolean readBool(DataInputStream stream)
  {
    if (stream != null) {
      try
      {
        return stream.readBoolean();
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return false;
  }
  
  /**
   * Applies any pending transition, then queues the given screen.
   *
   * @param screen The screen to activate.
   */
  public final void setNextScreen(Screen screen)
  {
    // A screen that was already queued is switched to first, without a timer restart, so it still
    // gets its enter and leave calls before this one replaces it.
    switchScreen(false);
    nextScreen = screen;
  }
  
  public final void requestRedraw()
  {
    scheduleFrame(0L, true);
  }
  
  /**
   * Flags the application for exit and schedules a frame so the exit is processed.
   */
  public final void requestExit()
  {
    // exitRequested also forces scheduleFrame's delay to 10 ms, so the exit is handled on the next
    // frame.
    exitRequested = true;
    scheduleFrame(0L, true);
  }
  
  /**
   * Releases menu-related images to free memory.
   */
  public final void releaseImages()
  {
    menuFrameImage = null;
    bulbsImage = null;
    overlayImage = null;
    popupFrameImage = null;
    tournamentChipsImage = null;
    ribbonImage = null;
    splashImage = null;
    tileImage = null;
    hintImage = null;
    titleImage = null;
    menuGlare = null;
    chipsImage = null;
    creditsImage = null;
    glareImage = null;
  }
  
  /**
   * Writes the options record ("options.sav") to RMS and, if requested,
   * the tournament record ("tournament.sav"). Both records start with the version byte 12.
   * A record is deleted again if the game controller asks for the saves to be erased.
   * Nothing is written until a state has been loaded.
   *
   * @param withTournament If non-zero, the tournament record is written too.
   * @return false if writing failed; true otherwise.
   */
  public final boolean saveState(int withTournament)
  {
    boolean saved = true;
    rewardsOpen = false;
    // Nothing is written until loadState has run. Saving earlier would replace stored records with
    // defaults. In that case the method returns true without touching RMS.
    if (stateLoaded)
    {
      saved = false;
      Board board = controller.board;
      CellTable tbl = board.cells;
      Channel channel = board.channels[0];
      int tableChips = 0;
      if (board.mode == 3)
      {
        tableChips = board.cells.cells[45].chips.value;
      }
      
      // Options record layout, which loadState must read in exactly this order: version byte 12,
      // rewardsLoaded, two selectedEntries ints, five option bytes, language, score, credits.
      ByteArrayOutputStream optionsBytes = new ByteArrayOutputStream();
      DataOutputStream optionsOut = new DataOutputStream(optionsBytes);
      try
      {
        optionsOut.writeByte(12);
      }
      catch (Exception e) {}
      
      try
      {
        optionsOut.writeBoolean(rewardsLoaded);
        for (int i = 0; i < 2; i++)
        {
          optionsOut.writeInt(selectedEntries[i]);
        }
        optionsOut.writeByte(controller.stateA);
        optionsOut.writeByte(controller.soundOn);
        optionsOut.writeByte(controller.countDisplay);
        optionsOut.writeByte(controller.suggestBestPlay);
        optionsOut.writeByte(controller.stateF);
        optionsOut.writeByte(language);
        // In board mode 3, the value of cell 45 is stored folded into the score. drawMenu shows
        // the same sum, and loadState puts the sum back into score alone.
        optionsOut.writeInt(board.score + tableChips);
        optionsOut.writeInt(credits);
        try
        {
          try
          {
            // The store is deleted and recreated so it holds a single record. In a fresh MIDP
            // record store, the first record id is 1, which is the id loadState reads.
            RecordStore.deleteRecordStore("options.sav");
          }
          catch (Exception e) {}
          RecordStore rs = RecordStore.openRecordStore("options.sav", true);
          byte[] record = optionsBytes.toByteArray();
          try
          {
            rs.addRecord(record, 0, record.length);
          }
          catch (Exception e) {}
          rs.closeRecordStore();
        }
        catch (Exception e) {}
        try
        {
          optionsOut.close();
        }
        catch (Exception e) {}
        if (controller.eraseSavesRequest == 1) {
          try {
            RecordStore.deleteRecordStore("options.sav");
          }
          catch (Exception e) {}
        }
        if (withTournament != 0)
        {
          ByteArrayOutputStream tournamentBytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(tournamentBytes);
          try
          {
            out.writeByte(12);
          }
          catch (Exception e) {}
          
          // Tournament record layout: version byte 12, then tournamentState. The detailed state
          // follows only when tournamentState is 1, and its field order must match loadState.
          out.writeByte(controller.tournamentState);
          if (controller.tournamentState == 1)
          {
            out.writeByte(board.tier);
            out.writeByte(board.step);
            out.writeByte(board.firstOpponent);
            out.writeByte(board.secondOpponent);
            out.writeInt(tbl.cells[board.firstOpponent].chips.value);
            out.writeInt(tbl.cells[board.secondOpponent].chips.value);
            out.writeInt(tbl.cells[45].chips.value);
            for (int i = 0; i < 6; i++)
            {
              out.writeByte(board.picked[i]);
            }
            out.writeByte(channel.state);
            out.writeByte(channel.busy);
            out.writeByte(channel.messageRow);
            out.writeByte(channel.active);
            out.writeByte(channel.joined);
            out.writeByte(channel.count);
            out.writeByte(channel.focusRow);
            out.writeByte(channel.messageSeat);
            out.writeByte(channel.focusSeat);
            out.writeByte(channel.replayRequest);
            out.writeByte(channel.dealerCell);
            out.writeByte(channel.currentSeat);
            out.writeByte(channel.currentHand);
            out.writeByte(channel.group);
            out.writeByte(channel.overlayOpen);
            out.writeInt(channel.messageId);
            out.writeInt(channel.timer);
            out.writeInt(channel.position);
            for (int j = 0; j < 3; j++)
            {
              out.writeInt(channel.lastBets[j]);
              out.writeInt(channel.targets[j]);
            }
            Note note = channel.dealerHand;
            for (int t = 0; t < 11; t++)
            {
              out.writeShort(note.cards[t]);
            }
            out.writeByte(note.finished);
            out.writeByte(note.fromSplit);
            out.writeByte(note.result);
            out.writeByte(note.cardCount);
            out.writeByte(note.flags);
            out.writeByte(note.result);
            out.writeByte(note.flags);
            out.writeInt(note.bet.value);
            // Both counts come before the lists they size: discardCount, size, runningCount, trueCount,
            // flags, then size cards, then discardCount discards.
            out.writeShort(channel.deck.discardCount);
            out.writeShort(channel.deck.size);
            out.writeShort(channel.deck.runningCount);
            out.writeShort(channel.deck.trueCount);
            out.writeByte(channel.deck.flags);
            for (int t = 0; t < channel.deck.size; t++)
            {
              out.writeShort(channel.deck.cards[t]);
            }
            for (int t = 0; t < channel.deck.discardCount; t++)
            {
              out.writeShort(channel.deck.discards[t]);
            }
            for (int i = 0; i < 3; i++)
            {
              Region reg = channel.regions[i];
              out.writeByte(reg.occupant);
              out.writeByte(reg.blocked);
              out.writeByte(reg.moving);
              out.writeByte(reg.handCount);
              out.writeByte(reg.highlight);
              out.writeByte(reg.handCount);
              out.writeByte(reg.occupant);
              for (int j = 0; j < 4; j++)
              {
                Note part = reg.notes[j];
                for (int k = 0; k < 11; k++)
                {
                  out.writeShort(part.cards[k]);
                }
                out.writeByte(part.finished);
                out.writeByte(part.fromSplit);
                out.writeByte(part.result);
                out.writeByte(part.cardCount);
                out.writeByte(part.flags);
                out.writeByte(part.result);
                out.writeByte(part.flags);
                out.writeInt(part.bet.value);
              }
              out.writeInt(reg.insurance.value);
            }
            // Remember which dialog was open so it can be restored on load.
            controller.pendingDialog = 0;
            controller.pendingValue = 0;
            if ((controller.betChooser.active != 0) && (controller.betChooser.isDone() == 0))
            {
              controller.pendingDialog = 1;
              controller.pendingValue = controller.betChooser.selection;
            }
            else if ((controller.actionButtons.active != 0) && (controller.actionButtons.pressed == 0))
            {
              controller.pendingDialog = 2;
              controller.pendingValue = controller.actionButtons.selection;
            }
            else if ((controller.yesNoPrompt.active != 0) && (controller.yesNoPrompt.done == 0))
            {
              controller.pendingDialog = 3;
              controller.pendingValue = controller.yesNoPrompt.selection;
            }
            else if ((controller.insurancePrompt.active != 0) && (controller.insurancePrompt.done == 0))
            {
              controller.pendingDialog = 4;
              controller.pendingValue = controller.insurancePrompt.choice;
            }
            else if ((controller.sitPrompt.active != 0) && (controller.sitPrompt.done == 0))
            {
              controller.pendingDialog = 5;
              controller.pendingValue = controller.sitPrompt.selection;
            }
            out.writeByte(controller.pendingDialog);
            out.writeInt(controller.pendingValue);
          }
          try
          {
            try
            {
              RecordStore.deleteRecordStore("tournament.sav");
            }
            catch (Exception e) {}
            RecordStore rs = RecordStore.openRecordStore("tournament.sav", true);
            byte[] record = tournamentBytes.toByteArray();
            try
            {
              rs.addRecord(record, 0, record.length);
            }
            catch (Exception e) {}
            rs.closeRecordStore();
          }
          catch (Exception e) {}
          try
          {
            out.close();
          }
          catch (Exception e) {}
          if (controller.eraseSavesRequest == 1) {
            try {
              RecordStore.deleteRecordStore("tournament.sav");
            }
            catch (Exception e) {}
          }
        }
        saved = true;
      }
      catch (Exception e) {}
    }
    // The erase request is answered once, after the checks above.
    controller.eraseSavesRequest = 0;
    return saved;
  }
  
  /**
   * Loads the game state from RMS persistence.
   * Reads into the same fields saveState writes. Also loads the tournament state if stored.
   *
   * @return false if a record is missing or invalid; true otherwise.
   */
  public final boolean loadState()
  {
    // Set first, so a failed or missing load still allows saveState to write later.
    stateLoaded = true;
    Board board = controller.board;
    CellTable tbl = board.cells;
    Channel channel = board.channels[0];
    DataInputStream dis = null;
    try
    {
      RecordStore rs;
      byte[] record = (rs = RecordStore.openRecordStore("options.sav", false)).getRecord(1);
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
      dis = new DataInputStream(bytesIn);
      rs.closeRecordStore();
      // A record whose first byte is not the version 12 written by saveState is treated as
      // missing.
      if (readUByte(dis) != 12)
      {
        try {
          dis.close();
        }
        catch (Exception e) {}
        dis = null;
      }
    }
    catch (Exception readError)
    {
      try
      {
        if (dis != null)
        {
          dis.close();
          dis = null;
        }
      }
      catch (Exception e)
      {
        dis = null;
      }
    }
    // With no usable options record, only rewardsLoaded and selectedEntries are reset. All other
    // fields keep their current values, and the method returns false.
    if (dis == null)
    {
      rewardsLoaded = false;
      for (int i = 0; i < 2; i++)
      {
        selectedEntries[i] = 0;
      }
      return false;
    }
    try
    {
      // The read helpers return 0 or false when the stream runs out. A short record therefore
      // loads zeros for its missing fields instead of failing.
      rewardsLoaded = readBool(dis);
      for (int i = 0; i < 2; i++)
      {
        selectedEntries[i] = readInt(dis);
      }
      controller.stateA = readByte(dis);
      controller.soundOn = readByte(dis);
      // The sound setting takes effect as soon as it is read, before the rest of the record.
      soundPlayer.setEnabled(controller.soundOn != 0);
      controller.countDisplay = readByte(dis);
      controller.suggestBestPlay = readByte(dis);
      controller.stateF = readByte(dis);
      language = readByte(dis);
      board.score = readInt(dis);
      credits = readInt(dis);
      // Any score outside 0..2000000000, negative included, is replaced with 2000000000.
      if ((board.score > 2000000000) || (board.score < 0)) {
        board.score = 2000000000;
      }
      if (dis != null) {
        try
        {
          dis.close();
        }
        catch (Exception e) {}
      }
      DataInputStream tis = null;
      try
      {
        RecordStore rs;
        byte[] record = (rs = RecordStore.openRecordStore("tournament.sav", false)).getRecord(1);
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
        tis = new DataInputStream(bytesIn);
        rs.closeRecordStore();
        if (readUByte(tis) != 12)
        {
          try {
            tis.close();
          }
          catch (Exception e) {}
          tis = null;
        }
      }
      catch (Exception readError)
      {
        try
        {
          if (tis != null)
          {
            tis.close();
            tis = null;
          }
        }
        catch (Exception e)
        {
          tis = null;
        }
      }
      // A missing or wrongly versioned tournament record returns false, even though the options
      // were already applied.
      if (tis == null) {
        return false;
      }
      controller.tournamentState = readByte(tis);
      if (controller.tournamentState == 1)
      {
        board.tier = readByte(tis);
        // start() runs right after the round is read. Any of the fields read after it that
        // start() also sets are overwritten with the stored values.
        controller.start();
        board.step = readByte(tis);
        board.firstOpponent = readByte(tis);
        board.secondOpponent = readByte(tis);
        // firstOpponent and secondOpponent come from the record and index the cell table directly, so they
        // must be valid cell indexes.
        tbl.cells[board.firstOpponent].chips.value = readInt(tis);
        tbl.cells[board.secondOpponent].chips.value = readInt(tis);
        tbl.cells[45].chips.value = readInt(tis);
        for (int i = 0; i < 6; i++)
        {
          board.picked[i] = readByte(tis);
        }
        channel.state = readByte(tis);
        channel.busy = readByte(tis);
        channel.messageRow = readByte(tis);
        channel.active = readByte(tis);
        channel.joined = readByte(tis);
        channel.count = readByte(tis);
        channel.focusRow = readByte(tis);
        channel.messageSeat = readByte(tis);
        channel.focusSeat = readByte(tis);
        channel.replayRequest = readByte(tis);
        channel.dealerCell = readByte(tis);
        channel.currentSeat = readByte(tis);
        channel.currentHand = readByte(tis);
        channel.group = readByte(tis);
        channel.overlayOpen = readByte(tis);
        channel.messageId = readInt(tis);
        channel.timer = readInt(tis);
        channel.position = readInt(tis);
        for (int t = 0; t < 3; t++)
        {
          channel.lastBets[t] = readInt(tis);
          channel.targets[t] = readInt(tis);
        }
        Note note = channel.dealerHand;
        for (int t = 0; t < 11; t++)
        {
          note.cards[t] = readShort(tis);
        }
        note.finished = readByte(tis);
        note.fromSplit = readByte(tis);
        note.result = readByte(tis);
        note.cardCount = readByte(tis);
        note.flags = readByte(tis);
        note.result = readByte(tis);
        note.flags = readByte(tis);
        note.bet.value = readInt(tis);
        channel.deck.discardCount = readShort(tis);
        channel.deck.size = readShort(tis);
        channel.deck.runningCount = readShort(tis);
        channel.deck.trueCount = readShort(tis);
        channel.deck.flags = readByte(tis);
        for (int t = 0; t < channel.deck.size; t++)
        {
          channel.deck.cards[t] = readShort(tis);
        }
        for (int t = 0; t < channel.deck.discardCount; t++)
        {
          channel.deck.discards[t] = readShort(tis);
        }
        for (int i = 0; i < 3; i++)
        {
          Region reg;
          (reg = channel.regions[i]).occupant = readByte(tis);
          reg.blocked = readByte(tis);
          reg.moving = readByte(tis);
          reg.handCount = readByte(tis);
          reg.highlight = readByte(tis);
          reg.handCount = readByte(tis);
          reg.occupant = readByte(tis);
          for (int j = 0; j < 4; j++)
          {
            Note part = reg.notes[j];
            for (int k = 0; k < 11; k++)
            {
              part.cards[k] = readShort(tis);
            }
            part.finished = readByte(tis);
            part.fromSplit = readByte(tis);
            part.result = readByte(tis);
            part.cardCount = readByte(tis);
            part.flags = readByte(tis);
            part.result = readByte(tis);
            part.flags = readByte(tis);
            part.bet.value = readInt(tis);
          }
          reg.insurance.value = readInt(tis);
        }
        
        controller.pendingDialog = readByte(tis);
        controller.pendingValue = readInt(tis);
      }
      // Reopens the dialog recorded by saveState. Cases 1 to 3 go through activate(); cases 4 and
      // 5 only set active. Selections other than the cursor's are narrowed to a byte.
      switch (controller.pendingDialog)
      {
      case 1: 
        controller.betChooser.activate();
        controller.betChooser.selection = controller.pendingValue;
        break;
      case 2: 
        controller.actionButtons.activate();
        controller.actionButtons.selection = ((byte)controller.pendingValue);
        break;
      case 3: 
        controller.yesNoPrompt.activate();
        controller.yesNoPrompt.selection = ((byte)controller.pendingValue);
        break;
      case 4: 
        controller.insurancePrompt.active = 1;
        controller.insurancePrompt.choice = ((byte)controller.pendingValue);
        break;
      case 5: 
        controller.sitPrompt.active = 1;
        controller.sitPrompt.selection = ((byte)controller.pendingValue);
        break;
      default: 
        break;
      }
      if (tis != null) {
        try {
          tis.close();
        }
        catch (Exception e) {}
      }
    }
    catch (Exception e) {}
    return true;
  }
  
  /**
   * Loads the rewards store and the casino list from XML resources,
   * preferring the downloaded ("dl_") variants when present.
   *
   * @return false if the casino list ended unexpectedly; true otherwise.
   */
  public final boolean loadRewards()
  {
    // Index 0 of every per-entry table is the rewards store and index 1 is the casino list. Both
    // are refilled from scratch on each call.
    for (int i = 0; i < 2; i++)
    {
      entryCounts[i] = 0;
      availableCount[i] = 0;
      ownedCount[i] = 0;
    }
    byte[] allBytes;
    // A "dl_" file, when present, takes precedence over the built-in one. The same rule applies to
    // the casino list below.
    if (ImageLoader.exists("/dl_rewards_store.xml")) {
      allBytes = ImageLoader.loadBytes("/dl_rewards_store.xml");
    } else {
      allBytes = ImageLoader.loadBytes("/rewards_store.xml");
    }
    int done = 0;
    if (allBytes != null)
    {
      xmlParser.setInput(allBytes, root.resourceLength);
      while (done == 0)
      {
        xmlParser.next();
        if (xmlParser.getEventType() == XmlParser.START_TAG)
        {
          if (xmlParser.isTag("ver"))
          {
            xmlParser.enterContent();
            storeVersion = xmlParser.getInt(0);
            continue;
          }
          if (xmlParser.isTag("rewardsstore"))
          {
            xmlParser.next();
            int reading = 1;
            storeLoop: while (reading != 0)
            {
              xmlParser.next();
              switch (xmlParser.getEventType())
              {
              case XmlParser.END_DOCUMENT: 
                reading = 0;
                break;
              case XmlParser.START_TAG: 
                {
                  int isCard = 0;
                  if (xmlParser.isTag("card")) {
                    isCard = 1;
                  }
                  if (isCard != 0)
                  {
                    xmlParser.next();
                    int index = 0;
                    for (;;)
                    {
                      int entry = index;
                      StringBuffer buffer = new StringBuffer(255);
                      for (;;)
                      {
                        xmlParser.next();
                        int finished;
                        switch (xmlParser.getEventType())
                        {
                        case XmlParser.END_DOCUMENT: 
                          finished = 0;
                          break;
                        case XmlParser.START_TAG: 
                          if (xmlParser.isTag("item"))
                          {
                            // Each item tag increments the count, and the entry index advances
                            // when the item closes. Indexes must stay below 255, the size of every
                            // per-entry array.
                            entryCounts[0] += 1;
                            continue;
                          }
                          buffer.setLength(0);
                          if (xmlParser.isTag("name"))
                          {
                            xmlParser.enterContent();
                            xmlParser.getText(buffer);
                            entryNames[0][entry] = null;
                            entryNames[0][entry] = buffer.toString();
                            continue;
                          }
                          if (xmlParser.isTag("des"))
                          {
                            xmlParser.enterContent();
                            xmlParser.getText(buffer);
                            entryDescs[0][entry] = null;
                            entryDescs[0][entry] = buffer.toString();
                            continue;
                          }
                          if (xmlParser.isTag("id"))
                          {
                            xmlParser.enterContent();
                            entryIds[0][entry] = xmlParser.getInt(0);
                            continue;
                          }
                          if (xmlParser.isTag("ver"))
                          {
                            xmlParser.enterContent();
                            entryVersions[0][entry] = xmlParser.getInt(0);
                            // An entry counts as available when its ver is at least the store's
                            // ver.
                            if (storeVersion <= entryVersions[0][entry]) {
                              availableCount[0] += 1;
                            }
                            continue;
                          }
                          if (xmlParser.isTag("icon"))
                          {
                            xmlParser.enterContent();
                            entryIcons[0][entry] = xmlParser.getInt(0);
                            continue;
                          }
                          if (xmlParser.isTag("price"))
                          {
                            xmlParser.enterContent();
                            entryPrices[0][entry] = xmlParser.getInt(0);
                            // Free rewards are owned right away; move the feature to the next unowned one.
                            if ((entryPrices[0][entry] == 0) && ((root.ownedBits[0][(entry / 32)] & 1 << entry % 32) == 0))
                            {
                              root.ownedBits[0][(entry / 32)] |= 1 << entry % 32;
                              if (root.featureIndex[0] == entry)
                              {
                                int step;
                                // If the featured entry was just marked owned, the feature moves
                                // to the next unowned entry, wrapping around. Only entries counted
                                // so far are searched. -1 means every counted entry is owned.
                                for (step = 1; step < root.entryCounts[0]; step++) {
                                  if ((root.ownedBits[0][(entry + step) % root.entryCounts[0] / 32] & 1 << (entry + step) % root.entryCounts[0] % 32) == 0)
                                  {
                                    root.featureIndex[0] = ((entry + step) % root.entryCounts[0]);
                                    break;
                                  }
                                }
                                if (step >= root.entryCounts[0]) {
                                  root.featureIndex[0] = -1;
                                }
                              }
                            }
                            continue;
                          }
                          if (xmlParser.isTag("feature"))
                          {
                            xmlParser.enterContent();
                            featureIndex[0] = entry;
                          }
                          continue;
                        case XmlParser.END_TAG: 
                          if (xmlParser.isTag("item"))
                          {
                            // When an item closes, an owned entry adds to ownedCount.
                            if ((root.ownedBits[0][(entry / 32)] & 1 << entry % 32) != 0) {
                              ownedCount[0] += 1;
                            }
                            finished = 1;
                            break;
                          }
                          if ((!xmlParser.isTag("card")) && (!xmlParser.isTag("sound"))) {
                            continue;
                          }
                          finished = 0;
                          break;
                        default: 
                          continue;
                        }
                        if (finished != 0)
                        {
                          index++;
                          break;
                        }
                        continue storeLoop;
                      }
                    }
                  }
                  continue;
                }
              case XmlParser.END_TAG: 
                break;
              default: 
                continue;
              }
              if (xmlParser.isTag("rewardsstore"))
              {
                reading = 0;
                done = 1;
              }
            }
          }
          continue;
        }
        if (xmlParser.getEventType() == XmlParser.END_DOCUMENT) {
          break;
        }
      }
      byte[] casinoBytes;
      if (ImageLoader.exists("/dl_casino.xml")) {
        casinoBytes = ImageLoader.loadBytes("/dl_casino.xml");
      } else {
        casinoBytes = ImageLoader.loadBytes("/casino.xml");
      }
      if (casinoBytes != null)
      {
        xmlParser.setInput(casinoBytes, root.resourceLength);
        xmlParser.next();
        int listDone = 0;
        if ((xmlParser.getEventType() == XmlParser.START_TAG) && (xmlParser.isTag("casinos")))
        {
          xmlParser.next();
          int casino = 0;
          while (listDone == 0)
          {
            xmlParser.next();
            switch (xmlParser.getEventType())
            {
            case XmlParser.END_DOCUMENT: 
              // Input that ends inside the casino list returns false. Every other path returns
              // true.
              return false;
            case XmlParser.START_TAG: 
              if (xmlParser.isTag("casino"))
              {
                entryCounts[1] += 1;
                for (;;)
                {
                  // readCasino returns true after each closing casino tag, and the next call fills
                  // the next index. It returns false at the end of the list or of the input.
                  if (!readCasino(casino))
                  {
                    listDone = 1;
                    break;
                  }
                  casino++;
                }
              }
              continue;
            case XmlParser.END_TAG: 
              if (xmlParser.isTag("casinos")) {
                listDone = 1;
              }
              continue;
            default: 
              continue;
            }
          }
          return true;
        }
      }
      return true;
    }
    return true;
  }
  
  /**
   * Reads the fields of one casino entry.
   *
   * @param index The casino index.
   * @return true if another casino follows; false at the end of the list.
   */
  private boolean readCasino(int index)
  {
    StringBuffer buffer = new StringBuffer(255);
    for (;;)
    {
      xmlParser.next();
      switch (xmlParser.getEventType())
      {
      case XmlParser.END_DOCUMENT: 
        return false;
      case XmlParser.START_TAG: 
        if (xmlParser.isTag("casino"))
        {
          entryCounts[1] += 1;
          continue;
        }
        buffer.setLength(0);
        if (xmlParser.isTag("name"))
        {
          xmlParser.enterContent();
          xmlParser.getText(buffer);
          entryNames[1][index] = null;
          entryNames[1][index] = buffer.toString();
          continue;
        }
        if (xmlParser.isTag("des"))
        {
          xmlParser.enterContent();
          xmlParser.getText(buffer);
          entryDescs[1][index] = null;
          entryDescs[1][index] = buffer.toString();
          continue;
        }
        if (xmlParser.isTag("id"))
        {
          xmlParser.enterContent();
          entryIds[1][index] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("ver"))
        {
          xmlParser.enterContent();
          entryVersions[1][index] = xmlParser.getInt(0);
          if (storeVersion <= entryVersions[1][index]) {
            availableCount[1] += 1;
          }
          continue;
        }
        if (xmlParser.isTag("icon"))
        {
          xmlParser.enterContent();
          entryIcons[1][index] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("price"))
        {
          xmlParser.enterContent();
          entryPrices[1][index] = xmlParser.getInt(0);
          if ((entryPrices[1][index] == 0) && ((root.ownedBits[1][(index / 32)] & 1 << index % 32) == 0))
          {
            root.ownedBits[1][(index / 32)] |= 1 << index % 32;
            if (root.featureIndex[1] == index)
            {
              int step;
              for (step = 1; step < root.entryCounts[1]; step++) {
                if ((root.ownedBits[1][(index + step) % root.entryCounts[1] / 32] & 1 << (index + step) % root.entryCounts[1] % 32) == 0)
                {
                  root.featureIndex[1] = ((index + step) % root.entryCounts[1]);
                  break;
                }
              }
              if (step >= root.entryCounts[1]) {
                root.featureIndex[1] = -1;
              }
            }
          }
          continue;
        }
        if (xmlParser.isTag("fee"))
        {
          xmlParser.enterContent();
          casinoFees[index] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("min_bank"))
        {
          xmlParser.enterContent();
          casinoMinBank[index] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("min_bet"))
        {
          xmlParser.enterContent();
          casinoMinBet[index] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("1st"))
        {
          xmlParser.enterContent();
          placePrizes[index][0] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("2nd"))
        {
          xmlParser.enterContent();
          placePrizes[index][1] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("3rd"))
        {
          xmlParser.enterContent();
          placePrizes[index][2] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("decks"))
        {
          // Comma-separated list of deck counts.
          xmlParser.enterContent();
          xmlParser.getText(buffer);
          int pos = 0;
          int count = 0;
          menuCache.textBuffer.setLength(0);
          while (pos < buffer.length())
          {
            char ch;
            if ((ch = buffer.charAt(pos)) == ',')
            {
              pos++;
              casinoDecks[index][count] = ((byte)parseInt(menuCache.textBuffer));
              count++;
              menuCache.textBuffer.setLength(0);
              continue;
            }
            menuCache.textBuffer.append(ch);
            pos++;
          }
          casinoDecks[index][count] = ((byte)parseInt(menuCache.textBuffer));
          continue;
        }
        if (xmlParser.isTag("max_bet"))
        {
          xmlParser.enterContent();
          casinoMaxBet[index] = xmlParser.getInt(0);
          continue;
        }
        if (xmlParser.isTag("feature"))
        {
          xmlParser.enterContent();
          featureIndex[1] = index;
          continue;
        }
        if (xmlParser.isTag("color"))
        {
          int red = 0;
          int green = 0;
          int blue = 0;
          for (;;)
          {
            xmlParser.next();
            int type;
            if ((type = xmlParser.getEventType()) == XmlParser.END_TAG)
            {
              // Components are combined as 0xRRGGBB without masking, so each must be 0..255. R
              // 255, G 128 and B 0 give 16744448.
              casinoColors[index] = ((red << 16) + (green << 8) + blue);
              break;
            }
            if (type == XmlParser.END_DOCUMENT) {
              return false;
            }
            if (type == XmlParser.START_TAG)
            {
              if (xmlParser.isTag("R"))
              {
                xmlParser.enterContent();
                red = xmlParser.getInt(0);
                continue;
              }
              if (xmlParser.isTag("G"))
              {
                xmlParser.enterContent();
                green = xmlParser.getInt(0);
                continue;
              }
              if (xmlParser.isTag("B"))
              {
                xmlParser.enterContent();
                blue = xmlParser.getInt(0);
              }
            }
          }
        }
        continue;
      case XmlParser.END_TAG: 
        if (xmlParser.isTag("casino"))
        {
          if ((root.ownedBits[1][(index / 32)] & 1 << index % 32) != 0) {
            ownedCount[1] += 1;
          }
          return true;
        }
        if (xmlParser.isTag("casinos")) {
          return false;
        }
        continue;
      default: 
        continue;
      }
    }
  }
  
  /**
   * Digits only, with an optional leading '-'; other characters are not checked. An empty buffer
   * makes charAt(0) throw.
   */
  private static int parseInt(StringBuffer stringBuffer) {
    int pos = 0;
    int value = 0;
    int sign = 1;
    if (stringBuffer.charAt(0) == '-')
    {
      sign = -1;
      pos++;
    }
    for (int i = pos; i < stringBuffer.length(); i++)
    {
      value = value * 10 + (stringBuffer.charAt(pos) - '0');
      pos++;
    }
    return sign * value;
  }
  
  public final int drawMenuHeader(boolean draw, int y)
  {
    root.titleFont.setColors(16777215, 0);
    switch (menuCache.menuId)
    {
    case MenuCache.CAREER: 
    case MenuCache.TOURNAMENT: 
      if (draw)
      {
        int casino;
        // The text block comes from string 468 for menu 33 or string 183 for menu 50. It is
        // centred, with a paragraph gap of half a line. Below it comes the entry's minimum bank
        // (33) or fee (50), centred, with the chips icon two pixels to its right.
        if (menuCache.menuId != 133)
        {
          // The selected item's value picks the casino. The current screen must be a ListMenu2
          // here.
          casino = ((Item)((ListMenu2)currentScreen).items.elementAt(menuCache.selectedIndex)).value;
        }
        else
        {
          casino = 0;
        }
        if ((menuCache.menuId == MenuCache.CAREER) || (menuCache.menuId == MenuCache.TOURNAMENT))
        {
          if (menuCache.menuId == MenuCache.CAREER)
          {
            menuCache.textBuffer.setLength(0);
            root.strings.readStringInto(menuCache.textBuffer, 0, 468);
          }
          else
          {
            menuCache.textBuffer.setLength(0);
            root.strings.readStringInto(menuCache.textBuffer, 0, 183);
          }
          y -= 5;
          String text = menuCache.textBuffer.toString();
          int textY = y + (wrapText(true, text, 120, y, 196, 188, 0, 0, font.height >> 1, 0, 17, -1) + 2);
          menuCache.textBuffer.setLength(0);
          if (menuCache.menuId == MenuCache.CAREER) {
            menuCache.textBuffer.append(casinoMinBank[casino]);
          } else {
            menuCache.textBuffer.append(casinoFees[casino]);
          }
          drawTextLine(menuCache.textBuffer.toString(), 120, textY, 17);
          int chipsX = 120 + (textWidth(menuCache.textBuffer.toString()) / 2 + 2);
          if (root.chipsImage == null)
          {
            try
            {
              root.chipsImage = ImageLoader.loadImage("/currency_chips.png");
            }
            catch (Exception e) {}
            if (root.chipsImage == null) {
              try
              {
                root.chipsImage = ImageLoader.loadImage(new StringBuffer().append("/currency_chips.png".substring(0, "/currency_chips.png".length() - 4)).append(".jpg").toString());
              }
              catch (Exception e) {}
            }
          }
          root.drawImageAt(chipsImage, chipsX, textY + 1);
        }
      }
      // The return values are layout heights that callers reserve: 55, -15, or 27 when the title
      // is shown.
      return 55;
    case 51: 
      return -15;
    default: 
      if (titleShown) {
        return 27;
      }
      return 0;
    }
  }
  
  /**
   * draws the main menu background.
   * Renders a vertical gradient backdrop, the menu frame as a nine-patch (growing in during
   * the first 200 ms after the menu opens), then the glare strip, the animated bulb border,
   * the chip count and, if enabled, the title image.
   */
  public final void drawMenu()
  {
    long now = System.currentTimeMillis();
    lastDrawTime = now;
    
    for (int i = 0; i < 320; i++)
    {
      // Vertical gradient from black on row 0 to RGB (125, 119, 207) on row 319. Row 160 gets (62,
      // 59, 103).
      setColor(((i * 125 + 0 * (319 - i)) / 319 << 16) + ((i * 119 + 0 * (319 - i)) / 319 << 8) + (i * 207 + 0 * (319 - i)) / 319);
      fillRect(0, i, 240, 1);
    }
    if (menuFrameImage == null)
    {
      try
      {
        menuFrameImage = ImageLoader.loadImage("/menu_frame.png");
      }
      catch (Exception e) {}
      if (menuFrameImage == null) {
        try
        {
          menuFrameImage = ImageLoader.loadImage(new StringBuffer().append("/menu_frame.png".substring(0, "/menu_frame.png".length() - 4)).append(".jpg").toString());
        }
        catch (Exception e) {}
      }
    }
    int frameWidth = menuFrameImage.getWidth();
    int left = 16;
    int top = 18;
    int width = 208;
    int height = 260;
    // The final frame is the 16,18,208,260 box grown by 11 pixels on each side, giving
    // 5,7,230,282.
    left -= 11;
    top -= 11;
    width += 22;
    height += 22;
    if (controller.hintState == 2) {}
    int elapsed;
    // A clock reading before openTime counts as 0 ms, so the frame starts small instead of
    // jumping.
    if ((elapsed = (int)(System.currentTimeMillis() - menuCache.openTime)) < 0) {
      elapsed = 0;
    }
    // During the first 200 ms, the frame grows linearly from two thirds of the frame image width
    // to 230 x 282, centred on the final box. With a 60-pixel frame image at 100 ms, the width is
    // 40 + 190 * 100 / 200 = 135 and left is 5 + 95 / 2 = 52.
    if (elapsed < 200)
    {
      int startSize = (frameWidth << 1) / 3;
      int animWidth = startSize + (230 - startSize) * elapsed / 200;
      left = 5 + (230 - animWidth >> 1);
      width = animWidth;
      int animHeight = startSize + (282 - startSize) * elapsed / 200;
      top = 7 + (282 - animHeight >> 1);
      height = animHeight;
    }
    if (menuFrameImage != null) {
      // The frame image is treated as square, with each corner one third of its width.
      drawNinePatch(menuFrameImage, left, top, width, height, frameWidth, frameWidth, frameWidth / 3, frameWidth / 3);
    }
    if (elapsed >= 200)
    {
      if (menuGlare == null)
      {
        try
        {
          menuGlare = ImageLoader.loadImage("/menu_glare.png");
        }
        catch (Exception e) {}
        if (menuGlare == null) {
          try
          {
            menuGlare = ImageLoader.loadImage(new StringBuffer().append("/menu_glare.png".substring(0, "/menu_glare.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      int gx = left + 5;
      int gy = top + 5;
      int gw = width - 10;
      int glareWidth = menuGlare.getWidth();
      int glareHeight = menuGlare.getHeight();
      // The glare strip is a three-slice: left cap, right cap, then repeated middle thirds. It is
      // inset 5 pixels from the frame and drawn 5 pixels lower.
      root.drawImageRegion(menuGlare, gx, gy + 5, glareWidth / 3, glareHeight, gx, gy + 5);
      root.drawImageRegion(menuGlare, gx + gw - glareWidth / 3, gy + 5, glareWidth / 3, glareHeight, gx + gw - glareWidth, gy + 5);
      int tx = gx + glareWidth / 3;
      int rest = gw - glareWidth * 2 / 3;
      while (rest > 0)
      {
        root.drawImageRegion(menuGlare, tx, gy + 5, rest > glareWidth / 3 ? glareWidth / 3 : rest, glareHeight, tx - glareWidth / 3, gy + 5);
        rest -= glareWidth / 3;
        tx += glareWidth / 3;
      }
      if (bulbsImage == null)
      {
        try
        {
          bulbsImage = ImageLoader.loadImage("/menu_bulbs.png");
        }
        catch (Exception e) {}
        if (bulbsImage == null) {
          try
          {
            bulbsImage = ImageLoader.loadImage(new StringBuffer().append("/menu_bulbs.png".substring(0, "/menu_bulbs.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      int bulbWidth = bulbsImage.getWidth() / 3;
      int bulbHeight = bulbsImage.getHeight();
      int bx = 240 - bulbWidth >> 1;
      // The bulb frame advances once per 500 ms and catches up on a long gap: after 1600 ms it
      // moves 3 frames, which wraps to the same frame.
      if (lastAnimTime + 500L < now)
      {
        bulbFrame = ((bulbFrame + (int)(now - lastAnimTime) / 500) % 3);
        lastAnimTime = now;
      }
      int off = bulbFrame;
      int side = 0;
      int phase = 0;
      int nextOff;
      // Top and bottom bulbs start at the centre and step left by 21 pixels, each mirrored on the
      // right. The mirrored copy uses frame 3 - off - 1, so the animation runs symmetrically.
      // Within 28 pixels of the left edge, the step changes to 13 and two corner bulbs are placed
      // 2 and 14 pixels inward vertically. Then the row ends.
      for (; bx > left; bx -= nextOff)
      {
        int draw = 1;
        nextOff = 21;
        if (bx <= left + 28)
        {
          nextOff = 13;
          if (phase >= 2) {
            draw = 0;
          } else if (phase == 0) {
            phase = 1;
            bx = left + 14;
            side = 2;
          } else {
            phase = 2;
            bx = left - 3;
            side = 14;
          }
        }
        if (draw != 0)
        {
          int by1 = top - (bulbHeight >> 1) + side;
          root.drawImageRegion(bulbsImage, bx, by1, bulbWidth, bulbHeight, bx - off * bulbWidth, by1);
          root.drawImageRegion(bulbsImage, 240 - bx - bulbWidth, by1, bulbWidth, bulbHeight, 240 - bx - bulbWidth - (3 - off - 1) * bulbWidth, by1);
          int by2 = top + height - (bulbHeight >> 1) - side - 1;
          root.drawImageRegion(bulbsImage, bx, by2, bulbWidth, bulbHeight, bx - off * bulbWidth, by2);
          root.drawImageRegion(bulbsImage, 240 - bx - bulbWidth, by2, bulbWidth, bulbHeight, 240 - bx - bulbWidth - (3 - off - 1) * bulbWidth, by2);
          if (++off == 3) {
            off = 0;
          }
        }
      }
      int oy = top + 28;
      int ofs = bulbFrame;
      // The side columns start 28 pixels below the top and repeat every 21 pixels. The right
      // column uses frame (3 - ofs) % 3 to mirror the left.
      while (oy < top + height - 28 - (bulbWidth >> 1))
      {
        int lx = left - (bulbWidth >> 1) + 1;
        root.drawImageRegion(bulbsImage, lx, oy, bulbWidth, bulbHeight, lx - ofs * bulbWidth, oy);
        int rx = left + width - (bulbWidth >> 1) - 1;
        root.drawImageRegion(bulbsImage, rx, oy, bulbWidth, bulbHeight, rx - (3 - ofs) % 3 * bulbWidth, oy);
        oy += 21;
        if (++ofs == 3) {
          ofs = 0;
        }
      }
      root.titleFont.setColors(36089, 16777215);
      if (chipsImage == null)
      {
        try
        {
          chipsImage = ImageLoader.loadImage("/currency_chips.png");
        }
        catch (Exception e) {}
        if (chipsImage == null) {
          try
          {
            chipsImage = ImageLoader.loadImage(new StringBuffer().append("/currency_chips.png".substring(0, "/currency_chips.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      if (creditsImage == null)
      {
        try
        {
          creditsImage = ImageLoader.loadImage("/currency_reward_credits.png");
        }
        catch (Exception e) {}
        if (creditsImage == null) {
          try
          {
            creditsImage = ImageLoader.loadImage(new StringBuffer().append("/currency_reward_credits.png".substring(0, "/currency_reward_credits.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      int cy = top + height - 38;
      menuCache.numberBuffer.setLength(0);
      Board board = controller.board;
      int chips = controller.board.score;
      // The same mode 3 sum that saveState stores.
      if (board.mode == 3)
      {
        chips += board.cells.cells[45].chips.value;
      }
      menuCache.numberBuffer.append(chips);
      drawTextLine(menuCache.numberBuffer.toString(), 20, cy, 20);
      root.drawImageAt(chipsImage, 20 + textWidth(menuCache.numberBuffer.toString()) + 3, cy + 2);
    }
    if ((titleShown) && (menuActive))
    {
      if (titleImage == null)
      {
        try
        {
          titleImage = ImageLoader.loadImage("/menu_title.png");
        }
        catch (Exception e) {}
        if (titleImage == null) {
          try
          {
            titleImage = ImageLoader.loadImage(new StringBuffer().append("/menu_title.png".substring(0, "/menu_title.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
      }
      // The title only appears once the frame has finished growing.
      if (elapsed >= 200) {
        root.drawImageAt(titleImage, 240 - titleImage.getWidth() >> 1, 22);
      }
    }
  }
  
  static GameCanvas2 getRoot(GameCanvas2 canvas)
  {
    return canvas.root;
  }
  
  static void updateScreen(GameCanvas2 canvas, Screen screen)
  {
    if (screen != null) {
      screen.update();
    }
  }
  
  static long setFrameStart(GameCanvas2 canvas, long time)
  {
    canvas.frameStart = time;
    return time;
  }
  
  /**
   * Allocates the MIDlet's tables, buffers and helpers.
   * Threads are started later by startUp().
   */
  public void allocate()
  {
    crcTable = new int[256];
    strings = new StringTable();
    screenQueue = new Vector();
    renderThread = null;
    renderStop = false;
    musicThread = null;
    musicStop = false;
    queuedSound = 0;
    bitReader = new BitReader();
    ownedBits = new int[2][8];
    chipValues = new int[8];
    xmlParser = new XmlParser();
    entryCounts = new int[2];
    availableCount = new int[2];
    ownedCount = new int[2];
    selectedEntries = new int[2];
    featureIndex = new int[2];
    entryNames = new String[2][255];
    entryDescs = new String[2][255];
    entryVersions = new int[2][255];
    entryIds = new int[2][255];
    entryPrices = new int[2][255];
    entryIcons = new int[2][255];
    casinoFees = new int[255];
    casinoMinBank = new int[255];
    casinoMinBet = new int[255];
    casinoMaxBet = new int[255];
    casinoDecks = new byte[255][4];
    placePrizes = new int[255][3];
    casinoColors = new int[255];
    titleFont = new Painter();
    bodyFont = new Painter();
  }
  
  /**
   * Starts the application on first use: sets up the display, starts the music and
   * render threads, creates the sound player and menu cache, loads fonts and text,
   * and opens the first menu. Every call then applies a pending screen change.
   */
  public void startUp()
  {
    Thread.yield();
    // Setup runs while started is false, and started only becomes true in resumeGame. The null
    // checks on the threads keep repeated calls from starting a second thread.
    if (!started)
    {
      root = this;
      instance = this;
      destroyed = false;
      paused = false;
      softKeysEnabled = true;
      ImageLoader.init(this);
      strings.init(this);
      root.strings.setLangCode("eng");
      
      gameCanvas = new GameCanvas(this);
      gameCanvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(gameCanvas);
      
      if (musicThread == null)
      {
        musicThread = new Thread(new MusicPlayerThread(this));
        // Both threads run below Thread.NORM_PRIORITY (5), music lower than rendering.
        musicThread.setPriority(3);
        musicThread.start();
      }
      if (renderThread == null)
      {
        nextFrameTime = (System.currentTimeMillis() + Long.MAX_VALUE);
        renderThread = new Thread(new RepaintThread(this));
        renderThread.setPriority(4);
        renderThread.start();
      }
      soundPlayer = new SoundPlayer(this);
      menuCache = new MenuCache(this);
      if (!softKeysEnabled)
      {
        softKeyHeight = 0;
      }
      else
      {
        try
        {
          menuCache.softKeyImage = ImageLoader.loadImage("/menu_sb.png");
        }
        catch (Exception e) {}
        if (menuCache.softKeyImage == null) {
          try
          {
            menuCache.softKeyImage = ImageLoader.loadImage(new StringBuffer().append("/menu_sb.png".substring(0, "/menu_sb.png".length() - 4)).append(".jpg").toString());
          }
          catch (Exception e) {}
        }
        // The reserved soft-key area is the sprite height plus 4 pixels.
        softKeyHeight = (menuCache.softKeyImage.getHeight() + 1 + 1 + 2);
      }
      // Proportional, bold, medium-size system font (Font.FACE_PROPORTIONAL, STYLE_BOLD,
      // SIZE_MEDIUM).
      titleFont.init(this, Font.getFont(64, 1, 0));
      bodyFont.init(this, Font.getFont(64, 1, 0));
      controller = null;
      tableScreen = null;
      tournamentRunning = false;
      root.strings.setLangCode("eng");
      root.strings.loadTree(0, "/huffman_data_");
      root.strings.loadTable(0, 0, "/text_global_");
      bulbFrame = 0;
      lastAnimTime = System.currentTimeMillis();
      menuCache.showMenu(MenuCache.MAIN);
    }
    // Runs on every call, so a screen queued by showMenu or later is entered here.
    switchScreen(true);
  }
  
  public void initApp()
  {
    allocate();
  }
  
  public void launchApp()
  {
    startUp();
  }
}
