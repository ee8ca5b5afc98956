/*
 * Static helpers that load the bitmap fonts, compute the shared Layout values, draw the betting
 * screens' ticket panels, labels and wrapped text, and produce weighted random numbers. Every text
 * routine builds its characters in the one shared textBuffer and then draws straight from its
 * backing array, so each draw path clears the buffer before appending and the buffer's contents
 * only last until the next clear. loadFonts must run before initCommonElements, because the layout
 * reads the font width and Layout.lineHeight. The list scroll state is written by
 * drawScrollableList and drawBetListPanel and read back by scrollList and resetListScroll.
 */
package com.ralvidor.bc.util;

import com.ralvidor.game.Animations;
import com.ralvidor.game.BreedersCupBetting;
import com.ralvidor.game.Game;
import com.ralvidor.game.Layout;
import com.ralvidor.bc.calendar.CalendarDay;
import com.ralvidor.bc.calendar.CalendarOffset;
import com.ralvidor.bc.calendar.CalendarText;
import com.ralvidor.bc.calendar.CalendarTime;
import com.ralvidor.betting.context.TextScreen;
import com.ralvidor.bcl.BetNames;
import com.ralvidor.bcl.BetTable;
import com.ralvidor.bcl.RaceData;
import com.ralvidor.bcl.RaceUtil;
import com.ralvidor.bcl.ShortTable;
import com.ralvidor.lang.Strings;
import com.ralvidor.slic.Gauge;
import com.ralvidor.slic.SpkResource;
import com.ralvidor.ui.FontRenderer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.TiledImage;
import com.ralvidor.util.CharRingBuffer;

import java.util.Random;

public final class BetUtil {
  public static int      fontDefaultWhite;
  public static int      fontLineHeight;
  public static int      fontDefaultOrange;
  public static int      fontBetTicketBlack;
  public static int      fontBetTicketRed;
  public static int      fontBoldWhiteOutlined;

  /**
   * Scratch buffer shared by every append and draw method here; any call that clears it discards
   * what a caller had built.
   */
  public static CharRingBuffer      textBuffer     = new CharRingBuffer(2048);
  public static Random              random;
  /**
   * Index of the first list entry drawn by drawScrollableList, counted across all rows' entries;
   * it is clamped in scrollList and zeroed by resetListScroll and drawBetListPanel.
   */
  private static int                scrollOffset;
  private static int                visibleRowCount;
  /**
   * Set true only when a list draw runs out of rows; scrollList ignores input until then.
   */
  private static boolean            listOverflow;
  /**
   * Total entry count, recomputed on each scroll; the static initializer gives it 100 before any
   * table has been counted.
   */
  private static int                itemCount;
  
  public static TiledImage          iconSheet;

  static {
    if (random == null) {
      random = new Random();
    }

    itemCount = 100;
  }

  /**
   * Must run before initCommonElements. Any exception is only printed, so fonts not yet loaded
   * keep their previous ids.
   */
  public static void loadFonts() {
    try {
      fontDefaultWhite = FontRenderer.createFont(TiledImage.load("/font_default_white_slim.png"));
      // Holds the per-character width of the white font rather than its height; drawBetInfo
      // multiplies it by a character count to measure text.
      fontLineHeight = FontRenderer.charWidth(fontDefaultWhite);
      
      // setup the bet ticket fonts
      fontBetTicketBlack = FontRenderer.createFont(TiledImage.load("/font_bet_ticket_black.png"));  
      fontBetTicketRed = FontRenderer.createFont(TiledImage.load("/font_bet_ticket_red.png"));

      // create the outlined font
      fontBoldWhiteOutlined = FontRenderer.createFont(TiledImage.load("/font_bold_white_outlined.png"));
      FontRenderer.setColors(fontBoldWhiteOutlined, 0xffffffff, 0); // set the colors correctly

      fontDefaultOrange = FontRenderer.createFont(TiledImage.load("/font_default_orange_slim.png"));

      // reset the colors of the default font
      FontRenderer.setColors(fontDefaultWhite, 0x00000000, 0);

      // set all the line height stuff
      Layout.lineHeight = FontRenderer.height(fontDefaultWhite);
    } catch (Exception e) {
      System.out.println("MapView: loading images: " + e);
    }
  }

  /**
   * Fills in Layout and TextScreen geometry from the screen size, the top bar and the font
   * metrics, then creates the gauge animations and lays out labels and lists. Exceptions are
   * printed and leave later fields unset.
   */
  public static void initCommonElements() {
    try {
      TextScreen.init();
      Layout.originX = 0;
      Layout.originY = 0;
      Layout.screenWidth = BreedersCupBetting.screenWidth();
      Layout.topHeight = TextScreen.topBar.height;
      Layout.panelHeight = 60;
      Layout.panelWidth = 120;
      // Centres the fixed 120-pixel panel; the subtraction binds before the shift, so a 176-pixel
      // screen gives (176-120)>>1 = 28.
      Layout.panelLeft = (BreedersCupBetting.screenWidth() - Layout.panelWidth >> 1);
      Layout.panelTop = Layout.topHeight;
      Layout.labelWidth = 70 * Layout.panelWidth / 100;
      Layout.rowHeight = (Layout.cellPad * 2 + Layout.lineHeight);

      Layout.contentX = 0;
      Layout.contentWidth = Layout.screenWidth;
      Layout.contentBottom = (BreedersCupBetting.screenHeight() - Layout.topHeight - Layout.panelHeight);
      // Equals topHeight plus panelHeight, because contentBottom already subtracts both from the
      // screen height.
      Layout.contentHeight = BreedersCupBetting.screenHeight() - Layout.contentBottom;

      Layout.iconX = (TextScreen.iconArea.height + (Layout.lineHeight >> 1));
      Layout.visibleRows = (Layout.contentBottom - TextScreen.iconArea.height - TextScreen.rightArea.height - Layout.lineHeight)
        / Layout.rowHeight;
      // Small screens can make the division zero or negative, and the list code needs at least one
      // row.
      if (Layout.visibleRows < 1) {
        Layout.visibleRows = 1;
      }
      
      Layout.textPad = FontRenderer.charWidth(fontDefaultWhite);
      Layout.innerWidth = Layout.contentWidth - Layout.textPad * 2;

      TextScreen.listBottom = Layout.contentHeight;
      TextScreen.listTop = (TextScreen.iconArea.height);
      Layout.rowY = (Layout.baseY + Layout.rowHeight);

      Layout.halfWidth = (Layout.contentWidth >> 1);
      Layout.listBottom = Layout.contentBottom - Layout.rowHeight;

      // The gauge is created once and kept across calls, loading main.spk lazily.
      // Animations.sprites below is rebuilt on every call.
      if (Layout.gauge == null) {
        if (Game.mainSpk == null) {
          Game.mainSpk = new SpkResource("/main.spk");
        }

        Layout.gauge = new Gauge(Game.mainSpk, 64);
        Layout.gauge.setAnimation(2);
        Layout.gauge.reset();
        Layout.gauge.start();
      }

      // panel sizes
      Layout.activePanelHeight = Layout.panelHeight;
      Layout.activePanelWidth = Layout.panelWidth;
      Layout.activePanelLeft = Layout.panelLeft;
      Layout.activePanelTop = Layout.panelTop;

      Animations.sprites = new Gauge(Game.mainSpk, 22);
      Animations.frameOrder = new int[] {4, 0, 1, 2, 3};

      // Splits the screen width, minus textPad+4 on each side, into three or four equal columns.
      Layout.colWidth3 = (BreedersCupBetting.screenWidth() - (Layout.textPad + 4) * 2) / 3;
      Layout.colWidth4 = (BreedersCupBetting.screenWidth() - (Layout.textPad + 4) * 2) / 4;
      Layout.rowSpacing = Layout.lineHeight + 8;
      // With textPad 6 this gives ((120-12)>>1)-4 = 50.
      TextScreen.labelBoxWidth = (Layout.panelWidth - 2 * Layout.textPad >> 1) - 4;

      // Placed last because both layout passes read the sizes computed above.
      TextScreen.layoutLabels();
      TextScreen.layoutLists();
    } catch (Exception e) {
      System.out.println("BCUtils initCommmoneElements: loading images: " + e);
    }
  }

  /**
   * Draws a date/time line, then the race's day text, truncated to fit left of half the bottom
   * bar.
   */
  public static void drawBetInfo(Graphics2 g, RaceData race) {
    textBuffer.clear();
    appendCalendarTime(RaceData.current.dateIndex);
    textBuffer.append(',');
    appendCalendarOffset(RaceData.current.timeIndex, true);
    FontRenderer.drawString(g, fontDefaultWhite, textBuffer.toString(), Layout.originX + Layout.insetX,
      Layout.originY + Layout.baseY, 6);
    textBuffer.clear();
    appendCalendarDay(race.dayIndex);
    int len = textBuffer.size();
    boolean needsEllipsis = false;

    int width = Layout.screenWidth - Layout.insetX - (TextScreen.bottomBar.barWidth >> 1);
    // Drops characters until the text fits. For example, width 100, character width 6 and 20
    // characters give 16 characters, then 13 once three are freed for the ellipsis, which is drawn
    // at x+78.
    while (len * fontLineHeight > width) {
      len--;
      needsEllipsis = true;
    }

    if (needsEllipsis) {
      len -= 3;
    }

    FontRenderer.drawChars(g, fontDefaultWhite, textBuffer.buffer, 0, len, Layout.originX + Layout.insetX,
      Layout.originY + Layout.rowY, 6);

    if (needsEllipsis) {
      textBuffer.clear();
      textBuffer.appendString("...");
      FontRenderer.drawString(g, fontDefaultWhite, textBuffer.toString(), Layout.originX + Layout.insetX + (len * fontLineHeight),
        Layout.originY + Layout.rowY, 6);
    }
  }

  /**
   * Table entries are 6 bytes apart; the short at byte 4 of the entry points to a 2-byte length
   * followed by that many text bytes.
   */
  public static void appendCalendarText(int index) {
    short offset = ShortTable.readShort(CalendarText.data, index * 6 + 4);
    short len = ShortTable.readShort(CalendarText.data, offset);

    textBuffer.appendBytes(CalendarText.data, offset + 2, len);
  }

  /**
   * posns holds line start positions, so posns.length-1 lines exist, and drawing starts at line
   * offset. The line count is capped by altVisibleRows or visibleRows, depending on altCondition.
   */
  public static void drawWrappedLines(Graphics2 g, char[] buffer, int[] posns, int offset, boolean altCondition, int font) {
    int rows = 0;
    int x = 0;
    int y = 0;

    // see if using the alt rows
    if (altCondition) {
      rows = posns.length - 1 - offset;
      if (rows > Layout.altVisibleRows) {
        rows = Layout.altVisibleRows;
      }

      x = Layout.iconX;
      y = TextScreen.wrapTopY;
    } else {
      rows = posns.length - 1 - offset;
      if (rows > Layout.visibleRows) {
        rows = Layout.visibleRows;
      }

      x = Layout.iconX;
      y = Layout.contentHeight;
    }

    // if this is the first line, see if it is alone on this screen. if so, we can treat the line in a special way
    if ((posns.length == 2) && (Layout.visibleRows > 1) && (offset == 0)) {
      // The vertical position is iconX plus the chosen base y; x here is only a temporary holding
      // iconX.
      FontRenderer.drawChars(g, font, buffer, 0, buffer.length, Layout.contentX + Layout.contentWidth >> 1, x + y,
        3);
    } else {

      for (int i = 0; i < rows; i++) {
        // Adjacent start positions give each line's length, so posns needs one more entry than the
        // number of lines shown.
        int lineLen = posns[offset + i + 1] - posns[offset + i];
        FontRenderer.drawChars(g, font, buffer, posns[offset + i], lineLen, Layout.contentX + Layout.textPad,
          x + y + Layout.rowHeight * i, 6);
      }
    }
  }

  /**
   * Draws two label boxes side by side. In both cases left stays in the box at labelLeft and right
   * in the box one width plus 8 pixels further; show == 1 only swaps which of drawBox and
   * drawBoxRight is used under each text.
   */
  public static void drawDualLabel(Graphics2 g, String left, String right, int show) {
    final int labelX = TextScreen.labelLeft;
    final int labelY = Layout.labelY - ((Layout.rowHeight >> 1) * 3) - 2;
    int yPatch = 0;
    int halfWidth = TextScreen.labelBoxWidth >> 1; // for centering texts
    int halfHeight = TextScreen.labelBoxHeight >> 1; // for centering texts

    // Screens shorter than 128 pixels lift the boxes by 12 pixels.
    if (BreedersCupBetting.screenHeight() < 128) {
      yPatch += 12;
    }

    int x = labelX;
    int y = labelY - yPatch;

    if (show == 1) {
      x += TextScreen.labelBoxWidth + 8;
    }

    TextScreen.drawBox(g, x, y, false);
    FontRenderer.drawString(g, fontDefaultWhite, (show == 1) ? right : left, x + halfWidth, y + halfHeight,
      3);

    x = (show == 1) ? TextScreen.labelLeft : x + TextScreen.labelBoxWidth + 8;
    TextScreen.drawBoxRight(g, x, y, false);
    FontRenderer.drawString(g, fontDefaultWhite, (show == 1) ? left : right, x + halfWidth, y + halfHeight,
      3);
  }

  /**
   * The name goes at the left of the inner width; the detail sits on a filled bar covering the
   * right half, and keep picks the bar colour.
   */
  public static void drawLabelBar(Graphics2 g, String name, String detail, int y, boolean keep) {
    FontRenderer.drawString(g, fontDefaultWhite, name, Layout.contentX + Layout.textPad, y, 6);
    int x = (Layout.innerWidth) >> 1;

    g.setColor(keep ? 0x754719 : 0x3B240D);
    g.fillRect(Layout.contentX + Layout.textPad + x, y - ((Layout.rowHeight >> 1)), x, Layout.lineHeight + 2);

    FontRenderer.drawString(g, fontDefaultWhite, detail, Layout.contentX + Layout.textPad + x, y, 6);
  }

  /**
   * Draws the summary with stored table amounts, since a null wager array selects them.
   */
  public static void drawBetSummary(Graphics2 g, RaceData race, int x, int y) {
    drawScrollableList(g, race, x, y, Layout.activePanelWidth, Layout.activePanelHeight, null);
  }

  /**
   * Draws a ticket for a bet being entered, from the arrays passed in rather than a race table:
   * rows of bets, a divider, and a footer with the bet count and betAmount*betCount.
   */
  public static void drawBetListPanel(Graphics2 g, RaceData race, int x, int y, int width, int height, int betCount,
    int betAmount, int betKind, int legCount, int[][] bets, int[] betAmounts, boolean boxBet) {
    int fontId = fontBetTicketBlack;
    CharRingBuffer buffer = textBuffer;
    int totalAmount = betAmount * betCount;

    int fontHeight = FontRenderer.height(fontId);
    int padding = 2;
    int paddedX = x + 1 + padding;
    int paddedY = y + 1 + padding;
    int rightX = x + width - padding - padding;
    int rowGap = Math.max(padding, 4);
    // The footer baseline is fixed at the panel bottom, whatever the number of rows.
    int bottomY = y + height - fontHeight - 4 - 0;

    g.setColor(Layout.bgColor);
    g.fillRect(x, y, width, height);

    g.setColor(0x0);
    g.setColor(0x0);
    g.drawLine(paddedX, paddedY, rightX, paddedY);
    paddedY += padding;

    // see how many rows can fit on the screen
    visibleRowCount = ((bottomY - paddedY) / (fontHeight + padding));
    int l = 0;
    int maxEntries = 1;

    // calculate the number of rows in this simple entry bet.
    if (betKind == 1) {
      if (legCount == 3) {
        maxEntries = 2;
      } else if (legCount == 4) {
        maxEntries = 3;
      } else if (legCount == 5) {
        maxEntries = 4;
      }
    }

    if (!boxBet) {
      for (int k = 0; k < maxEntries; k++) {
        buffer.clear();

        BetTable.writeBet(buffer, betAmount, legCount, betKind, betAmounts[k], bets[k], (k == 0));
        FontRenderer.drawChars(g, fontId, buffer.buffer, 0, buffer.size(), paddedX, paddedY, 20);
        if (k == 0) {
          // Only the first row carries the ticket total.
          drawMoneyText(g, fontId, totalAmount, true, rightX, paddedY, 24);
        }
        paddedY += padding + fontHeight;
        l++;
        // This panel never scrolls, so the shared offset is forced back to zero, which also
        // affects the next drawScrollableList.
        scrollOffset = 0;
        l -= scrollOffset;

        if (l >= visibleRowCount) {
          listOverflow = true;
          break;
        }
      }
    } else {
      // A box bet draws three rows from the first bet with coverage 0, 1 and 2, each priced at
      // betAmount.
      for (int coverage = 0, k = 0; k < 3; k++) {

        if (k == 1) {
          coverage = 1;
        } else if (k == 2) {
          coverage = 2;
        }
        buffer.clear();
        BetTable.writeBet(buffer, betAmount, coverage, betKind, betAmounts[0], bets[0], true);
        FontRenderer.drawChars(g, fontId, buffer.buffer, 0, buffer.size(), paddedX, paddedY, 20);
        drawMoneyText(g, fontId, betAmount, true, rightX, paddedY, 24);
        paddedY += padding + fontHeight;
      }
    }

    // draw the bottom block
    paddedY = bottomY;
    g.setColor(0x0);
    g.drawLine(paddedX, paddedY, rightX, paddedY);
    paddedY += padding;

    buffer.clear();

    // draw number of bets
    buffer.appendInt(betCount);
    buffer.append(' ');
    buffer.appendString(Strings.labels[0]);
    // Plural only above one; zero bets keep the singular label.
    if (betCount > 1) {
      buffer.append('s');
    }

    FontRenderer.drawChars(g, fontId, buffer.buffer, 0, buffer.size(), paddedX, paddedY, 20);
    drawMoneyText(g, fontId, totalAmount, false, rightX, paddedY, 24);
  }

  /**
   * Draws a full ticket for race: a three-line header, the table's entries windowed by
   * scrollOffset, and a footer with the bet count and total. It returns visibleRowCount minus the
   * number of entries counted, which is negative once entries run past the window.
   */
  private static int drawScrollableList(Graphics2 g, RaceData race, int x, int y, int w, int h, long[] wagerAmounts) {
    int fontId = fontBetTicketBlack;
    int swapFont = fontBetTicketRed;
    CharRingBuffer buf = textBuffer;
    BetTable table = race.table;
    int nrb = table.betCount(); // number of bets
    int totalAmount = table.total;

    int textHeight = FontRenderer.height(fontId);
    int margin = 2;
    int left = x + 1 + margin;
    int top = y + 1 + margin;
    int right = x + w - margin - margin;
    int gap = Math.max(2, 4);
    int oddH = textHeight + margin;
    int bottom = y + h - oddH - margin - 0;

    // background & border
    g.setColor(Layout.bgColor);
    g.fillRect(x, y, w, h);

    // date and time
    g.setColor(0);
    textBuffer.clear();
    appendCalendarTime(RaceData.current.dateIndex);
    buf.appendString(", ");
    appendCalendarOffset(RaceData.current.timeIndex, true);
    FontRenderer.drawChars(g, fontId, buf.buffer, 0, buf.size(), left, top, 20);
    drawNamedEntry(g, fontId, race.nameIndex, true, right, top, 24);
    top += margin + textHeight;

    // date
    textBuffer.clear();
    appendCalendarDay(race.dayIndex);
    FontRenderer.drawString(g, fontId, textBuffer.toString(), left, top, 20);
    top += margin + textHeight;

    // race number and odds
    buf.clear();
    buf.appendString(Strings.text[7]);
    buf.append(' ');
    buf.appendString(race.number);
    FontRenderer.drawChars(g, fontId, buf.buffer, 0, buf.size(), left, top, 20);
    textBuffer.clear();
    appendOdds(race.odds);
    FontRenderer.drawString(g, fontId, textBuffer.toString(), right, top, 24);
    top += margin + textHeight;

    // bottom line
    g.setColor(0);
    g.drawLine(left, top, right, top);
    top += margin;

    // list of entries
    int nre = table.rowCount();
    // Rows that fit between the header divider and the footer; the same shared field limits the
    // window below.
    visibleRowCount = ((bottom - top) / (textHeight + margin));
    int eft = 0;

    for (int r = 0; r < nre; r++) {
      int nce = table.entryCount(r);

      // With wager amounts, each row's font shows whether it holds a positive wager. The footer
      // later reuses whichever font the last processed row chose.
      if (wagerAmounts != null) {
        if (wagerAmounts[r] > 0) {
          fontId = swapFont;
        } else {
          fontId = BetUtil.fontBetTicketBlack;
        }
      }

      for (int c = 0; c < nce; c++) {
        // eft counts entries across all rows. Example: offset 2 and 3 visible rows skip entries 0
        // and 1, draw entries 2 to 4, then stop with listOverflow set and eft 5, so the method
        // returns -2.
        if ((eft >= scrollOffset) && (eft < visibleRowCount + scrollOffset)) {
          buf.clear();
          table.appendText(buf, r, c);
          FontRenderer.drawChars(g, fontId, buf.buffer, 0, buf.size(), left, top, 20);

          if (c == 0) {
            // Money appears only beside a row's first entry: the wager for that row if given,
            // otherwise the table's stored amount.
            drawMoneyText(g, fontId, (wagerAmounts != null) ? (int) wagerAmounts[r] : table.amountAt(r), true, right, top,
              24);
          }

          top += margin + textHeight;
          eft++;

          if (eft - scrollOffset >= visibleRowCount) {
            listOverflow = true;
            break;
          }
        } else {
          // rows scrolled out of view are only counted
          eft++;
        }
      }

      // Ends the outer loop once the inner loop has filled the window.
      if (eft == visibleRowCount + scrollOffset) {
        break;
      }
    }

    // bet summary lines
    top = bottom;
    g.setColor(0);
    g.drawLine(left, top, right, top);
    top += margin;
    buf.clear();

    // how many bets
    buf.appendInt(nrb);
    buf.append(' ');
    buf.appendString(Strings.labels[0]);
    if (nrb > 1) {
      buf.append('s');
    }
    FontRenderer.drawChars(g, fontId, buf.buffer, 0, buf.size(), left, top, 20);

    // total
    if (wagerAmounts == null) {
      drawMoneyText(g, fontId, totalAmount, false, right, top, 24);
    } else {
      // The last element of wagerAmounts is taken as the total, so the array must hold one entry
      // per row plus this one.
      drawMoneyText(g, fontId, (int) wagerAmounts[wagerAmounts.length - 1], false, right, top, 24);
    }

    return (visibleRowCount - eft);
  }

  public static void drawBetDetails(Graphics2 g, RaceData race, long[] wagerAmounts) {
    drawScrollableList(g, race, Layout.activePanelLeft, Layout.activePanelTop, Layout.activePanelWidth,
      Layout.activePanelHeight, wagerAmounts);
    // The gauge is placed against the panel's right edge.
    Layout.gauge.setAnimation(2);
    Layout.gauge.draw(g, Layout.activePanelLeft + Layout.activePanelWidth, Layout.activePanelTop);
  }

  public static void resetListScroll() {
    scrollOffset = 0;
    listOverflow = false;
  }

  /**
   * Moves the window by direction entries, clamped to 0 and to the last entry counted across every
   * row of the table.
   */
  public static void scrollList(int direction, BetTable table) {
    if (listOverflow) {
      // get the number of entered tickets
      scrollOffset += direction;

      if (scrollOffset < 0) {
        scrollOffset = 0;
      }

      int nre = table.rowCount();
      itemCount = 0;
      for (int r = 0; r < nre; r++) {
        itemCount += table.entryCount(r);
      }

      if (scrollOffset > (itemCount - 1)) {
        scrollOffset = (itemCount - 1);
      }
    }
  }

  /**
   * Splits high-low into five bands of (high-low)/5 and picks one: draw 0 gives band 0, 1-4 band
   * 1, 5-94 band 2, 95-98 band 3, and 99 band 4, then adds a uniform value inside the band. For
   * example, low 0 and high 100 with draw 50 give a result from 40 to 59.
   */
  public static final int randomSpread(int low, int high) {
    if (random == null) {
      random = new Random();
    }

    int range = (high - low) / 5;
    int offset = 0;

    int index = (random.nextInt() & 0xff) % 100;

    if (index == 0) {
      offset = 0;
    } else if (index < 5) {
      offset = range;
    } else if (index < 95) {
      offset = range * 2;
    } else if (index < 99) {
      offset = range * 3;
    } else {
      offset = range * 4;
    }

    // Math.max keeps the modulus at least 1, so spans under five give a within-band value of 0.
    return offset + (low + (random.nextInt() & 0x7fffffff) % Math.max(range, 1));
  }

  /**
   * Works in 1/256 units: range is 64 times the span, so each of the four bands covers a quarter
   * of it after the final >>> 8. With hasRisk, draws 0, 1-24, 25-149 and 150-999 pick bands 0 to
   * 3. Without it, draws from 105 up, 15-104, 1-14 and 0 pick bands 0 to 3.
   */
  public static final int randomBiased(int low, int high, boolean hasRisk) {
    if (random == null) {
      random = new Random();
    }

    int range = (high + 1 - low) << 6;
    int offset;

    int index = (random.nextInt() & 0xffffff) % 1000;

    if ((hasRisk && index == 0) || (!hasRisk && index >= 105)) {
      offset = 0;
    } else if ((hasRisk && index < 25) || (!hasRisk && index >= 15)) {
      offset = range;
    } else if ((hasRisk && index < 150) || (!hasRisk && index >= 1)) {
      offset = range * 2;
    } else {
      offset = range * 3;
    }

    // Example: low 0 and high 99 give range 6400; band 2 adds 12800 plus 0-6399, and shifting by 8
    // yields 50-74.
    return low + ((offset + (random.nextInt() & 0xffffff) % range) >>> 8);
  }

  /**
   * Returns a value from min to max inclusive. It uses random as created by the static initializer
   * and does no null check of its own.
   */
  public static final int randomRange(int min, int max) {
    if (max == min) {
      return min;
    }

    if ((max - min) + 1 == 0) {
      // A span plus one of zero would make the modulus below divide by zero, so this case returns
      // min or min+1.
      return min + (random.nextInt() & 0x1);
    }

    // The remainder lies strictly between -n and n, so its absolute value is 0 to n-1. For
    // example, min 3 and max 5 give 3 to 5.
    return (min + Math.abs(random.nextInt() % ((max - min) + 1)));
  }

  // append a string describing the given day
  public static final void appendCalendarDay(int index) {
    // Same layout as appendCalendarText with 17-byte entries: the short at byte 9 points to a
    // length-prefixed string.
    short offset = ShortTable.readShort(CalendarDay.data, index * 17 + 9);
    short len = ShortTable.readShort(CalendarDay.data, offset);
    textBuffer.appendBytes(CalendarDay.data, offset + 2, len);
  }

  // append a string describing the given time
  private static void appendCalendarTime(int index) {
    short offset = ShortTable.readShort(CalendarTime.data, index * 12 + 2);
    short len = ShortTable.readShort(CalendarTime.data, offset);
    textBuffer.appendBytes(CalendarTime.data, offset + 2, len);
  }

  // append one of the two strings stored for the given position; 'after' picks which one
  private static void appendCalendarOffset(int index, boolean after) {
    short offset;
    short len;

    index *= 4;

    // Each entry holds two string offsets, at byte 0 and byte 2; after selects the second.
    if (after) {
      offset = ShortTable.readShort(CalendarOffset.data, index + 2);
      len = ShortTable.readShort(CalendarOffset.data, offset);
    } else {
      offset = ShortTable.readShort(CalendarOffset.data, index + 0);
      len = ShortTable.readShort(CalendarOffset.data, offset);
    }

    textBuffer.appendBytes(CalendarOffset.data, offset + 2, len);
  }



  // append the specified amount formatted as money
  public static final void appendMoney(long amount, boolean showCents, boolean showDollar, int maxDecimals) {
    int div;
    int digits = 0;
    long cents = amount;

    textBuffer.clear();

    if (showDollar) {
      textBuffer.append('$');
    }

    if ((amount > 9999) && showCents) {
      div = (amount > 999999) ? 1000000 : 1000;

      textBuffer.appendInt((int) (amount / div));

      if ((amount = amount % div) > 0) {
        textBuffer.append('.');

        // Writes up to maxDecimals digits of the remainder. For example, 1,250,000 with one
        // decimal gives div 1000000, then "1", ".", and the digit 2, followed by the
        // Strings.text[16] suffix letter.
        while ((amount > 0) && (digits < maxDecimals)) {
          div /= 10;
          textBuffer.appendInt((int) (amount / div));
          amount = (amount % div);
          digits++;
        }
      }

      textBuffer.append((cents > 999999) ? Strings.text[16].charAt(0) : Strings.text[17].charAt(
        0));
    } else {
      int start = 1000000000;

      // With showDollar the result is "$0", because the dollar sign was appended before this
      // return.
      if (amount == 0) {
        textBuffer.append('0');
        return;
      }

      // Walks groups of three from billions down. For example, 1234567 gives "$1,234,567": the
      // zero billions group is skipped, and later groups are zero-padded only once a digit has
      // been written.
      for (div = start; div > 0; div /= 1000) {
        long num = (amount / div);

        if ((textBuffer.size() > 1) && (num < 100)) {
          textBuffer.append('0');
          if (num < 10) {
            textBuffer.append('0');
          }
        }

        if ((textBuffer.size() > 1) || (num > 0)) {
          textBuffer.appendInt((int) num);
        }

        // Adds a comma after each group but the units group, and only once something other than
        // the optional '$' is in the buffer.
        if ((div > 999) && (textBuffer.size() > (showDollar ? 1 : 0))) {
          textBuffer.append(',');
        }

        amount = amount % div;
      }
    }
  }

  private static void drawMoneyText(Graphics2 g, int fontId, int amount, boolean showCents, int right, int y, int anchor) {
    textBuffer.clear();
    // Always uses the dollar sign and at most one decimal for abbreviated amounts.
    appendMoney(amount, showCents, true, 1);
    FontRenderer.drawChars(g, fontId, textBuffer.buffer, 0, textBuffer.size(), right, y, anchor);
  }

  /**
   * The icon sheet has two rows of seven 14x7 cells: icon 9 maps to row 1, column 2, so it is
   * taken from (28, 7). Nothing is drawn until iconSheet is set.
   */
  public static final void drawIcon(Graphics2 g, int x, int y, int icon) {
    int iconWidth = 14;
    int iconHeight = 7;

    if (iconSheet == null) {
      return;
    }

    int sheetRow = (icon >= 7) ? 1 : 0;
    int sheetCol = icon - ((icon >= 7) ? 7 : 0);

    iconSheet.drawRegion(g, x, y, iconWidth, iconHeight, sheetCol * iconWidth, sheetRow * iconHeight);
  }

  private static void appendNamedEntry(int nameIndex, boolean showTypeCode) {
    int num = BetNames.number(nameIndex);
    int type = BetNames.type(nameIndex);
    textBuffer.appendString(BetNames.typeName(type, showTypeCode));
    textBuffer.append(' ');
    textBuffer.appendInt(num);
  }

  private static void drawNamedEntry(Graphics2 g, int fontId, int nameIndex, boolean showTypeCode, int right, int y, int anchor) {
    textBuffer.clear();
    appendNamedEntry(nameIndex, showTypeCode);
    FontRenderer.drawChars(g, fontId, textBuffer.buffer, 0, textBuffer.size(), right, y, anchor);
  }

  /**
   * Clears the buffer, then joins four digitAt parts of date, taken in the order 4, 1, 2, 3, with
   * '-'.
   */
  public static final void appendDate(int date) {
    textBuffer.clear();
    textBuffer.appendString(RaceUtil.digitAt(date, 4));
    textBuffer.append('-');
    textBuffer.appendString(RaceUtil.digitAt(date, 1));
    textBuffer.append('-');
    textBuffer.appendString(RaceUtil.digitAt(date, 2));
    textBuffer.append('-');
    textBuffer.appendString(RaceUtil.digitAt(date, 3));
  }

  /**
   * Uses the extracted 6-bit value to pick an 11-character block of Strings.letters, and copies
   * its first ch characters, capped at 11.
   */
  public static final void appendLetters(int bits, int ch) {
    int letter = RaceUtil.extract(bits, 6) * 11;
    ch = Math.min(11, ch);

    textBuffer.clear();
    for (int i = 0; i < ch; i++) {
      textBuffer.append(Strings.letters.charAt(letter + i));
    }
  }

  // append the given odds
  public static final void appendOdds(int odds) {
    int den = (odds >= 16) ? 16 : 2;
    int num = (odds % den);
    textBuffer.appendInt((odds / den));

    if (num > 0) {
      while ((num & 0x1) == 0) {
        num = (num >> 1);
        den = (den >> 1);
      }

      textBuffer.append(' ');
      textBuffer.appendInt(num);
      textBuffer.append('/');
      textBuffer.appendInt(den);
    }

    textBuffer.append(' ');
    textBuffer.appendString((odds >= 16) ? Strings.text[18] : Strings.text[19]);
  }

  public static final void drawText(Graphics2 g, int fontId, int value, int right, int y, int anchor) {
    // appendInt clears the buffer first, so only the number is drawn.
    appendInt(value);
    FontRenderer.drawChars(g, fontId, textBuffer.buffer, 0, textBuffer.size(), right, y, anchor);
  }

  private static void appendInt(int value) {
    textBuffer.clear();
    textBuffer.appendInt(value);
  }
  
  public static final void drawLetters(Graphics2 g, int fontId, int letters, int num, int right, int y, int anchor) {
    appendLetters(letters, num);
    FontRenderer.drawChars(g, fontId, textBuffer.buffer, 0, textBuffer.size(), right, y, anchor);
  }
}
