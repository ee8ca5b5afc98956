/*
 * Holds the splash background, logo and arrow images in static fields shared by every instance,
 * plus one instance's horizontal menu of items with a selected index. loadAssets loads the images
 * once until unloadAssets resets splashPending, and layout and prepareMenu read the image sizes,
 * so they need the images loaded first. Text above the menu slides under the static phase:
 * beginSlide starts phase 1, in which tick advances textScroll every 50 ms for four steps and then
 * calls prepareMenu. queueText starts phase 2 toward pendingText. In phase 0, tick cycles dotPos
 * to make the arrows pulse in drawMenu.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.lang.Messages;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.TextRenderer;

import javax.microedition.lcdui.Image;

public final class SplashMenu {
	/**
	 * -1 means not yet assigned; after loadFont sets it, the constructor and loadAssets skip
	 * loading again.
	 */
	public static int font = -1;
	public String[] items;
	public int selected;
	private int halfWidth;
	private int gap;
	public static Image2 background;
	public static Image2 logo;
	public static Image2 arrowLeft;
	public static Image2 arrowRight;
	public static boolean splashPending = true; // Initially true
	public static int logoX;
	public static int logoY;
	public static int logoLimitY;
	private static byte phase; // 0 - no scrolling, 1 - text scrolls out, 2 - text scrolls in
	private static boolean textActive;
	private static String currentText;
	private static String pendingText;
	private static int fontHeight;
	private static int bgX;
	private static int bgY;
	int centerX;
	int baseY;
	int textX;
	int menuY;
	int textWidth;
	int itemHeight;
	int spacing;
	int dotPos;
	int textHalfWidth;
	int textScroll;
	int scrollCount;
	/**
	 * Pixels per slide step: twice (line height + 2) divided by four, so four steps span two
	 * padded lines; a line height of 14 gives 32 / 4 = 8.
	 */
	int scrollStep;
	private BreedersCupBetting midlet;
	int slideTimer;
	int scrollTimer;
	private boolean hasSelection;
	private int pendingSelection;

	public static boolean isValidKey(int k) {
		if (k == 613618837 || k == 910198832 || k == -1237284816) {
			return true;
		}
		return false;
	}

	public SplashMenu() {
		BreedersCupBetting.getScreenWidth();
		this.centerX = BreedersCupBetting.getScreenWidth() >> 1;
		this.baseY = BreedersCupBetting.getScreenHeight() - 30;
		this.spacing = 1;
		this.midlet = BreedersCupBetting.getInstance2();
		this.hasSelection = false;
		if (font != -1) {
			return;
		}
		loadFont();
	}

	public static void loadAssets() {
		// Does nothing until unloadAssets sets splashPending back to true.
		if (!splashPending) {
			return;
		}
		if (font == -1) {
			loadFont();
		}
		splashPending = false;
		background = Image2.load("/splash.png");
		// A splash image narrower than the screen is replaced by a full-screen black image; if
		// creating it throws, the loaded image stays.
		if (BreedersCupBetting.getScreenWidth() > background.width) {
			try {
				Image bg3 = Image.createImage(BreedersCupBetting.getScreenWidth(), BreedersCupBetting.getScreenHeight());
				bg3.getGraphics().setColor(0);
				bg3.getGraphics().fillRect(0, 0, BreedersCupBetting.getScreenWidth(), BreedersCupBetting.getScreenHeight());
				background = new Image2(bg3);
			} catch (Exception e) {
			}
		}
		// Subtraction binds before >>, so this is (screen - width) / 2; 240 - 176 gives 32.
		bgX = BreedersCupBetting.getScreenWidth() - background.width >> 1;
		bgY = 0;
		logo = Image2.load("/splash_logo.png");
		logoX = BreedersCupBetting.getScreenWidth() - logo.width >> 1;
		// The spare height is halved, or quartered on screens under 140 px tall; a height of 128
		// with a 48 px logo gives 80 >> 2 = 20.
		logoY = BreedersCupBetting.getScreenHeight() - logo.height >> (BreedersCupBetting.getScreenHeight() < 140 ? 2 : 1);
		fontHeight = TextRenderer.getLineHeight(font);
		arrowLeft = Image2.load("/arrowleft.png");
		arrowRight = Image2.load("/arrowright.png");
		phase = 0;
		BreedersCupUtils.initCommonElements();
	}

	public final void layout() {
		bgX = 0;
		bgY = 0;
		this.centerX = BreedersCupBetting.getScreenWidth() >> 1;
		this.baseY = BreedersCupBetting.getScreenHeight() - 30;
		// An offset still below half the screen width is reset to the full four-step offset;
		// otherwise it is cleared.
		if (this.textScroll < this.centerX) {
			this.textScroll = this.scrollStep * 4;
		} else {
			this.textScroll = 0;
		}
		if (textActive) {
			this.textHalfWidth = TextRenderer.measureText(font, currentText) >> 1;
		}
		// Integer division comes first: a width of 240 gives 24 * 8 = 192, then 96.
		this.halfWidth = this.midlet.getGameWidth() / 10 * 8 >> 1;
		// Text wider than the menu widens the redraw strip to the text's own width.
		if (!textActive || this.textHalfWidth <= this.halfWidth) {
			this.textX = this.centerX - this.halfWidth - 3 * this.spacing;
			this.textWidth = (this.halfWidth << 1) + arrowRight.width - 3 * this.spacing;
		} else {
			this.textX = this.centerX - this.textHalfWidth;
			this.textWidth = this.textHalfWidth << 1;
		}
		this.itemHeight = this.midlet.getGameHeight() / 3;
		this.menuY = this.midlet.getGameHeight() - this.itemHeight;
		bgX = this.midlet.getGameWidth() - background.width >> 1;
		bgY = 0;
		logoX = BreedersCupBetting.getScreenWidth() - logo.width >> 1;
		logoY = BreedersCupBetting.getScreenHeight() - logo.height >> 1;
		// If the logo bottom would pass this limit, the logo moves up to a quarter of the spare
		// height; paintBackground applies the same rule on every paint.
		logoLimitY = (this.centerX - (this.scrollStep << 2)) - fontHeight;
		if (logoY + logo.height > logoLimitY) {
			logoY = BreedersCupBetting.getScreenHeight() - logo.height >> 2;
		}
	}

	private static void loadFont() {
		try {
			font = BreedersCupUtils.fontBoldWhiteOutlined;
		} catch (Exception e) {
		}
	}

	public static void unloadAssets() {
		background = null;
		logo = null;
		splashPending = true;
	}

	public final void selectNext() {
		// Stops at the last item instead of wrapping; selectPrev stops at 0.
		if (this.selected == this.items.length - 1) {
			return;
		}
		this.selected++;
	}

	public final void selectPrev() {
		if (this.selected == 0) {
			return;
		}
		this.selected--;
	}

	public final void tick(int delta) {
		if (phase == 0) {
			this.slideTimer += delta;
			// Every 100 ms of accumulated delta, dotPos steps 0, 1, 2 and back, and only the menu
			// strip is redrawn.
			if (this.slideTimer > 100) {
				this.dotPos++;
				if (this.dotPos == 3) {
					this.dotPos = 0;
				}
				this.midlet.invalidate(this.textX, this.menuY, this.textWidth, this.itemHeight);
				this.slideTimer = 0;
			}
		} else if (phase == 1 || phase == 2) { // menu out/in
			this.scrollTimer += delta;
			if (this.scrollTimer > 50) {
				this.scrollCount++;
				this.midlet.invalidate(this.textX, this.menuY, this.textWidth, this.itemHeight);
				// Phase 1 sets the offset from the step count; phase 2 subtracts one step from
				// whatever the offset already was.
				if (phase == 1) {
					this.textScroll = this.scrollCount * this.scrollStep;
				} else {
					this.textScroll -= this.scrollStep;
				}
				// After the fourth step, phase 1 rebuilds the menu, and phase 2 either hides the
				// text or swaps in pendingText at the full offset.
				if (this.scrollCount == 4) {
					if (phase == 1) {
						prepareMenu();
					} else if (pendingText == "") {
						textActive = false;
					} else {
						this.textScroll = this.scrollStep * 4;
						currentText = pendingText;
					}
					phase = 0;
					return;
				}
				this.scrollTimer = 0;
			}
		}
	}

	public final void beginSlide() {
		textActive = true;
		currentText = this.items[this.selected];
		// Until the first phase-1 step, text drawn from baseY lands at y 0.
		this.textScroll = this.baseY;
		phase = 1;
		this.scrollStep = (((TextRenderer.getLineHeight(font) + 2) << 1) / 4);
		this.scrollCount = 0;
	}

	public final void queueText(String text) {
		pendingText = text;
		phase = 2;
		this.scrollStep = (((TextRenderer.getLineHeight(font) + 2) << 1) / 4);
		this.scrollCount = 0;
	}

	private void drawMenu(Graphics2 g2, int centerX, int topY, int sel) {
		if (textActive) {
			if (TextRenderer.measureText(font, currentText) > this.midlet.getGameWidth()) {
				// Wrapped text is lifted one line height per extra line, so its last line sits
				// where a single line would.
				int[] breaks = TextRenderer.wrapText(currentText, font, this.midlet.getGameWidth(), true);
				TextRenderer.drawLines(g2, font, currentText, breaks, centerX, (topY - this.textScroll) - ((breaks.length - 1) * TextRenderer.getLineHeight(font)), 3);
			} else {
				TextRenderer.drawText(g2, font, currentText, centerX, topY - this.textScroll, 3);
			}
		}
		// The item and its arrows appear only when no slide runs; the arrows move outward by
		// dotPos * spacing and inward by a quarter of the slider label width.
		if (phase == 0) {
			if (this.items != null) {
				TextRenderer.drawText(g2, font, this.items[sel], centerX, topY, 3);
			}
			if (sel > 0) {
				arrowLeft.draw(g2, (centerX - this.halfWidth - (this.dotPos * this.spacing)) + (BetSlider.getLabelWidth() >> 2), topY - this.gap);
			}

			if (sel < this.items.length - 1) {
				arrowRight.draw(g2, ((centerX + this.halfWidth) - arrowRight.width) + (this.dotPos * this.spacing) - (BetSlider.getLabelWidth() >> 2), topY - this.gap);
			}
		}
	}

	public final void showText(String text) {
		currentText = text;
		textActive = true;
		this.scrollStep = (((TextRenderer.getLineHeight(font) + 2) << 1) / 4);
		this.textScroll = 4 * this.scrollStep;
	}

	/**
	 * The stored index is used once by the next prepareMenu in place of 0.
	 */
	public final void setSelection(int index) {
		this.hasSelection = true;
		this.pendingSelection = index;
	}

	public final void prepareMenu() {
		if (this.hasSelection) {
			this.selected = this.pendingSelection;
			this.hasSelection = false;
		} else {
			this.selected = 0;
		}
		if (textActive) {
			this.textHalfWidth = TextRenderer.measureText(font, currentText) >> 1;
		}
		this.halfWidth = this.midlet.getGameWidth() / 10 * 8 >> 1;
		int maxItemWidth = 0;
		// The widest item plus both arrows can widen the menu. Half of each text width plus both
		// arrow widths is compared with the maximum.
		for (int s = 0; s < this.items.length; s++) {
			int itemWidth = TextRenderer.measureText(font, this.items[s]) >> 1;
			if (itemWidth + arrowLeft.width + arrowRight.width > maxItemWidth) {
				maxItemWidth = itemWidth + arrowLeft.width + arrowRight.width;
			}
		}
		if (maxItemWidth > this.halfWidth) {
			this.halfWidth = maxItemWidth;
		}
		// Arrows are drawn raised by half their height relative to the item.
		this.gap = arrowLeft.height >> 1;
		// From here on, redraws cover the full game width of the lowest third.
		this.textX = 0;
		this.textWidth = this.midlet.getGameWidth();
		this.itemHeight = this.midlet.getGameHeight() / 3;
		this.menuY = this.midlet.getGameHeight() - this.itemHeight;
	}

	public static void paintBackground(Graphics2 g2) {
		g2.setColor(0);
		// Black fills the screen below the background image.
		g2.fillRect(0, background.height, BreedersCupBetting.getScreenWidth(), BreedersCupBetting.getScreenHeight() - background.height);
		background.draw(g2, bgX, bgY);
		logoX = BreedersCupBetting.getScreenWidth() - logo.width >> 1;
		logoY = BreedersCupBetting.getScreenHeight() - logo.height >> 1;
		if (logoY + logo.height > logoLimitY) {
			logoY = BreedersCupBetting.getScreenHeight() - logo.height >> 2;
		}
		logo.draw(g2, logoX, logoY);
	}

	public static void clearText() {
		textActive = false;
	}

	public final void hideText() {
		textActive = false;
		this.textScroll = this.baseY;
	}

	public static void resetGame() {
		BreedersCupBetting.getInstance2().invalidateAll();
	}

	public final void paint(Graphics2 g2) {
		drawMenu(g2, this.centerX, this.baseY, this.selected);
		// The left label is skipped while MenuScreen3 reports state 8, and state 0 picks a
		// different label text.
		if (MenuScreen3.getState() != 8) {
			BetSlider.setLabelFlags(true, false);
			BetSlider.setLeftLabel(MenuScreen3.getState() == 0 ? Messages.generalStrings[9] : Messages.generalStrings[11]);
			BetSlider.paintLeftLabel(g2);
		}
	}

}
