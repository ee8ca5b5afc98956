/*
 * Runs the paddock screen of the betting flow: the player steps through a circular list of races,
 * each shown as a previous, current and next sprite, and picks menu entries that open the
 * session's paddock view, a bet panel or a two-option panel. initialize must run before selectRace
 * or moveCursor, since both use the sprites and gauge it creates. Keys reach handleKey, which
 * routes them through moveCursor and activateSelection according to the byte state. paint and
 * renderScene draw from the same fields.
 */
package com.ralvidor.betting.context;

import com.ralvidor.game.Animations;
import com.ralvidor.game.Game;
import com.ralvidor.game.Layout;
import com.ralvidor.bc.sound.SoundEffects;
import com.ralvidor.bc.util.BetUtil;
import com.ralvidor.bcl.RaceUtil;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.slic.Gauge;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.TiledImage;

public final class PaddockContext extends BettingContext {

	/**
	 * Horizontal shift added to Layout.originX and scrollOffset to give the default animation
	 * anchor in drawX.
	 */
	private static final byte ANCHOR_OFFSET = 40;

	/**
	 * Menu entry codes stored in menuOrder; codes 0 and 1 also index menuCodes and menuTexts.
	 */
	private static final int MENU_INFO = 0;

	private static final int MENU_PADDOCK = 1;

	private static final int MENU_PREVIOUS = 2;

	private static final int MENU_TIME = 3;

	private static final int MENU_NEXT = 4;

	private static final int MENU_BET = 5;

	/**
	 * Values of state; moveCursor and activateSelection branch on it, and resetView returns it to
	 * STATE_BROWSE.
	 */
	private static final int STATE_BROWSE = 0;

	private static final int STATE_PADDOCK = 1;

	private static final int STATE_BET = 2;

	private static final int STATE_TIME = 3;

	private byte state;

	/**
	 * Focused option of the two-option panel in STATE_TIME, 0 or 1; any cursor move toggles it.
	 */
	private byte confirmChoice;

	/**
	 * Menu codes in cursor order; menuIndex points into it, and moving past either end wraps
	 * around.
	 */
	private int[] menuOrder;
	private int[] menuCodes;
	private String[] menuTexts;

	private int menuIndex = -1;

	com.ralvidor.bcl.RaceData raceData;

	/**
	 * Banner frame shown whenever neither MENU_INFO nor MENU_PADDOCK has focus.
	 */
	private int bannerFrame;

	/**
	 * Per slot, column 0 is the idle frame and column 1 the frame shown while that sprite's menu
	 * entry (TIME, NEXT or PREVIOUS) has focus.
	 */
	private int[][] currentFrames;
	private int[][] nextFrames;
	private int[][] prevFrames;

	/**
	 * Sprite slot from 0 to 3 for each shown race, derived from its race code in selectRace.
	 */
	int currentSlot;
	int nextSlot;
	int prevSlot;

	/**
	 * Race indices into raceData, kept circular by selectRace.
	 */
	int currentIndex;
	int nextIndex;
	int prevIndex;

	private Gauge gauge;

	private int scrollOffset;

	/**
	 * Anchor where the choice animation is drawn; it moves to the row position in STATE_TIME and
	 * is restored on leaving that state.
	 */
	private int drawX;
	private int drawY;

	/**
	 * Description of the current race, put back in the info area when STATE_TIME is left.
	 */
	private String currentInfo;

	/**
	 * Four sprites per role, indexed by slot and loaded once in loadSprites.
	 */
	private Sprite[] currentSprites;
	private Sprite[] prevSprites;
	private Sprite[] nextSprites;

	public PaddockContext() {
	}

	/**
	 * Setup runs inside a try, so an exception there is ignored and the state, background and
	 * status below are still set.
	 */
	public final void enter(int key) {
		raceData = session.raceData;
		try {
			if (!initialized) {
				initialize();
			}
			setVisible(true);
			Layout.view.setMode(0);
			// Start at race 0, with race 1 next and the last race previous, so the list reads as a
			// loop.
			currentIndex = 0;
			nextIndex = 1;
			prevIndex = raceData.count - 1;
			selectRace(currentIndex);
			// menuOrder is assigned after selectRace, so selectRace's cursor search runs on the
			// previous menu; menuIndex 3 then puts focus on MENU_TIME.
			menuOrder = new int[] { MENU_PADDOCK, MENU_BET, MENU_PREVIOUS,
					MENU_TIME, MENU_NEXT, MENU_INFO };
			menuIndex = 3;
			nextSprites[nextSlot].setFrame(nextFrames[nextSlot][0]);
			prevSprites[prevSlot].setFrame(prevFrames[prevSlot][0]);
			currentSprites[currentSlot].setFrame(currentFrames[currentSlot][1]);
			bannerSprite.setFrame(bannerFrame);
			Screen.repaint();
		} catch (Exception e) {
		}

		state = STATE_BROWSE;
		drawBackgroundTiles();
		Screen.setStatus(Strings.messages[11]);
	}

	/**
	 * Only when the screen has side space (bgWidth > 0), both side strips are filled by repeating
	 * the loaded tile across bgWidth, stepping by its tile width.
	 */
	private static void drawBackgroundTiles() {
		if (Screen.bgWidth > 0) {
			TiledImage tile = TiledImage.load("/bg_paddock_extend.png");
			int tileWidth = tile.tileWidth;
			Screen.bgFront = new TiledImage(Screen.bgWidth, Layout.tileSize);
			Screen.bgBack = new TiledImage(Screen.bgWidth, Layout.tileSize);
			Graphics2 g = Screen.bgFront.getGraphics();
			g = null;
			g = Screen.bgBack.getGraphics();
			Graphics2 h = Screen.bgFront.getGraphics();
			for (int x = 0; x < Screen.bgWidth; x += tileWidth) {
				tile.draw(g, x, 0);
				tile.draw(h, x, 0);
			}
		}
	}

	/**
	 * Guarded by initialized, so repeated calls do nothing until release clears the flag.
	 */
	public final void initialize() {
		if (!initialized) {
			loadSprites();
			// Left empty here; enter fills it.
			menuOrder = new int[] {};
			menuCodes = new int[] { 0, 1 };
			menuTexts = new String[] {
					Strings.titles[1] + "\n"
							+ Strings.labels[3],
					Strings.titles[3] };
			setVisible(true);
			Layout.view.setMode(0);
			currentFrames = new int[][] { { 1, 3 }, { 1, 3 }, { 1, 3 },
					{ 1, 3 } };
			nextFrames = new int[][] { { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } };
			prevFrames = new int[][] { { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } };
			drawX = Layout.originX + scrollOffset + ANCHOR_OFFSET;
			drawY = Layout.baseY + Layout.offsetY;
			gauge = new Gauge(Game.resources, 23);
			initialized = true;
		}
	}

	/**
	 * Each loop spins until its sprite reports ready, blocking the caller until all thirteen
	 * sprites have loaded.
	 */
	private void loadSprites() {
		bannerSprite = new Sprite(Game.resources, 12);
		bannerFrame = 2;
		bannerSprite.setFrame(bannerFrame);
		while (!bannerSprite.isReady()) {
			// wait for the banner to load
		}

		int i;
		currentSprites = new Sprite[4];
		currentSprites[1] = new Sprite(Game.resources, 0);
		currentSprites[0] = new Sprite(Game.resources, 9);
		currentSprites[2] = new Sprite(Game.resources, 3);
		currentSprites[3] = new Sprite(Game.resources, 6);
		for (i = 0; i < currentSprites.length; i++) {
			while (!currentSprites[i].isReady()) {
				// wait for the sprite to load
			}
		}

		prevSprites = new Sprite[4];
		prevSprites[1] = new Sprite(Game.resources, 2);
		prevSprites[0] = new Sprite(Game.resources, 11);
		prevSprites[3] = new Sprite(Game.resources, 8);
		prevSprites[2] = new Sprite(Game.resources, 5);
		for (i = 0; i < prevSprites.length; i++) {
			while (!prevSprites[i].isReady()) {
				// wait for the sprite to load
			}
		}

		nextSprites = new Sprite[4];
		nextSprites[1] = new Sprite(Game.resources, 1);
		nextSprites[0] = new Sprite(Game.resources, 10);
		nextSprites[2] = new Sprite(Game.resources, 4);
		nextSprites[3] = new Sprite(Game.resources, 7);
		for (i = 0; i < nextSprites.length; i++) {
			while (!nextSprites[i].isReady()) {
				// wait for the sprite to load
			}
		}
	}

	/**
	 * Undoes initialize: updates every sprite, resets the gauge, disposes shared resources and
	 * clears initialized, so the next enter loads everything again.
	 */
	public final void release(int key) {
		for (int i = 0; i < currentSprites.length; i++) {
			currentSprites[i].update();
		}
		for (int i = 0; i < prevSprites.length; i++) {
			prevSprites[i].update();
		}
		for (int i = 0; i < nextSprites.length; i++) {
			nextSprites[i].update();
		}
		bannerSprite.update();
		gauge.reset();
		Game.resources.dispose();
		initialized = false;
	}

	/**
	 * Input is ignored, returning false, while the context is locked; otherwise every key, mapped
	 * or not, counts as handled.
	 */
	public final boolean handleKey(int key) {
		if (isLocked()) {
			return false;
		}
		// Mapped codes 1 and 2 give an offset of -1 in moveCursor and codes 5 and 6 give +1; code
		// 8 activates the focused entry.
		switch (Screen.mapKey(key)) {
		case 1:
			moveCursor(0, -1);
			break;
		case 2:
			moveCursor(0, -1);
			break;
		case 5:
			moveCursor(0, 1);
			break;
		case 6:
			moveCursor(1, 0);
			break;
		case 8:
			activateSelection();
			break;
		// Codes 29 and 30 go back one level: out of any sub-state to browse, or off this screen
		// when already browsing.
		case 29:
		case 30:
			if (state != STATE_BROWSE) {
				// Leaving STATE_TIME moves the animation anchor back, restores the race text and
				// saves the session, as confirming option 0 does.
				if (state == STATE_TIME) {
					drawX = Layout.originX + scrollOffset + ANCHOR_OFFSET;
					drawY = Layout.baseY + Layout.offsetY;
					if (Layout.tier < 3) {
						showInfo(currentInfo);
					}
					session.save();

				}
				resetView();
				Screen.repaint();
			} else {
				cancel();
			}
			break;
		default:
			// do nothing
			break;
		}
		return true;

	}

	/**
	 * Acts on the focused menu entry when browsing, or confirms the open sub-state, and repaints
	 * at the end in every state.
	 */
	public final void activateSelection() {
		switch (state) {
		case STATE_BROWSE:
			switch (menuOrder[menuIndex]) {
			case MENU_INFO:
				SoundEffects.play(SoundEffects.click, 1);
				// Within STATE_BROWSE the comparison is false, so this switches to STATE_PADDOCK.
				state = state == STATE_PADDOCK ? (byte) STATE_BROWSE : (byte) STATE_PADDOCK;
				setHighlighted(state == STATE_PADDOCK, true);
				pending = true;
				session.paddock.setActive(false, 0);
				Screen.setStatus(Strings.messages[11]);
				break;
			case MENU_PADDOCK:
				cancel();
				break;
			// MENU_PREVIOUS and MENU_NEXT pass currentIndex minus or plus one; selectRace wraps -1
			// and count back into range.
			case MENU_PREVIOUS:
				SoundEffects.play(SoundEffects.move, 1);
				selectRace(currentIndex - 1);
				break;
			case MENU_TIME:
				SoundEffects.play(SoundEffects.open, 1);
				state = STATE_TIME;
				confirmChoice = 0;
				setHighlighted(true, true);
				detailed = true;
				// The animation anchor moves to the row position while the panel is open.
				drawX = Layout.originX;
				drawY = Screen.rowY + Layout.rowOffsetY;
				if (Layout.tier < 3) {
					showInfo(RaceUtil.describe(raceData, currentIndex, detailed));
				}
				break;
			case MENU_NEXT:
				SoundEffects.play(SoundEffects.move, 1);
				selectRace(currentIndex + 1);
				break;
			case MENU_BET:
				SoundEffects.play(SoundEffects.select, 1);
				state = STATE_BET;
				BetUtil.clear();
				openBet();
				Screen.setStatus(Strings.messages[11]);
				break;
			default:
				break;
			}
			break;
		case STATE_PADDOCK:
			// Uses the paddock selection's slot as the new race index, then leaves the view as
			// STATE_BET does.
			selectRace(session.paddock.selection.slot);
			// falls through to leave the paddock view
		case STATE_BET:
			resetView();
			break;
		case STATE_TIME:
			switch (confirmChoice) {
			case 0:
				drawX = Layout.originX + scrollOffset + ANCHOR_OFFSET;
				drawY = Layout.baseY + Layout.offsetY;
				if (Layout.tier < 3) {
					showInfo(currentInfo);
				}
				session.save();
				resetView();
				break;
			case 1:
				// Cycles the race's choice through 0 to 4, e.g. 4 becomes 5 % 5 = 0; no clip
				// starts for 0, matching paint, which draws no animation for 0.
				raceData.choices[currentIndex]++;
				raceData.choices[currentIndex] %= 5;

				if (raceData.choices[currentIndex] != 0) {
					Animations.player.play(Animations.clips[raceData.choices[currentIndex]]);
				}
				break;
			default:
				break;
			}
			break;
		}
		Screen.repaint();
	}

	/**
	 * Plays the back sound, restores the banner and posts a fixed event code through GameContext
	 * to leave this screen.
	 */
	private void cancel() {
		SoundEffects.play(SoundEffects.back, 1);
		bannerSprite.setFrame(bannerFrame);
		GameContext.sendEvent(2107385376);
	}

	/**
	 * Returns any sub-state to browse: restores the anchor, removes the highlight, closes the bet
	 * panel only when coming from STATE_BET and clears pending; state is reset last so that check
	 * still sees the old value.
	 */
	private void resetView() {
		drawX = Layout.originX + scrollOffset + ANCHOR_OFFSET;
		drawY = Layout.baseY + Layout.offsetY;
		if (highlighted) {
			setHighlighted(false, true);
		}

		if (state == STATE_BET) {
			closeBet();
		}
		Screen.setStatus(Strings.messages[11]);
		pending = false;
		Screen.repaint();
		state = 0;

	}

	public final boolean handlePointer(int key) {
		super.handlePointer(key);
		Screen.repaint();
		return true;
	}

	/**
	 * Horizontal and vertical steps are summed, so only the sign of the total matters when
	 * browsing; e.g. a positive offset moves menuIndex back by one, wrapping from 0 to the last
	 * entry.
	 */
	private boolean moveCursor(int horizontal, int vertical) {
		int offset = horizontal + vertical;
		switch (state) {
		case STATE_BROWSE:
			Layout.view.setMode(0);
			if (offset > 0) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuOrder.length - 1;
				}
			} else if (offset < 0) {
				menuIndex++;
				if (menuIndex >= menuOrder.length) {
					menuIndex = 0;
				}
			}

			// MENU_INFO and MENU_PADDOCK show their own banner frame and text from menuCodes and
			// menuTexts, with all three race sprites idle.
			if (menuOrder[menuIndex] == MENU_INFO
					|| menuOrder[menuIndex] == MENU_PADDOCK) {
				nextSprites[nextSlot].setFrame(nextFrames[nextSlot][0]);
				prevSprites[prevSlot].setFrame(prevFrames[prevSlot][0]);
				currentSprites[currentSlot].setFrame(currentFrames[currentSlot][0]);
				bannerSprite.setFrame(menuCodes[menuOrder[menuIndex]]);
				showInfo(menuTexts[menuOrder[menuIndex]]);
			} else {
				// Other entries keep the default banner and switch on the frame of the sprite that
				// belongs to them.
				bannerSprite.setFrame(bannerFrame);
				switch (menuOrder[menuIndex]) {
				case MENU_TIME:
					showInfo(RaceUtil.describe(raceData, currentIndex, detailed));
					drawY = Layout.baseY + Layout.offsetY;
					drawX = Layout.originX + scrollOffset
							+ ANCHOR_OFFSET;
					currentSprites[currentSlot].setFrame(currentFrames[currentSlot][1]);
					nextSprites[nextSlot].setFrame(nextFrames[nextSlot][0]);
					prevSprites[prevSlot].setFrame(prevFrames[prevSlot][0]);
					break;
				case MENU_NEXT:
					showInfo(Strings.labels[1]);
					nextSprites[nextSlot].setFrame(nextFrames[nextSlot][1]);
					prevSprites[prevSlot].setFrame(prevFrames[prevSlot][0]);
					currentSprites[currentSlot].setFrame(currentFrames[currentSlot][0]);
					break;
				case MENU_BET:
					nextSprites[nextSlot].setFrame(nextFrames[nextSlot][0]);
					prevSprites[prevSlot].setFrame(prevFrames[prevSlot][0]);
					currentSprites[currentSlot].setFrame(currentFrames[currentSlot][0]);
					// View mode 1 is used only while MENU_BET has focus; every browse move first
					// resets it to 0.
					Layout.view.setMode(1);
					showInfo(Strings.titles[0]);
					break;
				case MENU_PREVIOUS:
					showInfo(Strings.labels[0]);
					currentSprites[currentSlot].setFrame(currentFrames[currentSlot][0]);
					nextSprites[nextSlot].setFrame(nextFrames[nextSlot][0]);
					prevSprites[prevSlot].setFrame(prevFrames[prevSlot][1]);
					break;
				default:
					break;
				}
			}
			Screen.repaint();
			break;
		case STATE_PADDOCK:
			session.paddock.moveCursor(horizontal, vertical);
			Screen.repaint();
			break;
		case STATE_BET:
			// In the bet panel the summed offset goes to BetUtil.adjust together with the race's
			// stake.
			BetUtil.adjust(offset, raceData.stake);
			Screen.repaint();
			break;
		case STATE_TIME:
			if (confirmChoice == 0) {
				confirmChoice = 1;
			} else {
				confirmChoice = 0;
			}
			Screen.repaint();
			break;
		}
		return true;
	}

	/**
	 * Wraps index into 0..count-1 and recomputes the neighbours; e.g. with 5 races, index -1
	 * becomes 4 with next 0 and previous 3, and index 5 becomes 0 with next 1 and previous 4.
	 */
	private void selectRace(int index) {
		if (index < 0) {
			index = raceData.count + index;
		}
		currentIndex = index % raceData.count;
		nextIndex = (index + 1) % raceData.count;
		prevIndex = index - 1;
		if (prevIndex < 0) {
			prevIndex = raceData.count + prevIndex;
		}

		// RaceUtil maps each race code to a sprite slot, shifted by one, for all three shown
		// races.
		currentSlot = RaceUtil.offset(RaceUtil.toSlot(raceData.raceCodes[currentIndex]), 1);
		nextSlot = RaceUtil.offset(RaceUtil.toSlot(raceData.raceCodes[nextIndex]), 1);
		prevSlot = RaceUtil.offset(RaceUtil.toSlot(raceData.raceCodes[prevIndex]), 1);
		// move the cursor onto the time entry, if the menu has one
		menuIndex = 0;
		// The loop compares menuIndex itself with MENU_TIME, so it stops at 3, or at
		// menuOrder.length if that is smaller; with the empty menu from initialize it stays 0.
		while (menuIndex != MENU_TIME && menuIndex < menuOrder.length) {
			menuIndex++;
		}

		currentSprites[currentSlot].setFrame(currentFrames[currentSlot][1]);
		nextSprites[nextSlot].setFrame(nextFrames[nextSlot][0]);
		prevSprites[prevSlot].setFrame(prevFrames[prevSlot][0]);

		bannerSprite.setFrame(bannerFrame);

		// The gauge shows the current race's position in the list.
		gauge.setValue(currentIndex);
		currentInfo = RaceUtil.describe(raceData, currentIndex, detailed);
		showInfo(currentInfo);

		scrollOffset = 0;
		// The current race's stored choice selects the animation clip, clip 0 included.
		Animations.player.play(Animations.clips[raceData.choices[currentIndex]]);
	}

	/**
	 * Draws over the base context unless hidden: the paddock scene in STATE_PADDOCK, or the option
	 * panel plus the animation for a nonzero choice in STATE_TIME; when browsing, the animation
	 * appears only while MENU_TIME has focus.
	 */
	public final boolean paint(Graphics2 g) {
		super.paint(g);
		if (!hidden) {
			if (state == STATE_PADDOCK) {
				session.paddock.renderScene(g);
			} else if (state == STATE_TIME) {
				if (raceData.choices[currentIndex] != 0) {
					Animations.player.draw(g, drawX, drawY);
				}
				BetUtil.drawPanel(g, Strings.labels[5],
						Strings.labels[4], confirmChoice);
			}
			if (state == STATE_BROWSE) {
				if (menuOrder[menuIndex] == MENU_TIME) {
					if (raceData.choices[currentIndex] != 0) {
						Animations.player.draw(g, drawX, drawY);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Draws the side backgrounds at both screen edges and the banner centred in the layout. The
	 * previous race sprite goes at x = screenWidth, the current race at the layout's left plus 54
	 * and the next race at x = 0. The gauge is drawn last, at the current sprite's position.
	 */
	public final void renderScene(Graphics2 g) {
		// render background
		if (Screen.bgWidth > 0) {
			Screen.bgFront.draw(g, 0, Layout.top);
			Screen.bgBack.draw(g, screenWidth - Screen.bgWidth, Layout.top);
		}
		// render banner
		bannerSprite.draw(g, Layout.left + (Layout.width >> 1), Layout.top);
		// render sprites
		prevSprites[prevSlot].draw(g, screenWidth, Layout.top + 60);
		currentSprites[currentSlot].draw(g, Layout.left + 54, Layout.top + 60);
		nextSprites[nextSlot].draw(g, 0, Layout.top + 60);
		// render position gauge
		gauge.draw(g, Layout.left + 54, Layout.top + 60);
	}
}
