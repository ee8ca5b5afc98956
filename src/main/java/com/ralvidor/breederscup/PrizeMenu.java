/*
 * Shows a short list of prize tiers for the current date. Each row shows a label and a dollar
 * amount. initialize reads the state and sets the number of rows from PayoutTable before calling
 * layout. The ListScroller then calls drawItem for each row. Which rows show an amount depends on
 * the item selected in RaceMenuContext.
 */
package com.ralvidor.breederscup;

import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.battle.context.RaceMenuContext;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.lang.Messages;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.ListScroller;
import com.ralvidor.ui.ListItemRenderer;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.util.TextBuffer;

public final class PrizeMenu implements ListItemRenderer
{
    public final void initialize()
    {
        state = GameProgress.getInstance();
        int iFontHeight = Layout.fontHeight;
        rowHeight = Math.max(10, iFontHeight) + 2;
        arrowUpImage = Image2.load("/m_up.png");
        arrowDownImage = Image2.load("/m_dn.png");
        lineHeight = iFontHeight;
        list = new ListScroller();
        // A table value of 1 gives 4 rows, 2 gives 3, 3 gives 2, and any other value gives 1.
        switch(PayoutTable.getValue(state.dateKey, 1))
        {
        case 1: // '\001'
            visibleRows = 4;
            break;

        case 2: // '\002'
            visibleRows = 3;
            break;

        case 3: // '\003'
            visibleRows = 2;
            break;

        default:
            visibleRows = 1;
            break;
        }
        layout();
    }

    public final void saveScrollPosition()
    {
        // The list top is written into BetSlider's shared static field.
        BetSlider.targetPos = listY;
    }

    public final void scroll(int screenY, int screenDY)
    {
        // Only the selection moves; unlike the other menus, no text is rebuilt.
        if(screenY + screenDY < 0)
            list.moveUp();
        else
            list.moveDown();

    }

    private void layout()
    {
        int h = Layout.screenHeight - rowHeight;
        // This local shadows the field: the ListScroller gets the number of rows that fit on the
        // screen, while the range and the list top use the field.
        int visibleRows = h / rowHeight;
        // The list is raised by one row more than it has rows, plus the footer image height. For
        // example, 4 rows of 12 subtract 60, and the result is clamped at Layout.minTop.
        listY = (Layout.panelTop + Layout.gapTop) - rowHeight * (this.visibleRows + 1) - BetSlider.footTopLeftImage.height;
        if(listY < Layout.minTop)
            listY = Layout.minTop;
        list.setup(this, visibleRows, rowHeight);
        list.setItems(this.visibleRows, 0, 0);
        list.x = Layout.panelX;
        list.y = listY + Layout.gapTop;
        list.width = Layout.panelWidth - 0;
        computeMetrics();
        listCenterX = Layout.screenWidth >> 1;
        selectY = list.getBottom() + 1;
    }

    private void computeMetrics()
    {
        int iDigitWidth = TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, "0");
        nameX = 3;
        // Names start 3 pixels from the left edge and amounts end 3 pixels from the right edge.
        amountX = list.width - 3;
        textCenterX = list.x + (list.width >> 1);
        baselineY = list.y - lineHeight - 1;
    }

    public final boolean paintList(Graphics2 g)
    {
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, Messages.hintStrings[10], textCenterX, baselineY, 17);
        list.invalidate();
        list.paint(g);
        return true;
    }

    public final void drawItem(Graphics2 g, int x0, int y0, int index, boolean selected)
    {
        // The row matching the selected item gets its own colour pair, and the other rows get the
        // usual pair.
        if(index == RaceMenuContext.getSelectedItem())
            g.setColor(selected ? 16750899 : 13395456);
        else
            g.setColor(selected ? 40704 : 24320);
        g.fillRect(x0, y0, list.width, rowHeight - 2);
        String header = "";
        String name = "";
        BreedersCupUtils.textBuffer.clear();
        // Only indices 0 to 3 get a label and amount; row 0 shows "$0" and the last prizeAmounts
        // value is not reached here.
        switch(index)
        {
        case 0: // '\0'
            header = Messages.hintStrings[11];
            name = "$" + prizeAmounts[0];
            break;

        case 1: // '\001'
            header = Messages.hintStrings[12];
            name = "$" + prizeAmounts[1];
            break;

        case 2: // '\002'
            header = Messages.hintStrings[13];
            name = "$" + prizeAmounts[2];
            break;

        case 3: // '\003'
            header = Messages.hintStrings[14];
            name = "$" + prizeAmounts[3];
            break;
        }
        // When the selected item is above 0, every row before it shows "-". For example, with item
        // 2 selected, rows 0 and 1 show "-"; with item 0 selected, every row shows its amount.
        if((RaceMenuContext.getSelectedItem() > 0) && (index < RaceMenuContext.getSelectedItem()))
            name = "-";
        BreedersCupUtils.textBuffer.append(header);
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, BreedersCupUtils.textBuffer.toString(), x0 + nameX, y0 + 1, 20);
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, name, x0 + amountX, y0 + 1, 24);
    }

    public final void drawUpArrow(Graphics2 g, boolean over)
    {
    }

    public final void drawDownArrow(Graphics2 g, boolean over)
    {
    }

    GameProgress state;
    Image2 arrowUpImage;
    Image2 arrowDownImage;
    public int rowHeight;
    public int listY;
    public ListScroller list;
    private int visibleRows;
    private int lineHeight;
    private int nameX;
    private int amountX;
    private int textCenterX;
    public int selectY;
    private int baselineY;
    public int listCenterX;
    /**
     * Amounts in whole dollars, indexed by row.
     */
    public static final int prizeAmounts[] = {
        0, 15, 40, 100, 250
    };

    public PrizeMenu()
    {
        new TextBuffer(64);
    }
}
