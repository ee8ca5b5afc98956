/*
 * Lays out and paints a short list of bet-amount rows under a title, serving as the ListRenderer
 * for its own ListView. Call init first: it caches the Game instance, derives the row height from
 * the font, picks the row count from the game level and positions the list through layout(). After
 * that, paintTitle draws the title and has the list repaint, and the list calls back into
 * paintItem for each visible row. onDrag scrolls the list, and commit publishes the computed top
 * offset to TextScreen.menuY.
 */
package com.ralvidor.game;

import com.ralvidor.bc.calendar.CalendarUtil;
import com.ralvidor.betting.context.CounterScreen;
import com.ralvidor.betting.context.TextScreen;
import com.ralvidor.bc.util.BetUtil;
import com.ralvidor.lang.Strings;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image;
import com.ralvidor.ui.ListRenderer;
import com.ralvidor.ui.ListView;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.util.CharRingBuffer;

public final class BetMenu implements ListRenderer {
    // Bet amount options
    public static final int[] BET_AMOUNTS = {
            0, 0x000F, 40, 100, 250, 
    };

    /**
     * Row pitch in pixels, set by init as the font height (at least 7) plus 2, so it is never
     * below 9.
     */
    public int rowHeight;
    private int bottomMargin;
    private int labelX;
    private int valueX;
    /**
     * Top of the list area computed by layout() and clamped to Layout.originY; commit copies it to
     * TextScreen.menuY.
     */
    public int scrollOffset;

    Image upImage;
    Image downImage;
    private int titleX;
    private int titleY;
    // Layout
    private int levelCount;
    /**
     * Created by init, so any paint or drag call before init has no list to use.
     */
    public ListView list;
    Game game;

    /**
     * List height plus one, set at the end of layout() once the list has its rows.
     */
    public int scrollRange;
    public int centerY;

    public BetMenu() {
        new CharRingBuffer(64);
    }

    /**
     * Example: a font height of 10 gives rowHeight 12, and a font height of 5 gives max(7, 5) + 2
     * = 9. The list must exist before layout() runs, because layout configures it.
     */
    public final void  init() {
        game = Game.getInstance();
        int minRow = Layout.fontHeight;
        rowHeight = Math.max(7, minRow) + 2;
        upImage = Image.load("/m_up.png");
        downImage = Image.load("/m_dn.png");
        bottomMargin = minRow;
        list = new ListView();

        // CalendarUtil.get(level, 1) returning 1 gives 4 rows, 2 gives 3 rows, 3 gives 2 rows, and
        // any other value, including 0 or negative, gives 1 row.
        switch (CalendarUtil.get(game.level, 1)) {
        case 1:
            levelCount = 4;
            break;

        case 2:
            levelCount = 3;
            break;

        case 3:
            levelCount = 2;
            break;

        default:
            levelCount = 1;
            break;
        }

        layout();
    }

    public final void  commit() {
        TextScreen.menuY = scrollOffset;
    }

    /**
     * Only the sign of dx + dy matters: a negative sum scrolls up, and zero or a positive sum
     * scrolls down.
     */
    public final void  onDrag(int dx, int dy) {
        if (dx + dy < 0) {
            list.scrollUp();
            return;
        }

        list.scrollDown();
    }

    /**
     * Visible rows equal (screen height - one row) / rowHeight, rounded down; for example, height
     * 120 with rowHeight 12 gives 108 / 12 = 9 rows. The offset places the block of levelCount + 1
     * rows plus one font line above topY + listOffsetY.
     */
    private void  layout() {
        int rows = (Layout.height - rowHeight);

        rows = (int) (rows / rowHeight);
        scrollOffset = (((Layout.topY + Layout.listOffsetY) - (rowHeight * (levelCount + 1)))
                - TextScreen.font.height);

        // Stops a tall menu from starting above the screen origin when many rows are stacked above
        // the anchor.
        if (scrollOffset < Layout.originY) {
            scrollOffset = Layout.originY;
        }

        list.init(this, rows, rowHeight);
        list.setItems(levelCount, 0, 0);
        list.x = (Layout.listX);
        list.y = (scrollOffset + Layout.listOffsetY);
        list.width = (Layout.listWidth);
        // Runs after list.x, y and width are set, because the label and title positions are
        // derived from them.
        this.layoutLabels();
        centerY = (Layout.width >> 1);
        scrollRange = (list.getHeight() + 1);
    }

    private void  layoutLabels() {
        TextRenderer.stringWidth(BetUtil.font, "0");
        labelX = 3;
        valueX = (list.width - 3);
        titleX = (list.x + (list.width >> 1));
        // Puts the title one font height plus one pixel above the list's top edge.
        titleY = (list.y - bottomMargin - 1);
    }

    public final boolean paintTitle(Graphics2 g) {
        TextRenderer.drawString(g, BetUtil.font, Strings.menuLabels[10], titleX,
                titleY, 17);

        this.list.refresh();
        list.paint(g);
        return true;
    }

    /**
     * Highlight precedence: the row whose index equals CounterScreen.getCount() gets its own
     * color, with a brighter variant when selected; any other selected row gets the selection
     * color; all other rows use the default.
     */
    public final void paintItem(Graphics2 g, int x,
            int y, int index, boolean selected) {
        int color = 24320;

        if (index == CounterScreen.getCount()) {
            color = 13395456;

            if (selected) {
                color = 16750899;
            }

        } else if (selected) {
            color = 40704;
        }

        g.setColor(color);
        // Two pixels shorter than rowHeight, which leaves a gap between stacked rows.
        g.fillRect(x, y, list.width, rowHeight - 2);

        String label = "";
        String amount = "";

        BetUtil.text.clear();

        // Only indices 0 to 3 get a label and amount; any other index draws an empty label and
        // amount.
        switch (index) {
        case 0:
            label = Strings.menuLabels[11];
            amount = "$" + BET_AMOUNTS[0];
            break;

        case 1:
            label = Strings.menuLabels[12];
            amount = "$" + BET_AMOUNTS[1];
            break;

        case 2:
            label = Strings.menuLabels[13];
            amount = "$" + BET_AMOUNTS[2];
            break;

        case 3:
            label = Strings.menuLabels[14];
            amount = "$" + BET_AMOUNTS[3];
            break;
        }
        // Rows below the current count show "-" instead of an amount; with count 2, rows 0 and 1
        // show "-".
        if (CounterScreen.getCount() > 0) {
        	if (index < CounterScreen.getCount()) {
                amount = "-";
        	}
        }
        BetUtil.text.appendString(label);
        TextRenderer.drawString(g, BetUtil.font, BetUtil.text.toString(), x
                + labelX, y + 1, 20);
        // The amount is placed at valueX, three pixels inside the list's right edge, while the
        // label starts three pixels in from the left.
        TextRenderer.drawString(g, BetUtil.font, amount, x
                + valueX, y + 1, 24);
    }

	@Override
	public void paintHeader(Graphics2 g, boolean selected) {
	}

	@Override
	public void paintFooter(Graphics2 g, boolean selected) {
	}

}
