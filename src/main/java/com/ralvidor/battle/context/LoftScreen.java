/*
 * Runs a loft upgrade screen with seven icon slots, a cursor that steps through them in a fixed
 * order, and five upgrade tracks (tierA to tierE on the shared session tracker) that cost game
 * points. onEnter reads the session into loftData and builds the icons through loadSlots, which
 * replays every owned tier through purchaseSlot at no cost. keyReleased turns key actions into
 * moveCursor and scrollStep calls, and these drive the loftState machine: browse, confirm, result,
 * slot-6 choice and the tutorial ticker pages. paintOverlay draws the icons, the highlighted slot
 * and the "new" badges, and onExit releases the icons. The static loftOpen flag, set by
 * computeLineOffsets, puts the next visit into a view-only mode where select or back simply
 * leaves.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.AchievementTracker;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.breederscup.SaveManager;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;

public final class LoftScreen extends BetContext {
	
	/**
	 * Maps a cursor index to a slot id. loadSlots sets it to {1, 0, 3, 4, 5, 2, 6}, so cursor 0 is
	 * slot 1 and cursor 5 is slot 2.
	 */
	private int[] cursorOrder;
	/**
	 * Animation frame per slot id to show while that slot is highlighted. paintOverlay swaps to it
	 * for a single draw.
	 */
	private int[] slotActive;
	/**
	 * Animation frame per slot id to show when the slot is not highlighted. Every icon's stored
	 * frame is put back to this value after each highlight draw and on each cursor move.
	 */
	private int[] slotPos;

	/**
	 * Index into cursorOrder, not a slot id. moveCursor keeps it within 0..cursorOrder.length-1 by
	 * wrapping.
	 */
	private int cursor;
	/**
	 * Current step of the select flow, as listed on scrollStep. It also decides which labels
	 * paintScreen draws and whether tick keeps redrawing.
	 */
	private byte loftState;
	
	/**
	 * Positions of the "new" badges relative to the layout origin, one pair per upgradable slot.
	 * They are computed in onEnter only when unlockCount is above zero.
	 */
	private int badgeAX, badgeAY, badgeBX, 
	    badgeBY, badgeCX, badgeCY, badgeDX, 
	    badgeDY, badgeEX , badgeEY;
	
	private Image2 background;
	public static Image2 newBadge;
	
	/**
	 * Each field is replaced with a new AnimationPlayer whenever its slot's tier changes, so
	 * callers must not hold on to an old instance.
	 */
	private AnimationPlayer slot6Icon, slot0Icon, slot5Icon, 
	    slot4Icon, slot3Icon, slot1Icon, slot2Icon;
	
	private boolean flagA = false;
	
	/**
	 * When true, purchaseSlot skips both the points check and the deduction.
	 */
	private boolean skipCost = false;
	private boolean busy = false;
	
	/**
	 * Choice shown in confirm state 1. True highlights the first label, and select then buys.
	 * moveCursor toggles it.
	 */
	private boolean confirmMode;
	
	/**
	 * Session tracker that holds the tiers, the unlock flag arrays, the dirty badge flags and the
	 * slot-6 enabled choice. loadSlots reads it, so it has to be assigned before loadSlots is
	 * called.
	 */
	private AchievementTracker loftData;
	
	/**
	 * View-only mode. computeLineOffsets sets it, and select or back clears it while switching
	 * contexts.
	 */
	private static boolean loftOpen = false;
	
	public LoftScreen () {
		// The badge image is static, so each construction reloads it for all instances. onExit
		// leaves it in place.
		loadNewBadge();		
	}

	public final void onEnter (int p) {
		
		busy = false;
		
		// The common elements are set up only when onEnter is called with this particular context
		// id.
		if (p == 613618837) BreedersCupUtils.initCommonElements();
		
		loftData = GameProgress.currentSession;
		
		// Must run before the badge maths below, because those offsets read the sizes of the icons
		// that loadSlots creates.
		loadSlots();
		if (loftData.unlockCount > 0) {
			setText(loftData.unlockCount + " New Loft Items Available!");
			
			// "new" badges sit near the lower right corner of each icon
			badgeAX = -slot0Icon.getOffsetX() + slot0Icon.getWidth() - (newBadge.width >> 2) * 3;
			// The badge's bottom edge is placed on the icon's bottom edge. getOffsetY is
			// subtracted because the icon is drawn with its offset taken into account.
			badgeAY = -slot0Icon.getOffsetY() + slot0Icon.getHeight() - newBadge.height;
			
			// Worked X example: with a 20-pixel badge, (20 >> 2) * 3 = 15, so the badge starts 15
			// pixels left of the icon's right edge and hangs 5 pixels past it.
			badgeBX = -slot5Icon.getOffsetX() + slot5Icon.getWidth() - (newBadge.width >> 2) * 3;
			badgeBY = -slot5Icon.getOffsetY() + slot5Icon.getHeight() - newBadge.height;
							
			badgeCX = -slot3Icon.getOffsetX() + slot3Icon.getWidth() - (newBadge.width >> 2) * 3;
			badgeCY = -slot3Icon.getOffsetY() + slot3Icon.getHeight() - newBadge.height;			
			
			
			// While tierD is 0, slot 4 is briefly swapped to animation 54, the icon purchaseSlot
			// gives tier 1. Badge D is then measured against that icon before the tier-0 icon 53
			// is restored below with its idle frame.
			if (loftData.tierD == 0) {
				slot4Icon = new AnimationPlayer(GameProgress.mainPack, 54);
				slot4Icon.setFrame(0);
			}
				
			badgeDX = -slot4Icon.getOffsetX() + slot4Icon.getWidth() - (newBadge.width >> 2) * 3;
			badgeDY = -slot4Icon.getOffsetY() + slot4Icon.getHeight() - newBadge.height;
			
			if (loftData.tierD == 0) {
				slot4Icon = new AnimationPlayer(GameProgress.mainPack, 53);
				slot4Icon.setFrame(slotPos[4]);				
			}
			
			badgeEX = -slot6Icon.getOffsetX() + slot6Icon.getWidth() - (newBadge.width >> 2) * 3;
			badgeEY = -slot6Icon.getOffsetY() + slot6Icon.getHeight() - newBadge.height;
				
		}
		
		// Builds the side strips that paintOverlay draws beside the main background.
		LoftScreen.extendBackground();
		
		BetSlider.setLabelFlags(true, false);
		BetSlider.setLeftLabel(Messages.generalStrings[32]);
		loftState = 0;	
		
		// busy has just been cleared, so in practice this block depends only on loftOpen. The
		// loaded flag is cleared and progress is saved each time the screen is entered normally.
		if (!LoftScreen.loftOpen && !busy) {
			
			BetContext.gameState.loaded = false;
			BetContext.gameState.saveProgress();
			
			// Shows the tutorial once. Setting tutorialDoneFlag stops it from repeating, and state
			// 4 hands the next selects to the ticker pages in scrollStep.
			if (!BetContext.gameState.tutorialDoneFlag && GameProgress.autoSave) {
				BetSlider.setLeftLabel(Messages.generalStrings[24]);
				loftState = 4; 
				setText(Messages.optionStrings[25]);
				BetSlider.ticker.initScroll();
				BetContext.gameState.tutorialDoneFlag = true;
				BetSlider.ticker.active = true;
				BetSlider.ticker.resetTimer();
				BetSlider.tickerActive = true;
			}
			
			if (loftState == 0) {
				// A zero offset leaves the cursor where it is, but it still resets the icon frames
				// and shows the description for the slot under the cursor.
				moveCursor(0, 0);
			}			
		}
		
		// The cursor is reset after moveCursor has run. Every icon is then returned to its idle
		// frame so that no highlight frame is left from loading.
		cursor = 0;
		
		slot4Icon.setFrame(slotPos[4]);
		slot5Icon.setFrame(slotPos[5]);
		slot1Icon.setFrame(slotPos[1]);
		slot3Icon.setFrame(slotPos[3]);
		slot2Icon.setFrame(slotPos[2]);
		slot0Icon.setFrame(slotPos[0]);
		slot6Icon.setFrame(slotPos[6]);		
		
		// In view-only mode the cursor is moved to whichever index holds slot 2 (index 5 with the
		// current order). The text shows the tier name and total score, the same summary
		// showDescription gives for slot 2.
		if (LoftScreen.loftOpen) {
			for (int i = 0; i < cursorOrder.length; i++) {
				if (cursorOrder[i] == 2) {
					cursor = i;
					break;
				}				
			}
			
			int tier = loftData.tierLevel();
			// The tier level is an offset into helpStrings from 91. For example, tier 2 selects
			// helpStrings[93] as the name placed into the helpStrings[97] template.
			String text = Messages.fillPlaceholders(Messages.helpStrings[97], Messages.helpStrings[91 + tier]);
			// textBuffer is a shared buffer, so it is cleared before the money amount is written
			// into it and read back.
			BreedersCupUtils.textBuffer.clear();
			BreedersCupUtils.appendMoneyAmount(loftData.totalScore(), false, false, 0);
			setText(text + " " + Messages.fillPlaceholders(Messages.helpStrings[98], BreedersCupUtils.textBuffer.toString()));		
				
		} else {
		    SaveManager.updateFrom(gameState);
		}
		
		betting.invalidateAll();
	}
	
	/**
	 * Used when the screen is wider than the layout (centerX > 0). It builds two strips, each
	 * centerX wide and one band high, and fills them by tiling the left and right cap images down
	 * their height. The strips are kept in BetSlider's static spare images.
	 */
	static private void extendBackground() {
		
		int extendLength, capOffset;
		
		if (BetSlider.centerX > 0) {
			
			BetSlider.spareImageA = new Image2(BetSlider.centerX, Layout.bandHeight);
			BetSlider.spareImageB = new Image2(BetSlider.centerX, Layout.bandHeight);
			
			Image2 cap = Image2.load("/bg_loft_left_extend.png");
			Image2 capR = Image2.load("/bg_loft_right_extend.png");
			
			extendLength = cap.height;
    		
			// capOffset is how much wider the left cap is than the margin. For example, a 40-pixel
			// cap with a 30-pixel margin gives 10. It is passed as an offset for the left cap
			// only, and the right cap uses 0.
			capOffset = cap.width - BetSlider.centerX;
			
			// If the cap is narrower than the margin, the method returns after the strips are
			// created but before anything is drawn into them.
			if (capOffset < 0) return;
			
			Graphics2 g = BetSlider.spareImageA.getPainter();
			Graphics2 g2 = BetSlider.spareImageB.getPainter();
			
			// The loop steps by the cap height, so the last tile may run past the strip's bottom
			// edge.
			for (int i = 0; i < BetSlider.spareImageA.height; i += extendLength) {
				cap.drawRegion2(g, 0, i, BetSlider.centerX, extendLength, capOffset, 0);
				capR.drawRegion2(g2, 0, i, BetSlider.centerX, extendLength, 0, 0);
			}				
			
			
		}
		
	}
	
	static private void loadNewBadge() {
		newBadge = Image2.load("/new.png");
	}
	
	/**
	 * Loads the background and all seven slot icons, and sets up the cursor order and the frame
	 * tables. Each track at tier 0 gets its locked icon. A track above 0 is stepped back one tier
	 * and passed to purchaseSlot as a free purchase, which loads the icon for that tier and raises
	 * the tier again. For example, tierB 3 becomes 2, then purchaseSlot case 2 loads animation 44
	 * and sets tierB back to 3.
	 */
	private void loadSlots() {
		
		background = Image2.load("/bg_loft.png");
		
		slot1Icon = new AnimationPlayer(GameProgress.mainPack, 71);
		slot2Icon = new AnimationPlayer(GameProgress.mainPack, 70);
		
		cursor = 0;
		cursorOrder = new int[] {1, 0, 3, 4, 5, 2, 6}; 
		slotPos = new int[8];
		slotActive = new int[8];
		
		// Owned tiers are stepped back and re-applied for free to load their icons
		if (loftData.tierD == 0) {
			// Tier-0 slot 4 uses idle frame 0 and active frame 1. The other locked tracks below
			// use the reverse (idle 1, active 0).
			slot4Icon = new AnimationPlayer(GameProgress.mainPack, 53);
			slotPos[4] = 0;
			slotActive[4] = 1;
		} else {
			// The replay also re-sets any reachedB flags that purchaseSlot sets for the replayed
			// tier. For example, tierA 2 is replayed through case 1, which marks reachedB[1].
			loftData.tierD--;
			purchaseSlot(4, true);
		}
		
		if (loftData.tierB == 0) {
			slot5Icon = new AnimationPlayer(GameProgress.mainPack, 41);
			slotPos[5] = 1;
			slotActive[5] = 0;
		} else {
			loftData.tierB--;
			purchaseSlot(5, true);
		}
		
		if (loftData.tierC == 0) {
			slot3Icon = new AnimationPlayer(GameProgress.mainPack, 52);
			slotPos[3] = 1;
			slotActive[3] = 0;
		} else {
			loftData.tierC--;
			purchaseSlot(3, true);
		}
		
		if (loftData.tierA == 0) {
			slot0Icon = new AnimationPlayer(GameProgress.mainPack, 35);
			slotPos[0] = 1;
			slotActive[0] = 0;
		} else {
			loftData.tierA--;
			purchaseSlot(0, true);
		}
		
		if (loftData.tierE == 0) {
			slot6Icon = new AnimationPlayer(GameProgress.mainPack, 58);
			slotPos[6] = 1;
			slotActive[6] = 0;
		} else {
			loftData.tierE--;
			purchaseSlot(6, true);
		}
		
		
		// Slots 1 and 2 have no tier track, so their frames are fixed at idle 0 and active 1.
		slotPos[1] = 0; slotPos[2] = 0;
		slotActive[1] = 1; slotActive[2] = 1;
		
		
	}
	
	/**
	 * Handles the select action according to loftState. State 0 browses, 1 confirms a purchase, 2
	 * shows a result, 3 chooses the slot-6 option, and 4 to 6 run the tutorial ticker.
	 */
	public final void scrollStep() {
		super.scrollStep();
		
		// Stops when the base class has consumed the select for scrolling.
		if (scrolled) return;
		
		// In view-only mode any select leaves the screen and brings back the cash box hidden by
		// computeLineOffsets.
		if (loftOpen) {
			LoftScreen.loftOpen = false;
			BetSlider.hideCashBox = false;
			GameContext.switchTo(613618837);
            return;
		}
		
		
		switch (loftState) {
		    case 0:				
				switch (cursorOrder[cursor]) {
					case 0:
					case 3: 
					case 4: 
					case 5:
					case 6:
						
						// With both tierE and tierB at 0, selecting slot 6 does nothing.
						// showDescription shows helpStrings[37] for this case, and purchaseSlot
						// refuses it with the same text.
						if (cursorOrder[cursor] == 6 && loftData.tierE == 0 && loftData.tierB == 0) {
							
						} else if (cursorOrder[cursor] == 6 && loftData.tierE == 0) {
							// The first slot-6 tier goes through choice state 3. enabled starts
							// true, so the first label is highlighted, and it picks which icon set
							// purchaseSlot uses.
							loftState = 3;
							loftData.enabled = true;
							setText(Messages.helpStrings[38]);
						} else {
							// An upgradable slot opens confirm state 1 with confirm preselected. A
							// slot that is locked or at its top tier shows its requirement or
							// completion text in the alternate font.
							if (isUnlocked(cursorOrder[cursor])) {
								loftState = 1;
								confirmMode = true;
								setText(Messages.helpStrings[3]);
							} else {
								BetSlider.useAltFont = true;
								showItemInfo(cursorOrder[cursor]);
							}
						}
						break;
						
					case 1: 
						
						// Leaving through slot 1 clears the unlock count, so the "New Loft Items"
						// text does not come back on the next entry. gameState.flag decides which
						// context follows, and the flagged route also ensures record 1 and
						// disables betting.
						loftData.unlockCount = 0;
						
						if (gameState.flag) {
							betting.recordStore.ensureRecord(1);
							betting.setEnabled(false);		
							GameContext.switchTo(613618837);
						} else {
							GameContext.switchTo(2107385360);
						}
						
						break;
						
					case 2: 
						SoundController.playSound(SoundController.spareHandle4, 1);
						
						break;		
			    }
			    break;			
			
			case 1:
				
				if (confirmMode) {
					// purchaseSlot moves to state 2 even when it refuses for lack of points. The
					// unlock count is decremented and progress saved in either case.
					purchaseSlot(cursorOrder[cursor], false);					
					loftData.unlockCount--;
					gameState.saveProgress();
					break;
				}
				
				// Cancel was highlighted, so the screen returns to browsing and shows the slot's
				// description again.
				loftState = 0;
				showDescription();
				break;			
			
			case 2:
				// A result is being shown, and this select only returns to browsing.
				loftState = 0;
				BetSlider.useAltFont = false;
				showDescription();
				break;
				
			case 3:
			    // Buys slot 6 using the icon set chosen through loftData.enabled in state 3.
			    purchaseSlot(cursorOrder[cursor], false);
			    gameState.saveProgress();				
				break;

			// Tutorial pages run 4 to 5 to 6, each restarting the ticker with the next option
			// string. Page 6 hides the ticker and leaves the screen.
			case 4:
				BetSlider.ticker.active = true;
				BetSlider.ticker.resetTimer();
				setText(Messages.optionStrings[26]);
				BetSlider.requestRedraw();
				loftState = 5;
				break;
			
			case 5:
				BetSlider.ticker.active = true;
				BetSlider.ticker.resetTimer();
				setText(Messages.optionStrings[27]);
				BetSlider.requestRedraw();
				loftState = 6;      
				break;
                
			case 6:
				BetSlider.ticker.hide();
				BetSlider.useAltFont = false;
				setText("");
				BetSlider.tickerActive = false;
				GameContext.switchTo(2107385360);
				break;	
				
		}
		
		// While the ticker owns the left label it is left alone. Otherwise it reads
		// generalStrings[11] outside browse and generalStrings[32] in browse.
		if (!BetSlider.tickerActive) {
			if (loftState != 0) {
				BetSlider.setLeftLabel(Messages.generalStrings[11]);
			} else BetSlider.setLeftLabel(Messages.generalStrings[32]);
		}
		BetSlider.requestRedraw();
	}
	
	/**
	 * Builds the info text for a slot that cannot be upgraded right now. Below the top tier, the
	 * text is helpStrings[89] followed by the requirement for the current tier. At the top tier (4
	 * for slot 4, 5 for the others) only helpStrings[90] is shown. For example, tierC 2 gives
	 * helpStrings[89] + helpStrings[67]. Tier 0 on slots 0, 3, 5 and 6 leaves item empty, so only
	 * the prefix appears.
	 */
	private void showItemInfo(int id) {
		
		String item = "";
		boolean complete = false;
		
		switch (id) {
		
			case 0:
				switch (loftData.tierA) {
	    		    case 0: 
	    		    	break;
	    		    case 1:
	    		    	item = Messages.helpStrings[74];
	    		    	break;
	    		    case 2:
	    		    	item = Messages.helpStrings[75];
	    		    	break;
	    		    case 3:
	    		    	item = Messages.helpStrings[76];
	    		    	break;
	    		    case 4:
	    		    	item = Messages.helpStrings[77];
	    		    	break;
	    		    case 5:
	    		    	complete = true;
	    		    	item = Messages.helpStrings[90];
	    		    	break;
				}	    		
				break;
			
			case 3:
			
				switch (loftData.tierC) {
	    		    case 1:
	    		    	item = Messages.helpStrings[66];
	    		    	break;
	    		    case 2:
	    		    	item = Messages.helpStrings[67];
	    		    	break;
	    		    case 3:
	    		    	item = Messages.helpStrings[68];
	    		    	break;
	    		    case 4:
	    		    	item = Messages.helpStrings[69];
	    		    	break;
	    		    case 5:
	    		    	item = Messages.helpStrings[90];    		    	
	    		    	complete = true;
	    		    	break;
				}
				
				break;
			
	        case 4:
			
				switch (loftData.tierD) {
	    		    case 0:
	    		    	// Slot 4 requirements are templates filled with the tracker's
	    		    	// remaining-progress text for the current tier.
	    		    	item = Messages.fillPlaceholders(Messages.helpStrings[78], loftData.remainingText(loftData.tierD));
	    		    	break;
	    		    case 1:
	    		    	item = Messages.fillPlaceholders(Messages.helpStrings[79], loftData.remainingText(loftData.tierD));	    		    	
	    		    	break;
	    		    case 2:
	    		    	item = Messages.fillPlaceholders(Messages.helpStrings[80], loftData.remainingText(loftData.tierD));	    		    	
	    		    	break;
	    		    case 3:
	    		    	item = Messages.fillPlaceholders(Messages.helpStrings[81], loftData.remainingText(loftData.tierD));
	    		    	break;
	    		    case 4:
	    		    	item = Messages.helpStrings[90];
	    		    	complete = true;
	    		    	break;
				}
				
				break;
			
	        case 5:
			
				switch (loftData.tierB) {
	    		    case 1:
	    		    	item = Messages.helpStrings[70];
	    		    	break;
	    		    case 2:
	    		    	item = Messages.helpStrings[71];
	    		    	break;
	    		    case 3:
	    		    	item = Messages.helpStrings[72];
	    		    	break;
	    		    case 4:
	    		    	item = Messages.helpStrings[73];
	    		    	break;
	    		    case 5:
	    		    	item = Messages.helpStrings[90];
	    		    	complete = true;
	    		    	break;
				}
				
				break;
			
	        case 6:
			
				switch (loftData.tierE) {
	    		    case 1:
	    		    	item = Messages.helpStrings[82];
	    		    	break;
	    		    case 2:
	    		    	item = Messages.helpStrings[83];
	    		    	break;
	    		    case 3:
	    		    	item = Messages.helpStrings[84];
	    		    	break;
	    		    case 4:
	    		    	item = Messages.helpStrings[85];
	    		    	break;
	    		    case 5:
	    		    	item = Messages.helpStrings[90];
	    		    	complete = true;
	    		    	break;
				}
				
				break;
			
	        default:
			break;
		}
		
		if (complete == false) {
			setText(Messages.helpStrings[89] + item);
		} else {
			setText(item);
		}
		
	}
	
	/**
	 * A slot can be upgraded when its track is below the top tier and the session flag at the
	 * current tier index is true. The arrays are reachedE for slot 0, reachedA for slot 3,
	 * awardedD for slot 5, awardedC for slot 4 and reachedB for slot 6. Ids without a track return
	 * false.
	 */
	private boolean isUnlocked(int id) {
		boolean unlocked = false;
		
		if (flagA) return true;
		
		switch (id) {
		    case 0:
		    	
		    	if (loftData.tierA < 5) {
		    		unlocked = loftData.reachedE[loftData.tierA];
		    	} 
		    	    	
		    	break;
		    	
		    case 3:
		    	
		    	if (loftData.tierC < 5) {
		    		unlocked = loftData.reachedA[loftData.tierC];
		    	}
		    	break;
		    	
		    case 5:
		    	
		    	if (loftData.tierB < 5) {
		    		unlocked = loftData.awardedD[loftData.tierB];
		    	}
		    	break;
		    	
		    case 4:
		    	
		    	if (loftData.tierD < 4) {
		    		unlocked = loftData.awardedC[loftData.tierD];
		    	}
		    	break;
		    	
		    case 6:
		    	
		    	if (loftData.tierE < 5) {
		    		// reachedB[1..4] are also set by purchaseSlot when other tracks pass certain
		    		// tiers. Slot 6 tiers are therefore opened partly by buying upgrades in slots
		    		// 0, 3, 4 and 5.
		    		unlocked = loftData.reachedB[loftData.tierE];
		    	}	    	
		    	break;
		}
		return unlocked;
	}
	
	/**
	 * Shows the text for the highlighted slot. Below the top tier this is the next upgrade's
	 * template filled with its cost, using the same cost array purchaseSlot deducts from. At the
	 * top tier a fixed help string is shown. For example, slot 5 at tierB 2 shows template 48 with
	 * tierBonus[2].
	 */
	private void showDescription() {
		
		switch(cursorOrder[cursor]) {
		    
			case 0:
    		
				switch (loftData.tierA) {
    		    
				case 0:
    		    	setText(Messages.getString(2, 51,
    		    	    AchievementTracker.stepBonus[0] + "", null, null));
    		    	break;
    		    case 1:
    		    	setText(Messages.getString(2, 52,
        		    	    AchievementTracker.stepBonus[1] + "", null, null));
        		    	
    		    	break;
    		    case 2:
    		    	setText(Messages.getString(2, 53,
        		    	    AchievementTracker.stepBonus[2] + "", null, null));
        		    	
    		    	break;
    		    case 3:
    		    	setText(Messages.getString(2, 54,
        		    	    AchievementTracker.stepBonus[3] + "", null, null));
        		    	
    		    	break;
    		    case 4:
    		    	setText(Messages.getString(2, 55,
        		    	    AchievementTracker.stepBonus[4] + "", null, null));
        		    	
    		    	break;
    		    case 5:
    		    	setText(Messages.helpStrings[55]);
    		    	break;

				}		
		
				break;
		    
			case 1:
    		
				setText(Messages.helpStrings[1]);
			
    		    break;    		
    		case 2:
		    	
		    	
		    	// Slot 2 shows the tier name and the formatted total score. When debugFlag is on
		    	// and the score is positive, helpStrings[6] is added on a new line.
		    	int tier = loftData.tierLevel();
		    	int amount = loftData.totalScore();
		    	        
		    	String message = Messages.fillPlaceholders(Messages.helpStrings[97], Messages.helpStrings[91 + tier]);
		    	
		    	BreedersCupUtils.textBuffer.clear();
		    	BreedersCupUtils.appendMoneyAmount(amount, false, false, 0);
		    	
		    	message += Messages.fillPlaceholders(Messages.helpStrings[98], BreedersCupUtils.textBuffer.toString());
		    	
		    	if (GameProgress.debugFlag && amount > 0) {
			    	setText(message + "\n" + Messages.helpStrings[6]);
		    	} else {
			    	setText(message);
		    	}
		    	break;
    		
    		case 3:
   			
    		    switch (loftData.tierC) {
    		    	
        		    case 0:
        		    	setText(Messages.getString(2, 41,
        		    	    AchievementTracker.scoreSteps[0] + "", null, null));
        		    	
        		    	break;
        		    case 1:
        		    	setText(Messages.getString(2, 42,
            		    	    AchievementTracker.scoreSteps[1] + "", null, null));
            		    	
        		    	break;
        		    case 2:
        		    	setText(Messages.getString(2, 43,
            		    	    AchievementTracker.scoreSteps[2] + "", null, null));
            		    	
        		    	break;
        		    case 3:
        		    	setText(Messages.getString(2, 44,
            		    	    AchievementTracker.scoreSteps[3] + "", null, null));
            		    	
        		    	break;
        		    case 4:
        		    	setText(Messages.getString(2, 45,
            		    	    AchievementTracker.scoreSteps[4] + "", null, null));
            		    	
        		    	break;
        		    case 5:
        		    	setText(Messages.helpStrings[45]);
        		    	break;
    		    }
    		   
    		    break;
    		    
    		case 4:
    		
    			switch (loftData.tierD) {
    		    
				case 0:
    		    	setText(Messages.getString(2, 57,
    		    	    AchievementTracker.thresholdsC[0] + "", null, null));
    		    	
    		    	break;
    		    case 1:
    		    	setText(Messages.getString(2, 58,
        		    	    AchievementTracker.thresholdsC[1] + "", null, null));
        		    	
    		    	break;
    		    case 2:
    		    	setText(Messages.getString(2, 59,
        		    	    AchievementTracker.thresholdsC[2] + "", null, null));
        		    	
    		    	break;
    		    case 3:
    		    	setText(Messages.getString(2, 60,
        		    	    AchievementTracker.thresholdsC[3] + "", null, null));
        		    	
    		    	break;
    		    case 4:
    		    	setText(Messages.helpStrings[60]);    		    	
    		    	break;    		    
    		    }
   		    
    		    break;
    		    
    		case 5:
    		    
    			switch(loftData.tierB) {
    		    case 0:
    		    	setText(Messages.getString(2, 46,
    		    	    AchievementTracker.tierBonus[0] + "", null, null));    		    	
    		    	break;
    		    case 1:
    		    	setText(Messages.getString(2, 47,
        		    	AchievementTracker.tierBonus[1] + "", null, null));
        		    	    		    	
    		    	break;
    		    case 2:
    		    	setText(Messages.getString(2, 48,
        		    	AchievementTracker.tierBonus[2] + "", null, null));
        		    	    		    	
    		    	break;
    		    case 3:
    		    	setText(Messages.getString(2, 49,
        		    	AchievementTracker.tierBonus[3] + "", null, null));
        		    	    		    	
    		    	break;
    		    case 4:
    		    	setText(Messages.getString(2, 50,
        		    	AchievementTracker.tierBonus[4] + "", null, null));
        		    	    		    	
    		    	break;
    		    case 5:
    		    	setText(Messages.helpStrings[50]);
    		    	break;
    		    }
    		 
    		    break;
    		    
    		case 6:
    		
    			switch (loftData.tierE) {
    		    
				case 0:
    		    	// At tier 0 this repeats the slot-6 block from scrollStep. With tierB also at
    		    	// 0 the blocked text is shown instead of the cost.
    		    	if (loftData.tierE == 0 && loftData.tierB == 0) {
    		    		setText(Messages.helpStrings[37]);    		    		
    		    	} else {
    		    		setText(Messages.getString(2, 61,
        		    	    AchievementTracker.levelPoints[0] + "", null, null));
    		    	}
    		    	
    		    	break;
    		    case 1:
    		    	setText(Messages.getString(2, 62,
        		    	    AchievementTracker.levelPoints[1] + "", null, null));
        		    	
    		    	break;
    		    case 2:
    		    	setText(Messages.getString(2, 63,
        		    	    AchievementTracker.levelPoints[2] + "", null, null));
        		    	
    		    	break;
    		    case 3:
    		    	setText(Messages.getString(2, 64,
        		    	    AchievementTracker.levelPoints[3] + "", null, null));
        		    	
    		    	break;
    		    case 4:
    		    	setText(Messages.getString(2, 65,
        		    	    AchievementTracker.levelPoints[4] + "", null, null));
        		    	
    		    	break;
    		    case 5:
    		    	setText(Messages.helpStrings[65]);
    		    	break;
    		    }   		 
    		    break;
    		
    		default:
    		
    		break;
		}
	}
	
	/**
	 * Draws the base screen, then the ticker during the tutorial states. State 1 draws the confirm
	 * and cancel labels with index 0 highlighted while confirmMode is true. State 3 draws the two
	 * slot-6 options with index 0 highlighted while enabled is true.
	 */
	public final boolean paintScreen(Graphics2 g) {		
		
		super.paintScreen(g);
		
	    if (loftState == 4 || loftState == 5 || loftState == 6) 
	    	BetSlider.ticker.render(g);
	    
	    
	    if (loftState == 1) {
	    	BreedersCupUtils.drawLeftRightLabels(g, Messages.generalStrings[1], 
	    	    Messages.generalStrings[2], (confirmMode)?0:1);
	    	
	    } else if (loftState == 3) {
	    	BreedersCupUtils.drawLeftRightLabels(g, Messages.helpStrings[39], 
		    	    Messages.helpStrings[40], (loftData.enabled)?0:1);
	    }
		
		
		return true;
	}
	
	
	
	/**
	 * Draw order sets the overlap: side strips, background, then slots 0, 3, 4 and 1, their
	 * badges, then slots 5 and 6 and their badges, and slot 2 last. A highlighted icon is drawn a
	 * second time in its own layer with its active frame.
	 */
	public final void paintOverlay (Graphics2 g) {
		
if (BetSlider.centerX > 0){
			
			BetSlider.spareImageA.draw(g, 0, Layout.originY);
			BetSlider.spareImageB.draw(g, BettingContext.screenWidth - BetSlider.centerX, Layout.originY);
		}
		
		background.draw(g, Layout.originX, Layout.originY);
		
		slot0Icon.draw(g, Layout.originX, Layout.originY);				
		slot3Icon.draw(g, Layout.originX, Layout.originY);
		slot4Icon.draw(g, Layout.originX, Layout.originY);
		slot1Icon.draw(g, Layout.originX, Layout.originY);		
		
		AnimationPlayer a = null;
		
		switch (cursorOrder[cursor]) {
		
		    case 0:
		    	a = slot0Icon;
		    	break;
		    
		    case 3:
		    	a = slot3Icon;
		    	break;
		    
		    case 4:
		    	a = slot4Icon;
		    	break;
		    
		    case 1:
		    	a = slot1Icon;
		    	break;
		    
		}
		
		if (a != null) {
			// The active frame is used for this single draw and the idle frame is put back
			// straight after, so the stored frame never stays highlighted between paints.
			a.setFrame(slotActive[cursorOrder[cursor]]);
			a.draw(g, Layout.originX, Layout.originY);
			a.setFrame(slotPos[cursorOrder[cursor]]);
			
			// Cleared so that the second switch below can only pick slot 5 or 6.
			a = null;
		}
		
				
		// Each badge is shown while its track's dirty flag is set: dirtyC for slot 0, dirtyD for
		// slot 3, dirtyF for slot 4, and dirtyB and dirtyE further down for slots 5 and 6. A paid
		// purchase of that track clears its flag.
		if (loftData.dirtyC)
		    newBadge.draw(g, Layout.originX + badgeAX, 
		        Layout.originY + badgeAY);
		
		if (loftData.dirtyD)
		    newBadge.draw(g, Layout.originX + badgeCX, 
		        Layout.originY + badgeCY);
		
		
		if (loftData.dirtyF)
			
		    newBadge.draw(g, Layout.originX + badgeDX, 
		        Layout.originY + badgeDY);
		
		slot5Icon.draw(g, Layout.originX, Layout.originY);		
		slot6Icon.draw(g, Layout.originX, Layout.originY);
		
		switch (cursorOrder[cursor]) {			
		
		    
		    case 5:
		    	a = slot5Icon;
		    	break;
		    
		    case 6:
		    	a = slot6Icon;
		    	break;
		    
		}
		
		if (a != null) {
			a.setFrame(slotActive[cursorOrder[cursor]]);
			a.draw(g, Layout.originX, Layout.originY);
			a.setFrame(slotPos[cursorOrder[cursor]]);
			
		}
		
		if (loftData.dirtyB)
		    newBadge.draw(g, Layout.originX + badgeBX, 
		        Layout.originY + badgeBY);
		
		if (loftData.dirtyE)
		    newBadge.draw(g, Layout.originX + badgeEX, 
		        Layout.originY + badgeEY);
		
		
		slot2Icon.draw(g, Layout.originX, Layout.originY);
		
		// Slot 2 is not highlighted in view-only mode, even though onEnter places the cursor on
		// it.
		if (cursorOrder[cursor] == 2 && !loftOpen) {
			a = slot2Icon;
			a.setFrame(slotActive[cursorOrder[cursor]]);
			a.draw(g, Layout.originX, Layout.originY);
			a.setFrame(slotPos[cursorOrder[cursor]]);
		}
		
	}
	
	/**
	 * Raises one track by one tier. On a paid purchase the cost for the current tier has to be
	 * strictly below the player's points. For example, with 500 points a cost of 500 is refused
	 * with helpStrings[36] and 501 points are needed. Once paid, the cost is deducted and the
	 * slot's badge flag is cleared. The new tier's icon is then loaded with idle frame 0 and
	 * active frame 1, and the tier is incremented. The free path is what loadSlots uses: it skips
	 * the check, the result text, the sound and the save.
	 */
	private void purchaseSlot(int id, boolean free) {
		
		// loftState becomes 2 before the cost check, so a refused purchase also waits for one more
		// select to return to browsing.
		if (free == false) {
			loftState = 2;
			BetSlider.useAltFont = true;
		}
		
		switch (id) {
		    case 0: 	 
		    			
		    	if (skipCost || free) {
		    		
		    	} else {
		    		if (AchievementTracker.stepBonus[loftData.tierA] >= BetContext.gameState.points) {
		    			setText(Messages.helpStrings[36]);
		    			return;
		    		}

		    		BetContext.gameState.addPoints(-AchievementTracker.stepBonus[loftData.tierA]);		    		    		
		    		loftData.dirtyC = false;
		    	}
		    	
		    	switch (loftData.tierA) {
		    		
		    		case 0: 
		    			slot0Icon = new AnimationPlayer(GameProgress.mainPack, 36);
        				slotPos[0] = 0;
        				slotActive[0] = 1;
        				loftData.tierA++;		        				
        				if (free == false) setText(Messages.helpStrings[12]);		        				
        				break;
        			case 1:
        				slot0Icon = new AnimationPlayer(GameProgress.mainPack, 37);
        				slotPos[0] = 0;
        				slotActive[0] = 1;
        				loftData.tierA++;
        				// Moving tierA from 1 to 2 marks reachedB[1], which isUnlocked reads to
        				// open slot 6 tier 1.
        				loftData.reachedB[1] = true;
        				if (free == false) setText(Messages.helpStrings[13]);		        				
        				break;
        			case 2:
        				slot0Icon = new AnimationPlayer(GameProgress.mainPack, 38);
        				slotPos[0] = 0;
        				slotActive[0] = 1;
        				loftData.tierA++;
        				if (free == false) setText(Messages.helpStrings[14]);		        				
        				break;
        			case 3:
        				slot0Icon = new AnimationPlayer(GameProgress.mainPack, 39);
        				slotPos[0] = 0;
        				slotActive[0] = 1;
        				loftData.tierA++;
        				if (free == false) setText(Messages.helpStrings[15]);		        				
        				break;
        			case 4:
        				slot0Icon = new AnimationPlayer(GameProgress.mainPack, 40);
        				slotPos[0] = 0;
        				slotActive[0] = 1;        				
        				loftData.tierA++;
        				if (free == false) setText(Messages.helpStrings[35]);		        				
        				break;
        			
		    	}
		        break;    		
    			
    		case 3: 	
    			
    			
    			if (skipCost || free) {
		    		
		    	} else {
		    		if (AchievementTracker.scoreSteps[loftData.tierC] >= BetContext.gameState.points) {
		    			setText(Messages.helpStrings[36]);
		    			return;
		    		}

		    		BetContext.gameState.addPoints(-AchievementTracker.scoreSteps[loftData.tierC]);
		    		
		    		loftData.dirtyD = false;
		    	}
    			
        		switch (loftData.tierC) {
        			case 0:
        				slot3Icon = new AnimationPlayer(GameProgress.mainPack, 47);
        				slotPos[3] = 0;
        				slotActive[3] = 1;
        				loftData.tierC++;
        				if (free == false) setText(Messages.helpStrings[20]);
        				break;
        			case 1:
        				slot3Icon = new AnimationPlayer(GameProgress.mainPack, 48);
        				slotPos[3] = 0;
        				slotActive[3] = 1;
        				loftData.tierC++;
        				if (free == false) setText(Messages.helpStrings[21]);
        				break;
        			case 2:
        				slot3Icon = new AnimationPlayer(GameProgress.mainPack, 49);
        				slotPos[3] = 0;
        				slotActive[3] = 1;
        				// Moving tierC from 2 to 3 marks reachedB[2] for slot 6.
        				loftData.reachedB[2] = true;
        				loftData.tierC++;
        				if (free == false) setText(Messages.helpStrings[22]);
        				break;
        			case 3:
        				slot3Icon = new AnimationPlayer(GameProgress.mainPack, 50);
        				slotPos[3] = 0;
        				slotActive[3] = 1;
        				loftData.tierC++;
        				if (free == false) setText(Messages.helpStrings[23]);
        				break;
        			case 4:
        				slot3Icon = new AnimationPlayer(GameProgress.mainPack, 51);
        				slotPos[3] = 0;
        				slotActive[3] = 1;
        				loftData.tierC++;
        				if (free == false) setText(Messages.helpStrings[24]);
        				break;
        			
		    	}
        		
        		break;
        		
    		case 4: 
    			if (skipCost || free) {
		    		
		    	} else {
		    		if (AchievementTracker.thresholdsC[loftData.tierD] >= BetContext.gameState.points) {
		    			setText(Messages.helpStrings[36]);
		    			return;
		    		}

		    		BetContext.gameState.addPoints(-AchievementTracker.thresholdsC[loftData.tierD]);
		    		
		    		loftData.dirtyF = false;
		    	}    			
    			
        		// The slot 4 track has four tiers (cases 0 to 3), one fewer than the other tracks.
        		// Moving tierD from 3 to 4 marks reachedB[4].
        		switch (loftData.tierD) {
        			case 0:
        				slot4Icon = new AnimationPlayer(GameProgress.mainPack, 54);
        				slotPos[4] = 0;
        				slotActive[4] = 1;
        				loftData.tierD++;
        				if (free == false) setText(Messages.helpStrings[16]);
        				break;
        			case 1:
        				slot4Icon = new AnimationPlayer(GameProgress.mainPack, 55);
        				slotPos[4] = 0;
        				slotActive[4] = 1;        				
        				if (free == false) setText(Messages.helpStrings[17]);
        				loftData.tierD++;
        				break;
        			case 2:
        				slot4Icon = new AnimationPlayer(GameProgress.mainPack, 56);
        				slotPos[4] = 0;
        				slotActive[4] = 1;
        				loftData.tierD++;
        				if (free == false) setText(Messages.helpStrings[18]);
        				break;
        			case 3:
        				slot4Icon = new AnimationPlayer(GameProgress.mainPack, 57);
        				slotPos[4] = 0;
        				slotActive[4] = 1;
        				loftData.reachedB[4] = true;
        				loftData.tierD++;
        				if (free == false) setText(Messages.helpStrings[19]);
        				break;
        				
        		}
        		break;
        		
    		case 5:        			
    			if (skipCost || free) {
		    		
		    	} else {
		    		if (AchievementTracker.tierBonus[loftData.tierB] >= BetContext.gameState.points) {
		    			setText(Messages.helpStrings[36]);
		    			return;
		    		}

		    		BetContext.gameState.addPoints(-AchievementTracker.tierBonus[loftData.tierB]);
		    		
		    		loftData.dirtyB = false;
		    	}
    		    		
        		switch (loftData.tierB) {
        			case 0:
        				slot5Icon = new AnimationPlayer(GameProgress.mainPack, 42);
        				slotPos[5] = 0;
        				slotActive[5] = 1;
        				loftData.tierB++;
        				if (free == false) setText(Messages.helpStrings[7]);
        				break;
        			case 1:
        				slot5Icon = new AnimationPlayer(GameProgress.mainPack, 43);
        				slotPos[5] = 0;
        				slotActive[5] = 1;
        				loftData.tierB++;     
        				if (free == false) setText(Messages.helpStrings[8]);
        				break;
        			case 2:
        				slot5Icon = new AnimationPlayer(GameProgress.mainPack, 44);
        				slotPos[5] = 0;
        				slotActive[5] = 1;        				
        				loftData.tierB++;        				
        				if (free == false) setText(Messages.helpStrings[9]);
        				break;
        			case 3:
        				slot5Icon = new AnimationPlayer(GameProgress.mainPack, 45);
        				slotPos[5] = 0;
        				slotActive[5] = 1;
        				// Moving tierB from 3 to 4 marks reachedB[3] for slot 6.
        				loftData.reachedB[3] = true;
        				loftData.tierB++;
        				if (free == false) setText(Messages.helpStrings[10]);
        				break;
        			case 4:
        				slot5Icon = new AnimationPlayer(GameProgress.mainPack, 46);
        				slotPos[5] = 0;
        				slotActive[5] = 1;
        				loftData.tierB++;
        				if (free == false) setText(Messages.helpStrings[11]);
        				break;
        				
        		}
        		
        		break;
        		
    		case 6: 
    			
    			// A paid slot-6 purchase is blocked while both tierE and tierB are 0. Free replays
    			// pass, so an owned slot-6 tier always reloads.
    			if (loftData.tierE == 0 && loftData.tierB == 0 && !free) {
    				setText(Messages.helpStrings[37]);
    				return;
    			}
    			
    			if (skipCost || free) {
		    		
		    	} else {
		    		if (AchievementTracker.levelPoints[loftData.tierE] >= BetContext.gameState.points) {
		    			setText(Messages.helpStrings[36]);
		    			return;
		    		}

		    		BetContext.gameState.addPoints(-AchievementTracker.levelPoints[loftData.tierE]);
		    		
		    		loftData.dirtyE = false;
		    	}  			
    			
        		// enabled picks between two icon sets (65 to 69 or 59 to 63) for the same tiers.
        		// The result texts and the tier increment are the same in both branches.
        		if (loftData.enabled)
        			switch (loftData.tierE) {
        			    case 0:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 65);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[25]);
        				    break;
        			    case 1:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 66);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;      
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[26]);
        				    break;
        			    case 2:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 67);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;        				    
        				    loftData.tierE++;        				    
        				    if (free == false) setText(Messages.helpStrings[27]);
        				    break;
        			    case 3:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 68);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;        				    
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[28]);
        				    break;
        			    case 4:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 69);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[29]);
        				    break;
        				
        			}
        		else
        			switch (loftData.tierE) {
        			    case 0:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 59);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[25]);
        				    break;
        			    case 1:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 60);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;      
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[26]);
        				    break;
        			    case 2:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 61);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;        				    
        				    loftData.tierE++;        				    
        				    if (free == false) setText(Messages.helpStrings[27]);
        				    break;
        			    case 3:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 62);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;        				    
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[28]);
        				    break;
        			    case 4:
        				    slot6Icon = new AnimationPlayer(GameProgress.mainPack, 63);
        				    slotPos[6] = 0;
        				    slotActive[6] = 1;
        				    loftData.tierE++;
        				    if (free == false) setText(Messages.helpStrings[29]);
        				    break;
        				
        			}
        		
        		break;
        		
		}		
		
		
		
		
		// Only a paid purchase that reaches this point plays the cash sound and pushes the state
		// to SaveManager. Refusals return earlier without either.
		if (free == false) {
		
			SoundController.playSound(SoundController.cashSound, 1);
		    SaveManager.updateFrom(gameState);
		}
		
		return;		
	}
	
	public final boolean tick (int p) {
		// During the tutorial states the ticker is animating, so a small redraw is requested on
		// every tick.
		super.tick(p);
		
		if (loftState == 4 || loftState == 5 || loftState == 6) 
	    	BetSlider.requestSmallRedraw(); 	    
	    
		
		return true;
	}
	
	/**
	 * Releases all seven icons and drops the background, then lets the pack evict resources that
	 * are no longer referenced. The static badge image is kept.
	 */
	public final void onExit(int p) {
		
		background = null;
		
		slot0Icon.release();
		slot5Icon.release();		
		slot3Icon.release();
		slot4Icon.release();
		slot1Icon.release();
		slot2Icon.release();
		slot6Icon.release();
		
		GameProgress.mainPack.evictUnused();
	}
	
	public final boolean keyPressed(int p) {
		// Every key is handled on release, so presses are reported as not handled.
		return false;
	}
	
	public final boolean keyReleased(int p) {
		
		int action = BetSlider.translateKey(p);
		
		// Horizontal and vertical actions both go to moveCursor, which only looks at the sign of
		// the summed offset. Up therefore steps back and down steps forward, the same as left and
		// right.
		switch (action) {
    		
    		case 5:
    			
    			moveCursor(1, 0);
    			
    			break;
    		    		    		
    		case 2:
    			
    			moveCursor(-1, 0);
    			
    			break;
    			
    		case 1:
    			
    			moveCursor(0, -1);
    			break;
    			
    		case 6:
    			
    			moveCursor(0, 1);
    			break;
    			
    		case 8:
    				    		
    			scrollStep();
    			
    			break;
    			
    		case 29:
    		case 30:
    			
    			// Back leaves from view-only mode, from the tutorial pages and from browsing. From
    			// confirm, result or choice it only cancels to browsing and keeps the screen open.
    			if (loftOpen) {
    				LoftScreen.loftOpen = false;
    				BetSlider.hideCashBox = false;
    				GameContext.switchTo(613618837);
    	            return true;
    			} else {
    				
    				if (loftState == 4 || loftState == 5 || loftState == 6) {
    			    	BetSlider.ticker.hide();
    			    	BetSlider.useAltFont = false;
    	    			setText("");
    	    			BetSlider.tickerActive = false;
    					GameContext.switchTo(2107385360);
    	    			
    			    } else {
    			    	if (loftState == 0) { 
    			    		
    				    	GameContext.switchTo(613618837);

    				    
    			    	} else {
    			    		BetSlider.setLeftLabel(Messages.generalStrings[32]);
    				    	loftState = 0;	
    				    	showDescription();				    
    				    	BetSlider.requestRedraw();
    			    	}
    			    }      			    
    				    				    
    			}
		        
				
			    break;
		}
		return true;
	}

	protected final void paintBar(Graphics2 g) {
		BetSlider.paintHead(g);
		// The header bar shows the race entry built from the current race-session counter.
		BreedersCupUtils.drawRaceEntry(g, RaceSession.getCounter(), -1, 0);
	}

	/**
	 * Does nothing in view-only mode. In browse state a negative offset sum moves the cursor back
	 * and a positive sum moves it forward, wrapping at both ends. For example, back from cursor 0
	 * lands on 6. A zero sum only refreshes frames and the description. States 1 and 3 toggle
	 * their two-way choice, and other states ignore the move.
	 */
	private boolean moveCursor(int xOff, int yOff) {
				
		if (LoftScreen.loftOpen) return true;
		
		switch (loftState) {
		    case 0:
		    	BetSlider.useAltFont = false;
		    	if ((xOff + yOff) < 0) {
		    		cursor--;
		    		if (cursor < 0) cursor = cursorOrder.length - 1;
		    	} else if ((xOff + yOff) > 0) {
		    		cursor++;
		    		if (cursor >= cursorOrder.length) cursor = 0;
		    	}
		    	
		    	slot4Icon.setFrame(slotPos[4]);
		    	slot5Icon.setFrame(slotPos[5]);
		    	slot1Icon.setFrame(slotPos[1]);
		    	slot3Icon.setFrame(slotPos[3]);
		    	slot2Icon.setFrame(slotPos[2]);
		    	slot0Icon.setFrame(slotPos[0]);
		    	slot6Icon.setFrame(slotPos[6]);    		     			 
		    	
		    	showDescription();
		    	BetSlider.requestRedraw();
		    	break;
		    	
		    case 1:
		    	BetSlider.useAltFont = false;
		    	confirmMode = !confirmMode;
		    	BetSlider.requestRedraw();
		    	break;
		    
		    case 3:
		    	BetSlider.useAltFont = false;
		    	loftData.enabled = !loftData.enabled;
		    	BetSlider.requestRedraw();    		     			    	
		    	break;
		}
		
		return true;
	}

	/**
	 * Turns on view-only mode for the next entry into this screen and hides the cash box until
	 * that mode is left.
	 */
	public static void computeLineOffsets() {
		LoftScreen.loftOpen = true;
		BetSlider.hideCashBox = true;
	}

}
