/*
 * Provides the shared fonts, text buffer, random source and drawing helpers for the betting
 * screens. Call loadFonts before initCommonElements, because the layout math reads
 * Layout.fontHeight and the white font's advance, which loadFonts sets. initCommonElements then
 * fills the Layout and BetSlider geometry from the screen size and the slider images. Every draw
 * method builds its text in the one shared textBuffer, using append helpers that read
 * length-prefixed strings from table byte arrays, and then hands the chars to TextRenderer. The
 * odds panels share scroll state with resetScroll and adjustScroll, so what one call leaves in
 * those fields steers the next.
 */
package com.ralvidor.bc.util;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.breederscup.RankMenu;
import com.ralvidor.bc.calendar.CalendarData;
import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.calendar.RaceTable;
import com.ralvidor.bc.calendar.ScheduleTable;
import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.bc.payout.GameDataLoader;
import com.ralvidor.bc.payout.HandDescriptor;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.slic.SpriteCache;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.util.TextBuffer;

import java.util.Random;

/**
 * Class containing utility methods which are used commonly in breeders cup game
 */
public final class BreedersCupUtils {

    // -----------------------------------------------------------------------
    // use fonts
    // -----------------------------------------------------------------------
    public static int fontDefaultWhite;
    /**
     * Holds TextRenderer.getAdvance of the white font, not a line height. drawHorseEntry
     * multiplies it by a character count to estimate how wide a line is.
     */
    public static int fontDefaultWhiteHeight;
    public static int fontDefaultOrange;
    public static int fontBetTicketBlack;
    public static int fontBetTicketRed;
    public static int fontBoldWhiteOutlined;
    /**
     * One scratch buffer for every method here, created with capacity 2048 during class
     * initialisation. Most draw and append methods clear it, so any text built in it must be drawn
     * before the next helper runs.
     */
    public static TextBuffer textBuffer;
    /**
     * randomBiasedInt and randomWeightedInt recreate this if it is null. randomInRange uses it
     * without that check and relies on the static initialiser having set it.
     */
    public static Random random;
    /**
     * drawIcon returns without drawing while this is null. Nothing in this class assigns it.
     */
    public static Image2 iconSheet;

    /**
     * Index of the first odds row that drawOddsPanel draws. drawBetTicket sets it back to 0, so
     * drawing a bet ticket also resets the odds panel's scroll position.
     */
    private static int scrollOffset;
    /**
     * Recomputed on every panel draw as the number of text lines that fit between the separator
     * and the footer divider.
     */
    private static int visibleRowCount;
    /**
     * Set when a draw runs out of room before the last row. adjustScroll moves the offset only
     * while this is true, and only resetScroll clears it.
     */
    private static boolean scrollAtEnd;
    /**
     * Starts at 100 and holds that value until adjustScroll recounts the rows of a HandDescriptor.
     */
    private static int totalRowCount;
    /**
     * These hold the height (A) and width (B) of frame 2 of the ticket animation. They are
     * captured only when initCommonElements creates that animation, and the ticket size and
     * position are derived from them.
     */
    private static short mainSpkShortA;
    private static short mainSpkShortB;

    static {
        // -----------------------------------------------------------------------
        // text buffer used for drawing text
        // -----------------------------------------------------------------------
        textBuffer = new TextBuffer(2048);

        // -----------------------------------------------------------------------
        // randomizer
        // -----------------------------------------------------------------------
        if (random == null) {
            random = new Random();
        }

        // A placeholder row total, used until the first adjustScroll replaces it.
        totalRowCount = 100;
    }

    // -----------------------------------------------------------------------
    // load fonts
    // -----------------------------------------------------------------------
    public static void loadFonts() {
        // Each addSprite returns an integer font handle, and the public fields keep those handles.
        // If any load throws, the fonts after it keep their previous values, and the exception is
        // only printed.
        try {
            fontDefaultWhite = TextRenderer.addSprite(Image2.load("/font_default_white_slim.png"));
            // Has to run after the white font is registered, because it queries that handle.
            fontDefaultWhiteHeight = TextRenderer.getAdvance(fontDefaultWhite);
            fontBetTicketBlack = TextRenderer.addSprite(Image2.load("/font_bet_ticket_black.png"));
            fontBetTicketRed = TextRenderer.addSprite(Image2.load("/font_bet_ticket_red.png"));
            fontBoldWhiteOutlined = TextRenderer.addSprite(Image2.load("/font_bold_white_outlined.png"));
            TextRenderer.setSpacing(fontBoldWhiteOutlined, 0xFFFFFFFF, 0x00000000);
            fontDefaultOrange = TextRenderer.addSprite(Image2.load("/font_default_orange_slim.png"));
            TextRenderer.setSpacing(fontDefaultWhite, 0x00000000, 0x00000000);
            // initCommonElements derives rowHeight, the footer rows and the button sizes from this
            // value, so it must be set first.
            Layout.fontHeight = TextRenderer.getLineHeight(fontDefaultWhite);

        } catch (Exception ex) {
            System.out.println("MapView: loading images: " + ex);
        }
    }

    /**
     * Must run after loadFonts. It loads the slider images and then computes every shared Layout
     * value in dependency order: header, panel, footer, margins, ticket, and finally buttons. Any
     * exception stops the sequence partway and is only printed.
     */
    public static void initCommonElements() {

        try {
            BetSlider.loadImages();

            // pushing hack, will be very nice if someone change this
            // to much better solution!
            Layout.originX = 0;
            Layout.originY = 0;
            Layout.screenWidth = BreedersCupBetting.getScreenWidth();
            Layout.headerHeight = BetSlider.headBodyTile.height;
            // The panel has a fixed size of 352x176 and is centred horizontally. Example: on a 400
            // px wide screen, panelX = (400 - 352) >> 1 = 24.
            Layout.panelHeight = 176;
            Layout.panelWidth = 352;
            Layout.panelX = (BreedersCupBetting.getScreenWidth() - Layout.panelWidth) >> 1;
            Layout.panelY = Layout.headerHeight;
            // This is 70% of the panel width: 352 * 70 / 100 = 246.
            Layout.wideColumnWidth = (Layout.panelWidth * 70) / 100;

            // calculations for new layout
            Layout.rowHeight = Layout.rowPadding * 2 + Layout.fontHeight;

            Layout.footerX = 0;
            Layout.footerWidth = Layout.screenWidth;
            // The footer takes whatever height is left below the header and the panel. Example:
            // screen height 320 with a 20 px header gives footerHeight 124 and footerY 196.
            Layout.footerHeight = BreedersCupBetting.getScreenHeight() - Layout.headerHeight - Layout.panelHeight;
            Layout.footerY = BreedersCupBetting.getScreenHeight() - Layout.footerHeight;
            Layout.footerTextTop = BetSlider.footTopLeftImage.height + (Layout.fontHeight >> 1);
            // Rows that fit in the footer after the top and bottom border images and one font
            // height of padding. Example: footerHeight 124, borders 10 each, fontHeight 12,
            // rowHeight 16: (124 - 10 - 10 - 12) / 16 = 5.
            Layout.footerRows = (Layout.footerHeight - BetSlider.footTopLeftImage.height
                    - BetSlider.footBotLeftImage.height - Layout.fontHeight) / Layout.rowHeight;

            // always keep at least one row
            if (Layout.footerRows < 1) {
                Layout.footerRows = 1;
            }

            // The side margin is one character advance of the white font, taken off each side of
            // the footer width.
            Layout.marginX = TextRenderer.getAdvance(fontDefaultWhite);
            Layout.footerInnerWidth = Layout.footerWidth - (Layout.marginX * 2);
            // The slider's lowest position is the top of the footer, and it moves in steps of the
            // footer's top border image height.
            BetSlider.minPos = Layout.footerY;
            BetSlider.slideStep = BetSlider.footTopLeftImage.height; // background image
            // block

            Layout.secondLineY = Layout.firstLineY + Layout.rowHeight;
            // Uses footerWidth, which the footer block above has already set.
            Layout.footerCenterX = Layout.footerWidth >> 1;

            // update value because of scrollbar size
            Layout.scrollAreaHeight = Layout.footerHeight - Layout.rowHeight;

            // The ticket animation and the main sprite pack are created only once. On later calls
            // the cached frame size is reused.
            if (Layout.ticketAnimation == null) {
                if (GameProgress.mainPack == null) {
                    GameProgress.mainPack = new SpriteCache("/main.spk");
                }

                Layout.ticketAnimation = new AnimationPlayer(GameProgress.mainPack, 123);
                Layout.ticketAnimation.setFrame(2);
                mainSpkShortB = Layout.ticketAnimation.getWidth();
                mainSpkShortA = Layout.ticketAnimation.getHeight();
            }

            Layout.ticketHeight = mainSpkShortA;
            // Places the ticket flush with the bottom of the panel.
            Layout.ticketY = Layout.panelY + (Layout.panelHeight - Layout.ticketHeight);
            Layout.ticketWidth = Layout.panelWidth >> 1;

            // The horizontal space left over (panel width minus ticket and animation width) is
            // split into quarters, and three quarters go to the left. Example: 352 - (176 + 40) =
            // 136; 136 >> 2 = 34; 34 * 3 = 102, so ticketX = panelX + 102.
            Layout.ticketX = Layout.panelX + ((Layout.panelWidth - (Layout.ticketWidth + mainSpkShortB)) >> 2) * 3;

            RankMenu.iconRenderer = new AnimationPlayer(GameProgress.mainPack, 81);
            // Maps menu positions to frames of the rank icon animation.
            RankMenu.iconIds =
                    new int[]{4, 0, 1, 2, 3};

            // scissor layout properties
            Layout.thirdWidth = (BreedersCupBetting.getScreenWidth() - ((Layout.marginX + 4) * 2)) / 3;
            // Screen width, minus marginX + 4 on each side, is split into three or four equal
            // columns. Integer division drops any remainder.
            Layout.quarterWidth = (BreedersCupBetting.getScreenWidth() - ((Layout.marginX + 4) * 2)) / 4;
            Layout.buttonRowHeight = Layout.fontHeight + 8;
            Layout.buttonRowY = Layout.footerTextTop + Layout.buttonRowHeight + (Layout.rowHeight >> 1);

            // Half of the panel's inner width, minus 4, so that two buttons and the 8 px gap that
            // drawLeftRightLabels uses fit side by side.
            BetSlider.button1Width = ((Layout.panelWidth - (2 * Layout.marginX)) >> 1) - 4;
            // Runs after button1Width and every Layout value above have been set.
            BetSlider.loadButtons();
            BetSlider.initLayout();
        } catch (Exception ex) {

            System.out.println("BCUtils initCommmoneElements: loading images: " + ex);
        }

    }

    // -----------------------------------------------------------------------
    // drawing methods
    // -----------------------------------------------------------------------
    public static void drawRaceEntry(Graphics2 graphics, int day, int icon, int money) {
        // draw entry day
        textBuffer.clear();
        // The first line is the keyed "race" label with the zero-based number shown one higher, so
        // day 0 prints as race 1.
        appendRaceNumber(day);
        TextRenderer.drawText(graphics, fontDefaultWhite, textBuffer.toString(),
                Layout.originX + Layout.textX, Layout.originY + Layout.firstLineY, 6);

        // draw prize
        textBuffer.clear();

        // An icon of -1 means there is nothing to show, and a status string is printed instead.
        // Otherwise the second line is the day name, a comma, and the detailed calendar text
        // selected by money, which is used as a calendar index.
        if (icon != -1) {
            appendDayName(icon);
            textBuffer.append(',');
            appendCalendarEntry(money, true);
        } else {
            textBuffer.append(Messages.statusStrings[14]);
        }

        TextRenderer.drawText(graphics, fontDefaultWhite, textBuffer.toString(),
                Layout.originX + Layout.textX, Layout.originY + Layout.secondLineY, 6);
    }

    public static void drawHorseEntry(Graphics2 graphics, Race race) {
        // draw day and calendar info
        textBuffer.clear();
        // Reads the shared Race.config, not the race argument, for the first line.
        appendDayName(Race.config.dateKey);
        textBuffer.append(',');
        appendCalendarEntry(Race.config.dayIndex, true);
        TextRenderer.drawText(graphics, fontDefaultWhite, textBuffer.toString(),
                Layout.originX + Layout.textX, Layout.originY + Layout.firstLineY, 6);

        // draw month name
        textBuffer.clear();
        appendMonthName(race.raceId);
        boolean cutOff = false;
        // maxLen counts characters. The loop shortens it until maxLen times the character advance
        // fits between textX and half the header's right image. Example: advance 8 and 200 px of
        // room let 25 characters fit; a 30-character name is cut to 25, then to 22 to make room
        // for the dots.
        int maxLen = textBuffer.length();
        // allow only 1 row of text
        while ((maxLen * fontDefaultWhiteHeight) > (Layout.screenWidth - Layout.textX
                - (BetSlider.headRightImage.width >> 1))) {
            --maxLen;
            cutOff = true;
        }

        // make room for the "..." that marks cut text
        if (cutOff) {
            // This assumes at least three characters survived the cut, because maxLen is used
            // directly as the draw length.
            maxLen -= 3;
        }

        TextRenderer.drawChars(graphics, fontDefaultWhite, textBuffer.chars, 0, maxLen,
                Layout.originX + Layout.textX, Layout.originY + Layout.secondLineY, 6);

        // draw the cutoff "..."
        if (cutOff) {
            textBuffer.clear();
            textBuffer.append("...");
            // The dots start right after the last drawn character: textX + maxLen * advance.
            TextRenderer.drawText(graphics, fontDefaultWhite, textBuffer.toString(),
                    Layout.originX + Layout.textX + (maxLen * fontDefaultWhiteHeight),
                    Layout.originY + Layout.secondLineY, 6);
        }
    }
    
    /**
     * Each track record is 6 bytes long, and the short at offset +4 points to a string stored as a
     * 2-byte length followed by its data. Example: trackIndex 2 reads the pointer at byte 16.
     */
    public static void appendTrackName(int trackIndex) {
        short nameStart;
        short nameLength;
        // calculate text position and length
        nameStart = GameDataLoader.readShort(RaceTable.data, trackIndex * 6 + 4);
        nameLength = GameDataLoader.readShort(RaceTable.data, nameStart);
        textBuffer.append(RaceTable.data, nameStart + 2, nameLength);
    }

    /**
     * wrappedIndexes lists the start of each line, and the last entry marks the end, so there are
     * length - 1 lines. bigY draws under the moving slider and is limited to sliderRows; otherwise
     * text goes in the fixed footer and is limited to footerRows.
     */
    public static void drawWrappedChars(Graphics2 graphics, char[] chars, int[] wrappedIndexes,
                                        int lineFromIndex, boolean bigY, int font) {


        int linesToDraw;
        int x = 0;
        int y = 0;

        if (bigY) {
            // Example: indexes {0, 12, 25, 30} with lineFromIndex 1 leaves 2 lines, drawing chars
            // 12-24 and then 25-29, one rowHeight apart.
            linesToDraw = wrappedIndexes.length - 1 - lineFromIndex;
            linesToDraw = (linesToDraw > Layout.sliderRows) ? Layout.sliderRows : linesToDraw;
            x = Layout.footerX + Layout.marginX;
            y = BetSlider.targetPos + Layout.footerTextTop;
        } else {
            linesToDraw = wrappedIndexes.length - 1 - lineFromIndex;
            linesToDraw = (linesToDraw > Layout.footerRows) ? Layout.footerRows : linesToDraw;
            x = Layout.footerX + Layout.marginX;
            y = Layout.footerY + Layout.footerTextTop;
        }

        // special case when there is only one row of text - center it
        if (wrappedIndexes.length == 2 && Layout.footerRows > 1 && lineFromIndex == 0) {
            // A text that wraps to a single line is drawn whole, centred on the footer with anchor
            // 3. This check uses footerRows even in the bigY case.
            TextRenderer.drawChars(graphics, font, chars, 0, chars.length,
                    (Layout.footerX + Layout.footerWidth) >> 1, y, 3);
        } else {
            for (int i = 0; i < linesToDraw; ++i) {
                TextRenderer.drawChars(graphics,
                        font,
                        chars,
                        wrappedIndexes[lineFromIndex + i],
                        wrappedIndexes[lineFromIndex + i + 1] - wrappedIndexes[lineFromIndex + i],
                        x,
                        y + (Layout.rowHeight * i),
                        6);
            }
        }

    }

    /**
     * The two buttons sit side by side, 8 px apart. When state is 1, the left text moves to the
     * second slot and the right text to the first. Button one is always painted first.
     */
    public static void drawLeftRightLabels(Graphics2 graphics, String leftText, String rightText,
                                           int state) {
        // left button
        int x = BetSlider.buttonX;
        // The row starts one and a half rows plus 2 px above labelsY, and is raised 12 px more on
        // screens shorter than 128 px.
        int y = Layout.labelsY - ((Layout.rowHeight >> 1) * 3) - 2;

        if (BreedersCupBetting.getScreenHeight() < 128) {
            y -= 12;
        }

        // Half sizes centre each label in its button with anchor 3.
        int w2 = BetSlider.button1Width >> 1;
        int h2 = BetSlider.buttonHeight >> 1;

        if (state == 1) {
            x += BetSlider.button1Width + 8;
        }
        BetSlider.paintButtonOne(graphics, x, y, false);
        TextRenderer.drawText(graphics, fontDefaultWhite, (state == 1) ? rightText : leftText,
                x + w2, y + h2, 3);

        // right button
        x = (state == 1) ? BetSlider.buttonX : x + BetSlider.button1Width + 8;
        BetSlider.paintButtonTwo(graphics, x, y, false);
        TextRenderer.drawText(graphics, fontDefaultWhite, (state == 1) ? leftText : rightText,
                x + w2, y + h2, 3);

    }

    /**
     * The left text sits at the margin. The right text starts at the middle of the inner footer
     * width, over a filled bar that is brighter when the row is selected.
     */
    public static void drawTwoColumnText(Graphics2 graphics, String leftText, String rightText,
                                         int y, boolean selected) {
        TextRenderer.drawText(graphics, fontDefaultWhite, leftText, Layout.footerX + Layout.marginX, y, 6);

        // -----------------------------------------------------------------------
        // create selector for the right column
        // -----------------------------------------------------------------------
        int h = Layout.rowHeight >> 1;
        int w = Layout.footerInnerWidth >> 1;

        graphics.setColor((selected ? 0x754719 : 0x3B240D));
        // The bar starts half a row above y and is one font height plus 2 px tall, so it lies
        // behind the text drawn at y.
        graphics.fillRect(Layout.footerX + Layout.marginX + w, y - h, w, Layout.fontHeight + 2);

        TextRenderer.drawText(graphics, fontDefaultWhite, rightText, Layout.footerX + Layout.marginX + w, y,
                6);
    }

    /**
     * Draws the odds panel without bets, followed by whatever frame the ticket animation currently
     * has, on its right edge.
     */
    public static void drawHorseRow(Graphics2 graphics, Race race, int x, int y) {
        drawOddsPanel(graphics, race, x, y, Layout.ticketWidth, Layout.ticketHeight, null);
        Layout.ticketAnimation.draw(graphics, x + Layout.ticketWidth, y);
    }

    /**
     * Draws a betting ticket: result lines, a divider, the check count with its total, and a spot
     * pattern derived from the race checksum. activeRests and activeDigits need at least as many
     * entries as lines are drawn.
     */
    public static void drawBetTicket(Graphics2 graphics, Race race, int x, int y, int w, int h,
                                     int pp, int noUnits, int multipleLevelIndex, int activeSpeed, int[][] activeRests,
                                     int[] activeDigits, boolean checkAll) {
        int font1 = BreedersCupUtils.fontBetTicketBlack;

        int qqWidth, lineHeight, spotH, x1, x2, y1, y2, i, j, dur = 0;
        int target = pp * noUnits;

        // The total stake, target, is pp * noUnits. It feeds both the money text and the spot
        // pattern.
        lineHeight = TextRenderer.getLineHeight(font1);

        // x1,y1 : upper left, x2,y2 : bottom right
        // border adj.
        x1 = x + 1 + 2;
        // The inner corners are inset 3 px at the top and left and 4 px at the right. y2 is later
        // set above the footer area.
        y1 = y + 1 + 2;
        x2 = x + w - 2 - 2;

        // Width of one spot column, for 8 columns with 2 px gaps.
        qqWidth = ((x2 - x1) / 8) - 2;
        // spotH is always 4. dur seeds the spot bits. Example: pp 2, noUnits 5, checksum 7 gives
        // target 10 and dur = 10 * 7 + 10 * 2 = 90.
        spotH = Math.max(2, 4);

        // bits for the spot pattern at the bottom
        dur = (target) * (race.checksum) + target * pp;
        // lower right
        y2 = y + h - lineHeight - 4 - ((spotH + 2) * 3);
        // background
        graphics.setColor(Layout.ticketBackgroundColor);
        graphics.fillRect(x, y, w, h);

        graphics.setColor(0x00);
        // Skips one line height before drawing the divider. The bottom reserve for y2 is one text
        // line, 4 px, and three spot rows of 6 px each.
        y1 += 2 + lineHeight;
        graphics.setColor(0x00);
        graphics.drawLine(x1, y1, x2, y1);
        y1 += 2;

        // draw results of activeRests
        visibleRowCount = ((y2 - y1) / (lineHeight + 2));
        int displayRow = 0;
        int resTiles = 1;
        // Only multipleLevelIndex 1 with speed 3, 4 or 5 shows 2, 3 or 4 result lines. Every other
        // combination shows 1.
        if (multipleLevelIndex == 1) {
            if (activeSpeed == 3) {
                resTiles = 2;
            } else if (activeSpeed == 4) {
                resTiles = 3;
            } else if (activeSpeed == 5) {
                resTiles = 4;
            }
        }

        if (!checkAll) {


            for (int k = 0; k < resTiles; k++) {
                textBuffer.clear();

                HandDescriptor.appendTicketLine(textBuffer, noUnits, activeSpeed, multipleLevelIndex,
                        activeDigits[k], activeRests[k], k == 0);

                TextRenderer.drawChars(graphics, font1, textBuffer.chars, 0, textBuffer.length(), x1, y1,
                        20);

                // The stake amount is printed only on the first result line.
                if (k == 0) {
                    drawMoneyAmount(graphics, font1, target, true, x2, y1,
                            24);
                }

                y1 += 2 + lineHeight;

                // The shared scroll offset is zeroed here, so the row test below counts from the
                // top.
                scrollOffset = 0;
                displayRow++;

                // there's not enough space to show all available entries
                if ((displayRow - scrollOffset) >= visibleRowCount) {
                    scrollAtEnd = true;
                    break;
                }
            }
        } else {

            int digits = 0;
            // With checkAll, three lines are drawn with digit counts 0, 1 and 2. All of them use
            // the first rest and digit entries and show noUnits as the amount.
            for (int k = 0; k < 3; k++) {
                if (k == 1) {
                    digits = 1;
                } else if (k == 2) {
                    digits = 2;
                }

                textBuffer.clear();

                HandDescriptor.appendTicketLine(textBuffer, noUnits, digits, multipleLevelIndex, activeDigits[0],
                        activeRests[0], true);

                TextRenderer.drawChars(graphics, font1, textBuffer.chars, 0, textBuffer.length(), x1, y1,
                        20);
                drawMoneyAmount(graphics, font1, noUnits, true, x2, y1,
                        24);
                y1 += 2 + lineHeight;
            }
        }

        // draw checks available
        graphics.setColor(0x00);
        // draw horizontal divider
        graphics.drawLine(x1, y2, x2, y2);
        // The footer divider is at y2, and the count line is drawn 2 px below it.
        y2 += 2;
        textBuffer.clear();
        textBuffer.append(pp);
        textBuffer.append(' ');
        textBuffer.append((Messages.unitStrings[0]));
        // plural
        if (pp > 1) {
            textBuffer.append('s');
        }
        TextRenderer.drawChars(graphics, font1, textBuffer.chars, 0, textBuffer.length(), x1, y2,
                20);
        drawMoneyAmount(graphics, font1, target, false, x2, y2, 24);
        y2 += lineHeight + 2;
        graphics.setColor(0x7F7F7F);
        // Makes 24 spots in 3 rows of 8. dur is shifted before each test, so bit 0 never shows.
        // Example: dur 90 shifts to 45, 22, 11, 5, 2, 1, 0, which fills columns 0, 2, 3 and 5 of
        // the first row.
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 8; j++) {
                // one spot per set bit
                if (((dur >>>= 1) & 1) == 1) {
                    graphics.fillRect(x1 + (j * (qqWidth + 2)), y2 + (i * (spotH + 2)), qqWidth, spotH);
                }
            }
        }
    }

    /**
     * Draws the race ticket from race.recorder. With bets null, each group shows its own amount.
     * Otherwise groups with a positive bet use the red font and show bets[i], and the last bets
     * entry is shown as the total.
     */
    private static int drawOddsPanel(Graphics2 graphics, Race race, int x, int y, int w, int h,
                                     long[] bets) {
        int font1 = BreedersCupUtils.fontBetTicketBlack;
        int font2 = BreedersCupUtils.fontBetTicketRed;
        int activeFont;

        int qqWidth, lineHeight, spotH, x1, x2, y1, y2, i, j, dur = 0;

        HandDescriptor outputBundles = race.recorder;
        // target is the ticket count times totalCost. It only feeds the spot seed, dur = totalCost
        // * checksum + target.
        int target = outputBundles.getTicketCount() * outputBundles.totalCost;

        lineHeight = TextRenderer.getLineHeight(font1);
        activeFont = font1;

        // x1,y1 : upper left, x2,y2 : bottom right
        // border adj.
        x1 = x + 1 + 2;
        y1 = y + 1 + 2;
        x2 = x + w - 2 - 2;

        qqWidth = ((x2 - x1) / 8) - 2;
        spotH = Math.max(2, 4);

        // bits for the spot pattern at the bottom
        dur = (outputBundles.totalCost) * (race.checksum) + target;
        // lower right
        y2 = y + h - lineHeight - 4 - ((spotH + 2) * 3);
        // background
        graphics.setColor(Layout.ticketBackgroundColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0x00);

        // Three fixed header rows follow the top line, each one line height plus 2 px apart.
        int row1 = y1 + (2 + lineHeight);
        int row2 = row1 + (2 + lineHeight);
        int row3 = row2 + (2 + lineHeight);

        // -----------------------------------------------------------------------
        // day and calendar entry
        // -----------------------------------------------------------------------
        BreedersCupUtils.textBuffer.clear();
        // Header line: the shared config's day name, ", ", and the detailed calendar text, with
        // the race's day-of-month term right-aligned at x2.
        appendDayName(Race.config.dateKey);
        textBuffer.append(", ");
        appendCalendarEntry(Race.config.dayIndex, true);

        TextRenderer.drawChars(graphics, activeFont, textBuffer.chars, 0, textBuffer.length(), x1, y1,
                20);
        drawHorseTerm(graphics, activeFont, race.dayOfMonth, true, x2, y1,
                24);

        // -----------------------------------------------------------------------
        // month name
        // -----------------------------------------------------------------------
        BreedersCupUtils.textBuffer.clear();
        appendMonthName(race.raceId);

        TextRenderer.drawText(graphics, activeFont, BreedersCupUtils.textBuffer.toString(), x1, row1,
                20);

        // -----------------------------------------------------------------------
        // distances
        // -----------------------------------------------------------------------
        textBuffer.clear();
        textBuffer.append(Messages.generalStrings[7]);
        textBuffer.append(' ');
        // Row 2 pairs a general label and extraCount on the left with the track name (index
        // baseTime) right-aligned.
        textBuffer.append(race.extraCount);

        TextRenderer.drawChars(graphics, activeFont, textBuffer.chars, 0, textBuffer.length(), x1, row2,
                20);

        BreedersCupUtils.textBuffer.clear();
        appendTrackName(race.baseTime);

        TextRenderer.drawText(graphics, activeFont, BreedersCupUtils.textBuffer.toString(), x2, row2,
                24);

        // -----------------------------------------------------------------------
        // draw separator
        // -----------------------------------------------------------------------
        graphics.setColor(0x00);
        graphics.drawLine(x1, row3, x2, row3);
        y1 = row3;
        // The bet rows start 2 px below the separator at row 3.
        y1 += 2;

        int groupCount = outputBundles.getGroupCount();
        int rowCount = 0;

        visibleRowCount = ((y2 - y1) / (lineHeight + 2));
        int displayRow = 0;
        for (i = 0; i < groupCount; i++) {
            rowCount = outputBundles.getRowCount(i);

            // rows with a placed bet use another font
            if (bets != null) {
                // With bets present, the font is chosen per group, and the footer later uses
                // whichever font the last group processed left behind.
                if (bets[i] > 0) {
                    activeFont = font2;
                } else {
                    activeFont = font1;
                }
            }

            // Rows before scrollOffset are skipped but still counted. Example: offset 2 and 3
            // visible rows: rows 0 and 1 are skipped, rows 2 to 4 are drawn, and the loop breaks
            // when displayRow - offset reaches 3.
            for (j = 0; j < rowCount; j++) {
                // rows outside the visible window are only counted
                if (displayRow < scrollOffset || displayRow >= (visibleRowCount + scrollOffset)) {
                    displayRow++;
                    continue;
                }

                textBuffer.clear();
                outputBundles.appendRow(textBuffer, i, j);

                TextRenderer.drawChars(graphics, activeFont, textBuffer.chars, 0, textBuffer.length(), x1,
                        y1, 20);

                // A group's amount appears only beside its first row, so it is not shown if that
                // row is scrolled past.
                if (j == 0) {
                    drawMoneyAmount(graphics, activeFont,
                            ((bets != null) ? (int) bets[i] : outputBundles.getGroupAmount(i)),
                            true, x2, y1, 24);
                }

                // update Y 1
                y1 += lineHeight + 2;
                displayRow++;

                // there's not enough space to show all available entries
                if ((displayRow - scrollOffset) >= visibleRowCount) {
                    scrollAtEnd = true;
                    break;
                }
            }

            // break outer loop too
            if (displayRow == (visibleRowCount + scrollOffset)) {
                // Stops the group loop once the window is full.
                break;
            }
        }

        // draw checks available
        graphics.setColor(0x00);
        // draw horizontal divider
        graphics.drawLine(x1, y2, x2, y2);
        y2 += 2;
        textBuffer.clear();
        textBuffer.append(outputBundles.getTicketCount());
        textBuffer.append(' ');
        textBuffer.append((Messages.unitStrings[0]));
        // plural
        if (outputBundles.getTicketCount() > 1) {
            textBuffer.append('s');
        }
        TextRenderer.drawChars(graphics, activeFont, textBuffer.chars, 0, textBuffer.length(), x1, y2,
                20);

        if (bets == null) {
            drawMoneyAmount(graphics, activeFont, outputBundles.totalCost, false, x2, y2,
                    24);
        } else {
            // With bets, the footer total is read from the last bets entry, not from totalCost.
            drawMoneyAmount(graphics, activeFont, (int) bets[bets.length - 1], false, x2, y2,
                    24);
        }

        y2 += lineHeight + 2;
        graphics.setColor(0x7F7F7F);
        // The same 3x8 spot pattern as drawBetTicket, seeded from this panel's dur.
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 8; j++) {
                // one spot per set bit
                if (((dur >>>= 1) & 1) == 1) {
                    graphics.fillRect(x1 + (j * (qqWidth + 2)), y2 + (i * (spotH + 2)), qqWidth, spotH);
                }
            }
        }

        // A positive result is the number of unused rows in the window. It is zero or negative
        // when rows were cut. displayRow includes the rows scrolled past, so scrollOffset is
        // taken off.
        return visibleRowCount - (displayRow - scrollOffset);
    }

    /**
     * Resets the animation to frame 2 before drawing, so that a frame changed elsewhere does not
     * carry over.
     */
    public static void drawHorseDetails(Graphics2 graphics, Race race, long[] bets) {
        drawOddsPanel(graphics, race, Layout.ticketX, Layout.ticketY, Layout.ticketWidth, Layout.ticketHeight, bets);
        Layout.ticketAnimation.setFrame(2);
        Layout.ticketAnimation.draw(graphics, Layout.ticketX + Layout.ticketWidth, Layout.ticketY);
    }

    /**
     * Call this when new content is shown. drawOddsPanel then starts from the first row, and
     * adjustScroll ignores input until a draw runs out of room.
     */
    public static void resetScroll() {
        scrollOffset = 0;
        scrollAtEnd = false;
    }

    /**
     * Moves the window by rowChange rows, but only after a draw has overflowed, and clamps it to 0
     * through totalRowCount - 1. Example: with 7 rows, an offset of 6 plus 1 stays at 6.
     */
    public static void adjustScroll(int rowChange, HandDescriptor outputBundles) {

        int i;

        if (scrollAtEnd) {
            scrollOffset += rowChange;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }

            // The total is recounted from the current descriptor on every call, so a changed
            // bundle is clamped correctly.
            i = outputBundles.getGroupCount();
            totalRowCount = 0;

            for (int j = 0; j < i; j++) {
                totalRowCount += outputBundles.getRowCount(j);
            }

            if (scrollOffset > (totalRowCount - 1)) {
                scrollOffset = totalRowCount - 1;
            }

        }

    }

    public static final int randomBiasedInt(int min, int max) {
        if (random == null) {
            random = new Random();
        }

        int diff = (max - min) / 5;
        int bias;

        // Takes 0-255 modulo 100. This makes ticks 0-55 three times as likely as 56-99, so the
        // middle band gets 231 of 256 outcomes, band 1 gets 12, band 3 gets 8, band 0 gets 3, and
        // band 4 gets 2.
        int tick = ((random.nextInt() & 0xff) % 100);

        // pick one of five bands
        if (tick == 0) {
            bias = 0;
        } else if (tick < 5) {
            bias = diff;
        } else if (tick < 95) {
            bias = 2 * diff;
        } else if (tick < 99) {
            bias = 3 * diff;
        } else {
            bias = 4 * diff;
        }

        // diff is (max - min) / 5, at least 1 in the modulo so that a range narrower than 5
        // returns min. Example: min 0, max 100 gives diff 20; band 2 returns 40 plus 0..19.
        return (bias + (min + (((random.nextInt() & 0x7fffffff) % Math.max(diff, 1)))));
    }

    public static final int randomWeightedInt(int min, int max, boolean win) {
        if (random == null) {
            random = new Random();
        }

        // The range size times 64. The four bands, each diff wide and later shifted right by 8,
        // map to the four quarters of the range.
        int diff = ((max + 1 - min) << 6);
        int bias;
        // Ticks are 0-999. When win is set, tick 0 selects band 0, 1-24 band 1, 25-149 band 2 and
        // 150-999 band 3. Otherwise, 105-999 selects band 0, 15-104 band 1, 1-14 band 2 and 0 band
        // 3.
        int tick = ((random.nextInt() & 0xffffff) % 1000);
        if ((win && tick == 0) || (!win && tick >= 105)) {
            bias = 0;
        } else if ((win && tick < 25) || (!win && tick >= 15)) {
            bias = diff;
        } else if ((win && tick < 150) || (!win && tick >= 1)) {
            bias = 2 * diff;
        } else {
            bias = 3 * diff;
        }

        // Example: min 0, max 99 gives diff 6400. Band 3 spans 19200-25599, which >>> 8 maps to
        // 75-99, so a win usually lands in the top quarter.
        return (min + ((bias + ((random.nextInt() & 0xffffff) % diff)) >>> 8));
    }

    public static final int randomInRange(int _min, int _max) {
        // Equal bounds return min without using random.
        int diff = _max - _min;

        if (_max == _min) {
            return _min;
        } else if (((_max - _min + 1) == 0)) {
            // When _max - _min + 1 wraps to 0, the modulo below would divide by zero, so only the
            // lowest random bit is added.
            return _min + (random.nextInt() & 0x000000001);
        } else {
            // Example: min 3, max 7 gives span 5. nextInt % 5 lies in -4..4, its absolute value in
            // 0..4, so the result is 3..7.
            diff = (Math.abs((random.nextInt() % (_max - _min + 1))));
            return (_min + diff);
        }

    }

    // -----------------------------------------------------------------------
    // append date to print to internal text buffer
    // -----------------------------------------------------------------------
    public static final void appendMonthName(int month) {
        // Month records are 17 bytes long, and the short at +9 points to a length-prefixed string.
        // These append helpers add to the buffer without clearing it.
        short nameStart;
        short nameLength;
        // calculate text position and length
        nameStart = GameDataLoader.readShort(ScheduleTable.data, month * 17 + 9);
        nameLength = GameDataLoader.readShort(ScheduleTable.data, nameStart);
        textBuffer.append(ScheduleTable.data, nameStart + 2, nameLength);
    }

    public static final void appendDayName(int day) {
        short textOffset;
        short textLength;

        // read text offsets
        textOffset = GameDataLoader.readShort(PayoutTable.data, day * 12 + 2);
        textLength = GameDataLoader.readShort(PayoutTable.data, textOffset);

        // append text
        textBuffer.append(PayoutTable.data, textOffset + 2, textLength);
    }

    public static final void appendCalendarEntry(int offset, boolean detail) {
        short start, len;

        // Calendar records are 4 bytes long, holding two string pointers: +0 for the short text
        // and +2 for the detailed one.
        if (detail) {
            start = GameDataLoader.readShort(CalendarData.data, offset * 4 + 2);
            len = GameDataLoader.readShort(CalendarData.data, start);
        } else {
            start = GameDataLoader.readShort(CalendarData.data, offset * 4 + 0);
            len = GameDataLoader.readShort(CalendarData.data, start);
        }

        textBuffer.append(CalendarData.data, start + 2, len);
    }

    public static final void appendMoneyAmount(long val, boolean cutOver1024, boolean includeSymbol,
                                               int decimals) {
        // Clears the buffer first. inputVal keeps the original value for choosing the suffix after
        // val has been reduced.
        long inputVal = val;
        int fractionDepth = 0;

        textBuffer.clear();
        if (includeSymbol) {
            // append money sign
            textBuffer.append('$');
        }

        // Values above 9999 are shortened to a thousands or millions figure, with at most
        // `decimals` fraction digits. Example: 12345 with 1 decimal gives "$12.3" plus the suffix
        // from generalStrings[17], and 2500000 gives "$2.5" plus the suffix from
        // generalStrings[16].
        if (val > 9999 && cutOver1024) {
            int scale = (val > 999999) ? 1000000 : 1000;

            // append x.xk sign
            textBuffer.append((int) (val / scale));
            val = val % scale;

            if (val > 0) {
                textBuffer.append('.');
                // Stops early when the remainder reaches 0, so 12000 prints as "12" with no dot. A
                // zero digit in the middle still prints: 12045 gives "12.0".
                while (val > 0 && fractionDepth < decimals) {
                    scale /= 10;
                    textBuffer.append((int) (val / scale));
                    val = val % scale;
                    fractionDepth++;
                }
            }

            // last character
            textBuffer.append((inputVal > 999999) ? Messages.generalStrings[16].charAt(0)
                    : Messages.generalStrings[17].charAt(0));
        } else {
            // zero is not handled by the code below
            if (val == 0) {
                textBuffer.append('0');
            } else {
                // full-precision, just add comma separators
                int scale = 1000000000;
                // Walks groups of three digits from the billions down. Example: 1234567 with the
                // symbol gives "$", then "$1,", then "$1,234,", then "$1,234,567".
                while (scale > 0) {
                    // dump off number
                    long chunk = val / scale;

                    // Pads a group only after digits are already in the buffer. Example: 1005
                    // becomes "$1," and then "00" plus "5", giving "$1,005".
                    if (textBuffer.length() > 1 && chunk < 100) {
                        // once digits have been appended, pad a chunk smaller than 100 with a 0
                        textBuffer.append('0');
                        if (chunk < 10) {
                            // a chunk smaller than 10 gets two 0's
                            textBuffer.append('0');
                        }
                    }
                    if (textBuffer.length() > 1 || chunk > 0) {
                        textBuffer.append((int) chunk);
                    }

                    // Adds a comma after every group except the last, once something beyond the
                    // "$" is in the buffer.
                    if (scale > 999 && textBuffer.length() > (includeSymbol ? 1 : 0)) {
                        // append ',' if there is more in the buffer than the money symbol
                        textBuffer.append(',');
                    }

                    val = val % scale;
                    scale /= 1000;
                }
            }
        }
    }

    /**
     * Appends, without clearing, the keyed label and the one-based race number.
     */
    private static void appendRaceNumber(int day) {
        // always append 'race'
        textBuffer.append((Messages.keyStrings[0]));
        textBuffer.append(' ');
        textBuffer.append(day + 1);
    }

    /**
     * Always includes the symbol and one decimal. It clears the shared buffer, so callers draw
     * their own line before calling it.
     */
    private static void drawMoneyAmount(Graphics2 graphics, int font, int val,
                                        boolean cutOver1024, int x, int y, int anchor) {
        textBuffer.clear();
        appendMoneyAmount(val, cutOver1024, true, 1);
        TextRenderer.drawChars(graphics, font, textBuffer.chars, 0, textBuffer.length(), x, y, anchor);
    }

    // -----------------------------------------------------------------------
    // should not really be in this class
    // -----------------------------------------------------------------------

    public static final void drawIcon(Graphics2 graphics, int x, int y, int index) {

        // The sheet is a grid of 23x10 cells with 7 icons in the first row. Example: index 9 draws
        // row 1 at x = (9 - 7) * 23 = 46.
        if (iconSheet == null) {
            return;
        }

        // icons from index 7 on are in the second row of the sheet
        int rowToDraw = ((index >= 7) ? 1 : 0);
        iconSheet.drawRegion2(graphics, x, y, 23, 10, (index - ((index >= 7) ? 7 : 0)) * 23, rowToDraw * 10);
    }

    /**
     * RaceSession decodes the packed term into an entry index and a day. This appends the entry's
     * name, a space and the day.
     */
    private static void appendHorseTerm(int term, boolean shortGradeText) {
        int day = RaceSession.extractDay(term);
        int horseIndex = RaceSession.extractIndex(term);
        textBuffer.append(RaceSession.getName(horseIndex, shortGradeText));
        textBuffer.append(' ');
        textBuffer.append(day);
    }

    private static void drawHorseTerm(Graphics2 graphics, int font, int term,
                                      boolean shortGradeText, int x, int y, int anchor) {
        textBuffer.clear();
        appendHorseTerm(term, shortGradeText);
        TextRenderer.drawChars(graphics, font, textBuffer.chars, 0, textBuffer.length(), x, y, anchor);
    }

    // ====================================================================
    // utility methods
    // ====================================================================
    public static final void appendDate(int package_id) {
        // Clears the buffer and joins four totals with '-', in field order 4, 1, 2, 3.
        textBuffer.clear();
        textBuffer.append((HorseData.getTotal(package_id, 4)));
        textBuffer.append('-');
        textBuffer.append((HorseData.getTotal(package_id, 1)));
        textBuffer.append('-');
        textBuffer.append((HorseData.getTotal(package_id, 2)));
        textBuffer.append('-');
        textBuffer.append((HorseData.getTotal(package_id, 3)));
    }

    /**
     * Stat 6 of the rank picks an 11-character slot in the loaded text. Example: stat 3 copies
     * characters 33 onward, min(11, maxLen) of them.
     */
    public static final void appendRankName(int rank, int maxLen) {
        // append to text buffer
        int h = HorseData.getStat(rank, 6) * 11;
        int len = Math.min(11, maxLen);

        textBuffer.clear();
        for (int i = 0; i < len; i++) {
            textBuffer.append(Messages.loadedText.charAt(h + i));
        }
    }

    public static final void appendFraction(int digit) {
        int remainder;
        // Digits of 16 or more are treated as sixteenths, smaller ones as halves. The whole part
        // is digit / scale. The buffer is not cleared.
        int scale = (digit >= 16) ? 16 : 2;

        remainder = digit % scale;
        textBuffer.append(digit / scale);

        // The remainder is reduced by halving the remainder and the scale together while it is
        // even. Example: 20 gives "1 1/4", 21 gives "1 5/16", and 3 gives "1 1/2".
        if (remainder > 0) {
            // reduce
            while ((remainder & 1) == 0) {
                remainder = remainder >> 1;
                scale = scale >> 1;
            }
            textBuffer.append(' ');
            textBuffer.append(remainder);
            textBuffer.append('/');
            textBuffer.append(scale);
        }

        textBuffer.append(' ');
        // The unit word differs for the sixteenths and the halves form.
        textBuffer.append((digit >= 16) ? Messages.generalStrings[18] : Messages.generalStrings[19]);
    }

    // -----------------------------------------------------------------------
    // methods which are using internal text buffer
    // -----------------------------------------------------------------------

    public static final void drawNumber(Graphics2 graphics, int font, int digit, int x, int y,
                                        int anchor) {
        // appendInt clears the buffer, so this draws only the number.
        appendInt(digit);
        TextRenderer.drawChars(graphics, font, textBuffer.chars, 0, textBuffer.length(), x, y, anchor);
    }

    private static void appendInt(int digit) {
        textBuffer.clear();
        textBuffer.append(digit);
    }

    public static final void drawTextSlice(Graphics2 graphics, int font, int rank, int len, int x,
                                           int y, int anchor) {
        // appendRankName clears the buffer and fills it with at most 11 characters of the rank
        // name, which are then drawn.
        appendRankName(rank, len);
        TextRenderer.drawChars(graphics, font, textBuffer.chars, 0, textBuffer.length(), x, y, anchor);
    }

}
