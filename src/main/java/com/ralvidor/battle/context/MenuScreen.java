/*
 * Runs a menu screen as a state machine keyed on an integer phase. onEnter picks the starting
 * phase and menu from the transition id and from how far the level list has progressed.
 * keyReleased and moveCursor move a cursor or toggle yes/no choices, and scrollStep (reached
 * through key code 8) carries out the chosen item or closes the open panel. Each menu item id
 * indexes two parallel tables built in clearDirty, icon sequences and labels, and showSelection
 * copies the selected pair into the sprite and the text area. Most shared state lives in
 * BetContext.gameState and the static BetSlider, and every exit goes through GameContext.switchTo.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.SaveManager;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.maglet.MainCanvas;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;

public final class MenuScreen extends BetContext {
    /**
     * Countdown in milliseconds, reduced by each frame's delta in tick: 120000 is two
     * minutes.
     */
    public static int timeLeft = 120000;
    /**
     * Current mode of the screen; scrollStep, moveCursor, paintScreen and tick each branch on it.
     * Phase 4 means a hand-off to another context is under way and blocks scrollStep. Phase 15
     * survives returnToMenu so that tick can finish the loading flow.
     */
    private int phase;
    /**
     * Menu item ids shown in this mode, in cursor order. Each id indexes menuIconIds and
     * menuLabels, except 9, which those nine-entry tables cannot hold and which showSelection
     * treats separately.
     */
    private int[] menuItems;
    private Race[] levels;
    /**
     * Never set true within this class. onEnter clears it after acting on it when arriving from
     * either of two sub screens, and then moves on to the next level.
     */
    public static boolean quitRequested = false;
    /**
     * tick clears this when it starts the ticker intro, so later returns to phase 0 skip the intro
     * unless the static flag is set again.
     */
    public static boolean introPending = true;
    /**
     * Card that was current when onEnter last finished. The help view in phase 3 scrolls through
     * its recorder.
     */
    Race previousLevel;
    /**
     * Index of the level current at entry. scrollStep phase 2 compares it with the loading list's
     * selection to tell whether a later level was picked.
     */
    private int levelIndex;
    /**
     * Sprite sequence shown when no item icon applies; initAnimation sets it to 0.
     */
    private int defaultIndex;
    private int[] menuIconIds;
    private String[] menuLabels;
    /**
     * Position in menuItems, not an item id; moveCursor wraps it at both ends.
     */
    private int menuCursor = -1;
    /**
     * Card that was current when the loading panel opened, put back by tick if the chosen card
     * turns out finished.
     */
    private Race savedLevel;
    /**
     * Yes/no answer of the phase 12 prompt, drawn with index 0 highlighted when true. Nothing here
     * resets it between prompts, so the last answer carries over.
     */
    private boolean confirmYes;

    /**
     * Works in three stages: shared setup, a branch on the id the screen was entered with, and
     * then a choice of menu by phase. Branches that hand off to another context return early,
     * before the prompt and menu are built.
     */
    public final void onEnter(int transitionId) {
        this.phase = 0;
        // 613618837 is the id that back from phase 0 and the phase 8 exit switch to; arriving with
        // it reloads the common elements first.
        if (transitionId == 613618837) {
            BreedersCupUtils.initCommonElements();
        }

        // dirty stays true from clearDirty until onExit, so the sprite and tables are rebuilt only
        // after onExit has released them.
        if (!this.dirty) {
            clearDirty();
        }

        this.levels = BetContext.gameState.getCards();
        BetContext.gameState.loadingState.initialize();

        // Arriving with 2107385360, the id confirmBack switches to. After selectCurrentLevel picks
        // the first unfinished card, handleLevelEnd switches away unless every level is finished,
        // in which case the last card is current and the menu is built below.
        if (transitionId == 2107385360) {
            selectCurrentLevel();
            if (handleLevelEnd()) {
                return;
            }
        } else if ((transitionId == 2107385395 || transitionId == 2107389475) && quitRequested) {
            MenuScreen.quitRequested = false;
            setText("");
            BetSlider.useAltFont = false;
            BetSlider.stopTicker();
            if (leftOpen) {
                skipRequested = false;
                setLeftOpen(false, false);
            }
            BetSlider.requestRedraw();

            // Advances by one index without marking the current level finished; the card at the
            // new index becomes current and the screen hands off in phase 4.
            if (!allLevelsDone()) {
                BetContext.gameState.currentIndex++;
                BetContext.gameState.currentCard = this.levels[BetContext.gameState.currentIndex];
                this.levelIndex = BetContext.gameState.currentIndex;
                BetContext.gameState.stats.setItem(BetContext.gameState.currentCard);
                this.phase = 4;
                GameContext.switchTo(-1237284816);
                return;
            } else {
                showMenuItem();
                showSelection();
            }
        } else if (transitionId == -1237284816) {
            initPanels();
            if (!BetContext.gameState.loaded) {
                prepareAlerts();
            }

            if (!BetContext.gameState.loaded) {
                BetContext.gameState.saveSettings();
            }

            this.levelIndex = BetContext.gameState.currentIndex;
            // With fewer than 2 points and no groups recorded on the current card, only the single
            // exit item is offered, in phase 8. For example, points 1 with group count 0 gives
            // phase 8, while points 2 keeps the normal menu.
            if (BetContext.gameState.points < 2 && BetContext.gameState.currentCard.recorder.getGroupCount() == 0) {
                this.phase = 8;
            }

            SaveManager.updateFrom(BetContext.gameState);
        } else if (transitionId == 2107385395 || transitionId == 2107385385 || transitionId == 2107389475) {
            // These are the ids that items 3, 4 and 5 switch to; coming back from them needs only
            // the side panels redrawn.
            initPanels();
        } else if (transitionId == 766879465 || transitionId == 766879475) {
            initPanels();
            // If the ticker is still running, its timer restarts and the screen resumes in phase
            // 9. Otherwise it looks for an unfinished level, as for 2107385360.
            if (BetSlider.isTickerActive()) {
                BetSlider.ticker.resetTimer();
                this.phase = 9;
            } else {
                selectCurrentLevel();
                if (handleLevelEnd()) {
                    return;
                }
            }

            if (BetContext.gameState.points < 2 && allLevelsDone()) {
                this.phase = 8;
            }
        }

        setPromptVisible(true);

        Layout.promptSprite.setFrame(0);
        BetSlider.setLeftLabel(Messages.generalStrings[32]);
        BetSlider.setLabelFlags(true, false);
        // Reset here and then overwritten by phase: the full menu starts on position 1, which
        // holds item 1.
        this.menuCursor = 0;

        // Phase 8 shows one item, 7, whose selection in scrollStep leaves for 613618837.
        if (this.phase == 8) {
            this.menuItems = new int[]{7};
            Layout.promptSprite.setFrame(0);
            showSelection();
            setPromptVisible(false);
            BetSlider.requestRedraw();
        } else if (!allLevelsDone() || this.phase == 9) {
            BetContext.gameState.stats.setItem(BetContext.gameState.currentCard);
            this.menuCursor = 1;
            this.menuItems = new int[]{2, 1, 0, 3, 4, 9, 5, 6};
            if (BetSlider.isTickerActive()) {
                this.phase = 9;
                // Resumes the ticker from the state it was left in: 21 moves to 22 and 13 moves to
                // 14, and other states are kept.
                if (BetSlider.ticker.state == 21) {
                    BetSlider.ticker.enterState(22);
                } else if (BetSlider.ticker.state == 13) {
                    BetSlider.ticker.enterState(14);
                }
                BetSlider.setLeftLabel(Messages.generalStrings[24]);
            } else {
                this.phase = 0;
                showSelection();
            }
        } else {
            // All levels are done, so only item 7 remains, in phase 5.
            showMenuItem();
            showSelection();
        }

        // loaded is cleared so that later entries with -1237284816 run prepareAlerts and
        // saveSettings.
        BetContext.gameState.loaded = false;
        this.previousLevel = BetContext.gameState.currentCard;
    }

    /**
     * Selects a table only when the race store is inactive, so a store left active by an earlier
     * visit keeps its table; advance runs on every call.
     */
    private static void prepareAlerts() {
        if (!BetContext.gameState.raceStore.active) {
            BetContext.gameState.raceStore.selectTable();
        }

        BetContext.gameState.raceStore.advance();
    }

    /**
     * Paints the resultData of the contexts 2107385395 and 2107389475 into two images of width
     * centerX, which paintOverlay draws at the left and right edges. With centerX 0 or less
     * nothing is built, and paintOverlay checks the same condition before reading the images.
     */
    private static void initPanels() {
        if (BetSlider.centerX > 0) {
            BetContext.gameState.getContext(2107389475).clearDirty();
            BetContext.gameState.getContext(2107385395).clearDirty();

            BetSlider.spareImageA = new Image2(BetSlider.centerX, Layout.tileImage);
            BetSlider.spareImageB = new Image2(BetSlider.centerX, Layout.tileImage);
            Graphics2 g = BetSlider.spareImageA.getPainter();
            ((MenuScreen2) BetContext.gameState.getContext(2107385395)).resultData.draw(g, BetSlider.rightX, 0);

            g = BetSlider.spareImageB.getPainter();
            ((RaceMenuContext) BetContext.gameState.getContext(2107389475)).resultData.draw(g, Layout.width >> 1, 0);
        }
    }

    /**
     * Switches to the closing menu: phase 5 with item 7 alone, its icon and label shown and the
     * prompt hidden.
     */
    private void showMenuItem() {
        this.phase = 5;

        Layout.promptSprite.setFrame(0);
        this.menuCursor = 0;
        this.menuItems = new int[]{7};
        this.resultData.setSequence(this.menuIconIds[this.menuItems[this.menuCursor]]);
        setText(this.menuLabels[this.menuItems[this.menuCursor]]);
        setPromptVisible(false);
        BetSlider.requestRedraw();
    }

    /**
     * Marks every level before the current card as finished as a side effect, then reports whether
     * every level from the current card on is finished. Example: with levels A, B, C, B current
     * and finished, A unfinished and C unfinished, A is marked finished and the call returns false
     * at C. If the current card is not in the array, every level gets marked and the result is
     * true; an empty array also gives true.
     */
    private boolean allLevelsDone() {
        int i;
        // levels before the current one count as finished
        for (i = 0; i < this.levels.length && this.levels[i] != BetContext.gameState.currentCard; i++) {
            this.levels[i].finished = true;
        }

        for (; i < this.levels.length; i++) {
            if (!this.levels[i].finished) {
                return false;
            }
        }

        return true;
    }

    /**
     * Makes the first unfinished level current. When all are finished, the last card becomes
     * current but the stored index is levels.length, one past it; for example, three finished
     * levels give card levels[2] and index 3.
     */
    private void selectCurrentLevel() {
        if (this.levels == null) {
            return;
        }

        int i;
        for (i = 0; i < this.levels.length && this.levels[i].finished; i++) {
        }

        BetContext.gameState.currentCard = i >= this.levels.length ? this.levels[i - 1] : this.levels[i];
        BetContext.gameState.currentIndex = i;
        this.levelIndex = i;
        BetContext.gameState.stats.setItem(BetContext.gameState.currentCard);
    }

    /**
     * Returns true and hands off to -1237284816 in phase 4 when the current card is unfinished. A
     * finished card leaves the screen as it is and returns false. Callers return at once on true
     * because the rest of their setup no longer applies.
     */
    private boolean handleLevelEnd() {
        boolean switchRequired = false;
        if (!BetContext.gameState.currentCard.isFinished()) {
            switchRequired = true;
        }

        if (!switchRequired) {
            return false;
        }

        this.phase = 4;
        GameContext.switchTo(-1237284816);
        return true;
    }

    /**
     * Loads sprite 18 of the main pack synchronously: loadStep is polled until it reports done, so
     * this blocks until loading ends.
     */
    private void initAnimation() {
        this.resultData = new Sprite(GameProgress.mainPack, 18);
        this.defaultIndex = 0;
        this.resultData.setSequence(this.defaultIndex);
        while (!this.resultData.loadStep()) {
        }
    }

    /**
     * Builds the sprite and the item tables, where the index is the menu item id and the values
     * are its icon sequence and label. Ids 0 to 8 are filled; 9 is not, and showSelection handles
     * it. Setting dirty keeps onEnter from rebuilding until onExit clears it.
     */
    public final void clearDirty() {
        initAnimation();
        this.menuIconIds = new int[9];
        this.menuLabels = new String[this.menuIconIds.length];
        this.menuIconIds[6] = 1;
        this.menuLabels[6] = Messages.buttonStrings[6];
        this.menuIconIds[0] = 3;
        this.menuLabels[0] = Messages.buttonStrings[3];
        this.menuIconIds[1] = 4;
        this.menuLabels[1] = Messages.labelStrings[1];
        this.menuIconIds[4] = 5;
        this.menuLabels[4] = Messages.buttonStrings[5];
        this.menuIconIds[2] = 6;
        this.menuLabels[2] = Messages.buttonStrings[0];
        this.menuIconIds[3] = 7;
        this.menuLabels[3] = Messages.buttonStrings[4];
        this.menuIconIds[5] = 8;
        this.menuLabels[5] = Messages.buttonStrings[7];
        this.menuIconIds[7] = 2;
        this.menuLabels[7] = Messages.buttonStrings[9];
        this.menuIconIds[8] = 9;
        this.menuLabels[8] = Messages.buttonStrings[13];
        this.menuCursor = 0;
        this.dirty = true;
    }

    /**
     * Releases the sprite and evicts unused pack data, so the next onEnter must rebuild through
     * clearDirty. The race store stays active only when leaving for the three sub screens opened
     * by items 3, 4 and 5, so it survives a round trip to them.
     */
    public final void onExit(int transitionId) {
        this.resultData.release();
        GameProgress.mainPack.evictUnused();
        this.dirty = false;
        if (transitionId != 2107385395 && transitionId != 2107389475 && transitionId != 2107385385) {
            BetContext.gameState.raceStore.deactivate();
        }
    }

    /**
     * Carries out the confirm action of the current phase. In menu phases it runs the selected
     * item, in panel phases it closes the panel, and in prompt phases it acts on the yes/no
     * answer. Nothing happens while isEnabled() is true, while animating, in phase 4, or when the
     * base class used the step as a scroll. Every other step ends with
     * BettingContext.betting.invalidateAll().
     */
    public final void scrollStep() {
        if (isEnabled() || animating || phase == 4) {
            return;
        }

        super.scrollStep();
        if (scrolled) {
            return;
        }

        switch (this.phase) {
            case 0:
            case 5:
                switch (this.menuItems[this.menuCursor]) {
                    case 0:
                        SoundController.playSound(SoundController.spareHandle9, 1);
                        // Item 0 reads a race store message in the alternate font; phase 11 then
                        // waits for the next confirm.
                        BetSlider.useAltFont = true;
                        this.phase = 11;
                        BetContext.gameState.raceStore.readMessage(this);
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                    case 3:
                        openStore();
                        break;
                    case 4:
                        SoundController.playSound(SoundController.spareHandle10, 1);
                        this.resultData.setSequence(this.defaultIndex);
                        GameContext.switchTo(2107385385);
                        break;
                    case 1:
                        SoundController.playSound(SoundController.rosterSound, 1);
                        this.phase = 1;
                        // skipRequested makes paintScreen paint the stats panel in place of the
                        // normal content.
                        skipRequested = true;
                        setLeftOpen(true, true);
                        BetContext.gameState.stats.setRanked(false, 0);
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                    // Item 2 opens a two-choice prompt in phase 7, with the second choice
                    // highlighted; moveCursor flips between phases 7 and 6.
                    case 2:
                        this.phase = 7;
                        setText(Messages.buttonStrings[1]);
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                    case 9:
                        this.phase = 3;
                        SoundController.playSound(SoundController.spareHandle5, 1);
                        openHelp();
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                    case 6:
                        this.phase = 2;
                        // Restored in tick if the loading flow ends on an already finished
                        // card.
                        this.savedLevel = BetContext.gameState.currentCard;
                        // The loading info text is rebuilt from loadingState, and its scroll
                        // position is saved before the panel opens.
                        BetContext.gameState.loadingState.updateInfo();
                        setText(BetContext.gameState.loadingState.buffer.toString());
                        setLeftOpen(true, true);
                        BetContext.gameState.loadingState.saveScrollPosition();
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                    case 5:
                        computeLineOffsets();
                        break;
                    case 7:
                        confirmBack();
                        break;
                    // Item 8 only plays a sound.
                    case 8:
                        SoundController.playSound(SoundController.spareHandle4, 1);
                        break;
                }
                break;
            case 1:
                returnToMenu();
                break;
            case 3:
                returnToMenu();
                break;
            case 6:
                confirmBack();
                break;
            // Phase 7 confirms the second choice, which just dismisses the prompt and returns to
            // the menu phase that matches level progress.
            case 7:
                if (!allLevelsDone()) {
                    BetSlider.setLeftLabel(Messages.generalStrings[32]);
                    this.phase = 0;
                    setText(this.menuLabels[2]);
                    break;
                }

                this.phase = 5;
                setText(this.menuLabels[7]);
                break;
            // Each confirm advances the ticker. Once it flags a pending transition, the ticker
            // stops and the screen either hands off to the next unfinished level or shows the
            // closing item.
            case 9:
                BetSlider.ticker.advance();
                if (BetSlider.ticker.transitionPending) {
                    BetSlider.stopTicker();
                    if (!allLevelsDone()) {
                        selectCurrentLevel();
                        handleLevelEnd();
                    } else {
                        showMenuItem();
                        showSelection();
                    }
                }
                break;
            case 11:
                // While the race store is incomplete, the prompt offers to pay its delay value in
                // points (phase 12); once it is complete, the menu returns.
                if (!BetContext.gameState.raceStore.complete) {
                    setText(new StringBuffer().append(Messages.characterStrings[19]).append(BetContext.gameState.raceStore.delay).toString());
                    this.phase = 12;
                    break;
                } else {
                    BetSlider.useAltFont = false;
                    setText(Messages.buttonStrings[3]);
                    BetSlider.setLeftLabel(Messages.generalStrings[32]);
                    this.phase = 0;
                    break;
                }
            case 12:
                if (this.confirmYes) {
                    // Payment needs strictly more points than the delay. Points 51 with delay 50
                    // leave 1 and reread the message in phase 11, while points 50 show the refusal
                    // text and return to phase 0.
                    if (BetContext.gameState.points > BetContext.gameState.raceStore.delay) {
                        BetContext.gameState.addPoints((long) (-BetContext.gameState.raceStore.delay));
                        BetContext.gameState.raceStore.reset();
                        BetContext.gameState.raceStore.readMessage(this);
                        this.phase = 11;
                        break;
                    } else {
                        setText(Messages.characterStrings[18]);
                        BetSlider.useAltFont = false;
                        this.phase = 0;
                        break;
                    }
                } else {
                    BetSlider.useAltFont = false;
                    setText(Messages.buttonStrings[3]);
                    this.phase = 0;
                    BetSlider.setLeftLabel(Messages.generalStrings[32]);
                    break;
                }
            case 2:
                setLeftOpen(false, false);
                // Entering the loading flow on a level beyond the current one moves to phase 15.
                // returnToMenu leaves phase 15 unchanged, so tick can finish the flow.
                if (this.levelIndex < BetContext.gameState.loadingState.getSelectedIndex()) {
                    this.phase = 15;
                }

                returnToMenu();
                break;
            case 8:
                if (this.menuItems[this.menuCursor] == 7) {
                    setText("");
                    GameContext.switchTo(613618837);
                    // Leaving for 613618837 also ensures record 1 and disables betting, as
                    // confirmBack does for phase 8.
                    BettingContext.betting.recordStore.ensureRecord(1);
                    BettingContext.betting.setEnabled(false);
                }
                break;
            case 13:
                // enabled holds the yes/no answer here. Yes saves settings with autoSave off,
                // marks the current level finished, and then either moves to the next index
                // through phase 4 or shows the closing item when none is left. No resumes the
                // ticker in phase 9 at the scroll offset saved when the prompt opened.
                if (this.enabled) {
                    GameProgress.autoSave = false;
                    BetContext.gameState.saveSettings();
                    setText("");
                    BetSlider.useAltFont = false;
                    BetSlider.stopTicker();
                    if (leftOpen) {
                        skipRequested = false;
                        setLeftOpen(false, false);
                    }
                    this.levels[BetContext.gameState.currentIndex].finished = true;
                    BetSlider.requestRedraw();

                    if (!allLevelsDone()) {
                        BetContext.gameState.currentIndex++;
                        BetContext.gameState.currentCard = this.levels[BetContext.gameState.currentIndex];
                        this.levelIndex = BetContext.gameState.currentIndex;
                        BetContext.gameState.stats.setItem(BetContext.gameState.currentCard);
                        this.phase = 4;
                        GameContext.switchTo(-1237284816);
                        break;
                    } else {
                        showMenuItem();
                        showSelection();
                        break;
                    }
                } else {
                    this.phase = 9;
                    BetSlider.ticker.enterState(BetSlider.ticker.state);
                    setScrollOffset(this.lastPos);
                    BetSlider.requestRedraw();
                    break;
                }
            case 14:
                // Reopens the stats panel with input unlocked and the label of item 1.
                this.phase = 1;
                this.inputLocked = false;
                skipRequested = true;
                setText(this.menuLabels[1]);
                break;
        }

        BettingContext.betting.invalidateAll();
    }

    /**
     * Runs item 5: plays a sound, resets the sprite to the default sequence and switches to
     * 2107389475, one of the ids onExit keeps the race store active for.
     */
    public final void computeLineOffsets() {
        SoundController.playSound(SoundController.spareHandle3, 1);
        this.resultData.setSequence(this.defaultIndex);
        GameContext.switchTo(2107389475);
    }

    /**
     * Runs item 3 the same way, switching to 2107385395.
     */
    public final void openStore() {
        SoundController.playSound(SoundController.spareHandle3, 1);
        this.resultData.setSequence(this.defaultIndex);
        GameContext.switchTo(2107385395);
    }

    /**
     * Picks the exit target. Phase 8 leaves for 613618837, as in scrollStep; a complete race
     * session goes to 910193493; otherwise the race menu selection is reset to 0 before switching
     * to 2107385360.
     */
    private void confirmBack() {
        SoundController.playSound(SoundController.spareHandle15, 1);
        if (this.phase == 8) {
            GameContext.switchTo(613618837);
            BettingContext.betting.recordStore.ensureRecord(1);
            BettingContext.betting.setEnabled(false);
        } else if (RaceSession.isComplete()) {
            GameContext.switchTo(910193493);
        } else {
            RaceMenuContext.setSelectedItem((byte) 0);
            GameContext.switchTo(2107385360);
        }
    }

    /**
     * Closes whatever panel is open and restores the menu view. Help (phase 3) and the ticker
     * (phase 9) need their own teardown, so those checks run before the phase is overwritten. The
     * phase is then recomputed from level progress, 0 while any level is unfinished and 5
     * otherwise, except in phase 4, where a hand-off is under way, and phase 15, which tick still
     * has to resolve.
     */
    private void returnToMenu() {
        if (leftOpen) {
            setLeftOpen(false, true);
        }

        if (this.phase == 3) {
            showPromptSilently();
        }

        if (this.phase == 9) {
            BetSlider.stopTicker();
        }

        showSelection();
        BetSlider.setLeftLabel(Messages.generalStrings[32]);
        BetContext.gameState.stats.scrollToTop();
        skipRequested = false;

        if (this.phase != 4) {
            if (this.phase != 15) {
                if (!allLevelsDone()) {
                    this.phase = 0;
                } else {
                    this.phase = 5;
                }
            }
        }
    }

    public final boolean keyPressed(int keyCode) {
        return super.keyPressed(keyCode);
    }

    /**
     * Maps keys to actions after translateKey. Translated codes not listed are ignored but still
     * reported as handled; false is returned only while isEnabled() is true.
     */
    public final boolean keyReleased(int keyCode) {
        if (isEnabled()) {
            return false;
        }

        switch (BetSlider.translateKey(keyCode)) {
            case 29: // BACK
            case 30: // BACK
                // Back from phase 0 leaves the screen. From phase 9 it opens the quit prompt
                // (phase 13) with yes preselected and the text offset saved, and from 13 it
                // cancels back to 9. From 5 it goes through confirmBack, and from any other phase
                // it returns to the menu.
                if (this.phase != 0) {
                    if (this.phase == 9) {
                        this.enabled = true;
                        this.phase = 13;
                        this.lastPos = this.textOffset;
                        setText(Messages.optionStrings[28]);
                        BetSlider.requestRedraw();
                    } else if (this.phase == 13) {
                        this.phase = 9;
                        BetSlider.ticker.enterState(BetSlider.ticker.state);
                        setScrollOffset(this.lastPos);
                        BetSlider.requestRedraw();
                    } else {
                        if (this.phase == 11 || this.phase == 12) {
                            BetSlider.useAltFont = false;
                        }

                        if (this.phase == 5) {
                            confirmBack();
                        } else {
                            returnToMenu();
                            BetSlider.requestRedraw();
                        }
                    }
                } else {
                    BetSlider.useAltFont = false;
                    GameContext.switchTo(613618837);
                }
                break;
            case 5: // RIGHT
                moveCursor(1, 0);
                BetSlider.requestRedraw();
                break;
            case 6: // DOWN
                moveCursor(0, 1);
                BetSlider.requestRedraw();
                break;
            case 2: // LEFT
                moveCursor(-1, 0);
                BetSlider.requestRedraw();
                break;
            case 1: // UP
                moveCursor(0, -1);
                BetSlider.requestRedraw();
                break;
            // Key 8 confirms through scrollStep.
            case 8:
                scrollStep();
                break;
        }

        return true;
    }

    /**
     * Routes directional input by phase: panels scroll their content, menus move the cursor and
     * two-choice prompts toggle. Returns true unless isEnabled() is true.
     */
    private boolean moveCursor(int deltaX, int deltaY) {
        if (isEnabled()) {
            return false;
        }

        switch (this.phase) {
            case 1:
                BetContext.gameState.stats.scroll(deltaX, deltaY);
                BetSlider.requestRedraw();
                break;
            case 3:
                BreedersCupUtils.adjustScroll(deltaX + deltaY, this.previousLevel.recorder);
                BetSlider.requestRedraw();
                break;
            case 2:
                BetContext.gameState.loadingState.scroll(deltaX, deltaY);
                setText(BetContext.gameState.loadingState.buffer.toString());
                BetSlider.requestRedraw();
                break;
            case 5:
            case 8:
            case 0:
                BetSlider.useAltFont = false;
                Layout.promptSprite.setFrame(0);

                // Right and down, a positive sum, move the cursor back, and left and up move it
                // forward, wrapping at the ends. With the eight-item menu, cursor 0 plus RIGHT
                // gives 7 and cursor 7 plus LEFT gives 0. Deltas whose sum is zero leave the
                // cursor where it is.
                int direction = deltaX + deltaY;
                if (direction > 0) {
                    this.menuCursor--;
                    if (this.menuCursor < 0) {
                        this.menuCursor = this.menuItems.length - 1;
                    }
                } else if (direction < 0) {
                    this.menuCursor++;
                    if (this.menuCursor >= this.menuItems.length) {
                        this.menuCursor = 0;
                    }
                }

                showSelection();
                BetSlider.requestRedraw();
                break;
            case 9:
                BetSlider.ticker.onPointer(deltaX, deltaY);
                // The ticker takes the raw deltas. The redraw is requested here only while the
                // stats panel shows, because tick already redraws phase 9 otherwise.
                if (skipRequested) {
                    BetSlider.requestRedraw();
                }
                break;
            // Phases 7 and 6 are the two sides of one prompt; any direction flips between them.
            case 7:
                this.phase = 6;
                BetSlider.requestRedraw();
                break;
            case 6:
                this.phase = 7;
                BetSlider.requestRedraw();
                break;
            case 12:
                this.confirmYes = !this.confirmYes;
                BetSlider.requestRedraw();
                break;
            case 13:
                this.enabled = !this.enabled;
                BetSlider.requestRedraw();
                break;
        }

        return true;
    }

    /**
     * Moves the cursor to the first position holding the given item id, shows it and returns true.
     * For -1, or an id not in the current menu, the sprite falls back to the default sequence and
     * false is returned.
     */
    public final boolean selectItem(int item) {
        if (item != -1) {
            for (this.menuCursor = 0; this.menuCursor < this.menuItems.length; this.menuCursor++) {
                if (this.menuItems[this.menuCursor] == item) {
                    showSelection();
                    return true;
                }
            }
        }

        this.resultData.setSequence(this.defaultIndex);
        return false;
    }

    /**
     * Phase 8 shows a fixed text and leaves the sprite unchanged. Item 9 has no table entry, since
     * the tables cover ids 0 to 8, so it uses the default sprite, the second prompt frame and its
     * own label.
     */
    private void showSelection() {
        int itemId = this.menuItems[this.menuCursor];
        if (this.phase == 8) {
            setText(Messages.itemStrings[1]);
            return;
        }

        if (itemId != 9) {
            this.resultData.setSequence(this.menuIconIds[itemId]);
            setText(this.menuLabels[itemId]);
            return;
        }

        this.resultData.setSequence(this.defaultIndex);
        Layout.promptSprite.setFrame(1);
        setText(Messages.labelStrings[0]);
    }

    /**
     * Draws over the base painting unless animating. The stats list takes precedence over the
     * loading list while skipRequested is set. Each two-choice prompt highlights index 0 when its
     * affirmative state holds: phase 6, confirmYes, or enabled.
     */
    public final boolean paintScreen(Graphics2 g) {
        super.paintScreen(g);
        if (animating) {
            return true;
        }

        if (skipRequested) {
            BetContext.gameState.stats.paintList(g);
        } else if (this.phase == 2) {
            BetContext.gameState.loadingState.paintList(g);
        }

        if (this.phase == 7 || this.phase == 6) {
            BreedersCupUtils.drawLeftRightLabels(g, Messages.generalStrings[1], Messages.generalStrings[2], this.phase == 6 ? 0 : 1);
        }

        if (this.phase == 12) {
            BreedersCupUtils.drawLeftRightLabels(g, Messages.generalStrings[1], Messages.generalStrings[2], this.confirmYes ? 0 : 1);
        }

        if (this.phase == 13) {
            BreedersCupUtils.drawLeftRightLabels(g, Messages.generalStrings[1], Messages.generalStrings[2], this.enabled ? 0 : 1);
        }

        return true;
    }

    /**
     * The side panel images exist only when centerX > 0, matching initPanels; the sprite is drawn
     * centred horizontally in the layout.
     */
    public final void paintOverlay(Graphics2 g) {
        if (BetSlider.centerX > 0) {
            BetSlider.spareImageA.draw(g, 0, Layout.originY);
            BetSlider.spareImageB.draw(g, BettingContext.screenWidth - BetSlider.centerX, Layout.originY);
        }

        this.resultData.draw(g, Layout.originX + (Layout.width >> 1), Layout.originY);
    }

    /**
     * Runs once per frame. It checks the countdown, starts the one-time ticker intro, and resolves
     * phase 15 once the loading list has a current selection. Returns true on every path and
     * requests a redraw unless the countdown has run out.
     */
    public final boolean tick(int deltaMs) {
        super.tick(deltaMs);

        if (MainCanvas.fullVersion) {
            // Counts down only when fullVersion is set. At 20 ms per frame, the initial 120000
            // lasts 6000 frames before the screen switches to 613618837 with the buy prompt flag
            // set.
            timeLeft -= deltaMs;
            if (timeLeft < 0) {
                MainCanvas.buyPromptShown = true;
                GameContext.switchTo(613618837);
                return true;
            }
        }

        if (this.phase == 0 && introPending && GameProgress.autoSave) {
            introPending = false;
            BetSlider.startTicker();
            this.phase = 9;
            BetSlider.setLeftLabel(Messages.generalStrings[24]);
        }

        if (this.phase == 9 && !skipRequested) {
            BetSlider.requestRedraw();
        }

        // If the card that is current after selectCurrent is unfinished, handleLevelEnd hands off
        // to it. Otherwise the card saved when the loading panel opened becomes current again and
        // the menu resumes in phase 0.
        if (this.phase == 15 && BetContext.gameState.loadingState.selectCurrent()) {
            if (!BetContext.gameState.currentCard.finished) {
                handleLevelEnd();
            } else {
                BetContext.gameState.currentCard = this.savedLevel;
                this.phase = 0;
            }
        }

        BetSlider.requestRedraw();
        return true;
    }

    /**
     * Always false.
     */
    public static boolean isDemoMode() {
        return false;
    }
}
