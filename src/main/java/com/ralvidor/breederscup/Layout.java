package com.ralvidor.breederscup;

import com.ralvidor.slic.AnimationPlayer;

/**
 * Screen layout shared by all screens. Fields without a value are computed by
 * BreedersCupUtils.initCommonElements, BreedersCupUtils.loadFonts, BetSlider.initLayout and
 * RankMenu; the others are set for a 360 x 320 screen: a 40 pixel header, the 352 x 176 panel
 * below it (x 4 to 356, y 40 to 216) and a 104 pixel footer (22 pixel top and bottom bars, three
 * text rows of 16 pixels). The default font is 8 x 12.
 */
public final class Layout
{
    // Set by BreedersCupUtils.initCommonElements and loadFonts.
    public static int originX;
    public static int originY;
    public static int screenWidth;
    public static int headerHeight;
    public static int panelHeight;
    public static int panelWidth;
    public static int panelX;
    public static int panelY;
    public static int wideColumnWidth;
    public static int rowHeight;
    public static int footerX;
    public static int footerWidth;
    public static int footerHeight;
    public static int footerY;
    public static int footerTextTop;
    public static int footerRows;
    public static int marginX;
    public static int footerInnerWidth;
    public static int secondLineY;
    public static int footerCenterX;
    public static int scrollAreaHeight;
    public static int ticketHeight;
    public static int ticketY;
    public static int ticketWidth;
    public static int ticketX;
    public static int thirdWidth;
    public static int quarterWidth;
    public static int buttonRowHeight;
    public static int buttonRowY;
    public static int fontHeight;
    public static AnimationPlayer ticketAnimation;

    // Set by BetSlider.initLayout.
    public static int titleX;
    public static int rightTileX;
    public static int textAreaY;
    public static int textAreaHeight;
    public static int footBottomY;
    public static int visibleLines;
    public static int bodyLines;
    public static int valueX;
    public static int lowerRowY;
    public static int upperRowY;

    // Set by RankMenu.setItem and MenuScreen2.
    public static int medalWidth;
    public static int baseX = 100;

    /** Screen size class: below 3 texts are packed tighter, above 3 they get extra lines. */
    public static int screenSize = 3;

    // Header: two text lines, centred at y 12 and 28, from x 12.
    public static int headX = 0;
    public static int headY = 0;
    public static int textX = 12;
    public static int firstLineY = 12;
    public static int rowPadding = 2;
    public static int padding = 2;
    public static int lineHeight = 16;

    // The panel band under the header.
    public static int top = 40;
    public static int height = 176;
    public static int bottom = 216;
    public static int left = 0;
    public static int width = 360;
    public static int bodyY = 40;
    public static int bodyHeight = 176;
    public static int minTop = 40;
    public static int contentX = 4;
    public static int contentY = 40;
    public static int contentWidth = 352;
    public static int areaX = 4;
    public static int areaY = 40;
    public static int areaWidth = 352;
    public static int areaHeight = 176;
    public static int clearY = 40;
    public static int clearHeight = 176;
    public static int topMargin = 40;
    public static int bottomBarHeight = 176;
    public static int menuWidth = 352;
    public static int menuRight = 356;
    public static int leftMargin = 8;
    /** Height of the list areas of the rank, race and prize lists. */
    public static int screenHeight = 160;
    /** Height of the side strips drawn from y 0. */
    public static int bandHeight = 216;
    public static int tileImage = 216;

    // Footer: top bar y 216 to 238, text rows centred at 244, 260 and 276, bottom bar from 298.
    public static int footX = 0;
    public static int footY = 216;
    public static int footWidth = 360;
    public static int footHeight = 104;
    public static int viewX = 0;
    public static int viewY = 216;
    public static int viewWidth = 360;
    public static int viewHeight = 104;
    public static int bottomLimit = 216;
    public static int topY = 232;
    public static int rowsY = 28;
    public static int textWidth = 344;
    public static int sliderRows = 10;
    public static int barTop = 216;
    public static int barHeight = 60;
    /** The prize, race and rank lists end at panelTop + gapTop, the top of the bottom bar. */
    public static int panelTop = 262;
    public static int gapTop = 36;
    /** Footer labels and cash: text top is footY + textBaselineY, in the bottom bar. */
    public static int textBaselineY = 87;
    public static int cashBoxX = 180;
    public static int labelsY = 302;
    public static int labelX = 12;
    public static int labelPadding = 4;
    public static int firstLabelY = 12;
    public static int secondLabelY = 28;
    public static int panelLeft = 0;
    public static int backgroundColor = 0x10280C;
    public static int ticketBackgroundColor = 0xF2EEDC;

    // Bet window choices: three cells of colWidth or four of colWidthWide from x 12.
    public static int colWidth = 112;
    public static int colWidthWide = 84;
    public static int cellWidth = 116;
    public static int offsetY = 42;

    // Bet ticket and prompt positions.
    public static int entryX = 106;
    public static int entryY = 56;
    public static int sideX = 106;
    public static int sideY = 0;
    public static int spriteOffsetX = 180;
    public static int hudBaseY = 216;
    public static int hudOffsetY = 11;
    public static int slideOffset = 11;
    /** The prompt button; its image sits above and right of the point it is drawn at. */
    public static AnimationPlayer promptSprite;
    public static int promptOffsetX = -26;
    public static int menuOffsetX = 0;
}
