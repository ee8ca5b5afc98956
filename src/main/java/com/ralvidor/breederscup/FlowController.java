/*
 * Runs a numbered sequence of steps on shared game screens: enterState gives each step its text,
 * side label, menu selection and a target position for an animated sprite, and advance moves to
 * the next number. update, called each frame with elapsed ticks, slides the sprite toward its
 * target and halts its animation after idle time. From steps 5, 13 and 15 it jumps to 6, 14 and 16
 * once waitingInput is set from outside. initScroll must run before any step that touches the
 * sprite, and loadMessage before steps whose text uses currentText or helpText.
 */
package com.ralvidor.breederscup;

import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.battle.context.MenuScreen;
import com.ralvidor.battle.context.MenuScreen2;
import com.ralvidor.battle.context.RaceMenuContext;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;

public final class FlowController {

	/**
	 * When true, render draws the sprite and update animates and slides it.
	 */
	public boolean active;
	/**
	 * advance adds one, so steps run from 0 to 23 in order, while 50 is reached only by a direct
	 * enterState call.
	 */
	public int state;
	/**
	 * Set outside this class; update reads it only in steps 5, 13 and 15, and those steps clear it
	 * on entry so an earlier signal is not reused.
	 */
	public boolean waitingInput;
	/**
	 * Cleared at the start of every enterState and set only by step 23, so enterState returns true
	 * only for that step.
	 */
	public boolean transitionPending;

	private static GameProgress game = GameProgress.getInstance();

	// Race messages
	private Race dataSet;
	/**
	 * Last composed step text, kept so onPointer can reapply it in steps 7 and 8.
	 */
	private String message;
	/**
	 * Slot index into the current race's arrays, chosen by loadMessage and later handed to the
	 * second menu in step 6.
	 */
	private int selectedIndex;
	private String currentText;
	private String helpText;
	private String scoreText;

	// Timer
	private Sprite animator;
	private boolean timerStopped;
	/**
	 * Ticks since the last resetTimer; update stops the animation once this reaches 3000.
	 */
	private int idleTicks;

	// Scrolling
	private int scrollPos;
	/**
	 * Position update moves scrollPos toward, one scrollStep per call.
	 */
	private int scrollTarget;
	private int scrollStep;
	private int topOffset;  // top
	private int restOffset; // center pos.
	private int bottomOffset; // bottom

	/**
	 * Replaced in steps 0, 6, 14, 16, 18, 20 and 22; steps in between cast whatever context was
	 * set last, so entering a step out of order can fail its cast.
	 */
	private GameContext screen;

	/**
	 * Loads the timer sprite and sets up the scroll offsets
	 */
	public final void initScroll() {
		// The sprite is loaded fully before use: loadStep is called until it reports completion,
		// blocking the caller.
		animator = new Sprite(GameProgress.mainPack, 19);

		while (!animator.loadStep());
		animator.setSequence(1);

		int w = animator.getWidth();

		// For a sprite 90 wide, off is 30, giving top -30, rest 0 and bottom 30, and scrollStep
		// becomes 9.
		int off = w / 3;

		topOffset = -(off);
		restOffset = 0;
		bottomOffset = -(topOffset);

		scrollStep = w / 10;

		active = true;
		// Step text uses the alternate font until hide switches it back.
		BetSlider.useAltFont = true;
	}

	public final void loadMessage() {
		dataSet = game.currentCard;

		// Picks a random index from 0 to 1, with bounds as randomInRange defines them, into
		// finishOrder.
		int t = BreedersCupUtils.randomInRange(0, 1);
		selectedIndex = dataSet.finishOrder[t];

		t = dataSet.horseIds[selectedIndex];

		t = HorseData.baseOf(t);

		// textBuffer is shared and static, so it is cleared first to hold only this name.
		BreedersCupUtils.textBuffer.clear();

		BreedersCupUtils.appendRankName(t, 11);

		currentText = BreedersCupUtils.textBuffer.toString().trim();

		helpText = dataSet.horseCode(selectedIndex);
	}

	public final void hide() {
		// switch back
		BetSlider.useAltFont = false;

		active = false;

		// After release, initScroll must run again before the sprite is drawn.
		animator.release();

		GameProgress.mainPack.evictUnused();
	}

	public final boolean advance() {
		return advanceState();
	}

	/**
	 * The pointer is forwarded only in steps 2, 7 and 8, and the result is false in every case.
	 */
	public final boolean onPointer(int x, int y) {
		switch (state) {
			case 2:
				game.stats.scroll(x, y);
				break;
			case 7:
			case 8:
				((BetSlider) screen).setText(message);
				break;
		}

		return false;
	}

	private boolean advanceState() {
		// There is no upper bound; past 23 no case matches, so only state changes and false is
		// returned.
		return enterState(state + 1);
	}

	/**
	 * The main state entrance
	 */

	public final boolean enterState(int newState) {
		transitionPending = false;
		state = newState;

		switch (state) {
			case 0:
				active = true;
				// Unlike later steps, this sets the position directly, snapping the sprite to the
				// rest offset.
				scrollPos = restOffset;

				screen = game.getContext(2107385376);

				((MenuScreen) screen).selectItem(-1);

				resetTimer();

				// The fresh flag chooses both the template and whether the score or rank tier
				// supplies the amount.
				String text = game.fresh ? Messages.optionStrings[0] : Messages.optionStrings[30];

				text = Messages.fillPlaceholders(text, Messages.statusStrings[10]);

				int tv = game.fresh ? game.scoreTiers[4] : game.rankTiers[4];
				BreedersCupUtils.appendMoneyAmount(tv, true, true, 1);

				// The first character of the formatted amount is dropped and a dollar sign is
				// appended.
				String money =  BreedersCupUtils.textBuffer.toString().substring(1);
				money += '$';

				// join text and money
				text = Messages.fillPlaceholders(text, money);
				// money is reused for the second sentence appended after the first.
				money = Messages.optionStrings[29];

				money = Messages.fillPlaceholders(money, Messages.generalStrings[11]);

				((BetSlider) screen).setText(text + money);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 1:
				active = true;
				scrollTarget = restOffset;

				((MenuScreen) screen).selectItem(1);

				resetTimer();

				message = Messages.getString(14, 5, currentText, (String)null, null);
				((BetSlider) screen).setText(message);

				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 2:
				active = true;

				// The left panel is opened only if it is not already open.
				if (!((MenuScreen) screen).leftOpen)
					((MenuScreen) screen).setLeftOpen(true, true);

				((MenuScreen) screen).skipRequested = true;
				((BetSlider) screen).setText(Messages.optionStrings[6]);

				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 3:
				active = true;
				scrollTarget = restOffset;

				((MenuScreen) screen).selectItem(-1);
				((MenuScreen) screen).setLeftOpen(false, true);
				((MenuScreen) screen).skipRequested = false;

				// currentText fills two placeholders and helpText the one between them.
				message = Messages.getString(14,7, currentText, helpText, currentText);
				((BetSlider) screen).setText(message);

				resetTimer();

				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 4:
				active = true;
				scrollTarget = bottomOffset;

				((MenuScreen) screen).selectItem(3);
				((BetSlider) screen).setText(Messages.optionStrings[24]);

				resetTimer();

				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 5:
				// Entering here stops the timer and waits; update moves to step 6 when
				// waitingInput is set.
				waitingInput = false;
				stopTimer();
				active = true;
				scrollTarget = bottomOffset;
				((MenuScreen) screen).openStore();

				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 6:
				// Select horse
				screen = game.getContext(2107385395);
				active = true;
				scrollTarget = topOffset;
				((MenuScreen2) screen).setPendingOutcome(selectedIndex);
				((MenuScreen2) screen).selectCategory(0);
				resetTimer();

				((BetSlider) screen).setText(Messages.optionStrings[8]);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 7:
				((MenuScreen2) screen).startStraightBet();
				message = Messages.getString(14,9, null, null, null);
				((BetSlider) screen).setText(message);

				// Steps 7 to 9 show a different left label from the other menu steps.
				BetSlider.setLeftLabel(Messages.generalStrings[23]);
				break;
			case 8:
				message = Messages.getString(14,10, currentText, Messages.generalStrings[10], null);
				((BetSlider) screen).setText(message);

				BetSlider.setLeftLabel(Messages.generalStrings[23]);
				break;
			case 9:
				((BetSlider) screen).setText(Messages.optionStrings[11]);
				BetSlider.setLeftLabel(Messages.generalStrings[23]);
				break;
			case 10:
				scrollTarget = topOffset;
				active = true;
				((MenuScreen2) screen).selectCategory(6);
				resetTimer();

				((BetSlider) screen).setText(Messages.optionStrings[12]);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 11:
				BreedersCupUtils.resetScroll();
				SoundController.playSound(SoundController.spareHandle5, 1);
				((MenuScreen2) screen).openHelp();
				active = true;

				((BetSlider) screen).setText(Messages.optionStrings[13]);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 12:
				((MenuScreen2) screen).showPromptSilently();
				((MenuScreen2) screen).selectCategory(5);
				scrollTarget = restOffset;
				resetTimer();

				message = Messages.getString(14, 14, currentText, (String)null, null);
				((BetSlider) screen).setText(message);

				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 13:
				// Same waiting pattern as step 5; update moves on to step 14.
				waitingInput = false;
				stopTimer();
				((MenuScreen2) screen).exitTable();
				break;
			case 14:
				screen = game.getContext(2107385376);
				((MenuScreen)screen).selectItem(5);
				resetTimer();
				((BetSlider) screen).setText(Messages.optionStrings[15]);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 15:
				waitingInput = false;
				stopTimer();
				((MenuScreen)screen).computeLineOffsets();
				break;
			case 16:
				screen = game.getContext(2107389475);
				((RaceMenuContext) screen).selectItem(0);
				resetTimer();
				((BetSlider) screen).setText(Messages.optionStrings[16]);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 17:
				active = false;
				((RaceMenuContext) screen).setText("");
				// The flag is set before switching away, and hide then releases the sprite and
				// restores the font.
				game.changed = true;
				GameContext.switchTo(-1237284816);
				hide();
				break;
			case 18:
				// initScroll creates a new sprite and sets active, which is cleared right after so
				// the sprite stays hidden in steps 18 to 21.
				initScroll();
				resetTimer();
				active = false;
				screen = game.getContext(766879475);
				message = Messages.getString(14, 19, currentText, (String)null, null);
				((BetSlider) screen).setText(message);

				BetSlider.setLabelFlags(false, true);
				BetSlider.setRightLabel(Messages.generalStrings[10]);
				break;
			case 19:
				((BetSlider) screen).setText(Messages.optionStrings[20]);
				BetSlider.setLabelFlags(false, true);
				BetSlider.setRightLabel(Messages.generalStrings[10]);
				break;
			case 20:
				screen = game.getContext(766879465);
				((BetSlider) screen).setText(Messages.optionStrings[21]);
				BetSlider.setLabelFlags(false, true);
				BetSlider.setRightLabel(Messages.generalStrings[10]);
				break;
			case 21:
				// scoreText must be set through setScoreText before this step.
				message = Messages.getString(14, 22, scoreText, (String)null, null);
				((BetSlider) screen).setText(message);

				BetSlider.setLabelFlags(false, true);
				BetSlider.setRightLabel(Messages.generalStrings[10]);

				break;
			case 22:
				resetTimer();
				active = true;
				screen = game.getContext(2107385376);
				((MenuScreen)screen).selectItem(-1);
				message = Messages.fillPlaceholders(Messages.optionStrings[23], Messages.optionStrings[32]);
				((BetSlider) screen).setText(message);
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				break;
			case 23:
				((MenuScreen) screen).selectItem(1);
				// The only step that makes enterState return true.
				transitionPending = true;
				break;
			case 50:
				active = true;
				scrollTarget = restOffset;
				((MenuScreen) screen).selectItem(-1);
				resetTimer();
				((BetSlider) screen).setText(Messages.optionStrings[3]);
				break;
		}

		return transitionPending;
	}

	public final void resetTimer() {
		// Restarts the idle count and the running animation sequence.
		timerStopped = false;
		idleTicks = 0;
		animator.setSequence(1);
	}

	private void stopTimer() {
		animator.setSequence(0);
		timerStopped = true;
	}

	public final void render(Graphics2 g) {
		if (active)
			animator.draw(g, Layout.originX + scrollPos, Layout.originY + Layout.offsetY);
	}

	public final void update(int t) {
		if (active) {
			animator.update(t);
			// Idle time grows by the elapsed ticks and is reset only through resetTimer.
			idleTicks += t;

			// stop the timer animation after 3000 ticks without input
			if (idleTicks >= 3000 && !timerStopped)
				stopTimer();

			// Example: from 0 toward 30 with step 9, the position goes 9, 18, 27, then 36 is
			// clamped to 30.
			if (scrollPos < scrollTarget) {
				scrollPos += scrollStep;

				if (scrollPos > scrollTarget)
					scrollPos = scrollTarget;
			}
			else if (scrollPos > scrollTarget) {
				scrollPos -= scrollStep;

				if (scrollPos < scrollTarget)
					scrollPos = scrollTarget;
			}
		}

		// These checks run even when the sprite is inactive, so the waiting steps still advance.
		switch (state) {
			case 2:
			case 7:
				// In steps 2 and 7 the sprite is hidden once the slider text stops animating.
				if (!((BetSlider) screen).animating)
					active = false;
				break;
			case 5:
				if (waitingInput)
					 enterState(6);
				break;
			case 13:
				if (waitingInput)
					 enterState(14);
				break;
			case 15:
				if (waitingInput)
					enterState(16);
				break;
		}

	}

	public final void setScoreText(long sc) {
		// For example, 1500 becomes the text 1500 used by step 21.
		scoreText = "" + sc;
	}
}
