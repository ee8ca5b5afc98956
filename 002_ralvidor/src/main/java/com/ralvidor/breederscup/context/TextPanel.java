/*
 * Shows a centred black panel over a tiled background, with a title strip, a body, up/down arrows
 * and footer captions drawn through BaseScreen's static caption state. In mode 0 the body is
 * wrapped text paged ten lines at a time, in mode 1 it is an externally supplied ScrollList whose
 * rows this class renders, and in mode 2 it is two aligned columns. initialize runs once to load
 * sprites and size the shared boxes. open then fixes the panel geometry, and setText or setColumns
 * must follow it, because they place the arrows from panelX, panelY and panelWidth. paint redraws
 * the background and title only after open or requestRedraw, but clears and repaints the body on
 * every call.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.lang.Strings;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.maglet.MagletFlags;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.DrawUtil;
import com.ralvidor.ui.ListRenderer;
import com.ralvidor.ui.ScrollList;
import com.ralvidor.ui.SpriteSheet;

public final class TextPanel implements ListRenderer
{
	private static SpriteSheet backgroundTile;
	private static SpriteSheet textBox;
	private static SpriteSheet highlightBox;
	/**
	 * Replaced by the canvas passed to initialize.
	 */
	private static Maglet screen = Maglet.getInstance();
	private static int fontId;
	static int screenHeight;
	static int screenWidth;
	private static int boxLeft;
	private static int boxTop;
	private static int fontHeight;
	private static int fontWidth;
	private static int lineSpacing;
	/**
	 * Static, so all panels share it; open sets it to 10.
	 */
	private static int visibleLines;
	private int panelX;
	private int textAreaHeight;
	private int panelWidth;
	private int panelY;
	private static SpriteSheet upArrow;
	private static SpriteSheet downArrow;
	private static int padding;

	private int upArrowX;
	private int upArrowY;
	private int downArrowX;
	private int downArrowY;
	public ScrollList scroller;
	private int alignment = 4;

	private byte mode;

	protected int[] lineOffsets;

	protected char[] textChars;

	/**
	 * Index of the topmost shown line, moved in whole pages.
	 */
	protected int firstLine;

	protected int lineCount;
	private String title;
	private String[] leftColumn;
	private String[] rightColumn;
	private int rightColumnOffset;
	private int leftColumnOffset;
	private int rowHeight;
	private String[] primaryTexts;
	private String[] secondaryTexts;
	private boolean showIndex;
	private boolean showSecondary;
	private int primaryTextOffset;
	private int secondaryTextOffset;
	private boolean animating = false;
	private int animationY;
	private boolean needsRedraw = false;

	public static void initialize(Maglet canvas, SpriteSheet background)
	{
		screen = canvas;
		screenHeight = screen.getScreenHeight();
		screenWidth = screen.getScreenWidth();

		upArrow = SpriteSheet.load("/m_up.png");
		downArrow = SpriteSheet.load("/m_dn.png");

		fontId = TextUtil.defaultFont;
		fontWidth = DrawUtil.charWidth(fontId);
		fontHeight = DrawUtil.fontHeight(fontId);
		// One text row is the font height with textPadding above and below.
		lineSpacing = LayoutConfig.textPadding * 2 + fontHeight;

		if (background != null)
		{
			backgroundTile = background;
		}
		else
			backgroundTile = SpriteSheet.load("/erin_menu_bgtile.png");

		padding = 4;
		// Nine tenths of the screen minus padding on both sides: a width of 240 gives 216 - 8 =
		// 208.
		int textWidth = screenWidth / 10 * 9 - padding - padding;
		textBox = new SpriteSheet(textWidth, fontHeight + 4);
		highlightBox = new SpriteSheet(textWidth, fontHeight + 4);

		// Centres the box horizontally: (240 - 208) >> 1 = 16. boxTop copies it only until open
		// recomputes it.
		boxLeft = screenWidth - textWidth >> 1;
		boxTop = boxLeft;
	}

	/**
	 * Uses the same centred tile grid as BaseScreen.createOverlay, but covers the full screen and
	 * rereads the screen size each call.
	 */
	public static void paintBackground(Graphics2 g, SpriteSheet tile)
	{
		screenWidth = screen.getScreenWidth();
		screenHeight = screen.getScreenHeight();

		int tileWidth = tile.width;
		int columns = screenWidth / tileWidth;
		int x = 0;
		int y = 0;

		if (columns * tileWidth < screenWidth)
		{
			x = (screenWidth - columns * tileWidth >> 1) - tileWidth;
		}
		else if (columns * tileWidth > screenWidth)
		{
			x = screenWidth - columns * tileWidth >> 1;
		}

		for (; x < screenWidth; x += tileWidth)
		{
			for (; y < screenHeight; y += tileWidth)
			{
				tile.draw(g, x, y);
			}
			// Reset so each column restarts at the top.
			y = 0;
		}
	}

	private void scrollDown()
	{
		// Moves a page only when the next page starts inside the text: with 25 lines it goes 0,
		// 10, 20 and then stays at 20. The repaint happens regardless.
		if (firstLine + visibleLines < lineCount)
		{
			firstLine += visibleLines;
		}

		screen.repaintArea(panelX, panelY, panelWidth, textAreaHeight);
	}

	private void scrollUp()
	{
		// Clamps at zero: a firstLine of 10 also lands on 0, through the else branch.
		if (firstLine - visibleLines > 0)
		{
			firstLine -= visibleLines;
		}
		else
		{
			firstLine = 0;
		}

		screen.repaintArea(panelX, panelY, panelWidth, textAreaHeight);
	}

	public final void setTitle(String title)
	{
		// Titles longer than 20 characters are cut to their first 20 characters.
		if (title.length() > 20) title = title.substring(0, 20);
		this.title = title;
	}

	public final void setColumns(String[] leftColumn, String[] rightColumn)
	{
		this.leftColumn = leftColumn;
		this.rightColumn = rightColumn;
		firstLine = 0;
		// The line count comes from the left column only.
		lineCount = this.leftColumn.length;

		// The up arrow sits at the panel's horizontal middle just below the text area, and the
		// down arrow sits directly to its left at the same height.
		upArrowX = panelX + (panelWidth >> 1);
		upArrowY = panelY + textAreaHeight;
		downArrowX = upArrowX - upArrow.width;
		downArrowY = upArrowY;

		int dotWidth = DrawUtil.stringWidth(fontId, ".");
		leftColumnOffset = dotWidth;
		// The left column starts one dot-width inside the panel, and the right column is anchored
		// one dot-width from its right edge.
		rightColumnOffset = panelWidth - dotWidth;
	}

	public final void setText(String text)
	{
		layoutText(text);

		upArrowX = panelX + (panelWidth >> 1);
		upArrowY = panelY + textAreaHeight;
		downArrowX = upArrowX - upArrow.width;
		downArrowY = upArrowY;
	}

	private void layoutText(String text)
	{
		textChars = text.toCharArray();
		for (int i = 0; i < textChars.length; i++)
		{
			// Text marks forced line breaks with '#', which become newlines before wrapping.
			if (textChars[i] != '#') continue;
			textChars[i] = '\n';
		}

		int[] breaks = DrawUtil.breakLines(textChars, fontId, panelWidth, false);

		lineOffsets = new int[breaks.length + 1];
		System.arraycopy(breaks, 0, lineOffsets, 0, breaks.length);
		// Closing entry: breaks {0, 15, 31} on 40 characters become {0, 15, 31, 40}, giving a
		// lineCount of 3.
		lineOffsets[breaks.length] = textChars.length;

		firstLine = 0;
		lineCount = lineOffsets.length - 1;
	}

	public final void open(byte mode, int alignment)
	{
		title = "";
		this.mode = mode;
		this.alignment = alignment;
		visibleLines = 10;
		panelWidth = textBox.width;
		textAreaHeight = lineSpacing * visibleLines;
		panelX = boxLeft + padding;
		// Centres the title box, the text area and one more box height vertically. With a height
		// of 320, a text area of 200 and 16-pixel boxes, boxTop is 44 and panelY is 60.
		boxTop = screenHeight - textAreaHeight - highlightBox.height - textBox.height >> 1;
		panelY = boxTop + textBox.height;
		needsRedraw = true;
	}

	public static void release()
	{
		backgroundTile = null;
		textBox = null;
		highlightBox = null;
		upArrow = null;
		downArrow = null;
	}

	public final void paint(Graphics2 g)
	{
		if (needsRedraw)
		{
			paintBackground(g, backgroundTile);

			g.setColor(0);
			// Black strip behind the title, from boxTop down to where the body starts.
			g.fillRect(panelX - padding, boxTop, panelWidth + padding * 2, panelY - boxTop);

			@SuppressWarnings("unused")
			int unused = 0;
			DrawUtil.drawString(g, fontId, title, panelX + (panelWidth >> 1), boxTop + textBox.height / 2, 3);

			needsRedraw = false;
		}

		g.setColor(0);
		// Clears the body, the arrow row and the bottom padding on every paint.
		g.fillRect(panelX - padding, panelY, panelWidth + padding * 2, textAreaHeight + downArrow.height + padding);

		if (mode == 0)
		{
			paintLines(g, textChars, lineOffsets, firstLine, panelY);
		}
		else if (mode == 1)
		{
			scroller.update();
			scroller.paint(g);
			if (animating)
			{
				paintLines(g, textChars, lineOffsets, firstLine, animationY);
			}

		}
		else if (mode == 2)
		{
			// Draws every entry, one per lineSpacing, with no paging or firstLine offset.
			for (int i = 0; i < rightColumn.length; i++)
			{
				DrawUtil.drawString(g, fontId, rightColumn[i], panelX + rightColumnOffset, panelY + i * lineSpacing, 24);
			}

			for (int i = 0; i < leftColumn.length; i++)
			{
				DrawUtil.drawString(g, fontId, leftColumn[i], panelX + leftColumnOffset, panelY + i * lineSpacing, 20);
			}

		}

		// Both captions appear only when GameMenu.state is 19 and the right key is enabled;
		// otherwise only the left one shows. The texts go into BaseScreen's static fields, so
		// other screens see them too.
		if (GameMenu.state == 19 && MagletFlags.rightKeyEnabled)
		{
			BaseScreen.setCaptionFlags(true, true);
			if (MagletFlags.rightKeyAlternate)
			{
				BaseScreen.setRightCaption(Strings.menuTexts[29]);
			}
			else
				BaseScreen.setRightCaption(Strings.commonTexts[4]);

			BaseScreen.paintRightCaption(g);
			if (MagletFlags.leftKeyAlternate)
			{
				BaseScreen.setLeftCaption(Strings.commonTexts[9]);
			}
			else
				BaseScreen.setLeftCaption(Strings.commonTexts[11]);

		}
		else
		{
			BaseScreen.setCaptionFlags(true, false);
			if (MagletFlags.leftKeyAlternate)
			{
				BaseScreen.setLeftCaption(Strings.commonTexts[9]);
			}
			else
				BaseScreen.setLeftCaption(Strings.commonTexts[11]);
		}
		BaseScreen.paintLeftCaption(g);
	}

	private void paintLines(Graphics2 g, char[] chars, int[] offsets, int first, int y)
	{
		int remaining;
		// Shows at most visibleLines: with 25 lines and firstLine 20, five remain and five are
		// drawn.
		int shown = (remaining = offsets.length - 1 - first) > visibleLines ? visibleLines : remaining;

		int baseY = y;

		// The up arrow shows when lines sit above, and the down arrow when lines follow the shown
		// ones.
		if (!animating || mode != 1)
		{
			paintUpArrow(g, first > 0);
			paintDownArrow(g, first < offsets.length - 1 - shown);
		}

		int align = alignment;
		// A single-line text with the default alignment switches to alignment 1, which also moves
		// x to the panel's middle.
		if (shown == 1 && alignment == 4 && offsets.length <= 2)
		{
			align = 1;
		}

		int x = align == 1 ? panelX + (panelWidth >> 1) : panelX;

		for (int i = 0; i < shown; i++)
		{
			// Each line spans from its offset to the next, which is why the closing entry is
			// needed.
			int length = offsets[first + i + 1] - offsets[first + i];
			int start = offsets[first + i];

			DrawUtil.drawChars(g, fontId, chars, start, length, x, baseY + lineSpacing * i, align | 0x4);
		}
	}

	public final void paintRow(Graphics2 g, int x, int y, int index, boolean selected)
	{
		g.setColor(selected ? 40704 : 24320);
		// Two pixels shorter than the row, leaving a gap between rows.
		g.fillRect(x, y, scroller.width, rowHeight - 2);

		if (showIndex)
		{
			DrawUtil.drawString(g, fontId, "" + (index + 1), x, y, 20);
		}

		if (showSecondary)
		{
			DrawUtil.drawString(g, fontId, secondaryTexts[index], x + secondaryTextOffset, y, 24);
			// The primary text wraps to the width left after the secondary text plus three spaces,
			// and only its first line is drawn.
			String[] lines = DrawUtil.splitLines(primaryTexts[index], DrawUtil.breakLines(primaryTexts[index], fontId, scroller.width - DrawUtil.stringWidth(fontId, secondaryTexts[index] + "   "), false));
			DrawUtil.drawString(g, fontId, lines[0], x + primaryTextOffset, y, alignment | 0x10);
		}
		else
		{
			DrawUtil.drawString(g, fontId, primaryTexts[index], x + primaryTextOffset, y, alignment | 0x10);
		}
	}

	public final void paintUpArrow(Graphics2 g, boolean visible)
	{
		if (visible)
		{
			upArrow.draw(g, upArrowX, upArrowY);
		}
		else
		{
			g.setColor(0);
			g.fillRect(upArrowX, upArrowY, upArrow.width, upArrow.height);
		}
	}

	public final void paintDownArrow(Graphics2 g, boolean visible)
	{
		if (visible)
		{
			downArrow.draw(g, downArrowX, downArrowY);
		}
		else
		{
			g.setColor(0);
			g.fillRect(downArrowX, downArrowY, downArrow.width, downArrow.height);
		}
	}

	public final void onScroll(int dx, int dy)
	{
		// Only the sign of dx + dy matters. In mode 0 zero counts as down, in mode 1 zero counts
		// as up, and in mode 2 scrolling is ignored.
		int sum = dx + dy;

		if (mode == 0)
		{
			if (sum < 0)
			{
				scrollUp();
			}
			else {
				scrollDown();
			}
			setClip();
		}
		else if (mode == 1)
		{
			if (sum > 0)
			{
				scroller.scrollDown();
			}
			else {
				scroller.scrollUp();
			}
			setClip();
		}
	}

	public final void requestRedraw()
	{
		needsRedraw = true;
	}

	private void setClip()
	{
		// The area is widened by one character width on each side and includes the arrow row.
		screen.repaintArea(panelX - fontWidth, panelY, panelWidth + fontWidth * 2, textAreaHeight + downArrow.height);
	}
}
