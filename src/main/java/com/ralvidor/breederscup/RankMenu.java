/*
 * Lists the horses of one race and keeps per-horse marks for four ranks. setItem must run first:
 * it loads the images and calls layout, which sizes the list and allocates one flag word per
 * horse. Each rank has its own bit: 1, 16, 256 and 4096, drawn as medals[0] to medals[3]. Bit
 * 0x100000 is added when a mark is toggled with locked set. toggleRank, cycleRank and clearRank
 * change the marks, and the count and index methods read them back. When the race is finished,
 * rows appear in finishing order with their position.
 */
package com.ralvidor.breederscup;

import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.ListScroller;
import com.ralvidor.ui.ListItemRenderer;
import com.ralvidor.ui.TextRenderer;

public final class RankMenu implements ListItemRenderer
{
    public final void setItem(Race r)
    {
        parentItem = r;
        list = new ListScroller();
        int h = TextRenderer.getLineHeight(BreedersCupUtils.fontDefaultWhite);
        rowHeight = Math.max(10, h) + 2;
        arrowUpImage = Image2.load("/m_up.png");
        arrowDownImage = Image2.load("/m_dn.png");
        medals = new Image2[4];
        medals[0] = Image2.load("/1st.png");
        medals[1] = Image2.load("/2nd.png");
        medals[2] = Image2.load("/3rd.png");
        medals[3] = Image2.load("/4th.png");
        // The third medal's width is stored for all four medal slots that paintRankIcons draws.
        Layout.medalWidth = medals[2].width;
        // Finished races show rows in finishOrder with a position number.
        showIndex = r.finished;
        layout();
    }

    public final boolean setRanked(boolean on, int r)
    {
        rankCount = r;
        highlight = on;
        indexOffset = 0;
        // Turning highlight off leaves indexOffset at 0 and drops the space that showIndex
        // reserved until setShowIndex is called again.
        maxRows = 11;
        if(highlight)
        {
            indexOffset = 4;
            // Each medal shown adds its width plus 2. For example, rankCount 2 with 10 pixel
            // medals gives 4+12+12=28.
            if(rankCount >= 1)
                indexOffset += medals[0].width + 2;
            if(rankCount >= 2)
                indexOffset += medals[1].width + 2;
            if(rankCount >= 3)
                indexOffset += medals[2].width + 2;
            if(rankCount >= 4)
                indexOffset += medals[3].width + 2;
            int iFontHeight = TextRenderer.getAdvance(BreedersCupUtils.fontDefaultWhite);
            // maxRows counts characters of one advance width that fit after the icon. For example,
            // an advance of 6, a nameWidth of 120 and an indexOffset of 28 leave 65, so 11 drops
            // to 10.
            while(maxRows * iFontHeight > nameWidth - (indexOffset + 27)) 
                maxRows--;
        }
        rowOffset = 1;
        return highlight;
    }

    public final void scrollToTop()
    {
        list.setSelected(0);
    }

    public final void layout()
    {
        menuWidth = Layout.panelWidth;
        // Half the footer tile height is taken off the screen height; the result is both the list
        // height and the amount the list is raised.
        menuX = Layout.screenHeight - (BetSlider.footTopBodyTile.height >> 1);
        int y = (Layout.panelTop + Layout.gapTop) - Layout.footerHeight - menuX;
        int h = menuX - 0;
        int visibleRows = h / rowHeight;
        list.setup(this, visibleRows, rowHeight);
        // One row per horse, with the selection and the first row at 0.
        list.setItems(parentItem.horseCount, 0, 0);
        list.x = Layout.panelX;
        list.y = y;
        list.width = menuWidth;
        computeMetrics();
        centerX = menuWidth >> 1;
        listY = list.getBottom();
        arrowUpX = (centerX - arrowUpImage.width);
        arrowUpY = listY;
        // A new array is allocated on each layout call, so calling layout again clears every mark.
        flags = new int[parentItem.horseCount];
    }

    private void computeMetrics()
    {
        for(int i = 0; i < parentItem.horseCount; i++)
            parentItem.horseCode(i).length();

        nameWidth = list.width - TextRenderer.getAdvance(BreedersCupUtils.fontDefaultWhite);
        // Leaves room for text as wide as "50-1" plus 10 pixels to the left of the horse code,
        // which ends at nameWidth.
        iconX = (nameWidth - TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, "50-1")) - 10;
        indexOffset = 0;
        if(showIndex)
            indexOffset = TextRenderer.getAdvance(BreedersCupUtils.fontDefaultWhite) * 2 + 6;
        maxRows = 11;
    }

    public final boolean paintList(Graphics2 g)
    {
        list.invalidate();
        if(parentItem.horseCount > 0)
            list.paint(g);
        return true;
    }

    public final void drawItem(Graphics2 g, int xPos, int yPos, int index, boolean selected)
    {
    	// entry keeps the row number for the position label, while index may be replaced by the
    	// horse shown in that row. For example, row 0 with finishOrder[0]=5 shows horse 5 labelled
    	// 1.
    	int entry = index;
    	
        if(showIndex)
            index = parentItem.finishOrder[index];
        
        int horseId   = parentItem.horseIds[index];
        int baseId    = HorseData.baseOf(horseId);
        int fontColor = BreedersCupUtils.fontDefaultWhite;
        if(selected)
        {
            g.setColor(highlight ? 7685913 : 40704);
        } else
        {
            g.setColor(highlight ? 3875853 : 24320);
        }
        // Without highlight or positions, the fill starts 11 pixels in.
        int off = highlight | showIndex ? 0 : 11;
        g.fillRect(xPos + off, yPos, list.width - off, rowHeight - 2);
        int breedersOffset = indexOffset;
        BreedersCupUtils.drawIcon(g, xPos + breedersOffset, yPos, index);

        if(highlight)
            paintRankIcons(g, xPos, yPos, index);

        // finishing position, right-aligned before the race icon
        if(showIndex)
        {
            BreedersCupUtils.drawNumber(g, fontColor, entry + 1, xPos + breedersOffset - 4, yPos + 1, 24);
        }
        BreedersCupUtils.drawTextSlice(g, fontColor, baseId, maxRows, xPos + breedersOffset + 23 + 4, yPos + 1, 20);
        // These marks come from the race's own flags array, not the menu's rank flags, and pick an
        // iconRenderer frame through iconIds.
        if(parentItem.flags[index] != 0)
        {
            iconRenderer.setFrame(iconIds[parentItem.flags[index]]);
            iconRenderer.draw(g, xPos + iconX, yPos + (rowHeight >> 1));
        }
        TextRenderer.drawText(
                g,
                fontColor,
                parentItem.horseCode(index),
                xPos + nameWidth,
                yPos + 1,
                24);
    }

    private void paintRankIcons(Graphics2 g, int xPos, int yPos, int index)
    {
        int offset = 0;
        // Each rank has a fixed slot spaced by medalWidth+2, so a third-place mark always sits in
        // the third column. With 10 pixel medals the slots are at x 0, 12, 24 and 36.
        if((flags[index] & 1) == 1)
            medals[0].draw(g, xPos + 0, yPos + rowOffset);
        offset = offset + (Layout.medalWidth + 2);
        if((flags[index] & 0x10) == 16)
            medals[1].draw(g, xPos + offset, yPos + rowOffset);
        offset = offset + (Layout.medalWidth + 2);
        if((flags[index] & 0x100) == 256)
            medals[2].draw(g, xPos + offset, yPos + rowOffset);
        offset = offset + (Layout.medalWidth + 2);
        if((flags[index] & 0x1000) == 4096)
            medals[3].draw(g, xPos + offset, yPos + rowOffset);
    }

    public final void drawUpArrow(Graphics2 g, boolean over)
    {
        if(over)
            arrowUpImage.draw(g, centerX, listY);
        else
        {
            g.setColor(0);
            g.fillRect(centerX, listY, arrowUpImage.width, arrowUpImage.height);
        }
    }

    public final void drawDownArrow(Graphics2 g, boolean over)
    {
        if(over)
            arrowDownImage.draw(g, arrowUpX, arrowUpY);
        else
        {
            g.setColor(0);
            g.fillRect(arrowUpX, arrowUpY, arrowDownImage.width, arrowDownImage.height);
        }
    }

    public final void scroll(int screenY, int screenDY)
    {
        // A negative sum moves up; zero or positive moves down.
        if(screenY + screenDY < 0)
            list.moveUp();
        else
            list.moveDown();
    }

    public final void clearFlags()
    {
        for(int i = 0; i < flags.length; i++)
            flags[i] = 0;

    }

    public final void clearRank(int r, boolean includingSelected)
    {
        // r outside 0 to 3 keeps the first-place bit.
        int f = 1;
        switch(r)
        {
        case 0: // '\0'
            f = 1;
            break;

        case 1: // '\001'
            f = 16;
            break;

        case 2: // '\002'
            f = 256;
            break;

        case 3: // '\003'
            f = 4096;
            break;
        }
        // Removes the mark from every row that has it, skipping the selected row unless
        // includingSelected is true, and also drops that row's lock bit. For example, r=1 turns
        // 0x100010 into 0.
        for(int i = 0; i < flags.length; i++)
            if((i != list.selectedIndex || includingSelected) && (flags[i] & f) == f)
            {
                flags[i] -= f;
                if((flags[i] & 0x100000) == 0x100000)
                    flags[i] -= 0x100000;
            }

    }

    public final void setShowIndex(boolean on)
    {
        showIndex = on;
        // Turning positions off keeps the current indexOffset.
        if(showIndex)
            indexOffset = TextRenderer.getAdvance(BreedersCupUtils.fontDefaultWhite) * 2 + 6;
    }

    public final boolean toggleRank(byte r, boolean locked)
    {
        int index = list.selectedIndex;
        int f = 1;
        switch(r)
        {
        case 0: // '\0'
            f = 1;
            break;

        case 1: // '\001'
            f = 16;
            break;

        case 2: // '\002'
            f = 256;
            break;

        case 3: // '\003'
            f = 4096;
            break;
        }
        // A locked row accepts only its own locked rank. For example, with 0x100001 a toggle of
        // r=1 returns false, while r=0 clears the first-place bit.
        if((flags[index] & 0x100000) == 0x100000)
        {
            int lf = flags[index] - 0x100000;
            if(lf != 0 && lf != f)
                return false;
        }
        // The rank bit flips. The lock bit is never removed here, so a locked row stays locked
        // even once its mark is cleared.
        if((flags[index] & f) == 0)
            flags[index] += f;
        else
            flags[index] -= f;
        if(locked)
            flags[index] |= 0x100000;
        return true;
    }

    public final int countRanked(int rankIndex)
    {
        int f = 1;
        switch(rankIndex)
        {
        case 0: // '\0'
            f = 1;
            break;

        case 1: // '\001'
            f = 16;
            break;

        case 2: // '\002'
            f = 256;
            break;

        case 3: // '\003'
            f = 4096;
            break;
        }
        int count = 0;
        // Counts rows over the whole flags array, whatever is visible.
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & f) == f)
                count++;

        return count;
    }

    public final void cycleRank(byte rank)
    {
        int index = list.selectedIndex;
        // Any existing mark clears the whole row, including the lock bit.
        if(flags[index] != 0)
        {
            flags[index] = 0;
            return;
        }
        // The rank here counts from 1 and sets that rank and all those above it. For example, 3
        // sets 273, which is 1|16|256. Other values leave the row at 0.
        switch(rank)
        {
        case 1: // '\001'
            flags[index] = 1;
            break;

        case 2: // '\002'
            flags[index] = 17;
            break;

        case 3: // '\003'
            flags[index] = 273;
            break;

        case 4: // '\004'
            flags[index] = 0x1111;
            break;
        }
    }

    public final int getRankedIndices(int rankIndex, int result[][])
    {
        int f = 1;
        switch(rankIndex)
        {
        case 0: // '\0'
            f = 1;
            break;

        case 1: // '\001'
            f = 16;
            break;

        case 2: // '\002'
            f = 256;
            break;

        case 3: // '\003'
            f = 4096;
            break;
        }
        int count = 0;
        // Row indices are written in ascending order, so result[rankIndex] must hold up to
        // flags.length entries.
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & f) == f)
                result[rankIndex][count++] = i;

        return count;
    }
    
    /**
     * Stores the indices of all entries flagged first place in result[0].
     * @param result The array that receives the indices found.
     * @return The count of the indices found.
     */
    public final int getFirstRankIndices(int result[][])
    {
        int count = 0;
        int index = 0;
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & 1) == 1)
            {
                result[0][index++] = i;
                count++;
            }
        
        return count;
    }
    
    /**
     * Stores in result[0][rankIndex] the last entry index flagged with the given rank.
     * @param rankIndex The rank to look up, also the slot written in result[0].
     * @param result Array where the index is stored.
     * @return Always 1.
     */
    public final int storeRankIndex(int rankIndex, int result[][])
    {
        int f = 1;
        switch(rankIndex)
        {
            case 0: f = 1;      break;
            case 1: f = 16;     break;
            case 2: f = 256;    break;
            case 3: f = 4096;   break;
        }
        // If no row has the mark, the slot keeps its old value.
        for(int i = 0; i < flags.length; i++)
            if((flags[i] & f) == f)
                result[0][rankIndex] = i;

        return 1;
    }

    /**
     * One word per horse row, holding the rank bits and the lock bit.
     */
    private int[] flags;
    /**
     * Static and shared by all instances; it must be set before drawItem meets a nonzero race
     * flag.
     */
    public static AnimationPlayer iconRenderer;
    public static int iconIds[];
    private boolean showIndex = false;
    private int nameWidth;
    private int iconX;
    private boolean highlight = false;
    private Image2 medals[];
    private int    indexOffset;
    /**
     * Static, so every instance shares the last layout's values.
     */
    private static int menuWidth;
    private static int menuX;
    private int maxRows;
    /**
     * Vertical offset for the medals; set to 1 by setRanked.
     */
    private int rowOffset = 0;
    Image2 arrowUpImage;
    Image2 arrowDownImage;
    public int rowHeight;
    public int listY;
    public ListScroller list;
    public int centerX;
    public int rankCount = 0;
    public int arrowUpX;
    public int arrowUpY;
    public Race parentItem;
}
