/*
 * Draws a framed panel over a full-screen background and fills its inside according to mode:
 * wrapped, paged text (0), a scrolling item list drawn through the drawItem callback (1), or fixed
 * label and value rows (2). init must run once first. It loads the frame pieces, measures the
 * font, and prebuilds the top and bottom bar images, keeping them and the frame geometry in static
 * fields shared by every instance. setMode then sizes and places the panel, and must come before
 * setText, setLabelsAndValues or setMenuItems, which place the scroll arrows from that position.
 * paint redraws the frame only after markDirty or setMode, but clears and redraws the content and
 * the soft-key labels on every call.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;

public final class MenuPanel implements com.ralvidor.ui.ListItemRenderer {
    /**
     * Replaced by init; used for the game size and for invalidating screen areas.
     */
    private static com.ralvidor.maglet.GameMidlet midlet = com.ralvidor.maglet.GameMidlet.getInstance();
    /**
     * Refreshed from the midlet in init, tile and createBackground, and from BreedersCupBetting in
     * onResize.
     */
    static int screenHeight;
    static int screenWidth;

    /**
     * Added to every drawing coordinate. When the screen is wider than tall, they shift the layout
     * right and up by half the width-height difference, so a layout computed for the short and
     * long sides lands centred; otherwise they are 0.
     */
    static int offsetX = 0;
    static int offsetY = 0;

    /**
     * 0 selects text, 1 the list and 2 label/value rows; any other value leaves the cleared panel
     * empty.
     */
    private byte mode;
    /**
     * Alignment passed to text drawing. The value 4 (default) and the value 1 choose different
     * branches in setMenu, drawTextLines, scrollBy and invalidateArea.
     */
    private int align = 4;
    private int panelWidth;

    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * Index of the first wrapped line shown in text mode; it moves by whole pages of visibleRows.
     */
    protected int scrollPos;
    protected int lineCount;

    private static int visibleRows;

    private int leftEdgeX;
    private int rightEdgeX;

    /**
     * needsRedraw covers the background, corners and bars; needsFullRedraw alone covers only the
     * side edges and title.
     */
    private boolean needsRedraw = false;
    private boolean needsFullRedraw = false;

    /**
     * Number of menuTop tiles laid side by side in each bar image.
     */
    private static int topRowCount;
    /**
     * Left x of the frame, which is the side margin left over after centring it across the shorter
     * screen side.
     */
    private static int centerX;
    private static int menuTopY;
    private static int menuBottomY;
    private static int itemsX;
    private static int rightBorderX;
    private static int lineHeight;
    private static int advance;
    private static int rowHeight;
    private boolean withBar = false;
    /**
     * Rows reserved at the bottom of the panel for the text bar when the list is shown with
     * labels.
     */
    private int headerRows = 3;

    private boolean hasSecondary;

    private int baseWidth;

    private int rightTextX;

    private int textX;

    private int headerY;

    private int maxWidth;

    private static int fontIndex;
    private String title;
    private String[] menuItems;
    private String[] secondaryItems;
    private String[] labels;
    private String[] values;
    private boolean numbered;

    private static com.ralvidor.ui.Image2 bgTile;

    private static com.ralvidor.ui.Image2 arrowUp;
    private static com.ralvidor.ui.Image2 arrowDown;
    private int arrowUpX;
    private int arrowUpY;
    private int arrowDownX;
    private int arrowDownY;

    private static com.ralvidor.ui.Image2 menuBottom;
    private static com.ralvidor.ui.Image2 menuBottomLeft;
    private static com.ralvidor.ui.Image2 menuBottomRight;
    private static com.ralvidor.ui.Image2 menuLeft;
    private static com.ralvidor.ui.Image2 menuRight;
    private static com.ralvidor.ui.Image2 menuTopLeft;
    private static com.ralvidor.ui.Image2 menuTopRight;
    private static com.ralvidor.ui.Image2 menuTop;

    private static com.ralvidor.ui.Image2 topBar;
    private static com.ralvidor.ui.Image2 bottomBar;

    private static com.ralvidor.ui.Image2 background;

    /**
     * Offsets of wrapped lines in textChars, with textChars.length appended as a sentinel so line
     * i has length lineStarts[i+1] - lineStarts[i].
     */
    protected int[] lineStarts;
    protected char[] textChars;

    public com.ralvidor.ui.ListScroller scroller;
    private int itemRowHeight;

    /**
     * Must run before any instance is used. A non-null i is used as the background as is; null
     * makes a tiled screen-sized background.
     */
    public static void init(com.ralvidor.maglet.GameMidlet m, com.ralvidor.ui.Image2 i) {
        midlet = m;
        screenHeight = midlet.getGameHeight();
        screenWidth = midlet.getGameWidth();

        arrowUp = com.ralvidor.ui.Image2.load("/m_up.png");
        arrowDown = com.ralvidor.ui.Image2.load("/m_dn.png");

        menuBottom = com.ralvidor.ui.Image2.load("/alex_menu_bottom.png");
        menuBottomLeft = com.ralvidor.ui.Image2.load("/alex_menu_bottomleft.png");
        menuBottomRight = com.ralvidor.ui.Image2.load("/alex_menu_bottomright.png");
        menuLeft = com.ralvidor.ui.Image2.load("/alex_menu_left.png");
        menuRight = com.ralvidor.ui.Image2.load("/alex_menu_right.png");
        menuTopLeft = com.ralvidor.ui.Image2.load("/alex_menu_topleft.png");
        menuTopRight = com.ralvidor.ui.Image2.load("/alex_menu_topright.png");
        menuTop = com.ralvidor.ui.Image2.load("/alex_menu_top.png");

        fontIndex = com.ralvidor.bc.util.BreedersCupUtils.fontDefaultWhite;

        advance = com.ralvidor.ui.TextRenderer.getAdvance(fontIndex);

        lineHeight = com.ralvidor.ui.TextRenderer.getLineHeight(fontIndex);

        // A row is the font line height plus layout padding above and below; list rows instead use
        // lineHeight + 2.
        rowHeight = com.ralvidor.breederscup.Layout.padding * 2 + lineHeight;

        if (i != null) {
            background = i;
        } else {
            background = createBackground();
        }

        int sizeX = 0;
        topRowCount = 0;

        // The frame spans about nine tenths of the shorter screen side.
        int width = ((screenWidth < screenHeight) ? screenWidth : screenHeight) / 10 * 9 - menuTopLeft.width - menuTopRight.width;

        // Rounds up to whole tiles, so the bar can be wider than the target by up to one tile less
        // a pixel; for example, a 200 pixel target with 16 pixel tiles gives 13 tiles, 208 pixels.
        while (sizeX < width) {
            sizeX += menuTop.width;
            topRowCount++;
        }

        // Subtraction binds before the shift, so this halves the space left beside the frame. For
        // example, on a 240-wide short side with 12 pixel corners and a 192 pixel bar, (240 - 216)
        // >> 1 = 12.
        centerX = (screenWidth < screenHeight ? screenWidth : screenHeight) - (menuTopLeft.width + menuTopRight.width + sizeX) >> 1;

        if (screenHeight < screenWidth) {
            // On 320x240, offsetX = 40 and offsetY = -40.
            offsetX = screenWidth - screenHeight >> 1;
            offsetY = screenHeight - screenWidth >> 1;
        } else {
            offsetX = 0;
            offsetY = 0;
        }

        // Provisional top edge equal to the side margin; setMode recomputes it from the panel
        // height.
        menuTopY = centerX;
        topBar = new com.ralvidor.ui.Image2(sizeX, menuTopLeft.height);
        bottomBar = new com.ralvidor.ui.Image2(sizeX, menuBottomLeft.height);
        com.ralvidor.ui.Graphics2 g1 = topBar.getPainter();
        com.ralvidor.ui.Graphics2 g2 = bottomBar.getPainter();

        // The bars are tiled once into their own images, so paint blits one image for each bar.
        int x = 0;
        int step = menuTop.width;
        for (int col = 0; col < topRowCount; col++) {
            menuTop.draw(g1, x, 0);
            menuBottom.draw(g2, x, 0);
            x += step;
        }

        itemsX = centerX + menuTopLeft.width;
        rightBorderX = centerX + menuTopLeft.width + topBar.width;

        menuBottomY = menuTopY + topBar.height;


        // Button width is taken from eleven asterisks measured in the panel font.
        BetSlider.button2Width = com.ralvidor.ui.TextRenderer.measureText(fontIndex, "***********");

        BetSlider.loadButtons();
    }

    // Tiles the image over the whole screen, centred horizontally.
    private static void tile(com.ralvidor.ui.Graphics2 g, com.ralvidor.ui.Image2 image) {
        screenWidth = midlet.getGameWidth();
        screenHeight = midlet.getGameHeight();
        int x = 0;
        int y = 0;

        // The image width is the step on both axes.
        int i = image.width;
        int x1 = screenWidth / i;
        if (x1 * i < screenWidth) {
            // When the width is not a multiple of the tile, drawing starts left of 0 so both edges
            // show equal partial tiles. For example, width 240 and tile 50 give x1 = 4, leftover
            // 40 and x = -(50 - 20) = -30, leaving 20 pixels of tile visible at each edge.
            x -= i - (screenWidth - x1 * i >> 1);
        } else if (x1 * i > screenWidth) {
            x = screenWidth - x1 * i >> 1;
        }

        while (x < screenWidth) {
            while (y < screenHeight) {
                image.draw(g, x, y);
                y += i;
            }

            y = 0;
            x += i;
        }
    }

    /**
     * Renders the tiled pattern once into a screen-sized image and drops the tile reference, so
     * only the composed image stays loaded.
     */
    private static com.ralvidor.ui.Image2 createBackground() {
        com.ralvidor.ui.Image2 image = null;
        screenWidth = midlet.getGameWidth();
        screenHeight = midlet.getGameHeight();

        image = new com.ralvidor.ui.Image2(screenWidth, screenHeight);

        com.ralvidor.ui.Graphics2 g = image.getPainter();
        bgTile = com.ralvidor.ui.Image2.load("/alex_menu_bgtile.png");
        tile(g, bgTile);
        bgTile = null;
        return image;
    }

    private void scrollDown() {
        // Pages forward only while a whole page start stays below lineCount. With 25 lines and 10
        // rows it goes 0, 10, 20 and then stays at 20.
        if (scrollPos + visibleRows < lineCount)
            scrollPos += visibleRows;
        midlet.invalidate(panelX, panelY, panelWidth, panelHeight);
    }

    private void scrollUp() {
        // Pages back, clamping to the first line.
        if (scrollPos - visibleRows > 0)
            scrollPos -= visibleRows;
        else {
            scrollPos = 0;
        }
        midlet.invalidate(panelX, panelY, panelWidth, panelHeight);
    }

    public final void setTitle(String t) {
        // Keeps at most 20 characters; a null title throws from length().
        if (t.length() > 20) {
            t = t.substring(0, 20);
        }
        title = t;
    }

    public final void setLabelsAndValues(String[] labels_, String[] values_) {
        labels = labels_;
        values = values_;
        scrollPos = 0;

        // lineCount follows labels only; paint draws values using their own length.
        lineCount = labels.length;

        // Both arrows sit just below the panel, the up arrow starting at the centre and the down
        // arrow ending there.
        arrowUpX = panelX + (panelWidth >> 1);
        arrowUpY = panelY + panelHeight;
        arrowDownX = arrowUpX - arrowUp.width;
        arrowDownY = arrowUpY;

        // Both columns are inset by the width of "." from the panel sides.
        int spaceW = com.ralvidor.ui.TextRenderer.measureText(fontIndex, ".");
        leftEdgeX = spaceW;
        rightEdgeX = panelWidth - spaceW;
    }

    public final void setText(String text) {
        // Wraps to panelWidth, so setMode must have sized the panel first.
        layoutText(text);

        arrowUpX = panelX + (panelWidth >> 1);
        arrowUpY = panelY + panelHeight;
        arrowDownX = arrowUpX - arrowUp.width;
        arrowDownY = arrowUpY;
    }

    private void layoutText(String mText) {
        textChars = mText.toCharArray();
        // '#' marks a line break in the source text.
        for (int ch = 0; ch < textChars.length; ch++) {
            if (textChars[ch] == '#') {
                textChars[ch] = '\n';
            }
        }

        int[] temp = com.ralvidor.ui.TextRenderer.wrapChars(textChars, fontIndex, panelWidth, false);

        lineStarts = new int[temp.length + 1];
        System.arraycopy(temp, 0, lineStarts, 0, temp.length);
        lineStarts[temp.length] = textChars.length;

        scrollPos = 0;
        // One less than the array length because of the sentinel.
        lineCount = lineStarts.length - 1;
    }

    public final void setMode(byte m, int alignment) {
        // Clears the title; setTitle must follow to show one.
        title = "";
        mode = m;
        align = alignment;

        // Drop one row if ten rows do not fit between the frame edges.
        visibleRows = 10;
        // Rows are checked against the longer screen side, and at most one row is dropped.
        if (rowHeight * visibleRows > ((screenHeight < screenWidth ? screenWidth : screenHeight) - menuTopLeft.height - menuBottomLeft.height)) {
            visibleRows--;
        }

        if (screenHeight < screenWidth) {
            offsetX = screenWidth - screenHeight >> 1;
            offsetY = screenHeight - screenWidth >> 1;
        } else {
            offsetX = 0;
            offsetY = 0;
        }

        // Spans the bar plus both corners minus both side edges, so the inside fills the frame
        // between its edges.
        panelWidth = topBar.width + menuTopLeft.width * 2 - menuLeft.width * 2;

        panelHeight = rowHeight * visibleRows;
        panelX = centerX + menuLeft.width;

        // Centred along the longer side; on landscape the negative offsetY then moves it up to the
        // centre of the real height. For example, 320x240 gives (320 - H) / 2 - 40 = (240 - H) /
        // 2.
        menuTopY = (screenHeight < screenWidth ? screenWidth : screenHeight) - panelHeight - topBar.height - bottomBar.height >> 1;

        menuBottomY = menuTopY + topBar.height + panelHeight;

        panelY = menuTopY + topBar.height;

        // Forces the whole frame to be drawn on the next paint.
        needsRedraw = true;
    }

    public final void setMenuItems(String[] mItems, boolean mNumbered, boolean hasLabels, int rows, int startIndex) {
        // maxWidth becomes the widest item in pixels; drawItem clears that width behind plain
        // items.
        maxWidth = 0;

        int width = 0;

        for (int i = 0; i < mItems.length; i++) {
            if ((width = com.ralvidor.ui.TextRenderer.measureText(fontIndex, mItems[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        // No secondary column is passed, so items are drawn alone.
        setMenu(mItems, null, mNumbered, hasLabels, rows, startIndex);
    }

    private void setMenu(String[] mainText, String[] subText, boolean mNumbered, boolean hasLabels, int rows, int startIndex) {
        menuItems = mainText;

        if (subText != null) {
            hasSecondary = true;
            secondaryItems = subText;
        } else {
            hasSecondary = false;
        }

        withBar = hasLabels;
        numbered = mNumbered;

        if (hasLabels) {
            // The text bar starts headerRows rows above the panel bottom, pushed down by the arrow
            // height plus 2.
            headerY = panelY + panelHeight - headerRows * rowHeight + arrowUp.height + 2;

            // Empties the text so the bar starts blank.
            layoutText("");
        }

        scroller = new com.ralvidor.ui.ListScroller();
        itemRowHeight = lineHeight + 2;

        int span = panelHeight - (hasLabels ? headerRows * rowHeight : 0);

        // Integer division, so a partial last row is not shown.
        int rowCount = span / itemRowHeight;

        scroller.setup(this, rowCount, itemRowHeight);
        // A provisional count of 10 before the position is set; the real count, start index and
        // rows are set further down.
        scroller.setItems(10, 0, 0);

        scroller.width = panelWidth;
        scroller.x = panelX;
        scroller.y = panelY;

        int spaceW = com.ralvidor.ui.TextRenderer.measureText(fontIndex, ".");
        baseWidth = spaceW;
        // Numbered items reserve two "." widths for the number, or three when there are more than
        // ten items. With any alignment other than 4, that start is moved halfway to the right
        // side; for example, with panelWidth 200 and "." 4 wide, 12 becomes 12 + (188 >> 1) = 106.
        // Unnumbered items start at the panel centre.
        if (align == 4) {
            if (mNumbered) {
                if (menuItems.length > 10) {
                    textX = baseWidth + spaceW * 3;
                } else {
                    textX = baseWidth + spaceW * 2;
                }
            } else {
                textX = baseWidth;
            }
        } else if (mNumbered) {
            if (menuItems.length > 10) {
                textX = baseWidth + spaceW * 3;
            } else {
                textX = baseWidth + spaceW * 2;
            }

            textX += panelWidth - textX >> 1;
        } else {
            textX = panelWidth >> 1;
        }

        rightTextX = panelWidth - spaceW;

        scroller.setItems(menuItems.length, startIndex, rows);

        arrowUpX = panelX + (panelWidth >> 1);
        // In list mode the arrows sit under the scroller's last row, not under the panel.
        arrowUpY = scroller.getBottom();
        arrowDownX = arrowUpX - arrowUp.width;
        arrowDownY = arrowUpY;
    }

    /**
     * After this, init must run again before paint, because paint would throw and fall into its
     * catch.
     */
    public static void releaseImages() {
        menuBottom = null;
        menuBottomLeft = null;
        menuBottomRight = null;
        menuLeft = null;
        menuRight = null;
        menuTopLeft = null;
        menuTop = null;
        menuTopRight = null;

        bgTile = null;

        background = null;
        topBar = null;
        bottomBar = null;
        arrowUp = null;
        arrowDown = null;
    }

    public final void paint(com.ralvidor.ui.Graphics2 g) {
        try {
            if (needsRedraw) {
                // The frame is drawn only when needsRedraw is set, then both flags are cleared.
                background.draw(g, 0, 0);

                menuTopLeft.draw(g, offsetX + centerX, offsetY + menuTopY);
                menuBottomLeft.draw(g, offsetX + centerX, offsetY + menuBottomY);

                topBar.draw(g, offsetX + itemsX, offsetY + menuTopY);
                bottomBar.draw(g, offsetX + itemsX, offsetY + menuBottomY);

                menuTopRight.draw(g, offsetX + rightBorderX, offsetY + menuTopY);
                menuBottomRight.draw(g, offsetX + rightBorderX, offsetY + menuBottomY);
            }
            if ((needsRedraw) || (needsFullRedraw)) {
                int y = panelY;
                int rY = menuLeft.height;

                // Tiles the side edges downward while a whole tile fits above menuBottomY, then
                // draws one last tile ending exactly at menuBottomY to close the gap.
                while (y + rY < menuBottomY) {
                    menuLeft.draw(g, offsetX + centerX, offsetY + y);
                    menuRight.draw(g, offsetX + panelX + panelWidth, offsetY + y);
                    y += rY;
                }

                menuLeft.draw(g, offsetX + centerX, offsetY + menuBottomY - rY);
                menuRight.draw(g, offsetX + panelX + panelWidth, offsetY + menuBottomY - rY);

                com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, title, offsetX + panelX + (panelWidth >> 1),
                        offsetY + menuTopY + topBar.height / 2, 3);

                needsRedraw = false;
                needsFullRedraw = false;
            }

            // The content area is cleared to colour 0 on every paint, whatever the flags.
            g.setColor(0);
            g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
            if (mode == 0) {
                drawTextLines(g, textChars, lineStarts, scrollPos, panelY);
            } else if (mode == 1) {
                scroller.invalidate();
                scroller.paint(g);
                if (withBar) {
                    drawTextLines(g, textChars, lineStarts, scrollPos, headerY);
                }
            } else if (mode == 2) {
                // Rows are placed at i * rowHeight from the panel top with no scrolling; values
                // are drawn against the right inset and labels against the left inset.
                int i;
                for (i = 0; i < values.length; i++) {
                    com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, values[i],
                            offsetX + panelX + rightEdgeX,
                            offsetY + panelY + i * rowHeight,
                            24);
                }

                for (i = 0; i < labels.length; i++) {
                    com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, labels[i],
                            offsetX + panelX + leftEdgeX,
                            offsetY + panelY + i * rowHeight,
                            20);
                }

            }

            // The right soft key is shown only in menu state 19 with buying enabled, and its text
            // depends on fullVersion. In both branches the left key text depends on
            // buyPromptShown.
            if ((MenuScreen3.menuState == 19) && com.ralvidor.maglet.MainCanvas.menuBuyEnabled) {
                BetSlider.setLabelFlags(true, true);
                if (!com.ralvidor.maglet.MainCanvas.fullVersion) BetSlider.setRightLabel(com.ralvidor.lang.Messages.generalStrings[4]);
                else {
                    BetSlider.setRightLabel(com.ralvidor.lang.Messages.questStrings[29]);
                }
                BetSlider.paintRightLabel(g);
                if (com.ralvidor.maglet.MainCanvas.buyPromptShown)
                    BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[9]);
                else
                    BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[11]);
            } else {
                BetSlider.setLabelFlags(true, false);
                if (com.ralvidor.maglet.MainCanvas.buyPromptShown)
                    BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[9]);
                else {
                    BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[11]);
                }
            }
            BetSlider.paintLeftLabel(g);
        } catch (Exception ex) {
            System.out.println("Exception painting a frame image " + ex);
            g.setColor(0);
            g.fillRect(0, 0, BreedersCupBetting.getScreenWidth(), BreedersCupBetting.getScreenHeight());
        }
    }

    private void drawTextLines(com.ralvidor.ui.Graphics2 g, char[] text, int[] lines, int position, int y) {
        // j counts the lines from position to the end; k caps it at one page.
        int j = lines.length - 1 - position;
        int k = j > visibleRows ? visibleRows : j;
        // Arrows are skipped only in list mode with a text bar, where the scroller's arrow
        // position is used.
        if ((!withBar) || (mode != 1)) {
            drawUpArrow(g, position > 0);
            // The down arrow shows when lines remain after the k drawn ones.
            drawDownArrow(g, position < lines.length - 1 - k);
        }

        int newAlign = align;
        // A single short line that is the whole text is centred: lines [0, 5] at position 0 give j
        // = 1 and k = 1, so newAlign becomes 1 and x moves to the panel centre.
        if ((k == 1) && (align == 4) && (lines.length <= 2)) {
            newAlign = 1;
        }

        int x = newAlign == 1 ? panelX + (panelWidth >> 1) : panelX;
        for (int i = 0; i < k; i++) {
            int nLength = lines[(position + i + 1)] - lines[(position + i)];
            int off = lines[(position + i)];
            com.ralvidor.ui.TextRenderer.drawChars(g, fontIndex, text, off, nLength,
                    offsetX + x,
                    offsetY + y + rowHeight * i,
                    newAlign | 0x4);
        }
    }

    public final void markDirty() {
        needsRedraw = true;
        needsFullRedraw = true;
    }

    public final void drawItem(com.ralvidor.ui.Graphics2 g, int x, int y, int item, boolean selected) {
        // The index must be below the longer of the two arrays; any other index is only logged.
        if ((item < Math.max(Math.max(0, (menuItems != null) ? menuItems.length : 0), (secondaryItems != null) ? secondaryItems.length : 0))
                && (item >= 0)) {
            // Plain items, neither numbered nor with a secondary column, first clear a maxWidth
            // strip where the text goes.
            if ((numbered) || (hasSecondary)) {
            } else {
                g.setColor(0);
                g.fillRect(offsetX + x + textX, offsetY + y, maxWidth, itemRowHeight - 2);
            }
            // The row fill colour depends on whether the item is selected.
            g.setColor(selected ? 40704 : 24320);
            g.fillRect(offsetX + x, offsetY + y, scroller.width, itemRowHeight - 2);
            // Numbers are shown 1-based at the row's left edge.
            if (numbered) {
                com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, item + 1 + "",
                        offsetX + x + 0, offsetY + y, 20);
            }

            if (hasSecondary) {
                com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, secondaryItems[item],
                        offsetX + x + rightTextX, offsetY + y, 24);
                // Only the first wrapped line fits beside the secondary text.
                String text;
                if (align == 4) {
                    // Wrap width is the row width minus the number indent and the secondary text
                    // with three spaces of padding.
                    int[] tempA = com.ralvidor.ui.TextRenderer.wrapText(menuItems[item], fontIndex, scroller.width - (textX - baseWidth) -
                            com.ralvidor.ui.TextRenderer.measureText(fontIndex, secondaryItems[item] + "   "), false);
                    text = com.ralvidor.ui.TextRenderer.splitLines(menuItems[item], tempA)[0];
                } else {

                    int[] tempA = com.ralvidor.ui.TextRenderer.wrapText(menuItems[item], fontIndex, scroller.width -
                            com.ralvidor.ui.TextRenderer.measureText(fontIndex, secondaryItems[item] + "   "), false);
                    text = com.ralvidor.ui.TextRenderer.splitLines(menuItems[item], tempA)[0];
                }
                com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, text,
                        offsetX + x + textX, offsetY + y, align | 0x10);
            } else {
                com.ralvidor.ui.TextRenderer.drawText(g, fontIndex, menuItems[item],
                        offsetX + x + textX, offsetY + y, align | 0x10);
            }
        } else System.out.println("Item out of bounds in fancy menu");
    }

    /**
     * When hidden, the arrow's area is filled with colour 0 to erase an arrow drawn earlier.
     */
    public final void drawUpArrow(com.ralvidor.ui.Graphics2 g, boolean canDraw) {
        if (canDraw) {
            arrowUp.draw(g, offsetX + arrowUpX, offsetY + arrowUpY);
        } else {
            g.setColor(0);
            g.fillRect(offsetX + arrowUpX, offsetY + arrowUpY, arrowUp.width, arrowUp.height);
        }
    }

    public final void drawDownArrow(com.ralvidor.ui.Graphics2 g, boolean canDraw) {
        if (canDraw) {
            arrowDown.draw(g, offsetX + arrowDownX, offsetY + arrowDownY);
        } else {
            g.setColor(0);
            g.fillRect(offsetX + arrowDownX, offsetY + arrowDownY, arrowDown.width, arrowDown.height);
        }
    }

    public final void scrollBy(int up, int down) {
        // Only the sign of up + down matters. A zero total pages down in text mode but moves up in
        // list mode, and mode 2 does not scroll.
        int dir = up + down;
        if (mode == 0) {
            if (dir < 0) {
                scrollUp();
            } else {
                scrollDown();
            }
            invalidateArea();
        } else if (mode == 1) {
            if (dir > 0) {
                scroller.moveDown();
            } else {
                scroller.moveUp();
            }
            invalidateArea();
        }

        // Centred content also redraws the side edges and title on the next paint.
        if (align == 1)
            needsFullRedraw = true;
    }

    private void invalidateArea() {
        // With align 1, the panel is invalidated widened by one font advance on each side;
        // otherwise a full-width strip is invalidated. Either way the area extends one arrow
        // height below the panel.
        if (align == 1) {
            midlet.invalidate(offsetX + panelX - advance, offsetY + panelY,
                    panelWidth + advance * 2, panelHeight + arrowDown.height);
        } else {
            midlet.invalidate(0, offsetY + panelY, screenWidth, panelHeight + arrowDown.height);
        }
    }

    public final void onResize() {
        markDirty();

        // createBackground then overwrites these with the midlet's game size, so those values are
        // the ones kept.
        screenHeight = BreedersCupBetting.getScreenHeight();
        screenWidth = BreedersCupBetting.getScreenWidth();

        background = createBackground();

        if (screenHeight < screenWidth) {
            offsetX = screenWidth - screenHeight >> 1;
            offsetY = screenHeight - screenWidth >> 1;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }
}
