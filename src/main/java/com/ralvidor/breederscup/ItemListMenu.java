/*
 * Builds a scrolling list of the races held in GameProgress and keeps a text block describing the
 * selected race. initialize must run first: it reads the state, builds the ListScroller and lays
 * it out. After that the ListScroller calls back into drawItem and the arrow methods. When every
 * race is finished, an extra row with no race is placed at the top. itemAt hides that shift from
 * the other methods, and scroll, selectCurrent and updateInfo all find the selected race through
 * it.
 */
package com.ralvidor.breederscup;

import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.lang.Messages;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.ListScroller;
import com.ralvidor.ui.ListItemRenderer;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.util.TextBuffer;

public final class ItemListMenu implements ListItemRenderer
{
    public final void initialize()
    {
        // The state is read once here, so the entries and allCompleted reflect the cards at the
        // moment initialize is called.
        state = GameProgress.getInstance();
        int iFontHeight = TextRenderer.getLineHeight(BreedersCupUtils.fontDefaultWhite);
        // Rows are at least 10 pixels tall plus a 2 pixel gap; a font height of 8 gives 12, and 14
        // gives 16.
        rowHeight = Math.max(10, iFontHeight) + 2;
        arrowUpImage = Image2.load("/m_up.png");
        arrowDownImage = Image2.load("/m_dn.png");
        lineHeight = iFontHeight;
        entries = state.getCards();
        this.entryCount = state.cardCount;
        // Starts true and becomes false at the first unfinished race; with zero entries it stays
        // true.
        allCompleted = true;
        for(int i = 0; i < this.entryCount; i++)
            if(!entries[i].finished)
            {
                allCompleted = false;
                break;
            }

        list = new ListScroller();
        // layout needs entries, allCompleted and list set above, and updateInfo needs the list
        // laid out, so these two calls must stay in this order.
        layout();
        updateInfo();
    }

    public final void saveScrollPosition()
    {
        // Writes into a static field of BetSlider, so the value is shared with whatever reads it
        // there.
        BetSlider.targetPos = scrollY;
    }

    public final void scroll(int screenY, int screenDY)
    {
        // A negative sum moves the selection up; zero or positive moves it down. The info text is
        // then rebuilt for the new row.
        if(screenY + screenDY < 0)
            list.moveUp();
        else
            list.moveDown();
        updateInfo();
    }

    public final boolean selectCurrent()
    {
        // Returns false when the selected row is the extra top row or there are no entries;
        // currentCard is then null.
        state.currentIndex = list.selectedIndex;
        state.currentCard = itemAt(-1);
        if(state.currentCard != null)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    // -1 means the selected row; when all entries are finished row 0 is an extra row without an entry
    private Race itemAt(int i)
    {
        if(this.entryCount > 0)
        {
            if(i == -1)
                i = list.selectedIndex;
            // When all are finished, row i maps to entries[i-1]. For example, row 0 returns null
            // and row 3 returns entries[2]. Otherwise row 3 returns entries[3].
            if(allCompleted && --i == -1)
                return null;
            return entries[i];
        } else
        {
            return null;
        }
    }

    public final int getSelectedIndex()
    {
        return list.selectedIndex;
    }

    private void layout()
    {
        int selRow = 0;
        int h = Layout.screenHeight - rowHeight;
        // The height uses the array length, not entryCount. For example, a screen height of 320
        // and rows of 12 give 308, and 5 entries cap it at 60, which gives 5 visible rows.
        if(entries.length * rowHeight < h)
            h = entries.length * rowHeight;
        int visibleRows = h / rowHeight;
        if(allCompleted)
            selRow = 0;
        else if(state.currentCard != null)
        {
            // The current card is matched by reference; if it is not found, the selection stays on
            // row 0.
            for(int i = 0; i < entryCount; i++)
                if(entries[i] == state.currentCard)
                {
                    selRow = i;
                    break;
                }
        }
        scrollY = (Layout.panelTop + Layout.gapTop) - Layout.footerHeight - rowHeight * (entries.length + 1) - BetSlider.footTopLeftImage.height;
        if(scrollY < Layout.minTop)
            scrollY = Layout.minTop;
        list.setup(this, visibleRows, rowHeight);
        // The item count includes the extra row when all races are finished, and the selected and
        // first rows are both set to selRow.
        list.setItems(entryCount + (allCompleted ? 1 : 0), selRow, selRow);
        list.x = Layout.panelX;
        list.y = (scrollY + Layout.gapTop + 2) - 3;
        list.width = Layout.panelWidth;
        computeTextMetrics();
        centerX = Layout.screenWidth >> 1;
        listY = list.getBottom();
        arrowUpX = (centerX - arrowUpImage.width);
        arrowUpY = listY;
    }

    private void computeTextMetrics()
    {
        int iDigitWidth = TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, "0");
        // With ten or more entries the number column is sized for two digits.
        if(this.entryCount >= 10)
            iDigitWidth <<= 1;
        int iReadyLabelWidth = TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, Messages.itemStrings[3]);
        int iCompleteLabelWidth = TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, Messages.itemStrings[4]);
        int iTimeSlotWidth = TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, "XXXXX");
        int iFlagWidth = TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, "XXXX");
        int x0 = list.x + list.width;
        // 8.8 fixed-point scale that fits all columns into the list width
        int scale = (list.width << 8) / (iFlagWidth + iTimeSlotWidth + iCompleteLabelWidth + iReadyLabelWidth);
        nameTextY = x0 - ((iReadyLabelWidth * scale) >> 8);
        priceTextY = nameTextY - ((iCompleteLabelWidth * scale) >> 8);
        // Leaves one and a half digit widths for the number; a digit width of 6 gives 9, or 18
        // once doubled for two digits.
        textOffsetX = iDigitWidth + (iDigitWidth >> 1);
        iconX = list.x + (list.width >> 1);
        baselineY = list.y - lineHeight - 1;
    }

    public final boolean paintList(Graphics2 g)
    {
        TextBuffer buffer = BreedersCupUtils.textBuffer;
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, Messages.generalStrings[22], iconX, baselineY, 17);
        list.invalidate();
        if(entries != null)
            list.paint(g);
        Race item;
        // When the selected row has no race, a message is chosen by the remaining count. 0 and 1
        // have their own strings; 3 gives "3 " followed by itemStrings[11].
        if((item = itemAt(-1)) == null)
        {
            int remaining = RaceSession.remaining();
            buffer.clear();
            if(remaining == 0)
                buffer.append(Messages.itemStrings[9]);
            else if(remaining == 1)
                buffer.append(Messages.itemStrings[10]);
            else
            {
                buffer.append(remaining);
                buffer.append(' ');
                buffer.append(Messages.itemStrings[11]);
            }
        }
        return true;
    }

    public final void drawItem(Graphics2 g, int xPos, int yPos, int index, boolean selected)
    {
        BreedersCupUtils.textBuffer.clear();
        Race item = itemAt(index);
        // The extra top row has no race and draws nothing.
        if(item == null)
            return;
        // The fill colour depends on whether the race is finished and whether the row is selected.
        if(item.finished)
            g.setColor(selected ? 16724787 : 0xcc0000);
        else
            g.setColor(selected ? 40704 : 24320);
        g.fillRect(xPos, yPos, list.width, rowHeight - 2);
        BreedersCupUtils.drawNumber(g, BreedersCupUtils.fontDefaultWhite, item.extraCount, xPos, yPos + 1, 20);
        BreedersCupUtils.textBuffer.clear();
        BreedersCupUtils.appendMonthName(item.raceId);
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, BreedersCupUtils.textBuffer.toString(), xPos + textOffsetX, yPos + 1, 20);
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

    public final void updateInfo()
    {
        // This looks up the selected row through itemAt, which applies the all-finished shift.
        Race race = itemAt(-1);
        // With no race selected, the menu's buffer is emptied so no old text stays.
        if(race == null)
        {
            buffer.clear();
            return;
        }
        BreedersCupUtils.textBuffer.clear();
        BreedersCupUtils.textBuffer.append(Messages.generalStrings[8]);
        BreedersCupUtils.appendTrackName(race.baseTime);
        BreedersCupUtils.textBuffer.append(", ");
        BreedersCupUtils.appendFraction(race.gradeLevel);
        // Larger screen sizes put a blank line between the header and the status line.
        BreedersCupUtils.textBuffer.append(Layout.screenSize > 3 ? "\n\n" : "\n");
        // When the context index equals this fixed value, the status line shows the day from
        // state.dateKey instead of the race's status. Otherwise it is chosen as finished, the
        // current card (matched by raceId), or neither.
        if(ContextManager.getCurrentIndex() == 2107385360)
        {
            BreedersCupUtils.textBuffer.append(Messages.generalStrings[15]);
            BreedersCupUtils.appendDayName(state.dateKey);
        } else
        if(race.finished)
            BreedersCupUtils.textBuffer.append(Messages.generalStrings[26]);
        else
        if(state.currentCard != null && race.raceId == state.currentCard.raceId)
            BreedersCupUtils.textBuffer.append(Messages.generalStrings[27]);
        else
            BreedersCupUtils.textBuffer.append(Messages.generalStrings[28]);
        // The text is built in the shared BreedersCupUtils.textBuffer and then copied into this menu's own
        // buffer, which survives later use of the shared one.
        buffer.clear();
        buffer.append(BreedersCupUtils.textBuffer.toString());
    }

    /**
     * Holds the last text built by updateInfo; other code reads it directly.
     */
    public TextBuffer buffer;
    GameProgress state;
    private Race entries[];
    private boolean allCompleted;
    /**
     * Taken from state.cardCount, which may differ from entries.length.
     */
    private int entryCount;
    public int centerX;
    public int listY;
    public int arrowUpX;
    public int arrowUpY;
    private int lineHeight;
    private int nameTextY;
    private int priceTextY;
    private int textOffsetX;
    private int iconX;
    private int baselineY;
    Image2 arrowUpImage;
    Image2 arrowDownImage;
    public int rowHeight;
    public int scrollY;
    public ListScroller list;

    public ItemListMenu()
    {
        buffer = new TextBuffer(64);
    }
}
