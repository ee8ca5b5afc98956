/*
 * Runs the betting menu screen as a state machine. handleMessage builds the menu items and
 * starting state from the incoming message code and the game session. keyPressed turns joystick
 * codes into moveSelection calls, advance, or back handling. advance then performs the selected
 * item's action or steps between sub-states. The fields state, selection and menuItems are shared
 * by every method: menuItems[selection] picks both the action and which icon paintBackground
 * outlines. The screen is left by sending message codes through GameContext.sendMessage, and
 * update runs a countdown when the game is time-limited.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.racedata.BetFormatter;
import com.ralvidor.racedata.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.maglet.MagletFlags;
import com.ralvidor.maglet.SoundSettings;
import com.ralvidor.ui.Graphics2;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class BetMenuContext extends BaseScreen
{
	/**
	 * Starts at 1000 * 60 and is reduced by update's delta only while MagletFlags.timeLimited is
	 * set; because it is static, it is not reset when the screen is entered again.
	 */
	public static int timeLeft = 1000 * 60;
	
	/**
	 * Set to game.scoreboard at the end of handleMessage, then used for bet formatting and list
	 * scrolling.
	 */
	Race currentBet;
	/** Selected menu item */
	private int selection = -1;
	/** Current screen state */
	private int state;
	/**
	 * Holds item codes rather than label indexes: advance switches on the code, and
	 * showCurrentLabel uses it as an index into menuLabels, except for code 9.
	 */
	private int[] menuItems;
	private static AlertType alertType = AlertType.INFO;
	private String[] menuLabels;
	/**
	 * Flipped by moveSelection in state 12, and selects which half of the pair row is highlighted.
	 */
	private boolean toggled;

	private static void playFeedback ()
	{
		if (!SoundSettings.soundOff)
		{
			if (!SoundSettings.quietMode)
			{
				if (SoundSettings.toneEnabled)
				{
					try
					{
						// Plays a 100 ms tone followed by a second tone five semitones higher; a
						// MediaException is ignored so that a failed tone does not stop the menu
						// action that follows.
						Manager.playTone (SoundSettings.toneNote, 100, SoundSettings.toneVolume);
						Manager.playTone (SoundSettings.toneNote + 5, SoundSettings.toneDuration, SoundSettings.toneVolume);
					}
					catch (MediaException me)
					{
					}
				}	// end if
				else if (SoundSettings.alertEnabled)
				{
					// Used as the sound fallback when tones are disabled but alerts are enabled.
					alertType.playSound (Display.getDisplay (Maglet.getMidlet ()));
				}
			}
		}
	}	// end playFeedback()

	/**
	 * Handle an external event
	 */
	public final void handleMessage (int code)
	{
		// State is cleared first so that only the checks below can raise it to 5 or 8.
		state = 0;
		TextUtil.initLayout();
		
		if (!labelsLoaded)
			loadLabels();
		
		// When this code arrives with a score below 2 and no bets placed, the screen drops into
		// state 8, which offers a single item.
		if (code == -1237284816)
		{
			if (!game.gameLoaded)
				game.saveGame();
			
			if (game.score < 2 && game.scoreboard.bets.count() == 0)
			{
				state = 8;
			}
		}
		else if (code == 766879465 || code == 766879475)
		{
			// increment the ranking for the race we bet on
			game.rankingRank++;
			
			// initialize the bet for the next race, if not at the final race
			if (!isFinalRace ())
				game.initRanking (game.rankingRank);
			else
				state = 5;
		
			// Checked after the final-race test, so a low score overrides state 5 with state 8.
			if (game.score < 2)
				state = 8;
		}
		
		setLeftCaption (Strings.captions[32]);
		setCaptionFlags (true, false);
		
		// select default menu option
		selection = 0;
		
		// State 8 gets only item 7, and the final race gets the confirm item. Otherwise there are
		// five items with selection 1, so {3, 1, 5, 9, 2} starts on item 1.
		if (state == 8)
		{
			menuItems = new int[] { 7 };
			showCurrentLabel();
			repaintRegion();
		}
		else if (isFinalRace () && state != 9)
		{
			showConfirm ();
			showCurrentLabel ();
		}
		else
		{
			game.uiPanel.setRace (game.scoreboard);
			selection = 1;
			menuItems = new int[] { 3, 1, 5, 9, 2 };
			state = 0;
			showCurrentLabel ();
		}
	
		game.gameLoaded = false;
		currentBet = game.scoreboard;
		// The day number is one past the ranking rank; for example, rankingRank 0 gives day 1.
		currentBet.dayNumber = game.rankingRank + 1;
	}	// end handleMessage(int)

	private void showConfirm()
	{
		state = 5;
		
		selection = 0;
		menuItems = new int[] { 7 };
		setText (menuLabels[menuItems[selection]]);
		repaintRegion();
	}
	
	/**
	 * True once rankingRank has reached dayIndex, for example rank 3 with dayIndex 3.
	 */
	private static boolean isFinalRace()
	{
		if (game.rankingRank >= game.dayIndex)
			return true;
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ralvidor.breederscup.context.BaseScreen#loadLabels()
	 */
	public final void loadLabels ()
	{
		// The array has nine slots indexed by item code; slot 4 stays null, and code 9 has no
		// slot, so showCurrentLabel must keep handling code 9 separately.
		menuLabels = new String[9];
		
		menuLabels[6] = Strings.menu[6];
		menuLabels[0] = Strings.menu[3];
		menuLabels[1] = Strings.options[1];
		menuLabels[2] = Strings.menu[0];
		menuLabels[3] = Strings.menu[4];
		menuLabels[5] = Strings.menu[8];
		menuLabels[7] = Strings.menu[9];
		menuLabels[8] = Strings.menu[13];
		
		selection = 0;
		labelsLoaded = true;
	}
	
	public final void unloadLabels ()
	{
		labelsLoaded = false;
	}
	
	public final void advance ()
	{
		// Nothing happens while moving, or while super.advance still leaves text pending, so each
		// press first finishes the text.
		if (moving)
			return;
		
		super.advance ();
		if (textPending)
			return;
		
		switch (state)
		{
		case 0:
		case 5:
			switch (menuItems[selection])
			{
			// Opens amount entry: inputLocked makes paintCanvas draw uiPanel.
			case 1:
				playFeedback ();
				state = 1;
				inputLocked = true;
				setHorizontalActive (true, true);
				game.uiPanel.open (false, 0);
				setLeftCaption (Strings.captions[11]);
				break;
				
			case 2:
				playFeedback ();
				state = 7;
				// On displays no taller than two rows (for example, rowHeight 40 and a height of
				// 80 or less), the layout is frozen; cases 6 and 7 undo this.
				if (LayoutConfig.displayHeight <= rowHeight << 1)
				{
					setHorizontalActive (true, false);
					frozen = true;
				}
				setText (Strings.menu[1]);
				setLeftCaption (Strings.captions[11]);
				break;
				
			case 3:
				playFeedback ();
				exitScreen ();
				break;
				
			case 5:
				playFeedback ();
				confirmBet ();
				break;
				
			case 7:
				playFeedback ();
				handleBack2 ();
				break;
				
			case 8:
				playFeedback ();
				break;
				
			// State 3 shows the bet list, which moveSelection scrolls and advance closes through
			// resetMenu.
			case 9:
				playFeedback ();
				state = 3;
				setLeftCaption (Strings.captions[11]);
				break;
			}
			break;
			
		// Reads the entered amount and shows the formatted bet in state 14; advance or back from
		// state 14 returns to amount entry.
		case 1:
		{
			playFeedback ();
			state = 14;
			frozen = true;
			inputLocked = false;
			int amount = game.uiPanel.amountInput.value;
			setText (BetFormatter.format (currentBet, amount, true));
			break;
		}
			
		case 3:
			resetMenu ();
			break;
			
		// Restores the short-screen layout, then leaves through handleBack2 with state 6.
		case 6:
			if (LayoutConfig.displayHeight <= rowHeight << 1)
			{
				setHorizontalActive (false, false);
				frozen = false;
			}
			handleBack2 ();
			break;
			
		// Returns to the menu, choosing state 5 on the final race and state 0 otherwise.
		case 7:
			if (LayoutConfig.displayHeight <= rowHeight << 1)
			{
				setHorizontalActive (false, false);
				frozen = false;
			}
			if (isFinalRace ())
			{
				state = 5;
				setText (menuLabels[7]);
				break;
			}
			setLeftCaption (Strings.captions[32]);
			state = 0;
			setText (menuLabels[2]);
			break;
			
		// Item 7 sends the leave code, deletes record 1 and marks the data as unloaded, matching
		// the state 8 branch of handleBack2.
		case 8:
			if (menuItems[selection] == 7)
			{
				setText ("");
				GameContext.sendMessage (613618837);
				betting.recordStore.deleteRecord (1);
				betting.setDataLoaded (false);
			}
			break;
			
		case 14:
			frozen = false;
			state = 1;
			inputLocked = true;
			setText (menuLabels[1]);
			break;
		}
		
		((Maglet) betting).requestRepaint ();
	}	// end advance()
	
	private void exitScreen()
	{
		setText ("");
		// State 99 makes keyPressed ignore all further input.
		state = 99;
		GameContext.sendMessage (2107385395);
	}
	
	private void confirmBet()
	{
		setText ("");
		// Marks the race as quit and sends the same code that handleMessage handles by advancing
		// rankingRank.
		game.scoreboard.quit = true;
		state = 99;
		GameContext.sendMessage (766879475);
	}
	
	private void handleBack2()
	{
		// The outcome depends on the current state: 8 also deletes saved data, 6 only leaves, and
		// any other state sends 910193493 without changing state.
		if (state == 8)
		{
			state = 99;
			GameContext.sendMessage (613618837);
			betting.recordStore.deleteRecord (1);
			betting.setDataLoaded (false);
		}
		else if (state == 6)
		{
			state = 99;
			GameContext.sendMessage (613618837);
		}
		else
		{
			GameContext.sendMessage (910193493);
		}
	}
	
	/** Display current menu label. */
	private void showCurrentLabel ()
	{
		// In state 8 the alert text is shown whatever item is selected.
		int index = menuItems[selection];
		if (state == 8)
			setText (Strings.alerts[1]);
		else if (index == 9)
			setText (Strings.options[0]);
		else
			setText (menuLabels[index]);
	}	// end showCurrentLabel()
	
	private boolean moveSelection
	(int dx, int dy)
	{
		switch (state)
		{
		case 0:
		case 5:
		case 8:
			active = false;
			// A positive dx + dy moves backwards and wraps around; for example, with five items,
			// selection 0 becomes 4.
			if (dx + dy > 0)
			{
				selection--;
				if (selection < 0)
					selection = menuItems.length - 1;
			}
			else if (dx + dy < 0)
			{
				selection++;
				if (selection >= menuItems.length)
					selection = 0;
			}
			showCurrentLabel ();
			repaintRegion();
			break;

		case 1:
			game.uiPanel.move (dx, dy);
			repaintRegion();
			break;

		case 3:
			TextUtil.scrollBy (dx + dy, currentBet.bets);
			repaintRegion();
			break;

		// States 6 and 7 swap on any movement, and paintCanvas highlights index 0 for state 6 and
		// index 1 for state 7.
		case 6:
			state = 7;
			repaintRegion();
			break;
			
		case 7:
			state = 6;
			repaintRegion();
			break;
			
		case 12:
			toggled = !toggled;
			repaintRegion();
			break;
		}	// end switch(state)
		
		return true;
	}	// end moveSelection(int, int)
	
	public final boolean update
	(int delta)
	{
		super.update(delta);
		if (MagletFlags.timeLimited)
		{
			// Once the count drops below zero, the screen sets timeExpired and sends the leave
			// code; it returns true in every case.
			timeLeft -= delta;
			if (timeLeft < 0)
			{
				MagletFlags.timeExpired = true;
				GameContext.sendMessage (613618837);
				return true;
			}
		}
		return true;
	}

	public final boolean paintCanvas
	(Graphics2 g)
	{
		super.paintCanvas (g);
		
		// The extra layers are drawn only when the screen is not moving, on top of what
		// super.paintCanvas drew.
		if (!moving)
		{
			if (inputLocked)
				game.uiPanel.paint (g);
			
			if (state == 3)
				TextUtil.drawListPage (g, game.scoreboard, 0, LayoutConfig.contentTop, screenWidth, LayoutConfig.contentHeight, null);
			
			if (state == 7 || state == 6)
				TextUtil.drawPairRow (g, Strings.captions[1], Strings.captions[2], state == 6 ? 0 : 1);
			else if (state == 12)
				TextUtil.drawPairRow (g, Strings.captions[1], Strings.captions[2], toggled ? 0 : 1);
		}
		
		return true;
	}	// end paintCanvas(Graphics2)
	
	public final void paintBackground (Graphics2 g)
	{
		super.paintBackground (g);
		
		// This colour is used for the outline drawn around the selected icon.
		g.setColor (0x00CC0033);
		
		// Five icons are laid out with a spacing of iconWidth + 2: three in the top row and two
		// under its right columns. For example, iconWidth 20 puts the columns at offsets 0, 22 and
		// 44.
		lobbyIcons.drawRegion (g, iconStartX, iconY, iconWidth, iconWidth, iconWidth * 3, 0);
		if (menuItems[selection] == 3)
			g.drawRect (iconStartX, iconY, iconWidth, iconWidth);
		lobbyIcons.drawRegion (g, iconStartX+iconWidth+2, iconY, iconWidth, iconWidth, 0, 0);
		if (menuItems[selection] == 1)
			g.drawRect (iconStartX+iconWidth+2, iconY, iconWidth, iconWidth);
		lobbyIcons.drawRegion (g, iconStartX+2*(iconWidth+2), iconY, iconWidth, iconWidth, iconWidth * 2, 0);
		if (menuItems[selection] == 5)
			g.drawRect (iconStartX+2*(iconWidth+2), iconY, iconWidth, iconWidth);
		
		lobbyIcons.drawRegion (g, iconStartX+iconWidth+2, iconY+iconWidth+2, iconWidth, iconWidth, iconWidth, 0);
		if (menuItems[selection] == 9)
			g.drawRect (iconStartX+iconWidth+2, iconY+iconWidth+2, iconWidth, iconWidth);
		lobbyIcons.drawRegion (g, iconStartX+2*(iconWidth+2), iconY+iconWidth+2, iconWidth, iconWidth, iconWidth * 3, 0);
		// The last cell is outlined for both item 2 and item 7, since state 8 and the confirm menu
		// only contain item 7.
		if (menuItems[selection] == 2 || menuItems[selection] == 7)
			g.drawRect (iconStartX+2*(iconWidth+2), iconY+iconWidth+2, iconWidth, iconWidth);
		
	}	// end paintBackground(Graphics2)
	
	public final boolean keyPressed
	(int keyCode)
	{
		// Returning false reports the key as unhandled.
		if (moving || state == 4 || state == 99)
			return false; //if in transition, do not respond to input
		
		// Codes 1 and 6 move vertically, 2 and 5 move horizontally, 8 advances, and 29 or 30 go
		// back.
		int joyCode = ((Maglet) betting).joyCode (keyCode);
		switch (joyCode)
		{
		case 1:
			moveSelection (0, -1);
			repaintRegion();
			break;
			
		case 2:
			moveSelection (+1, 0);
			repaintRegion();
			break;
			
		case 5:
			moveSelection (-1, 0);
			repaintRegion();
			break;

		case 6:
			moveSelection (0, +1);
			repaintRegion();
			break;
			
		case 8:
			advance();
			break;
			
		case 29:
		case 30:
			// Back from the main menu leaves the screen, from state 14 it returns to amount entry,
			// and from other states it resets the menu.
			if (state == 0)
			{
				// go back to previous context
				active = false;
				GameContext.sendMessage (613618837);
			}
			else if (state == 14)
			{
				frozen = false;
				state = 1;
				inputLocked = true;
				setText (menuLabels[1]);
				repaintRegion();
			}
			else if (state == 11 || state == 12)
			{
				active = false;
				if (state != 5)
				{
					resetMenu();
					repaintRegion();
				}
			}
			else if (state == 5)
			{
				handleBack2();
			}
			else
			{
				resetMenu();
				repaintRegion();
			}
			break;
		}
		return true;
	}	// end keyPressed(int)

	/** Reset layout of Bet Menu */
	private void resetMenu()
	{
		// Closes the amount panel and chooses state 0 or 5 from the final-race test; state 4 is
		// kept.
		if (horizontalActive)
			setHorizontalActive (false, true);
		
		showCurrentLabel();
		setLeftCaption (Strings.captions[32]);
		game.uiPanel.hide();
		inputLocked = false;
		if (state != 4)
		{
			if (isFinalRace ())
				state = 5;
			else
				state = 0;
		}
		
	}

	public static boolean isDummy()
	{
		return false;
	}
}
