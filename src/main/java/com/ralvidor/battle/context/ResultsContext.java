/*
 * Drives a results screen for the current race card. On entry it records the card, sets up the
 * shared stats list, computes every payout amount once and saves the footer layout. Progress runs
 * through resultsState: scrollStep moves it forward (from tick while in state 0, and from key
 * actions), and tick itself moves state 2 to 3 once animation stops. In state 3, paintScreen draws
 * the table from drawResults after computeLineOffsets has shifted the shared Layout footer so the
 * table fits, and leaving restores the saved values. Once state 4 is reached and animation has
 * ended, tick suspends the context and switches to one of two contexts.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.PayoutCalculator;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.util.TextBuffer;

/**
 * Results screen for a finished race. It advances through resultsState one step per scrollStep or
 * action: show the race, mark it finished, lay out and show the payout table, then leave.
 */
public final class ResultsContext extends BetContext {
	// resultsState: 0 before the race; 1 race shown; 2 race finished; 3 payout table shown; 4 done
	private int resultsState;
	private Race race;
	/**
	 * Amounts in cents, filled once per entry by PayoutCalculator; drawResults reads indexes 0 to
	 * 8, so the array must hold at least nine entries.
	 */
	long[] payouts;
	/**
	 * Drawn by paintOverlay, which fills the area black instead when this is null; onExit clears
	 * it, so an entry without a panel takes the immediate state-1 path in onEnter.
	 */
	public Image2 panel;
	private boolean soundPending;
	/**
	 * Layout.footerTextTop and Layout.footerRows as they stood before computeLineOffsets shifts
	 * them; they are written back when leaving state 3 or on the exit key actions.
	 */
	private int savedA;
	private int savedT;
	/**
	 * Footer top captured at entry and used as the table origin, so shifting Layout.footerTextTop
	 * later does not move where the table is drawn.
	 */
	private int scrollBase;

	public final void onEnter(int event) {
		if (event == -1237284816) BreedersCupUtils.initCommonElements();
		this.race = gameState.currentCard;
		gameState.stats.setItem(gameState.currentCard);
		gameState.stats.setRanked(false, 0);
		gameState.stats.setShowIndex(true);
		// Computed here once; drawResults only reads the array on each paint.
		this.payouts = PayoutCalculator.calculatePayouts(this.race, this.race.horseCodes);
		this.savedA = Layout.footerTextTop;
		this.savedT = Layout.footerRows;
		this.scrollBase = Layout.footerTextTop;
		this.resultsState = 0;
		this.soundPending = false;
		// With no panel image the first step is done here at once, as state 1. The scoreboard
		// sound is deferred through soundPending to the next tick call.
		if (this.panel == null) {
			setLeftOpen(true, false);
			skipRequested = true;
			this.resultsState = 1;
			this.soundPending = true;
			if (BetSlider.isTickerActive()) {
				BetSlider.ticker.enterState(18);
			} else {
				setText(Messages.itemStrings[6]);
			}
		}
		// Labels default to left-only with one text; with the ticker active they are switched to
		// right-only with a different text.
		BetSlider.setLabelFlags(true, false);
		if (BetSlider.isTickerActive()) {
			BetSlider.setLabelFlags(false, true);
			BetSlider.setRightLabel(Messages.generalStrings[10]);
		} else {
			BetSlider.setLeftLabel(Messages.generalStrings[11]);
		}
		gameState.changed = false;
		if (!BetSlider.isTickerActive()) gameState.flushContext();
	}

	public final void onExit(int to) {
		this.panel = null;
	}

	public final void scrollStep() {
		super.scrollStep();
		// When the parent step was used up as a scroll, the state stays where it is.
		if (scrolled) {
			return;
		}
		// A state advances only here or in tick. State 2 moves to 3 only after the
		// animation stops, in tick.
		if (this.resultsState == 0) {
			setLeftOpen(true, true);
			skipRequested = true;
			this.resultsState = 1;
			SoundController.playSound(SoundController.scoreBoardSound, 1);
			if (BetSlider.isTickerActive()) {
				BetSlider.ticker.enterState(18);
			} else {
				setText(Messages.itemStrings[6]);
			}
		} else if (this.resultsState == 1) {
			setLeftOpen(false, true);
			skipRequested = false;
			this.resultsState = 2;
			if (BetSlider.isTickerActive()) {
				BetSlider.ticker.enterState(19);
			} else {
				setText(Messages.itemStrings[7]);
			}
		} else if (this.resultsState == 3) {
			// Values are restored only if computeLineOffsets actually moved the footer; with no
			// shift both saved values still match Layout.
			if (this.savedA != Layout.footerTextTop) {
				Layout.footerTextTop = this.savedA;
				Layout.footerRows = this.savedT;
			}
			setText("");
			setLeftOpen(false, true);
			this.resultsState = 4;
		}
		BetSlider.requestRedraw();
	}

	/**
	 * Presses are swallowed; every action is taken on key release.
	 */
	public final boolean keyPressed(int keyCode) {
		return true;
	}

	public final boolean keyReleased(int keyCode) {
		switch (betting.mapKeyToAction(keyCode)) {
		case 1:
		case 2:
			scroll(0, -1);
			break;
		case 5:
		case 6:
			scroll(0, 1);
			break;
		case 8:
			scrollStep();
			break;
		// Jumps to state 4 from any state, with the same footer restore as leaving state 3, but
		// does nothing while the ticker is active.
		case 29:
		case 30:
			if (BetSlider.isTickerActive()) break;
			if (this.savedA != Layout.footerTextTop) {
				Layout.footerTextTop = this.savedA;
				Layout.footerRows = this.savedT;
			}
			setText("");
			setLeftOpen(false, true);
			this.resultsState = 4;
			break;
		case 31:
			if (BetSlider.isTickerActive()) scrollStep();
			break;
		default:
		}
		return true;
	}

	private boolean scroll(int dx, int dy) {
		gameState.stats.scroll(dx, dy);
		BetSlider.requestRedraw();
		return true;
	}

	public final boolean paintScreen(Graphics2 g2) {
		super.paintScreen(g2);
		if (!animating) {
			// The stats list is drawn only in state 1 and the table only in state 3, and neither
			// is drawn while animating.
			if (skipRequested && this.resultsState == 1) {
				gameState.stats.paintList(g2);
			}
			if (this.resultsState == 3) {
				drawResults(g2);
			}
		}
		return true;
	}

	public final void paintOverlay(Graphics2 g2) {
		if (this.panel == null) {
			g2.setColor(0);
			g2.fillRect(0, Layout.clearY, screenWidth, Layout.clearHeight);
			return;
		}
		this.panel.draw(g2, 0, Layout.clearY);
	}

	/**
	 * Adds up the same row advances drawResults makes: two header rows with 3 px gaps, the label
	 * row, one extra pixel, four finishing rows, a 3 px gap and three extra rows. With lineH 10
	 * (step 11): minY + 14 + 14 + 11 + 1 + 44 + 3 + 33 = minY + 120.
	 */
	private void computeLineOffsets() {
		int minY = BetSlider.targetPos + this.scrollBase;
		int lineH = TextRenderer.getLineHeight(BreedersCupUtils.fontDefaultWhite) + 1;
		int step = lineH + 1;
		int startY = minY + step + 3;
		startY += step + 3;
		startY += step;
		startY++;
		for (int r = 0; r < 4; r++) {
			startY += step;
		}
		startY += 3;
		for (int r = 0; r < 3; r++) {
			startY += step;
		}
		this.savedA = Layout.footerTextTop;
		this.savedT = Layout.footerRows;
		// scroll the panel until the whole table fits above the bottom limit
		while (startY > Layout.bottomLimit + Layout.footerTextTop) {
			Layout.footerTextTop += Layout.rowHeight;
			Layout.footerRows--;
		}
	}

	private boolean drawResults(Graphics2 g2) {
		int lineH = TextRenderer.getLineHeight(BreedersCupUtils.fontDefaultWhite) + 1;
		int step = lineH + 1;
		int panelY = BetSlider.targetPos + this.scrollBase;
		int railH = Layout.panelWidth;
		int ox = Layout.panelX;
		int font1 = BreedersCupUtils.fontDefaultWhite;
		BreedersCupUtils.textBuffer.clear();
		BreedersCupUtils.textBuffer.append(Messages.generalStrings[7]);
		BreedersCupUtils.textBuffer.append(' ');
		BreedersCupUtils.textBuffer.append(this.race.extraCount);
		BreedersCupUtils.textBuffer.append(' ');
		BreedersCupUtils.textBuffer.append(Messages.itemStrings[0]);
		String header = BreedersCupUtils.textBuffer.toString();
		TextRenderer.measureText(font1, header);
		TextRenderer.drawText(g2, font1, header, ox + (railH >>> 1), panelY + 1, 17);
		panelY += step + 3;
		TextRenderer.drawText(g2, font1, Messages.itemStrings[5], ox + (railH >>> 1), panelY + 1, 17);
		panelY += step + 3;
		// Splits the right half of the panel into three columns, each 2 px narrower; railH 176
		// gives 88 / 3 - 2 = 27, and the loop then draws labels at 88, 116 and 144 and stops at
		// 172.
		int colW = (railH >>> 1) / 3 - 2;
		int bg1 = 299012;
		g2.setColor(bg1);
		int i = railH >>> 1;
		int labelIdx = 9;
		while (i < railH - colW) {
			g2.fillRect(ox + i, panelY, colW, lineH);
			TextRenderer.drawText(g2, font1, Messages.dialogStrings[labelIdx], ox + i + (colW >>> 1), panelY + 1, 17);
			i += colW + 1;
			labelIdx++;
		}
		panelY += step;
		g2.setColor(17664);
		// Four full-width bars sit behind the four finishing rows that are drawn below.
		for (int r = 0; r < 4; r++) {
			g2.fillRect(ox + 3, panelY + step * r, railH - 7, lineH);
		}
		// The separators grow from one to three rows tall from left to right, matching the
		// amounts: three in row 0, two in row 1 and one in row 2.
		int gridX = (railH >>> 1) - 1;
		g2.setColor(0);
		g2.drawLine(ox + gridX, panelY, ox + gridX, panelY + step - 1);
		gridX += colW + 1;
		g2.drawLine(ox + gridX, panelY, ox + gridX, panelY + (step << 1) - 1);
		gridX += colW + 1;
		g2.drawLine(ox + gridX, panelY, ox + gridX, panelY + step * 3 - 1);
		int col = (railH >>> 1) + colW;
		int c2 = col + colW;
		int c3 = c2 + colW;
		drawAmount(g2, this.payouts[0], ox + col, panelY + 1, font1);
		drawAmount(g2, this.payouts[1], ox + c2, panelY + 1, font1);
		drawAmount(g2, this.payouts[2], ox + c3, panelY + 1, font1);
		drawAmount(g2, this.payouts[4], ox + c3, panelY + step + 1, font1);
		drawAmount(g2, this.payouts[3], ox + c2, panelY + step + 1, font1);
		drawAmount(g2, this.payouts[5], ox + c3, panelY + 1 + (step << 1), font1);
		int fw = TextRenderer.measureText(font1, "0");
		// Name width in characters is half the panel minus 26 px, divided by the width of "0" and
		// capped at 11; railH 176 with fw 6 gives 62 / 6 = 10.
		int maxChars = ((railH >>> 1) - 26) / fw;
		if (maxChars > 11) {
			maxChars = 11;
		}
		panelY++;
		for (int i2 = 0; i2 < 4; i2++) {
			// finishOrder gives the horse index for each of the top four places; that index picks
			// both the icon and the name id.
			int horse = this.race.finishOrder[i2];
			int hid = HorseData.baseOf(this.race.horseIds[horse]);
			BreedersCupUtils.drawIcon(g2, ox + 3, panelY, horse);
			BreedersCupUtils.drawTextSlice(g2, font1, hid, maxChars, ox + 3 + fw + 23, panelY, 20);
			panelY += step;
		}
		panelY += 3;
		// Payouts 6 to 8 fill three labelled rows, whose labels come from dialogStrings 18 to 20.
		for (int r = 0; r < 3; r++) {
			g2.setColor(bg1);
			g2.fillRect(ox + 3, panelY, (railH >>> 1) - 4, lineH);
			TextRenderer.drawText(g2, font1, new StringBuffer().append(Messages.itemStrings[8]).append(" ").append(Messages.dialogStrings[r + 18]).toString(), ox + 3 + 1, panelY + 1, 20);
			g2.setColor(17664);
			g2.fillRect(ox + (railH >>> 1), panelY, (railH >>> 1) - 4, lineH);
			drawAmount(g2, this.payouts[r + 6], ox + railH - 5, panelY + 1, font1);
			panelY += step;
		}
		return true;
	}

	private static void drawAmount(Graphics2 g2, long cents, int x, int y, int font) {
		TextBuffer tb = BreedersCupUtils.textBuffer;
		// Integer division drops the cents, so 12345 is shown as $123.
		long v = cents / 100L;
		tb.clear();
		tb.append(new StringBuffer().append("$").append(v).toString());
		TextRenderer.drawChars(g2, font, tb.chars, 0, tb.length(), x, y, 24);
	}

	/**
	 * State 4 is checked before state 2, so a state reached here waits for a later call. The sound
	 * deferred in onEnter plays on the first tick.
	 */
	public final boolean tick(int delta) {
		super.tick(delta);
		if (this.resultsState == 0) {
			scrollStep();
		}
		if (this.resultsState == 4 && !animating) {
			suspend();
			// The next context depends on whether the race recorder holds any groups.
			if (this.race.recorder.getGroupCount() > 0) {
				GameContext.switchTo(766879465);
			} else {
				GameContext.switchTo(2107385376);
			}
		}
		if (this.resultsState == 2 && !animating) {
			computeLineOffsets();
			this.resultsState = 3;
			setLeftOpen(true, true);
		}
		if (this.soundPending) {
			SoundController.playSound(SoundController.scoreBoardSound, 1);
			this.soundPending = false;
		}
		return true;
	}
}
