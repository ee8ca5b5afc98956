package com.ralvidor.bc.util;

import com.ralvidor.bc.BreedersCupBetting;
import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.calendar.CalendarTable;
import com.ralvidor.bc.calendar.DataTable;
import com.ralvidor.bc.calendar.LabelNames;
import com.ralvidor.bc.calendar.WeekdayNames;
import com.ralvidor.breederscup.context.BaseScreen;
import com.ralvidor.racedata.DataLoader;
import com.ralvidor.racedata.HorseTable;
import com.ralvidor.racedata.PayoutTable;
import com.ralvidor.racedata.Race;
import com.ralvidor.lang.Strings;
import com.ralvidor.ui.DrawUtil;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.SpriteSheet;
import com.ralvidor.util.CircularCharBuffer;

import java.util.Random;

/**
 * Text drawing, layout and random number helpers.
 */
public final class TextUtil {
	/** Default font. */
	public static int defaultFont;
	/** Cached char width. */
	public static int charWidth;
	/** Black font for bet ticket. */
	public static int blackTicketFont;
	/** Red font for bet ticket. */
	public static int redTicketFont;
	/** Shared buffer for building text. */
	public static CircularCharBuffer textBuffer = new CircularCharBuffer(2048);
	/** Pseudorandom number generator. */
	public static Random random;

	/** First visible row of the payout table. */
	private static int scrollOffset;
	
	/** rows per page on payoff sheet. */
	private static int rowsPerPage;
	/** whether overflow occurred. */
	private static boolean overflowed;
	/** Total rows of the payout table. */
	private static int rowCount;

	/** Small icon frames. */
	public static SpriteSheet iconSheet;

	static {
		if (random == null) {
			random = new Random();
		}
        // rowCount gets a starting value here; scrollBy later recomputes it from the table.
        rowCount = 100;
	}

	/** Loads fonts only. */
	public static void loadFonts() {
		try {
			//prepare font sprites
			defaultFont = DrawUtil.loadFont(SpriteSheet.load("/font_default_white_slim.png"));
			charWidth = DrawUtil.getCharWidth(defaultFont);
			blackTicketFont = DrawUtil.loadFont(SpriteSheet.load("/font_bet_ticket_black.png"));
			redTicketFont = DrawUtil.loadFont(SpriteSheet.load("/font_bet_ticket_red.png"));
			DrawUtil.setFontPadding(defaultFont, 0, 0);
			LayoutConfig.fontHeight = DrawUtil.getFontHeight(defaultFont);
		} catch (Exception e) {
			System.out.println("MapView: loading images: " + e);
		}
	}

	/** Initializes layout constants. */
	public static void initLayout() {

		// Loads the frame images first, because their widths are used below.
		BaseScreen.loadImages();
	    LayoutConfig.headerX = 0;
	    LayoutConfig.headerY = 0;
	    LayoutConfig.headerWidth = BreedersCupBetting.getScoreLevel();
	    LayoutConfig.headerHeight = BaseScreen.headBodyTile.width;
	    LayoutConfig.bannerHeight = 60;
	    LayoutConfig.bannerWidth = 120;
	    LayoutConfig.bannerX = (BreedersCupBetting.getScoreLevel() - LayoutConfig.bannerWidth) >> 1;
	    LayoutConfig.bannerY = LayoutConfig.headerHeight;

	    //Body area below header and banner.
	    LayoutConfig.bodyX = 0;
	    LayoutConfig.bodyWidth = LayoutConfig.headerWidth;
	    // The body fills the height left under the header and banner. bodyY then equals
	    // headerHeight + bannerHeight.
	    LayoutConfig.bodyHeight = BreedersCupBetting.getStatus()-LayoutConfig.headerHeight-LayoutConfig.bannerHeight;
	    LayoutConfig.bodyY = BreedersCupBetting.getStatus()-LayoutConfig.bodyHeight;

	    // Depends on fontHeight, which loadFonts sets, so fonts must be loaded before this call.
	    LayoutConfig.textOffsetY = BaseScreen.footTopLeft.width + (LayoutConfig.fontHeight>>1);
	    LayoutConfig.textMargin = DrawUtil.getCharWidth(defaultFont);
	    LayoutConfig.textWidth = LayoutConfig.bodyWidth - LayoutConfig.textMargin * 2;

	    BaseScreen.restPosition  = LayoutConfig.bodyY;
	    BaseScreen.step = BaseScreen.footTopLeft.width;
	    // lineHeight must be set before secondLineY and lastLineY, which are built from it.
	    LayoutConfig.lineHeight = LayoutConfig.linePadding * 2+LayoutConfig.fontHeight;
	    LayoutConfig.secondLineY = LayoutConfig.firstLineY + LayoutConfig.lineHeight;

	    //Center of body area.
	    LayoutConfig.bodyCenterX = LayoutConfig.bodyWidth >> 1;

	    LayoutConfig.lastLineY = LayoutConfig.bodyHeight - LayoutConfig.lineHeight;

	    //Copies of the banner bounds.
	    LayoutConfig.savedBannerHeight = LayoutConfig.bannerHeight;
	    LayoutConfig.savedBannerWidth = LayoutConfig.bannerWidth;
	    LayoutConfig.savedBannerX = LayoutConfig.bannerX;
	    LayoutConfig.savedBannerY = LayoutConfig.bannerY;

	    // Splits the width, less both margins plus 4 pixels each, into three columns. For example,
	    // a width of 240 with a margin of 6 gives 70.
	    LayoutConfig.columnWidth = (BreedersCupBetting.getScoreLevel() - (LayoutConfig.textMargin + 4) * 2) / 3;
	    LayoutConfig.menuRowHeight = LayoutConfig.fontHeight + 8;

	    // The overlay and scroll bar are set up last because they read the layout values above.
	    BaseScreen.initOverlaySize();
	    BaseScreen.createOverlay();
	    BaseScreen.layoutScrollBar();
	}
	
	/**
	   * Renders the overlay summary box.
	   * @param canvas Graphics2
	   * @param race Race
	   */
	  public static void drawSummary(Graphics2 canvas, Race race) {
	    // Builds the first line as weekday, comma, then the month label. The buffer is shared, so
	    // it must be cleared before each line.
	    textBuffer.clear();
	    appendWeekday(Race.currentDate.weekday);
	    textBuffer.append(',');
	    appendLabel(Race.currentDate.monthIndex, true);
	    DrawUtil.drawString(canvas, defaultFont, textBuffer.toString(), LayoutConfig.headerX + LayoutConfig.summaryIndent, LayoutConfig.headerY + LayoutConfig.firstLineY, 6);

	    textBuffer.clear();
	    appendDayName(race.dayIndex);

	    //Adjust length and mangle if too long
	    boolean truncated = false;
	    int len = textBuffer.size();
	    // Drops characters until the text fits the header width, less the indent and half the
	    // right frame. For example, with charWidth 6 and 60 pixels free, 10 characters fit.
	    while(len *charWidth > LayoutConfig.headerWidth - LayoutConfig.summaryIndent - (BaseScreen.headRight.frameWidth >> 1)) {
	      len--;
	      truncated = true;
	    }
	    if(truncated) {
	      // Takes three more characters off so the "..." drawn after the text lands inside the
	      // same width. In the example above, 7 characters are drawn and the dots start 42 pixels
	      // to the right.
	      len-=  3;
	    }

	    DrawUtil.drawChars(canvas, defaultFont, textBuffer.data, 0, len, LayoutConfig.headerX + LayoutConfig.summaryIndent, LayoutConfig.headerY + LayoutConfig.secondLineY, 6);
	    if(truncated) {
	      textBuffer.clear();
	      textBuffer.append("...");
	      DrawUtil.drawString(canvas, defaultFont, textBuffer.toString(), LayoutConfig.headerX + LayoutConfig.summaryIndent + len * charWidth, LayoutConfig.headerY + LayoutConfig.secondLineY,
	      							      6);
	    }

	  }
	  
	  /**
	   * Appends appropriate name or abbreviation to buffer for specified race.
	   */
	  private static void appendEntry(int entry) {
	    // Each entry record is 6 bytes wide and holds its name offset at byte 4. The short stored
	    // at that offset comes right before the text, which starts two positions later.
	    short offs = DataLoader.readShort(DataTable.data, entry * 6 + 4);
	    short end = DataLoader.readShort(DataTable.data, offs);
	    textBuffer.append(DataTable.data, offs + 2, end);
	  }

	  /**
	   * Draws text segments, one per line.
	   * @param canvas Graphics2
	   * @param data char[]
	   * @param offs int[]
	   * @param binding0 int
	   * @param draw boolean
	   * @param font int
	   */
	  public static void drawCharSegments(Graphics2 canvas, char[] data, int[] offs, int binding0, boolean draw, int font) {
	    int binding1;
	    int y;
	    // offs holds the start of every segment plus one closing position, so there are
	    // offs.length - 1 segments. Drawing starts at segment binding0 and is cut to the overlay
	    // or body line limit.
	    binding1 = offs.length - 1 - binding0;
	    int i;
	    if(draw) {
	      binding1 = (binding1 > LayoutConfig.maxOverlayLines)? LayoutConfig.maxOverlayLines: binding1;
	      y = BaseScreen.minPosition + LayoutConfig.textOffsetY;
	    }
	    else {
	      binding1 = (binding1 > LayoutConfig.maxBodyLines)? LayoutConfig.maxBodyLines: binding1;
	      y = LayoutConfig.bodyY + LayoutConfig.textOffsetY;
	    }
	    // A lone segment on the first page is drawn centred and uses the whole data array, not the
	    // offsets.
	    if(offs.length == 2 && binding0 == 0) {
	      DrawUtil.drawChars(canvas, font, data, 0, data.length, (LayoutConfig.bodyX + LayoutConfig.bodyWidth) >> 1, y, 3);
	      return;
	    }
	    int len;
	    for(i = 0; i < binding1; i++) {
	      len = offs[i + binding0 + 1] - offs[i + binding0];
	      DrawUtil.drawChars(canvas, font, data, offs[i + binding0], len, LayoutConfig.bodyX + LayoutConfig.textMargin, y + LayoutConfig.lineHeight * i,  6);
	    }

	    return;
	  }

	  /**
	   * Draws the pair rows.
	   * @param canvas Graphics2
	   * @param left String
	   * @param right String
	   * @param selected int
	   */
	  public static void drawPairRow(Graphics2 canvas, String left, String right, int selected) {
	      int y1 = BaseScreen.markY;
	      int y0 = LayoutConfig.pairRowY - ((LayoutConfig.lineHeight)>>1) * 3 - 2;
	      int textX = (BaseScreen.overlayWidth) >> 1;
	      int textY = (BaseScreen.overlayHeight)  >> 1;
	      // When selected is 1, the highlighted box moves to the right slot, overlayWidth + 8
	      // pixels over. The other box then goes back to markY.
	      if (selected == 1) {
	        y1+=BaseScreen.overlayWidth+8;
	      }

	      BaseScreen.drawOverlayBox(canvas, y1, y0);
	      DrawUtil.drawString(canvas, defaultFont, (selected == 1) ? right : left, y1 + textX, y0 + textY, 3);

	      if (selected == 1) {
	        y1 = BaseScreen.markY;
	      }
	      else {
	        y1+= (BaseScreen.overlayWidth + 8);
	      }
	      BaseScreen.fillOverlayRect(canvas, y1, y0);
	      DrawUtil.drawString(canvas, defaultFont, (selected == 1) ? left : right, y1 + textX, y0 + textY, 3);
	    }
	  
	  /**
	   * Draws a label and a value in a highlighted box.
	   * @param canvas Graphics2
	   * @param left String
	   * @param right String
	   * @param y int
	   * @param star boolean
	   */
	  public static void drawTwoColumnRow(Graphics2 canvas, String left, String right, int y,
	                                    boolean star) {
	    //Draw description.
	    DrawUtil.drawString(canvas, defaultFont, left, LayoutConfig.bodyX + LayoutConfig.textMargin, y, 6);

	    //Draw highlight box.
	    int dx = LayoutConfig.textWidth >> 1;
	    if(star) {
	      canvas.setColor(0x754719);
	    }
	    else {
	      canvas.setColor(0x3b240d);
	    }
	    canvas.fillRect(LayoutConfig.bodyX + LayoutConfig.textMargin + dx,
	    				y - (LayoutConfig.lineHeight >> 1),
	    				dx,
	    				LayoutConfig.fontHeight + 2);

	    DrawUtil.drawString(canvas, defaultFont, right, LayoutConfig.bodyX + LayoutConfig.textMargin + dx, y, 6);
	    return;
	  }

	  /**
	   * Displays a bet ticket table at the specified location. When the rows
	   * do not fit, the overflow flag is set.
	   *
	   * @param canvas Graphics2
	   * @param race Race
	   * @param x int
	   * @param y int
	   * @param width int
	   * @param height int
	   * @param count int
	   * @param unit int
	   * @param multiplyIndex int
	   * @param legCount int
	   * @param legs int[][]
	   * @param legSize int[]
	   */
	  public static void drawTable(Graphics2 canvas, Race race, final int x, final int y, final int width, final int height,
	          final int count, final int unit, final int multiplyIndex,
	          final int legCount, final int[][] legs, final int[] legSize) {
	    int font = blackTicketFont;
	    CircularCharBuffer buffer = TextUtil.textBuffer;

	    //Determine total bet amount.
	    int total = unit * count;
	    int fontHeight = DrawUtil.getFontHeight(font);

	    final int x0 = x + 1 + 2;
	    int y0 = y + 1 + 2;
	    final int x1 = x + width- 2- 2;
	    final int y1 = y + height- fontHeight- 4;

	    //Background.
	    canvas.setColor(LayoutConfig.ticketColor);
	    canvas.fillRect(x, y, width, height);

	    canvas.setColor(0x000000);
	    y0 += 2;
	    //Divider.
	    canvas.setColor(0x000000);
	    canvas.drawLine(x0, y0, x1, y0);
	    y0 += 2;

	    //Calculate rows per page.
	    rowsPerPage = (y1 - y0) / (2 + fontHeight);

	    //Rows drawn so far.
	    int rows = 0;

	    //Number of leg rows to draw.
	    int legNumber = 1;
	    // Only multiplyIndex 1 draws several leg rows: legCount 3, 4 or 5 gives 2, 3 or 4 rows.
	    // Every other case draws one row.
	    if(multiplyIndex == 1) {
	      if(legCount == 3) {
	        legNumber = 2;
	      }
	      else if(legCount == 4) {
	        legNumber = 3;
	      }
	      else if(legCount == 5) {
	        legNumber = 4;
	      }
	    }

	    //Append columns and draw rows.
	    for(int i = 0; i < legNumber; i++) {

	      //Payoff.
	      buffer.clear();
	      PayoutTable.appendRow(buffer, unit, legCount, multiplyIndex,
	              legSize[i], legs[i], i == 0);
	      DrawUtil.drawChars(canvas, font, buffer.data, 0, buffer.size(), x0, y0, 20);

	      //Total amount.
	      if(i == 0) {
	        drawFormattedLine(canvas, font, total, true, x1, y0, 24);
	      }

	      y0 += 2 + fontHeight;
	      rows++;
	      // The ticket always starts at the top, so the overflow test counts rows from zero.
	      scrollOffset = 0;
	      // Sets the overflow flag that scrollBy checks before it allows any scrolling.
	      if(rows - scrollOffset >= rowsPerPage) {
	        overflowed = true;
	        break;
	      }
	    }

	    //Footer line.
	    y0 = y1;
	    canvas.setColor(0x000000);
	    canvas.drawLine(x0, y0, x1, y0);
	    y0 += 2;

	    //Number of bets.
	    buffer.clear();
	    buffer.append(count);
	    buffer.append(' ');
	    buffer.append(Strings.unitWords[0]);
	    if(count > 1) {
	      buffer.append('s');
	    }
	    DrawUtil.drawChars(canvas, font, buffer.data, 0, buffer.size(), x0, y0, 20);

	    //Total bet amount.
	    drawFormattedLine(canvas, font, total, false, x1, y0, 24);


	}
	  
	  /**
	   * Draws a page of the race's payout table.
	   * @return number of unused rows on the page
	   */
	  public static int drawListPage(Graphics2 canvas, Race race, final int x, final int y, final int width, final int height, long[] values) {
	    int font = blackTicketFont;
	    int font2 = redTicketFont;
	    CircularCharBuffer buffer = TextUtil.textBuffer;
	    PayoutTable payouts = race.payouts;

	    int size = payouts.stakeCount();
	    int total = payouts.total;
	    int fontHeight = DrawUtil.getFontHeight(font);

	    final int x0 = x + 1 + 2;
	    int y0 = y + 1 + 2;
	    final int x1 = x + width- 2- 2;
	    final int y1 = y + height- fontHeight- 4;

	    //Background.
	    canvas.setColor(LayoutConfig.ticketColor);
	    canvas.fillRect(x, y, width, height);

	    canvas.setColor(0x000000);

	    //Weekday, date, day name, race number and entry.
	    buffer.clear();
	    appendWeekday(Race.currentDate.weekday);
	    buffer.append(", ");
	    appendLabel(Race.currentDate.monthIndex, true);
	    DrawUtil.drawChars(canvas, font, buffer.data, 0, buffer.size(), x0, y0,
	    											20);
	    y0 += 2 + fontHeight;
	    buffer.clear();
	    appendDayName(race.dayIndex);
	    DrawUtil.drawString(canvas, font, buffer.toString(),
	    										x0, y0, 20);
	    y0 += 2 + fontHeight;
	    buffer.clear();
	    buffer.append(Strings.words[7]);
	    buffer.append(' ');
	    buffer.append(race.raceNumber);
	    DrawUtil.drawChars(canvas, font, buffer.data, 0, buffer.size(), x0, y0,
	    										20);

	    buffer.clear();
	    appendEntry(race.entryIndex);
	    DrawUtil.drawString(canvas, font, buffer.toString(),
	        									x1, y0, 24);
	    y0 += 2 + fontHeight;
	    canvas.setColor(0x000000);
	    canvas.drawLine(x0, y0, x1, y0);
	    y0 += 2;

	    //Calculate rows per page.
	    int rows = payouts.count();
	    // Rows are counted after the header and divider, so this is the space left above the
	    // footer line. Each row takes fontHeight + 2 pixels.
	    rowsPerPage = (y1 - y0) / (2 + fontHeight);

	    //Lines passed so far, including skipped ones.
	    int first = 0;

	    //Append columns and draw rows.
	    for(int i = 0; i < rows; i++) {
	      //Payoff.
	      int rowEntries = payouts.entryCount(i);
	      if(values != null) {
	        // A positive value for row i switches that row to the red font. values must hold at
	        // least one element per row.
	        font = (values[i] > 0) ? font2 : blackTicketFont;
	      }

	      for(int j = 0; j < rowEntries; j++) {

	        // first counts sub-rows across all rows, skipped ones included. Sub-rows above
	        // scrollOffset, or past one page, are counted but not drawn.
	        if(first < scrollOffset || first >= scrollOffset + rowsPerPage) {
	          //Does not need to be appended.
	          ++first;
	          continue;
	        }

	        //Append.
	        buffer.clear();
	        payouts.appendCell(buffer, i, j);
	        DrawUtil.drawChars(canvas, font, buffer.data, 0, buffer.size(), x0, y0,
	        											20);

	        //Row amount.
	        if(j == 0) {
	          drawFormattedLine(canvas, font, (values != null) ? (int) values[i] :payouts.rowValue(i),
	              								true, x1, y0, 24);
	        }

	        y0 += 2 + fontHeight;
	        ++first;
	        // Reaching a full page marks the table as overflowed, which makes it scrollable.
	        if(first - scrollOffset >= rowsPerPage) {
	          overflowed = true;
	          break;
	        }

	      }

	      //Stop once the page is full.
	      if(first == scrollOffset + rowsPerPage) {
	        break;
	      }

	    }

	    //Footer line.
	    y0 = y1;
	    canvas.setColor(0x000000);
	    canvas.drawLine(x0, y0, x1, y0);
	    y0 += 2;

	    //Number of bets.
	    buffer.clear();
	    buffer.append(size);
	    buffer.append(' ');
	    buffer.append(Strings.unitWords[0]);
	    if(size > 1) {
	      buffer.append('s');
	    }
	    DrawUtil.drawChars(canvas, font, buffer.data, 0, buffer.size(), x0, y0,
	    										20);

	    //Total bet amount.
	    if(values == null) {
	      drawFormattedLine(canvas, font, total, false, x1, y0, 24);
	    }
	    else {
	      // With values, the last element is the footer total and not a row value.
	      drawFormattedLine(canvas, font, (int) values[values.length - 1], false,
	          x1, y0, 24);
	    }
	    // first includes skipped sub-rows, so scrollOffset is taken off to count only the rows
	    // drawn on this page.
	    return rowsPerPage - (first - scrollOffset);
	  }

	  /** Resets scroller to beginning of overloaded table. */
	  public static void resetScroll() {
	    scrollOffset = 0;
	    overflowed = false;
	  }

	  /**
	   * Scrolls payout table.
	   * @param delta int
	   * @param payouts PayoutTable
	   */
	  public static void scrollBy(int delta, PayoutTable payouts) {

	    //Make sure table was overloaded before performing scroll.
	    if(overflowed) {
	      // Scrolling does nothing unless an earlier draw set overflowed.
	      scrollOffset = scrollOffset + delta;
	      if(scrollOffset < 0) {
	        scrollOffset = 0;
	      }
	      final int rows = payouts.count();
	      // Recounts the sub-rows each call, so the clamp follows the current table contents.
	      rowCount = 0;
	      for(int i = 0; i < rows; i++) {
	        rowCount += payouts.entryCount(i);
	      }

	      //Clamp to the last row.
	      if(scrollOffset > rowCount - 1) {
	        // The result stays within 0 to rowCount - 1. With an empty table rowCount is 0 and
	        // this sets -1.
	        scrollOffset = rowCount - 1;
	      }
	    }
	  }

	  /**
	   * Returns a random int between a and b, weighted towards the middle
	   * fifths of the range.
	   * @param a int
	   * @param b int
	   * @return int
	   */
	  public static final int randomWeightedInt(final int a, final int b) {

	    //Check.
	    if(random == null) {
	      random = new Random();
	    }

	    //Range.
	    final int dx = (b - a);
	    // b - a must be at least 5. Otherwise step is 0 and the modulo below throws
	    // ArithmeticException.
	    final int step = dx / 5;

	    int r;
	    int suggestedOffset;

	    //If r is zero...
	    if((r = (random.nextInt() & 0xFF) % 100) == 0) {
	      suggestedOffset = 0;
	    }
	    //...otherwise if r is less than 5...
	    else if(r < 5) {
	      suggestedOffset = step;
	    }
	    //...otherwise if r is less than 95...
	    else if(r < 95) {
	      suggestedOffset = step * 2;
	    }
	    else if(r < 99) {
	      suggestedOffset = step * 3;
	    }
	    else {
	      suggestedOffset = step * 4;
	    }

	    //Return value in range.
	    final int rand = a + (random.nextInt() & 0xFF) % step;
	    return  rand + suggestedOffset;
	  }

	  /**
	   * Returns a weighted pseudorandom value between min and max.
	   * @param min int
	   * @param max int
	   * @param noneBias boolean
	   * @return int
	   */
	  public static final int randomBiasedInt(final int min, final int max,
	      final boolean noneBias) {

	    //Check.
	    if(random == null) {
	      random = new Random();
	    }

	    //Range in 1/256 steps.
	    final int range = ((max + 1) - min) << 6;

	    int r = (random.nextInt() & 0xFFFFFF) % 1000;
	    int suggestedOffset;
	    // With noneBias, r 0 picks band 0, 1 to 24 band 1, 25 to 149 band 2, and the rest band 3.
	    // Without it, the weighting is reversed toward the low band: 105 and up picks band 0, 15
	    // to 104 band 1, 1 to 14 band 2, and 0 band 3.
	    if((noneBias && r == 0) || (!noneBias && r >= 105)) {
	      suggestedOffset = 0;
	    }
	    else if((noneBias && r < 25) || (!noneBias && r >= 15)) {
	      suggestedOffset = range;
	    }
	    else if((noneBias && r < 150) || (!noneBias && r >= 1)) {
	      suggestedOffset = range * 2;
	    }
	    else {
	      suggestedOffset = range * 3;
	    }

	    //Return value in range.
	    return min + ((suggestedOffset + (random.nextInt() & 0xFFFFFF) % range) >>> 8);
	  }

	  /** returns random int */
	  public static final int randomRange(final int min, final int max) {

	    // When max - min + 1 wraps to zero, the result is min or min + 1. Otherwise, Math.abs of
	    // the remainder keeps the offset inside the span.
	    return (max == min) ? min : (max - min + 1 == 0)? min + (random.nextInt() & 0x1):
	        (min + Math.abs(random.nextInt() % (max - min + 1)));
	  }

	  /** Appends day name to buffer. */
	  public static final void appendDayName(int index) {
	    // Calendar records are 17 bytes wide, with the day name offset at byte 9. The text starts
	    // two positions after the short stored there.
	    short offset = DataLoader.readShort(CalendarTable.data, index * 17 + 9);
	    short end = DataLoader.readShort(CalendarTable.data, offset);
	    textBuffer.append(CalendarTable.data, offset + 2, end);
	  }

	  /** Appends weekday name to buffer. */
	  private static void appendWeekday(int index) {
	    // Weekday records are 12 bytes wide, with the name offset at byte 2.
	    short offset = DataLoader.readShort(WeekdayNames.data, index * 12 + 2);
	    short end = DataLoader.readShort(WeekdayNames.data, offset);
	    textBuffer.append(WeekdayNames.data, offset + 2, end);
	  }

	  /** Appends label. */
	  private static void appendLabel(int label, boolean isMonth) {
	    short offset;
	    short end;
	    // Each label takes 4 bytes. The month name offset is at byte 2, and the other name offset
	    // is at byte 0.
	    int i = label * 4 + ((isMonth) ? 2 : 0);
	    offset = DataLoader.readShort(LabelNames.data, i);
	    end = DataLoader.readShort(LabelNames.data, offset);
	    textBuffer.append(LabelNames.data, offset + 2,  end);
	  }

	  /**Appends information sheet date */
	  public static final void appendDate(final int header) {
	    textBuffer.clear();
	    // Rating fields are written in the order 4, 1, 2, 3, separated by dashes.
	    textBuffer.append(HorseTable.totalRating(header, 4));
	    textBuffer.append('-');
	    textBuffer.append(HorseTable.totalRating(header, 1));
	    textBuffer.append('-');
	    textBuffer.append(HorseTable.totalRating(header, 2));
	    textBuffer.append('-');
	    textBuffer.append(HorseTable.totalRating(header, 3));
	  }

	  /** Appends up to 11 characters of the name to buffer. */
	  public static final void appendNameText(final int position, int nameWidth) {
	    int horse = HorseTable.readField(position, 6);
	    // Names are stored as fixed 11-character slots in nameChars, so the horse index times 11
	    // gives the start.
	    int offset = horse * 11;
	    int len = Math.min(11, nameWidth);
	    textBuffer.clear();
	    for(int i = 0; i < len; i++) {
	      textBuffer.append(Strings.nameChars.charAt(offset + i));
	    }
	  }

	  /** Draws an integer value.
	   * @param canvas Graphics2
	   * @param font int
	   * @param value int
	   * @param x int
	   * @param y int
	   * @param anchor int */
	  public static final void drawInt(final Graphics2 canvas, final int font, final int value,
	          final int x, final int y, final int anchor) {
	    appendInt(value);
	    DrawUtil.drawChars(canvas, font, textBuffer.data, 0, textBuffer.size(), x, y, anchor);
	  }

	  /**
	   * Replaces buffer contents with the integer.
	   */
	  private static void appendInt(int num) {
	    textBuffer.clear();
	    textBuffer.append(num);
	  }

	  /**
	   * Draws the first part of the name, up to the specified limit.
	   * @param canvas Graphics2
	   * @param font int
	   * @param eff int
	   * @param len int
	   * @param x int
	   * @param y int
	   * @param anchor int
	   */
	  public static final void drawNameText(final Graphics2 canvas, final int font, final int eff,
	          final int len, final int x, final int y, final int anchor) {
	    appendNameText(eff, len);
	    DrawUtil.drawChars(canvas, font, textBuffer.data, 0, textBuffer.size(), x, y, anchor);
	  }

	  /**
	   * Draws a dollar amount.
	   */
	  private static void drawFormattedLine(Graphics2 canvas, final int font,
	                                        final int amount, final boolean abbreviate,
	                                        final int x, final int y, final int anchor) {
	    textBuffer.clear();
	    appendMoney(amount, abbreviate, true, 1);
	    DrawUtil.drawChars(canvas, font, textBuffer.data, 0, textBuffer.size(), x, y, anchor);
	  }

	  /** Draws the icon on the screen. */
	  public static final void drawIcon(final Graphics2 canvas, final int x, final int y, final int index) {
	    if(iconSheet == null) {
	      return;
	    }
	    int i = (index >= 7) ? 1 : 0;
	    // Icons are 14x7 frames laid out in two rows of seven. For example, index 9 reads the
	    // frame at x 28, y 7.
	    iconSheet.drawFrame(canvas, x,  y, 14, 7, 14 * (index - ((index >= 7) ? 7 : 0)), 7*(i));
	  }

	  /**
	   * Replaces buffer contents with a money value.
	   * @param abbreviate Whether amounts above 9999 are shortened with a suffix letter.
	   * @param minor Maximum number of decimal digits when abbreviated.
	   */
	  public static final void appendMoney(final long amount, final boolean abbreviate,
	          final boolean prependSpecie, final int minor) {
	    long value = amount;
	    int specieDex;
	    long exp = amount;
	    int trueMinor = 0;

	    textBuffer.clear();

	    //specie name.
	    if(prependSpecie) {
	      textBuffer.append('$');
	    }

	    //If amount is big enough to abbreviate...
	    if(value > 9999 && abbreviate) {

	      //If amount is bigger than a million...
	      specieDex = (value > 999999)? 1000000: 1000;
	      textBuffer.append((int) (value / specieDex));
	      value = value % specieDex;

	      //If value has decimal component...
	      if(value > 0) {
	        textBuffer.append('.');

	        //Append to minor.
	        while(value > 0 && trueMinor < minor) {
	          specieDex/= 10;
	          // Writes one decimal digit at a time. Zeros inside are kept: 10050 gives "$10.0"
	          // before the suffix.
	          textBuffer.append((int)(value / specieDex));
	          value = value % specieDex;
	          ++trueMinor;
	        }
	      }

	      //Terminate word.
	      textBuffer.append((exp > 999999)?
	    		  Strings.words[16].charAt(0) :
	    		  Strings.words[17].charAt(0));

	    }
	    else {

	      //Append amount with commas; no letter suffixes.
	      //If zero...
	      if(value == 0) {
	        textBuffer.append('0');
	      }
	      else {
	        long v;
	        // Works through groups of three digits, starting at billions. For example, 1234567
	        // with '$' gives "$1,234,567".
	        int i = 1000000000;
	        while(i > 0) {

	          //Calculate quotient.
	          v = value / i;

	          //If quotient is less than 100 but buffer is not empty...
	          if(textBuffer.size() > 1 && v < 100) {
	            textBuffer.append('0');

	            //If quotient is less than 10...
	            if(v < 10) {
	              textBuffer.append('0');
	            }
	          }
	          if(textBuffer.size() > 1 || v > 0) {
	            textBuffer.append((int) v);
	          }

	          //Thousands separator once digits have been written.
	          if(i > 999 && textBuffer.size() > ((prependSpecie)? 1: 0)) {
	            textBuffer.append(',');
	          }

	          //Update.
	          value = value % i;
	          i = i / 1000;
	        }
	      }
	    }
	    return;
	  }
}
