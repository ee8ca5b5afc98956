/*
 * Tracks a scrolling window over a list of rows that a ListItemRenderer draws: topIndex is the
 * first visible row and selectedIndex is the focused row. Call setup first, then setItems, which
 * clamps the window and forces a full redraw. moveUp and moveDown move the selection and scroll
 * the window when needed. paint compares the current indices with those from the last paint and
 * redraws either every visible row plus the arrows, or just the two rows whose focus changed.
 */
package com.ralvidor.ui;

public final class ListScroller {
	private ListItemRenderer renderer;

	public int x;
	public int y;
	public int width;
	private int visibleRows;
	private int rowHeight;
	private int itemCount;
	public int topIndex;
	public int selectedIndex;
	private int lastTopIndex;
	private int lastSelectedIndex;

	public final void setup(ListItemRenderer renderer, int visibleRows,
			int rowHeight) {
		this.renderer = renderer;
		this.visibleRows = visibleRows;
		this.rowHeight = rowHeight;
	}

	public final void setItems(int itemCount, int topIndex, int selectedIndex) {
		this.itemCount = itemCount;
		this.topIndex = topIndex;
		this.selectedIndex = selectedIndex;
		// Clamps topIndex so the window stays in the list; with 10 items and 4 rows, a requested
		// top of 8 becomes 6, and with 4 or fewer items it is always 0.
		if (this.topIndex < 0) {
			this.topIndex = 0;
		} else if (this.itemCount <= visibleRows) {
			this.topIndex = 0;
		} else if (this.topIndex > this.itemCount - visibleRows) {
			this.topIndex = this.itemCount - visibleRows;
		}
		invalidate();
	}

	public final int getBottom() {
		return y + visibleRows * rowHeight;
	}

	/**
	 * Puts the selected row at the top of the window, with none of the clamping that setItems
	 * applies.
	 */
	public final void setSelected(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		topIndex = selectedIndex;
	}

	public final void moveUp() {
		if (selectedIndex == 0) {
			return;
		}
		selectedIndex--;
		if (selectedIndex < topIndex) {
			topIndex--;
		}
	}

	public final void moveDown() {
		if (selectedIndex >= itemCount - 1) {
			return;
		}
		selectedIndex++;
		// Scrolls by one only once the selection passes the last visible row; with top 2 and 4
		// rows, moving to row 6 makes top 3.
		if (selectedIndex >= topIndex + visibleRows
				&& topIndex <= itemCount - visibleRows) {
			topIndex++;
		}
	}

	public final void paint(Graphics2 g) {
		int cy = y;
		// A changed top means every visible row moved, so all rows and both arrows are redrawn;
		// the arrows show whether rows lie above or below the window.
		if (lastTopIndex != topIndex) {
			int visibleCount = Math.min(itemCount, visibleRows);
			for (int i = 0; i < visibleCount; i++) {
				renderer.drawItem(g, x, cy, topIndex + i, topIndex + i == selectedIndex);
				cy += rowHeight;
			}
			renderer.drawUpArrow(g, topIndex > 0);
			renderer.drawDownArrow(g, topIndex < itemCount - visibleRows);
			lastTopIndex = topIndex;
			lastSelectedIndex = selectedIndex;
		} else if (lastSelectedIndex != selectedIndex) {
			renderer.drawItem(g, x, y + (lastSelectedIndex - topIndex)
					* rowHeight, lastSelectedIndex, false);
			renderer.drawItem(g, x,
					y + (selectedIndex - topIndex) * rowHeight, selectedIndex,
					true);
			lastSelectedIndex = selectedIndex;
		}
	}

	/**
	 * Sets both remembered indices to -1, which a clamped topIndex never equals, so the next paint
	 * redraws everything.
	 */
	public final void invalidate() {
		lastSelectedIndex = -1;
		lastTopIndex = -1;
	}
}
