/*
 * Draws a betting screen frame: a tiled header, a footer with a six-piece cash box showing the
 * balance, optional left and right caption boxes, a tiled background overlay and a paged text
 * body. The static setup has an order: loadImages first, then initOverlaySize before
 * layoutScrollBar (markY reads overlayWidth), and createOverlay before any paintBackground.
 * layoutScrollBar also reads sprite sizes and writes derived layout values back into LayoutConfig.
 * Each instance keeps one position that drives a bar sliding in one of two modes.
 * setHorizontalActive or setVerticalActive starts a slide, update moves it each tick, and
 * paintContents draws it.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.BreedersCupBetting;
import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.DrawUtil;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.SpriteSheet;

public class BaseScreen extends BettingContext
{
	/**
	 * Replaced by the font's character width in layoutScrollBar.
	 */
	private static int charWidth = 6;

	/**
	 * Static, so every BaseScreen shares one wrapped text, while scrollOffset is per instance;
	 * setText rewrites both arrays together.
	 */
	protected static int[] lineOffsets;

	protected static char[] textChars;
	protected boolean horizontalActive;
	protected boolean movingForward;
	protected boolean moving;
	// vertical position of the sliding footer bar
	private int position;

	protected boolean inputLocked = false;
	// header and footer sprites
	public static SpriteSheet headLeft;
	public static SpriteSheet headRight;
	public static SpriteSheet headBodyTile;
	public static SpriteSheet footTopLeft;
	public static SpriteSheet footTopRight;
	public static SpriteSheet footTopTile;
	public static SpriteSheet footBotLeft;
	public static SpriteSheet footBotRight;
	public static SpriteSheet footBotTile;
	public static SpriteSheet cashBoxLeft;
	public static SpriteSheet cashBoxRight;
	public static SpriteSheet cashBoxTile;
	/**
	 * Pixels the bar moves per update tick; paintTrack also uses it as the gap below the bar's top
	 * edge.
	 */
	public static int step;
	/**
	 * Forward target when horizontalActive is set; setHorizontalActive and setVerticalActive
	 * overwrite it.
	 */
	public static int minPosition = 52;
	public static int restPosition;
	public static int endPosition;

	protected static boolean suppressOverlay = false;

	public boolean verticalActive;

	public boolean frozen = false;

	protected boolean idle = false;

	public static boolean active = false;

	private static String leftCaption = "";
	private static String rightCaption = "";

	public static boolean showLeftCaption;
	public static boolean showRightCaption;

	private static int cashBoxPartCount;
	private static int cashBoxWidth;
	private static int cashBoxStartX;
	private static int cashBoxEndX;


	private static int headTileWidth;
	private static int headLeftWidth;
	private static int footLeftWidth;
	private static int footY;
	private static int cashBoxTileCount;
	private static int cashBoxTileWidth;

	private static int cashBoxOffsetX;

	public static int markY;
	protected static SpriteSheet overlayImage;
	protected static SpriteSheet lobbyIcons;

	protected static int iconWidth;
	protected static int iconStartX;
	protected static int iconY;
	private int scrollOffset;
	private int scrollLimit;
	protected boolean stepped;

	public static int overlayHeight;
	public static int overlayWidth;

	public static int getCashBoxWidth()
	{
		return cashBoxWidth;
	}

	public static void loadImages()
	{
		headLeft = SpriteSheet.load("/head_left.png");
		headRight = SpriteSheet.load("/head_right.png");
		headBodyTile = SpriteSheet.load("/head_body_tile.png");
		footTopLeft = SpriteSheet.load("/foot_top_left.png");
		footTopRight = SpriteSheet.load("/foot_top_right.png");
		footTopTile = SpriteSheet.load("/foot_top_body_tile.png");
		footBotLeft = SpriteSheet.load("/foot_bot_left.png");
		footBotRight = SpriteSheet.load("/foot_bot_right.png");
		footBotTile = SpriteSheet.load("/foot_bot_body_tile.png");
		cashBoxLeft = SpriteSheet.load("/foot_cash_box_left.png");
		cashBoxRight = SpriteSheet.load("/foot_cash_box_right.png");
		cashBoxTile = SpriteSheet.load("/foot_cash_box_tile.png");
		loadLobbyIcons();
	}

	public static void loadLobbyIcons()
	{
		lobbyIcons = SpriteSheet.load("/lobby_icons.png");
		iconWidth = lobbyIcons.width / 4;
		// The shift binds looser than the minus, so the whole leftover is halved: a screen 240
		// wide with icons 40 wide gives (240 - 166) >> 1 = 37, centring four icons plus 6 pixels
		// of gaps.
		iconStartX = BettingContext.screenWidth - (4 * iconWidth + 6) >> 1;
		// Centres two rows of icons with a 2-pixel gap vertically inside the content area.
		iconY = LayoutConfig.contentTop + (LayoutConfig.contentHeight - (2 * iconWidth + 2) >> 1);
	}

	public static void createOverlay()
	{
		overlayImage = new SpriteSheet(BettingContext.screenWidth, LayoutConfig.contentHeight);
		Graphics2 g = overlayImage.getGraphics();

		SpriteSheet tile = SpriteSheet.load("/erin_menu_bgtile.png");

		int tileWidth = tile.width;
		int columns = BettingContext.screenWidth / tileWidth;
		int x = 0;
		int y = 0;

		// When the width is not a whole number of tiles, the grid is centred and shifted one tile
		// left to cover the left edge: width 240 and tile 50 give x = 20 - 50 = -30, so tiles sit
		// at -30, 20, ..., 220.
		if (columns * tileWidth < BettingContext.screenWidth)
		{
			x = (BettingContext.screenWidth - columns * tileWidth >> 1) - tileWidth;
		}
		else if (columns * tileWidth > BettingContext.screenWidth)
		{
			x = BettingContext.screenWidth - columns * tileWidth >> 1;
		}

		for (; x < BettingContext.screenWidth; x += tileWidth)
		{
			for (; y < LayoutConfig.contentHeight; y += tileWidth)
			{
				tile.draw(g, x, y);
			}
			// y is declared outside the inner loop, so without this reset only the first column
			// would be filled.
			y = 0;
		}
	}

	public static void layoutScrollBar()
	{
		charWidth = DrawUtil.charWidth(TextUtil.defaultFont);
		LayoutConfig.titleX = headLeft.width + charWidth;
		LayoutConfig.headRightX = BreedersCupBetting.getScreenWidth() - headRight.width;

		headLeftWidth = headLeft.width;
		headTileWidth = headBodyTile.width;
		footLeftWidth = footBotLeft.width;
		footY = BreedersCupBetting.getScreenHeight() - footBotLeft.height;

		cashBoxTileCount = 6;

		cashBoxTileWidth = cashBoxTile.width;
		// Starts the box three tiles left of its centre, so the six tiles drawn by paintFoot and
		// paintBar straddle LayoutConfig.cashBoxCenterX evenly.
		cashBoxOffsetX = -(cashBoxTileCount / 2 * cashBoxTileWidth);
		LayoutConfig.panelTop = LayoutConfig.footerTop + footBotTile.height;
		LayoutConfig.panelHeight = footY - LayoutConfig.panelTop;
		LayoutConfig.footerBaseY = footY;
		// pageLines is the page size advance scrolls by.
		LayoutConfig.pageLines = LayoutConfig.panelHeight / LayoutConfig.lineHeight;
		LayoutConfig.contentPageLines = (LayoutConfig.footerBaseY - (LayoutConfig.contentTop + LayoutConfig.contentInset)) / LayoutConfig.lineHeight;

		// Forward target of a vertical slide: the footer top moved down by the panel height.
		endPosition = LayoutConfig.footerTop + LayoutConfig.panelHeight;

		cashBoxPartCount = 3;
		// Caption boxes are three tiles wide, half the size of the central cash box.
		cashBoxWidth = cashBoxPartCount * cashBoxTile.width;
		cashBoxStartX = 0;
		cashBoxEndX = BettingContext.screenWidth - cashBoxWidth;
		// Depends on overlayWidth, so initOverlaySize must already have run.
		markY = LayoutConfig.footerX + (LayoutConfig.footerWidth >> 1) - overlayWidth - 4;

		DrawUtil.stringWidth(TextUtil.defaultFont, "Mark: ");
	}

	/**
	 * Advances the sliding bar by step, clamping at the target. When movement ends, the active
	 * flag and idle keep the direction of travel, so a bar that finished moving back ends up
	 * inactive and no longer idle. Both slides request a repaint here. Always returns true.
	 */
	public boolean update(int delta)
	{
		if (horizontalActive)
		{
			if (moving)
			{
				if (movingForward && position > minPosition)
				{
					position -= step;
					position = position < minPosition ? minPosition : position;
				}
				else if (!movingForward && position < restPosition)
				{
					position += step;
					position = position > restPosition ? restPosition : position;
				}
				else
				{
					// Reached on the tick after the clamp lands on the target. For example, with
					// step 8 and minPosition 52, a position of 60 becomes 52, and the next tick
					// ends the move.
					horizontalActive = movingForward;
					moving = false;
					idle = movingForward;
				}
				repaintRegion();
			}
		}
		else if (verticalActive && moving)
		{
			if (movingForward && position < endPosition)
			{
				position += step;
				position = position > endPosition ? endPosition : position;
			}
			else if (!movingForward && position > restPosition)
			{
				position -= step;
				position = position < restPosition ? restPosition : position;
			}
			else
			{
				verticalActive = movingForward;
				moving = false;
				idle = movingForward;
			}
			repaintRegion();
		}

		return true;
	}

	public void paintBackground(Graphics2 g)
	{
		overlayImage.draw(g, 0, LayoutConfig.contentTop);
	}

	public final void setText(String text)
	{
		// The closing entry turns line starts into ranges. Breaks {0, 12, 30} on 45 characters
		// give {0, 12, 30, 45} and a scrollLimit of 3 lines. Scrolling restarts at the top.
		textChars = text.toCharArray();
		int[] breaks = DrawUtil.breakLines(textChars, TextUtil.defaultFont, LayoutConfig.wrapWidth, false);
		lineOffsets = new int[breaks.length + 1];
		System.arraycopy(breaks, 0, lineOffsets, 0, breaks.length);
		lineOffsets[breaks.length] = textChars.length;
		scrollOffset = 0;
		scrollLimit = lineOffsets.length - 1;
	}

	protected void paintHeader(Graphics2 g)
	{
		paintHeadTiles(g);
		TextUtil.drawSummary(g, bettingGame.summary);
	}

	protected static void paintHeadTiles(Graphics2 g)
	{
		headLeft.draw(g, LayoutConfig.headX, LayoutConfig.headY);
		// The loop may draw a tile at headRightX itself; the right cap drawn afterwards covers
		// that overlap.
		for (int x = headLeftWidth; x <= LayoutConfig.headRightX; x += headTileWidth)
		{
			headBodyTile.draw(g, x, 0);
		}
		headRight.draw(g, LayoutConfig.headRightX, 0);
	}

	protected static void paintFoot(Graphics2 g, int info)
	{
		// The panel colour is filled first so the sprites drawn next sit on top of it.
		g.setColor(LayoutConfig.panelColor);
		g.fillRect(LayoutConfig.footerX, LayoutConfig.panelTop, LayoutConfig.footerWidth, LayoutConfig.panelHeight);
		footTopLeft.draw(g, LayoutConfig.footerX, LayoutConfig.footerTop);
		footBotLeft.draw(g, LayoutConfig.footerX, footY);
		for (int x = footLeftWidth; x <= LayoutConfig.headRightX; x += headTileWidth)
		{
			footTopTile.draw(g, x, LayoutConfig.footerTop);
			footBotTile.draw(g, x, footY);
		}
		footTopRight.draw(g, LayoutConfig.headRightX, LayoutConfig.footerTop);
		footBotRight.draw(g, LayoutConfig.headRightX, footY);

		// The first piece is the left cap, the last is the right cap and the four between are
		// plain tiles. With 10-pixel tiles centred on 120, the pieces run from x = 90 to 140.
		int iconX = LayoutConfig.cashBoxCenterX + cashBoxOffsetX;
		for (int k = 0; k < cashBoxTileCount; k++)
		{
			if (k == 0)
			{
				cashBoxLeft.draw(g, iconX, footY);
			}
			else if (k == cashBoxTileCount - 1)
			{
				cashBoxRight.draw(g, iconX, footY);
			}
			else {
				cashBoxTile.draw(g, iconX, footY);
			}
			iconX += cashBoxTileWidth;
		}
		paintInfo(g, info);
	}

	protected final void paintTrack(Graphics2 g, int y)
	{
		// When not in vertical mode, the whole panel is cleared. The bar's top edge is then drawn
		// at y, and the strip from y + step down to panelTop is filled again in the panel colour
		// still set.
		if (!verticalActive)
		{
			g.setColor(LayoutConfig.panelColor);
			g.fillRect(LayoutConfig.footerX, LayoutConfig.panelTop, LayoutConfig.footerWidth, LayoutConfig.panelHeight);
		}

		footTopLeft.draw(g, LayoutConfig.footerX, y);
		for (int x = footLeftWidth; x <= LayoutConfig.headRightX; x += headTileWidth)
		{
			footTopTile.draw(g, x, y);
		}
		footTopRight.draw(g, LayoutConfig.headRightX, y);

		if (!verticalActive)
		{
			int clipY = y + step;
			g.fillRect(LayoutConfig.footerX, clipY, LayoutConfig.footerWidth, LayoutConfig.panelTop - clipY);
		}
	}

	public static void setCaptionFlags(boolean showLeft, boolean showRight)
	{
		showLeftCaption = showLeft;
		showRightCaption = showRight;
	}

	protected static void paintLeftCaption(Graphics2 g)
	{
		// The box is flush with the left screen edge: plain tiles, then a right cap at the last
		// slot.
		int x = cashBoxStartX;
		for (int i = 0; i < cashBoxPartCount; i++)
		{
			if (i == cashBoxPartCount - 1)
			{
				cashBoxRight.draw(g, x, footY);
			}
			else {
				cashBoxTile.draw(g, x, footY);
			}
			x += cashBoxTileWidth;
		}

		DrawUtil.drawString(g, TextUtil.defaultFont, leftCaption, cashBoxStartX + (cashBoxWidth >>> 1), LayoutConfig.footerTop + LayoutConfig.footerTextY, 17);
	}

	protected static void paintRightCaption(Graphics2 g)
	{
		// The box ends at the right screen edge, since cashBoxEndX is screenWidth minus
		// cashBoxWidth; a left cap comes first.
		int x = cashBoxEndX;
		for (int i = 0; i < cashBoxPartCount; i++)
		{
			if (i == 0)
			{
				cashBoxLeft.draw(g, x, footY);
			}
			else {
				cashBoxTile.draw(g, x, footY);
			}
			x += cashBoxTileWidth;
		}

		DrawUtil.drawString(g, TextUtil.defaultFont, rightCaption, cashBoxEndX + (cashBoxWidth >>> 1), LayoutConfig.footerTop + LayoutConfig.footerTextY, 17);
	}

	public final void paintContents(Graphics2 g)
	{
		// The drawing order matters. Header first; then the full footer, or in vertical mode only
		// the bar at position; then the bar's top edge in either mode. The text appears only while
		// nothing moves and vertical mode is off, and the captions come last so they overlay the
		// footer.
		paintHeader(g);
		if (!verticalActive)
		{
			paintFoot(g, bettingGame.balance);
		}
		else if (verticalActive)
		{
			paintBar(g, bettingGame.balance, position);
		}

		if ((horizontalActive) || verticalActive)
		{
			paintTrack(g, position);
		}

		int font = TextUtil.defaultFont;

		if ((lineOffsets != null) && (!moving) && (!verticalActive))
		{
			TextUtil.drawPage(g, textChars, lineOffsets, scrollOffset, frozen, font);
		}

		if (showLeftCaption)
		{
			paintLeftCaption(g);
		}

		if (showRightCaption)
		{
			paintRightCaption(g);
		}
	}

	/**
	 * Pages forward only while another page starts before scrollLimit: with pageLines 5 and 12
	 * lines, the offset goes 0, 5, 10 and then stops. stepped tells the caller whether anything
	 * changed. There is no backward paging.
	 */
	public void advance()
	{
		stepped = false;
		if ((!frozen) && (scrollOffset + LayoutConfig.pageLines < scrollLimit))
		{
			scrollOffset += LayoutConfig.pageLines;
			stepped = true;
			repaintRegion();
		}
	}

	public boolean handleBack()
	{
		((Maglet)betting).goBack();
		return true;
	}

	protected static void repaintRegion()
	{
		((Maglet)betting).repaintArea(0, LayoutConfig.contentTop, BettingContext.screenWidth, LayoutConfig.contentHeight + LayoutConfig.bottomMargin);
	}

	public final void setHorizontalActive(boolean horizontalActive, boolean atRest)
	{
		// With atRest the bar starts at restPosition and slides forward to contentTop. Otherwise
		// it is placed at contentTop with no motion.
		if (horizontalActive)
		{

			this.horizontalActive = horizontalActive;
			if (atRest)
			{
				position = restPosition;
				movingForward = true;
				moving = true;
			}
			else
			{
				position = LayoutConfig.contentTop;
				movingForward = true;
				moving = false;
			}
			frozen = false;
			minPosition = LayoutConfig.contentTop;
		}
		else
		{
			// The return slide only starts if the mode was on. The flag itself stays true until
			// update finishes the return and clears it.
			moving = this.horizontalActive;
			movingForward = false;
			frozen = false;
			idle = false;
		}
	}

	public final void setVerticalActive(boolean verticalActive, boolean atRest)
	{
		if (verticalActive)
		{

			this.verticalActive = verticalActive;
			if (atRest)
			{
				position = restPosition;
				movingForward = true;
				moving = true;
			}
			else
			{
				// Without atRest the bar jumps straight to endPosition. With atRest it slides
				// there from restPosition.
				position = endPosition;
				movingForward = true;
				moving = false;
			}
			frozen = false;
			minPosition = endPosition;
		}
		else
		{
			moving = this.verticalActive;
			movingForward = false;
			frozen = false;
			idle = false;
		}
	}

	public boolean paintCanvas(Graphics2 g)
	{
		// idle is set when a forward slide finishes, and then the overlay background is not
		// redrawn.
		if (!idle)
		{
			paintBackground(g);
		}
		paintContents(g);

		return true;
	}

	public static void setLeftCaption(String text)
	{
		leftCaption = text;
	}

	public static void setRightCaption(String text)
	{
		rightCaption = text;
	}

	public static int filterKey(int key)
	{
		// Key codes 48 and 57 pass through unchanged; all others go through the Maglet's mapKey.
		switch (key)
		{
			case 48:
			case 57:
				return key;
		}
		return ((Maglet)betting).mapKey(key);
	}

	public static void initOverlaySize()
	{
		overlayHeight = LayoutConfig.lineHeight;
		// Half the content width left after both column margins, minus 4: a content width of 240
		// with margins of 10 gives (220 >> 1) - 4 = 106.
		overlayWidth = (LayoutConfig.contentWidth - 2 * LayoutConfig.columnMargin >> 1) - 4;
	}

	public static void drawOverlayBox(Graphics2 g, int x, int y)
	{
		// Fills the box and then outlines the same rectangle in a second colour.
		g.setColor(39219);
		g.fillRect(x, y, overlayWidth, overlayHeight);
		g.setColor(65331);
		g.drawRect(x, y, overlayWidth, overlayHeight);
	}

	public static void fillOverlayRect(Graphics2 g, int x, int y)
	{
		g.setColor(13369395);
		g.fillRect(x, y, overlayWidth, overlayHeight);
	}

	protected static void paintBar(Graphics2 g, int info, int barY)
	{
		g.setColor(LayoutConfig.panelColor);
		// Fills from barY down to footerBaseY, so the panel's top follows the sliding position.
		// paintTrack draws the top edge, so this only draws the bottom strip and the cash box.
		g.fillRect(LayoutConfig.footerX, barY, LayoutConfig.footerWidth, LayoutConfig.footerBaseY - barY);
		footBotLeft.draw(g, LayoutConfig.footerX, footY);
		for (int x = footLeftWidth; x <= LayoutConfig.headRightX; x += headTileWidth)
		{
			footBotTile.draw(g, x, footY);
		}
		footBotRight.draw(g, LayoutConfig.headRightX, footY);

		int iconX = LayoutConfig.cashBoxCenterX + cashBoxOffsetX;
		for (int k = 0; k < cashBoxTileCount; k++)
		{
			if (k == 0)
			{
				cashBoxLeft.draw(g, iconX, footY);
			}
			else if (k == cashBoxTileCount - 1)
			{
				cashBoxRight.draw(g, iconX, footY);
			}
			else {
				cashBoxTile.draw(g, iconX, footY);
			}
			iconX += cashBoxTileWidth;
		}
		paintInfo(g, info);
	}

	private static void paintInfo(Graphics2 g, int info)
	{
		// Formats the balance into the shared TextUtil.textBuffer and draws it from there, so the
		// buffer is overwritten on each call.
		if (suppressOverlay) return;
		TextUtil.appendMoney(info, false, true, 1);
		DrawUtil.drawChars(g, TextUtil.defaultFont, TextUtil.textBuffer.chars, 0, TextUtil.textBuffer.length(), LayoutConfig.footerX + LayoutConfig.cashBoxCenterX, LayoutConfig.footerTop + LayoutConfig.footerTextY, 17);
	}
}
