/*
 * Draws a scrolling list of a race's horses and keeps each row's 1st to 4th place picks as bit
 * flags in selectionMask. initialize loads the arrow and place images, then lays out the ListView,
 * which calls back into paintItem for each visible row. layoutPlaces reads those images and the
 * measured width, so it must run after initialize. The toggle, clear and cycle methods edit the
 * mask of the focused row, and the get and count methods read it back for one place at a time.
 * Picks belong to list positions, not horses, so when the race order is in use a row's horse is
 * looked up through it.
 */
package com.ralvidor.bc;

import com.ralvidor.breederscup.context.BaseScreen;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.racedata.HorseTable;
import com.ralvidor.racedata.Race;
import com.ralvidor.ui.DrawUtil;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ListRenderer;
import com.ralvidor.ui.ListView;
import com.ralvidor.ui.SpriteSheet;

public final class BettingListMenu
        implements ListRenderer {

    /**
     * Static, so a second instance's initialize overwrites the width and height used by every
     * instance.
     */
    private static int titleX;
    private static int listY;
    private boolean useOrder = false;
    /**
     * Holds the list width set by measureItems; paintItem uses it as the x offset of the horse
     * name.
     */
    private int contentHeight;
    /**
     * Left padding in pixels before the row icon and name text; layoutPlaces and setCompact change
     * it.
     */
    private int scrollOffset;

    public ListView list;

    public int centerX;
    public int rowY;
    public int arrowX;
    public int arrowY;
    public int rowHeight;

    public Race model;

    private SpriteSheet[] placeImages;
    private boolean highlighted = false;
    private int rankCount = 0;
    private int iconOffsetY = 0;
    /**
     * Character count handed to TextUtil.drawNameText; layoutPlaces may lower it from 11 so the
     * text fits.
     */
    private int rowSpacing;

    SpriteSheet upArrow;
    SpriteSheet downArrow;

    // Per row: 0x1, 0x10, 0x100, 0x1000 mark 1st to 4th place picks; 0x100000 locks the row to one place.
    private int[] selectionMask;

    /**
     * Order matters here: layoutList reads model, upArrow.width and the layout fields set above,
     * so it runs last.
     */
    public final void initialize(Race list) {
        model = list;
        this.list = new ListView();
        // The row is at least 7 pixels tall plus 2 for a gap; a 12-pixel font gives 14.
        rowHeight = Math.max(7, DrawUtil.fontHeight(TextUtil.defaultFont)) + 2;
        upArrow = SpriteSheet.load("/m_up.png");
        downArrow = SpriteSheet.load("/m_dn.png");
        placeImages = new SpriteSheet[4];
        placeImages[0] = SpriteSheet.load("/1st.png");
        placeImages[1] = SpriteSheet.load("/2nd.png");
        placeImages[2] = SpriteSheet.load("/3rd.png");
        placeImages[3] = SpriteSheet.load("/4th.png");
        // The shared icon width comes from the 3rd-place image only; paintPlaceIcons spaces all
        // four slots by it.
        Layout.placeIconWidth = placeImages[2].width;
        titleX = Layout.listWidth;
        listY = Layout.listAreaHeight - (BaseScreen.footTopTile.height >> 1);
        useOrder = list.ordered;
        layoutList();
    }

    /**
     * Stores whether place icons are shown and how many places are in play, then sets the left
     * padding. With place shown, the padding is 2 plus (width + 1) for each of the first level
     * icons: two 10-pixel icons give 2 + 11 + 11 = 24. Returns the place argument unchanged.
     */
    public final boolean layoutPlaces(boolean place, int level) {
        rankCount = level;
        highlighted = place;
        scrollOffset = 0;
        rowSpacing = 11;
        if (highlighted) {
            scrollOffset = 2;
            if (rankCount >= 1) {
                scrollOffset += (placeImages[0].width + 1);
            }
            if (rankCount >= 2) {
                scrollOffset += (placeImages[1].width + 1);
            }
            if (rankCount >= 3) {
                scrollOffset += (placeImages[2].width + 1);
            }
            if (rankCount >= 4) {
                scrollOffset += (placeImages[3].width + 1);
            }
            int lh = DrawUtil.charWidth(TextUtil.defaultFont);
            // narrow the number column until the row still fits
            for (; lh * rowSpacing > contentHeight - (scrollOffset + 18); rowSpacing--) {
            }
        }
        iconOffsetY = 1;
        return highlighted;
    }

    public final void scrollToTop() {
        list.select(0);
    }

    /**
     * Fits as many whole rows as the area allows, for example 100 / 14 = 7 rows, and places the
     * list above the bottom margin.
     */
    private void layoutList() {
        int y = Layout.areaTop + Layout.areaHeight - Layout.bottomMargin - BettingListMenu.listY;
        int h = BettingListMenu.listY;
        int i = h / rowHeight;
        list.setRenderer(this, i, rowHeight);
        list.setItems(model.count, 0, 0);
        list.x = Layout.listX;
        list.y = y;
        list.width = titleX;
        measureItems();
        centerX = titleX >> 1;
        rowY = list.getBottom();
        // The down arrow sits just left of the up arrow, so the pair ends at the list's horizontal
        // center.
        arrowX = centerX - upArrow.width;
        arrowY = rowY;
        // A fresh array per layout, so picks from an earlier layout are dropped and the mask
        // length always equals the row count.
        selectionMask = new int[model.count];
    }

    private void measureItems() {
        for (int i = 0; i < model.count; i++) {
            String s = model.getName(i);
            s.length();
        }
        contentHeight = list.width;
        DrawUtil.stringWidth(TextUtil.defaultFont, "50-1");
        // Restores the padding and name width that layoutPlaces may have changed.
        scrollOffset = 0;
        rowSpacing = 11;
    }

    /**
     * Skips painting an empty race but still updates the list; always returns true.
     */
    public final boolean paintList(Graphics2 g) {
        list.update();
        if (model.count > 0) {
            list.paint(g);
        }
        return true;
    }

    /**
     * idx arrives as a list position; when ordered it is mapped to the race entry, while
     * originalIndex keeps the position for the selection mask and the 1-based number.
     */
    public final void paintItem(Graphics2 g, int x, int y, int idx, boolean sel) {
        int originalIndex = idx;
        if (useOrder) {
            idx = model.order[idx];
        }
        Race track = model;
        int horseId = model.horseIds[idx];
        int rec = HorseTable.recordStart(horseId);
        int font;
        if (sel) {
            // The fill color depends on both selection and whether place icons are shown.
            g.setColor(highlighted ? 7685913 : 40704);
            font = TextUtil.defaultFont;
        } else {
            g.setColor(highlighted ? 3875853 : 24320);
            font = TextUtil.defaultFont;
        }
        // | binds tighter than ?:, so the 7-pixel inset is used only when neither place icons nor
        // ordering is on.
        int left = highlighted | useOrder ? 0 : 7;
        g.fillRect(x + left, y, list.width - left, rowHeight - 2);
        int leftPad = scrollOffset;
        TextUtil.drawIcon(g, x + leftPad, y, idx);
        int n = 14;
        if (highlighted) {
            paintPlaceIcons(g, x, y, originalIndex);
        }
        if (useOrder) {
            TextUtil.drawInt(g, font, originalIndex + 1, x + leftPad - 4, y + 1, 24);
        }
        TextUtil.drawNameText(g, font, rec, rowSpacing, x + leftPad + n + 4, y + 1, 20);
        String horseName = track.getName(idx);
        DrawUtil.drawString(g, font, horseName, x + contentHeight, y + 1, 24);
    }

    /**
     * Each of the four slots keeps its fixed position, one icon width plus 1 apart, so an unpicked
     * place leaves a gap instead of shifting later icons left.
     */
    private void paintPlaceIcons(Graphics2 g, int x, int y, int rank) {
        int i = 0;
        if ((selectionMask[rank] & 0x1) == 1) {
            placeImages[0].draw(g, x + i, y + iconOffsetY);
        }
        i += (Layout.placeIconWidth + 1);
        if ((selectionMask[rank] & 0x10) == 16) {
            placeImages[1].draw(g, x + i, y + iconOffsetY);
        }
        i += (Layout.placeIconWidth + 1);
        if ((selectionMask[rank] & 0x100) == 256) {
            placeImages[2].draw(g, x + i, y + iconOffsetY);
        }
        i += (Layout.placeIconWidth + 1);
        if ((selectionMask[rank] & 0x1000) == 4096) {
            placeImages[3].draw(g, x + i, y + iconOffsetY);
        }
    }

    /**
     * With hl false the arrow area is painted over in black to hide it.
     */
    public final void paintUpArrow(Graphics2 g, boolean hl) {
        if (hl) {
            upArrow.draw(g, centerX, rowY);
        } else {
            g.setColor(0);
            g.fillRect(centerX, rowY, upArrow.width, upArrow.height);
        }
    }

    public final void paintDownArrow(Graphics2 g, boolean hl) {
        if (hl) {
            downArrow.draw(g, arrowX, arrowY);
        } else {
            g.setColor(0);
            g.fillRect(arrowX, arrowY, downArrow.width, downArrow.height);
        }
    }

    /**
     * Only the sign of the sum matters; zero scrolls down.
     */
    public final void scrollBy(int startX, int dY) {
        if (startX + dY < 0) {
            list.scrollUp();
        } else {
            list.scrollDown();
        }
    }

    public final void clearSelections() {
        for (int i = 0; i < selectionMask.length; i++) {
            selectionMask[i] = 0;
        }
    }

    /**
     * Removes one place from every row that holds it, except the focused row when place is false.
     * A cleared row also loses its lock bit: 0x100011 with type 1 becomes 0x100001 and then 0x1.
     * An unknown type acts as type 0.
     */
    public final void clearPlaceBit(int type, boolean place) {
        int mask = 1;
        switch (type) {
            case 0: {
                mask = 1;
                break;
            }
            case 1: {
                mask = 16;
                break;
            }
            case 2: {
                mask = 256;
                break;
            }
            case 3: {
                mask = 4096;
                break;
            }
        }
        for (int j = 0; j < selectionMask.length; j++) {
            // The bit is checked before subtracting, so the subtraction clears exactly that bit
            // and never borrows into others.
            if (j == list.selectedIndex && !place || (selectionMask[j] & mask) != mask) continue;
            selectionMask[j] = selectionMask[j] - mask;
            if ((selectionMask[j] & 0x100000) != 1048576) continue;
            selectionMask[j] = selectionMask[j] - 1048576;
        }
    }

    /**
     * Flips one place on the focused row. A locked row that holds other places but not this one
     * refuses the change and returns false: 0x100001 asked for type 1 gives 1 & 0x10 = 0, so
     * false. A locked row with no places, 0x100000, accepts any place. With highlight true the row
     * is locked after the flip.
     */
    public final boolean toggleCurrentPlace(byte type, boolean highlight) {
        int focused = list.selectedIndex;
        int flag = 1;
        switch (type) {
            case 0: {
                flag = 1;
                break;
            }
            case 1: {
                flag = 16;
                break;
            }
            case 2: {
                flag = 256;
                break;
            }
            case 3: {
                flag = 4096;
                break;
            }
        }
        if ((selectionMask[focused] & 0x100000) == 1048576) {
            // This subtraction leaves every place bit, so any place the locked row already holds
            // is accepted.
            int currentType = selectionMask[focused] - 1048576;
            if (currentType != 0 && (currentType & flag) != flag) {
                return false;
            }
        }
        if ((selectionMask[focused] & flag) == 0) {
            selectionMask[focused] = selectionMask[focused] + flag;
        } else {
            selectionMask[focused] = selectionMask[focused] - flag;
        }
        if (highlight) {
            selectionMask[focused] = selectionMask[focused] | 0x100000;
        }
        return true;
    }

    /**
     * Writes the positions of rows holding the place into matrix[type] in rising order and returns
     * how many there were; matrix[type] needs room for every row that might match.
     */
    public final int getSelectedIndices(int type, int[][] matrix) {
        int flag = 1;
        int count = 0;
        switch (type) {
            case 0: {
                flag = 1;
                break;
            }
            case 1: {
                flag = 16;
                break;
            }
            case 2: {
                flag = 256;
                break;
            }
            case 3: {
                flag = 4096;
                break;
            }
        }
        for (int b = 0; b < selectionMask.length; b++) {
            if ((selectionMask[b] & flag) == flag) {
                matrix[type][count++] = b;
            }
        }
        return count;
    }

    /**
     * Same as getSelectedIndices for 1st place, always writing into out[0].
     */
    public final int getFirstPlaceSelections(int[][] out) {
        int rows = 0;
        int col = 0;
        for (int i = 0; i < selectionMask.length; i++) {
            if ((selectionMask[i] & 0x1) == 1) {
                out[0][col++] = i;
                rows++;
            }
        }
        return rows;
    }

    /**
     * Stores one position in storage[0][rank]: when several rows hold the place the last one wins,
     * and when none does storage is left as it was. Returns 1 in every case.
     */
    public final int setSelectedIndex(int rank, int[][] storage) {
        int checkFlag = 1;
        switch (rank) {
            case 0: {
                checkFlag = 1;
                break;
            }
            case 1: {
                checkFlag = 16;
                break;
            }
            case 2: {
                checkFlag = 256;
                break;
            }
            case 3: {
                checkFlag = 4096;
                break;
            }
        }
        for (int m = 0; m < selectionMask.length; m++) {
            if ((selectionMask[m] & checkFlag) != checkFlag) continue;
            storage[0][rank] = m;
        }
        return 1;
    }

    public final int countSelected(int rank) {
        int checkFlag = 1;
        switch (rank) {
            case 0: {
                checkFlag = 1;
                break;
            }
            case 1: {
                checkFlag = 16;
                break;
            }
            case 2: {
                checkFlag = 256;
                break;
            }
            case 3: {
                checkFlag = 4096;
                break;
            }
        }
        int total = 0;
        for (int i = 0; i < selectionMask.length; i++) {
            if ((selectionMask[i] & checkFlag) != checkFlag) continue;
            ++total;
        }
        return total;
    }

    /**
     * Any row with a mask, even one holding only the lock bit, is cleared to 0. An empty row gets
     * the first rank places: 2 gives 0x1 | 0x10 = 17, 4 gives 0x1111 = 4369. Other ranks leave it
     * empty.
     */
    public final void cycleCurrentPlace(byte rank) {
        int currentIndex = list.selectedIndex;
        if (selectionMask[currentIndex] != 0) {
            selectionMask[currentIndex] = 0;
        } else {
            switch (rank) {
                case 1: {
                    selectionMask[currentIndex] = 1;
                    break;
                }
                case 2: {
                    selectionMask[currentIndex] = 17;
                    break;
                }
                case 3: {
                    selectionMask[currentIndex] = 273;
                    break;
                }
                case 4: {
                    selectionMask[currentIndex] = 4369;
                    break;
                }
            }
        }
    }

    /**
     * Ordering on reserves two character widths plus 6 pixels for the position number; turning it
     * off leaves the padding as it was.
     */
    public final void setCompact(boolean order) {
        useOrder = order;
        if (useOrder) {
            scrollOffset = DrawUtil.charWidth(TextUtil.defaultFont) * 2 + 6;
        }
    }
}
