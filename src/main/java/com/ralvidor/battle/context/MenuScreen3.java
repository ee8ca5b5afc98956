/*
 * Runs the title menu as a state machine keyed by the static byte menuState, which picks the
 * SplashMenu list, the MenuPanel message box or the full-screen logo. onEnter loads assets, builds
 * every item array from the Messages tables and chooses a starting state: the first-run sound
 * question, a load error, a resumed ranking list or the main menu. keyPressed turns mapped actions
 * into selection moves, an activation handled by activateSelection, a step back one level, or a
 * buy-and-exit request. paintScreen and tick read the same menuState, and state 20 counts down
 * idleTimer before exiting. Before switching to another context the screen size is stored so that
 * onEnter can redo the layout on return.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.SaveManager;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.maglet.GameConfig;
import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.maglet.MainCanvas;
import com.ralvidor.ralvidorSound.SoundPlayer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.TextRenderer;

/**
 * Menu items are matched by reference (==) against the same Messages entries they were built from,
 * so any array built in onEnter and any comparison in activateSelection or moveSelection must use
 * the identical table slot.
 */
public final class MenuScreen3 extends BettingContext
{
    /**
     * Static, so the sound question (state 8) appears only on the first onEnter of the process;
     * onEnter clears the flag on every path.
     */
    public static boolean isFirstRun = true;
    /**
     * Created on the first onEnter and reused afterwards; every method except getState expects it
     * to be non-null.
     */
    public SplashMenu menu;
    private String[] mainItems;
    private String[] guestItems;
    private String[] accountItems;
    private String[] optionsItems;
    private String[] helpItems;
    private String[] yesNoItems;
    private String[] noYesItems;
    private String[] confirmItems;
    private String[] rankingItems;
    private String[] errorItems;
    private String[] retryItems;
    /**
     * Four rows in which labels and values alternate: label rows 0 and 2 pair with value rows 1
     * and 3 of betValues.
     */
    private String[] betLabels;
    /**
     * Same length as betLabels; stays all null until the ranking entry in state 10 fills it.
     */
    private String[] betValues;
    /**
     * Shared static state read by paint, tick and input. Values used here run from 0 to 20;
     * isMenuState lists those drawn by messageBox, and 20 is the logo.
     */
    public static byte menuState;
    /**
     * Milliseconds left on the logo screen. Only tick in state 20 changes it.
     */
    private long idleTimer = 2000L;
    /**
     * Loaded on the first paint in state 20, after SplashMenu assets are unloaded.
     */
    Image2 logo = null;
    /**
     * Main-menu selection stored when a submenu or the exit confirmation opens, and restored by
     * every return to state 0.
     */
    private int savedIndex;
    /**
     * Options selection stored in state 2 and restored on leaving states 3, 4 and 5.
     */
    private int optionsIndex;
    /**
     * Draws every state for which isMenuState is true; its mode, title and text are reset each
     * time one of those states opens.
     */
    private MenuPanel messageBox = new MenuPanel();
    /**
     * Scroller selection and top row captured when a page opens in state 13, so backing out of
     * state 14 rebuilds the list at the same place.
     */
    private int selectedRow;
    private int selectedCol;
    /**
     * Page titles. The body for row r is spellStrings[r * 2 + 1]; for example, row 3 shows
     * spellStrings[7].
     */
    private String[] pageText;
    /**
     * Built once per onEnter from three filled status strings and shown as the text of state 11.
     */
    private String versionText;
    private int selectedIndex;
    /**
     * Set by activating in state 8; until then showMainMenu only reshows the sound question.
     */
    private boolean exitRequested;
    /**
     * These three are static so they survive the context switch made from the ranking list;
     * onEnter consumes them once and clears resumePending.
     */
    private static boolean resumePending = false;
    private static byte pendingState;
    private static int pendingIndex;
    /**
     * Screen size captured just before each switch to another context; onEnter compares it with
     * the current size.
     */
    private int lastWidth = BettingContext.screenWidth;
    private int lastHeight = BettingContext.screenHeight;

    /**
     * The order matters: assets are loaded first, then labelCache is rebuilt before mainItems so
     * the labelCache entry is the same reference that activateSelection compares against. Only
     * after that is the starting state chosen.
     */
    public final void onEnter(int sourceState)
    {
        SoundController.loadSounds();
        SplashMenu.loadAssets();
        MenuPanel.init(BreedersCupBetting.getInstance2(), null);
        if (this.menu == null)
        {
            this.menu = new SplashMenu();
        }
        SplashMenu.clearText();
        // The fresh labelCache is placed in mainItems below and also used as the quit-prompt title
        // and the help suffix.
        MainCanvas.labelCache = MainCanvas.getLabel(MainCanvas.fullVersion, Messages.questStrings[30], Messages.questStrings[31]);
        // The main list has 6 entries, or 7 when menuBuyEnabled adds labelCache before the last
        // entry. The final entry is always generalStrings[9], which the back key in state 0
        // highlights.
        if (!MainCanvas.menuBuyEnabled)
        {
            String[] items = new String[6];
            items[0] = Messages.questStrings[23];
            items[1] = Messages.questStrings[2];
            items[2] = Messages.questStrings[24];
            items[3] = Messages.questStrings[17];
            items[4] = Messages.questStrings[5];
            items[5] = Messages.generalStrings[9];

            this.mainItems = items;
        }
        else
        {
            String[] items = new String[7];
            items[0] = Messages.questStrings[23];
            items[1] = Messages.questStrings[2];
            items[2] = Messages.questStrings[24];
            items[3] = Messages.questStrings[17];
            items[4] = Messages.questStrings[5];
            items[5] = MainCanvas.labelCache;
            items[6] = Messages.generalStrings[9];

            this.mainItems = items;
        }
        String[] accountList = new String[4];
        accountList[0] = Messages.questStrings[7];
        accountList[1] = Messages.questStrings[6];
        accountList[2] = Messages.questStrings[1];
        accountList[3] = Messages.generalStrings[11];

        this.accountItems = accountList;

        String[] guestList = new String[3];
        guestList[0] = Messages.questStrings[6];
        guestList[1] = Messages.questStrings[1];
        guestList[2] = Messages.generalStrings[11];

        this.guestItems = guestList;

        String[] optionsList = new String[4];
        optionsList[0] = Messages.questStrings[11];
        optionsList[1] = Messages.questStrings[4];
        optionsList[2] = Messages.questStrings[18];
        optionsList[3] = Messages.generalStrings[11];

        this.optionsItems = optionsList;

        String[] yesNoList = new String[2];
        yesNoList[0] = Messages.questStrings[12];
        yesNoList[1] = Messages.questStrings[13];

        this.yesNoItems = yesNoList;

        String[] noYesList = new String[2];
        noYesList[0] = Messages.questStrings[13];
        noYesList[1] = Messages.questStrings[12];

        this.noYesItems = noYesList;

        String[] rankingList = new String[3];
        rankingList[0] = Messages.questStrings[25];
        rankingList[1] = Messages.questStrings[26];
        rankingList[2] = Messages.generalStrings[11];

        this.rankingItems = rankingList;

        // Empty label rows leave space for the values that fill betValues[1] and [3].
        String[] labelList = new String[4];
        labelList[0] = Messages.questStrings[27];
        labelList[1] = "";
        labelList[2] = Messages.questStrings[28];
        labelList[3] = "";

        this.betLabels = labelList;

        this.betValues = new String[this.betLabels.length];

        String[] helpList = new String[4];
        helpList[0] = Messages.questStrings[8];
        helpList[1] = Messages.questStrings[9];
        helpList[2] = Messages.questStrings[10];
        helpList[3] = Messages.generalStrings[11];

        this.helpItems = helpList;

        String[] confirmList = new String[2];
        confirmList[0] = Messages.generalStrings[2];
        confirmList[1] = Messages.generalStrings[1];

        this.confirmItems = confirmList;

        String[] retryList = new String[2];
        retryList[0] = Messages.generalStrings[5];
        retryList[1] = Messages.generalStrings[4];

        this.retryItems = retryList;

        // Page titles are taken from the first 36 spell strings, and their bodies are read
        // directly from spellStrings in state 13.
        this.pageText = Messages.copyEverySecond(Messages.spellStrings, (byte)0, (byte)36);

        // The first two parts are filled with statusStrings[3] and the third with
        // statusStrings[12], then the three are concatenated in that order.
        String vp = Messages.statusStrings[3];

        this.versionText = Messages.fillPlaceholders(Messages.statusStrings[0], vp);
        this.versionText = (this.versionText + Messages.fillPlaceholders(Messages.statusStrings[7], vp));

        vp = Messages.statusStrings[12];

        this.versionText = (this.versionText + Messages.fillPlaceholders(Messages.statusStrings[9], vp));
        // First run: sound is enabled, the volume is set to 0 and the yes/no list opens as state
        // 8. The early return skips the theme music and the layout check.
        if (isFirstRun)
        {
            SoundPlayer.setEnabled(true);
            SoundController.setVolume(0);
            this.menu.items = this.yesNoItems;
            this.menu.prepareMenu();
            this.menu.showText(Messages.questStrings[11]);

            menuState = 8;
            isFirstRun = false;
            return;
        }
        // -1237284816 is the context that loadSavedGame and the continue entry switch to. If
        // ready2 is set when entering from it, a single OK entry is shown in state 17. ready2 is
        // cleared so the error appears once.
        if ((sourceState == -1237284816) && (betting.ready2))
        {
            String[] errorList = new String[1];
            errorList[0] = Messages.generalStrings[1];

            this.errorItems = errorList;

            menuState = 17;
            this.menu.items = this.errorItems;
            this.menu.showText("Error Loading Game");
            this.menu.prepareMenu();
            this.menu.selected = 0;
            betting.ready2 = false;
        }
        else if (resumePending)
        {
            resumePending = false;
            menuState = pendingState;
            switch (menuState)
            {
                case 10:
                    this.menu.items = this.rankingItems;
                    this.menu.showText(Messages.questStrings[24]);
                    this.menu.prepareMenu();
                    this.menu.selected = pendingIndex;
                    break;
                default:
                    showMainMenu();
                    break;
            }
        }
        else {
            showMainMenu();
        }

        // The theme starts only when sound is enabled; the first-run path has already returned
        // before reaching this point.
        if ((SoundPlayer.isEnabled()) && (!isFirstRun)) {
            SoundController.playSound(SoundController.themeSound, -1);
        }
        // Layout is redone only when both the screen width and height differ from the values
        // recorded before the last switch.
        if ((this.lastWidth != BettingContext.screenWidth) && (this.lastHeight != BettingContext.screenHeight)) {
            refreshViews();
        }
        isFirstRun = false;
    }

    /**
     * Gives other classes read access to the shared state.
     */
    public static byte getState()
    {
        return menuState;
    }

    /**
     * Releases the images loaded by onEnter; the next onEnter reloads them.
     */
    public final void onExit(int destinationState) {
        MenuPanel.releaseImages();
        SplashMenu.unloadAssets();
    }

    /**
     * Mapped actions: 1 and 6 move up and down, 2 and 5 move left and right, 8 activates, 29 and
     * 30 step back, and 31 is the buy request in states 19 and 20. The method always returns true.
     */
    public final boolean keyPressed(int key) {
        switch (betting.mapKeyToAction(key))
        {
        case 1:
            // In the sound menus (states 3 and 8) only the left and right keys change the choice,
            // so vertical keys are ignored.
            if ((menuState == 3) || (menuState == 8))
                break;
            moveSelection(0, -1);

            break;

        case 6:
            if ((menuState == 3) || (menuState == 8))
                break;
            moveSelection(0, 1);

            break;

        case 2:
            moveSelection(-1, 0);

            break;

        case 5:
            moveSelection(1, 0);

            break;

        case 8:
            activateSelection();

            break;

        case 29:
        case 30:
            switch (menuState)
            {

            // From the text box or the quit prompt: after buyPromptShown the logo appears next;
            // otherwise the state returns to 0. The main list is still in menu.items, so it is not
            // rebuilt.
            case 9:
            case 19:
                if (MainCanvas.buyPromptShown)
                    showLogo();
                else {
                    menuState = 0;
                    betting.invalidateAll();
                }
                break;
            // Back on the main menu opens the exit confirmation (state 18) with retryItems,
            // remembering the current selection in savedIndex.
            case 0:
                this.savedIndex = this.menu.selected;
                this.menu.selected = this.menu.items.length - 1;
                this.menu.beginSlide();
                this.menu.showText(Messages.generalStrings[30]);
                this.menu.items = this.retryItems;
                this.menu.prepareMenu();
                menuState = 18;
                break;

            // Backing out of a settings choice does not save it; only activation in state 4 calls
            // saveSettings.
            case 3:
            case 4:
            case 5:
                this.menu.items = this.optionsItems;
                this.menu.prepareMenu();
                menuState = 2;
                this.menu.queueText(Messages.questStrings[2]);
                this.menu.selected = this.optionsIndex;
                betting.invalidateAll();
                break;

            case 1:
            case 2:
            case 10:
            case 15:
                showMainMenu();
                this.menu.queueText("");
                this.menu.selected = this.savedIndex;
                betting.invalidateAll();
                break;

            // Rebuilds the page list at the row and top captured when the page opened.
            case 14:
                menuState = 13;
                this.messageBox.setMode((byte)1, 4);
                this.messageBox.setMenuItems(this.pageText, false, false, this.selectedRow, this.selectedCol);
                this.messageBox.setTitle(Messages.questStrings[9]);
                betting.invalidateAll();
                break;
            // Backing out of the logo exits at once, without waiting for idleTimer.
            case 20:
                betting.exitGame();
                break;
                case 18:
                    showMainMenu();
                    this.menu.queueText("");
                    this.menu.selected = this.savedIndex;
                    betting.invalidateAll();
                    break;
                case 6:
                case 7:
                    showSaveMenu();
                    this.menu.queueText(Messages.questStrings[23]);
                    this.menu.selected = this.selectedIndex;
                    betting.invalidateAll();
                    break;
                // The ranking list is still in menu.items behind the message box, so only the
                // state changes.
                case 16:
                    menuState = 10;
                    betting.invalidateAll();
                    break;
                // helpItems is still loaded, so returning to help needs only the state change.
                case 11:
                case 12:
                case 13:
                    menuState = 1;
                    betting.invalidateAll();
                    break;
                }

            break;

            // Exits with platformUrl set to buyUrl. In state 19 this requires menuBuyEnabled; in
            // state 20 it requires exitBuyEnabled and a game that is not fullVersion.
            case 31:
                switch (menuState)
                {
                case 19:
                case 20:
                    if (((MainCanvas.menuBuyEnabled) && (menuState == 19)) ||
                        ((MainCanvas.exitBuyEnabled) && (menuState == 20) && (!MainCanvas.fullVersion))) {
                        GameMidlet.platformUrl = MainCanvas.buyUrl;
                        SoundController.startMusic();
                        betting.exitGame();
                    }
                }

            break;
        }

        return true;
    }

    /**
     * The single path back to state 0. It also blocks leaving state 8 until exitRequested is set.
     */
    private void showMainMenu() {
        if ((menuState == 8) && (!this.exitRequested)) {
            this.menu.showText(Messages.questStrings[11]);
            return;
        }
        this.menu.items = this.mainItems;
        this.menu.prepareMenu();
        menuState = 0;

        // Once buyPromptShown is set, every return to the main menu jumps straight on to the quit
        // prompt, and menuState ends at 19, not 0.
        if (MainCanvas.buyPromptShown)
            showQuitPrompt();
    }

    /**
     * Text choice: without fullVersion it is questStrings[34]. With fullVersion it is [35] before
     * buyPromptShown, and afterwards [36] or [33] depending on menuBuyEnabled. The title is always
     * labelCache.
     */
    private void showQuitPrompt()
    {
        menuState = 19;
        this.messageBox.setMode((byte)0, 1);

        String label = MainCanvas.labelCache;
        String text;

        if (MainCanvas.fullVersion) {
            if (MainCanvas.buyPromptShown) {
                if (MainCanvas.menuBuyEnabled)
                    text = Messages.questStrings[36];
                else
                    text = Messages.questStrings[33];
            }
            else {
                text = Messages.questStrings[35];
            }
        }
        else {
            text = Messages.questStrings[34];
        }
        // The chosen text is also printed to standard output.
        System.out.println(text);

        this.messageBox.setTitle(label);
        this.messageBox.setText(text);
        betting.invalidateAll();
    }

    /**
     * guestItems (3 entries, without questStrings[7]) is used when betting is disabled or the game
     * is fullVersion; otherwise accountItems with 4 entries. The state is always 15.
     */
    private void showSaveMenu() {
        if ((!betting.getEnabled()) || (MainCanvas.fullVersion))
            this.menu.items = this.guestItems;
        else
            this.menu.items = this.accountItems;

        this.menu.prepareMenu();
        menuState = 15;
    }

    /**
     * In message-box states the step goes to the box scroller. Otherwise dx + dy becomes repeated
     * single steps; for example, (-1, 0) gives offset -1 and one selectPrev. The method always
     * returns true.
     */
    private boolean moveSelection(int dx, int dy) {
        int offset = dx + dy;
        if (isMenuState(menuState)) {
            this.messageBox.scrollBy(dx, dy);
        } else {
            if (offset < 0) {
                while (offset < 0) {
                    this.menu.selectPrev();
                    offset++;
                }
            }
            else {
                for (int i = 0; i < offset; i++) {
                    this.menu.selectNext();
                }
            }

            // Runs after every list move, including moves that leave the selection in place.
            SplashMenu.resetGame();

            // In the sound menus the highlighted entry is previewed right away
            if ((menuState == 3) || (menuState == 8))
            {
                // States 3 and 8 both show yesNoItems, so only questStrings[12] (volume 0, silent)
                // or [13] (volume 3 with the theme) can match here. The other two branches are not
                // reached from these lists.
                String item = this.menu.items[this.menu.selected];

                SoundController.startMusic();
                if (item == Messages.questStrings[12]) {
                    SoundController.setVolume(0);
                }
                else if (item == Messages.questStrings[14]) {
                    SoundController.setVolume(1);
                    SoundController.playSound(SoundController.themeSound, -1);
                }
                else if (item == Messages.questStrings[15]) {
                    SoundController.setVolume(2);
                    SoundController.playSound(SoundController.themeSound, -1);
                }
                else if ((item == Messages.questStrings[16]) || (item == Messages.questStrings[13])) {
                    SoundController.setVolume(3);
                    SoundController.playSound(SoundController.themeSound, -1);
                }
            }
        }

        return true;
    }

    /**
     * Static because it only sets shared state and music; paintScreen loads the logo and tick runs
     * the countdown.
     */
    private static void showLogo() {
        menuState = 20;
        SoundController.startMusic();
    }

    /**
     * Reads the highlighted item first, then dispatches on menuState. Most branches pick an action
     * by comparing that item with Messages entries by reference.
     */
    private void activateSelection() {
        String item = this.menu.items[this.menu.selected];

        // The coin sound plays only when feature63 is on and feature61 is off.
        if ((!GameConfig.feature61Enabled) && (GameConfig.feature63Enabled))
            SoundController.playSound(SoundController.coinSound, 1);

        switch (menuState)
        {
        case 0:
            this.savedIndex = this.menu.selected;
            // Each branch except the text boxes starts a slide before swapping the list.
            if (item == Messages.questStrings[23]) {
                this.menu.beginSlide();
                showSaveMenu();
            }
            else if (item == Messages.questStrings[17]) {
                this.menu.beginSlide();
                this.menu.items = this.helpItems;
                this.menu.prepareMenu();
                menuState = 1;
            }
            else if (item == Messages.questStrings[2]) {
                this.menu.beginSlide();
                this.menu.items = this.optionsItems;
                this.menu.prepareMenu();
                menuState = 2;
            }
            else if (item == Messages.questStrings[5]) {
                menuState = 9;
                this.messageBox.setMode((byte)0, 1);
                String tag = MainCanvas.fullVersion ? " " + Messages.questStrings[32] : "";
                String text = Messages.fillPlaceholders(Messages.questStrings[20], betting.getProperty("Version") + tag);
                this.messageBox.setText(text);
                this.messageBox.setTitle(Messages.questStrings[5]);
                betting.invalidateAll();
            }
            else if (item == MainCanvas.labelCache) {
                showQuitPrompt();
            }
            else if (item == Messages.questStrings[24]) {
                SaveManager.load();
                this.menu.beginSlide();
                this.menu.items = this.rankingItems;
                this.menu.prepareMenu();
                menuState = 10;
            }
            else if (item == Messages.generalStrings[9]) {
                this.menu.beginSlide();
                this.menu.showText(Messages.generalStrings[30]);
                this.menu.items = this.retryItems;
                this.menu.prepareMenu();
                menuState = 18;
            }
            break;
        case 1:
            if (item == Messages.questStrings[9]) {
                menuState = 13;
                this.messageBox.setMode((byte)1, 4);
                this.messageBox.setMenuItems(this.pageText, false, false, 0, 0);
                this.messageBox.setTitle(Messages.questStrings[9]);
                betting.invalidateAll();
            }
            else if (item == Messages.questStrings[8]) {
                menuState = 12;
                this.messageBox.setMode((byte)0, 4);
                String text = Messages.statusStrings[15];

                text = text + Messages.statusStrings[19];
                text = text + Messages.statusStrings[18];
                text = text + Messages.statusStrings[16];
                text = text + Messages.statusStrings[17];

                if (MainCanvas.menuBuyEnabled) {
                    String labelCache = MainCanvas.labelCache;

                    labelCache = labelCache + (MainCanvas.fullVersion ? Messages.statusStrings[22] : Messages.statusStrings[21]);
                    text = text + Messages.fillPlaceholders(Messages.statusStrings[20], labelCache);
                }
                else {
                    text = text + Messages.fillPlaceholders(Messages.statusStrings[20], "");
                }

                this.messageBox.setText(text);
                this.messageBox.setTitle(Messages.questStrings[8]);
                betting.invalidateAll();
            }
            else if (item == Messages.questStrings[10]) {
                menuState = 11;
                this.messageBox.setMode((byte)0, 4);
                this.messageBox.setText(this.versionText);
                this.messageBox.setTitle(Messages.questStrings[10]);
                betting.invalidateAll();
            }
            else if (item == Messages.generalStrings[11]) {
                showMainMenu();
                this.menu.queueText("");
                this.menu.selected = this.savedIndex;
                betting.invalidateAll();
            }

            break;
        // Activation in the page list saves the scroller position for the way back and opens the
        // page body, whose title is pageText[row].
        case 13:
            menuState = 14;
            this.selectedRow = this.messageBox.scroller.selectedIndex;
            this.selectedCol = this.messageBox.scroller.topIndex;
            this.messageBox.setMode((byte)0, 4);
            this.messageBox.setTitle(this.pageText[this.selectedRow]);
            this.messageBox.setText(Messages.spellStrings[(this.selectedRow * 2 + 1)]);
            betting.invalidateAll();
            break;
        case 2:
            this.optionsIndex = this.menu.selected;
            // Preselection matches the current value: a nonzero volume highlights entry 1, which
            // is questStrings[13].
            if (item == Messages.questStrings[11]) {
                this.menu.beginSlide();
                this.menu.items = this.yesNoItems;
                this.menu.prepareMenu();
                menuState = 3;
                this.menu.setSelection(SoundController.volume != 0 ? 1 : 0);
            }
            else if (item == Messages.questStrings[4]) {
                this.menu.beginSlide();
                this.menu.items = this.noYesItems;
                this.menu.prepareMenu();
                menuState = 4;
                this.menu.setSelection(GameProgress.autoSave ? 0 : 1);
            }
            else if (item == Messages.questStrings[18]) {
                this.menu.beginSlide();
                this.menu.items = this.confirmItems;
                this.menu.prepareMenu();
                menuState = 5;
            }
            else if (item == Messages.generalStrings[11]) {
                showMainMenu();
                this.menu.queueText("");
                this.menu.selected = this.savedIndex;
                betting.invalidateAll();
            }
            break;
        case 15:
            this.selectedIndex = this.menu.selected;
            // This entry switches straight to context -1237284816 with skipIntro set, without
            // calling startGame.
            if (item == Messages.questStrings[7]) {
                LoadingContext.skipIntro = true;
                SoundController.startMusic();
                this.lastWidth = BettingContext.screenWidth;
                this.lastHeight = BettingContext.screenHeight;
                GameContext.switchTo(-1237284816);
            }
            else if (item == Messages.questStrings[1]) {
                // With betting enabled and no fullVersion, a confirmation (state 7) comes first;
                // otherwise a new game starts at once.
                if ((betting.getEnabled()) && (!MainCanvas.fullVersion)) {
                    this.menu.beginSlide();
                    this.menu.showText(Messages.questStrings[19]);
                    this.menu.items = this.confirmItems;
                    this.menu.prepareMenu();
                    menuState = 7;
                }
                else {
                    startNewGame();
                }
            }
            else if (item == Messages.questStrings[6]) {
                if ((betting.getEnabled()) && (!MainCanvas.fullVersion)) {
                    this.menu.beginSlide();
                    this.menu.showText(Messages.questStrings[19]);
                    this.menu.items = this.confirmItems;
                    this.menu.prepareMenu();
                    menuState = 6;
                }
                else {
                    loadSavedGame();
                }
            }
            else if (item == Messages.generalStrings[11]) {
                showMainMenu();
                this.menu.queueText("");
                this.menu.selected = this.savedIndex;
                betting.invalidateAll();
            }
            break;
        // The volume was already applied by moveSelection while the choice was highlighted, so
        // activation only returns to options.
        case 3:
            this.menu.items = this.optionsItems;
            this.menu.prepareMenu();
            menuState = 2;
            this.menu.queueText(Messages.questStrings[2]);
            this.menu.selected = this.optionsIndex;
            betting.invalidateAll();
            break;
        // The choice is saved through saveSettings before options reappear.
        case 4:
            if (item == Messages.questStrings[13])
                GameProgress.autoSave = true;
            else {
                GameProgress.autoSave = false;
            }
            this.state.saveSettings();
            this.menu.items = this.optionsItems;
            this.menu.prepareMenu();
            menuState = 2;
            this.menu.queueText(Messages.questStrings[2]);
            this.menu.selected = this.optionsIndex;
            break;
        // Reset and save run only for generalStrings[1], the second entry of confirmItems; the
        // other entry just returns.
        case 5:
            if (item == Messages.generalStrings[1]) {
                SaveManager.reset();
                SaveManager.save();
            }
            this.menu.items = this.optionsItems;
            this.menu.prepareMenu();
            menuState = 2;
            this.menu.queueText(Messages.questStrings[2]);
            this.menu.selected = this.optionsIndex;
            betting.invalidateAll();
            break;
        case 6:
            // The confirmed path ensures record 1 exists and disables betting before loading. From
            // then on getEnabled is false, so the save menu shows guestItems and later loads skip
            // this prompt.
            if (item == Messages.generalStrings[1]) {
                this.menu.hideText();
                BreedersCupBetting.getInstance2().recordStore.ensureRecord(1);
                BreedersCupBetting.getInstance2().setEnabled(false);

                loadSavedGame();
            }
            else if (item == Messages.generalStrings[2]) {
                showSaveMenu();
                this.menu.queueText(Messages.questStrings[23]);
                this.menu.selected = this.selectedIndex;
                betting.invalidateAll();
            }

            break;
        case 7:
            if (item == Messages.generalStrings[1]) {
                this.menu.hideText();
                BreedersCupBetting.getInstance2().recordStore.ensureRecord(1);
                BreedersCupBetting.getInstance2().setEnabled(false);
                startNewGame();
            }
            else if (item == Messages.generalStrings[2]) {
                showSaveMenu();
                this.menu.queueText(Messages.questStrings[23]);
                this.menu.selected = this.selectedIndex;
                betting.invalidateAll();
            }

            break;
        // Setting exitRequested first lets showMainMenu leave state 8.
        case 8:
            this.exitRequested = true;
            this.menu.hideText();
            showMainMenu();
            break;
        case 10:
            if (item == Messages.questStrings[25]) {
                menuState = 16;
                this.messageBox.setMode((byte)2, 4);
                this.messageBox.setTitle(Messages.questStrings[25]);

                this.betValues[0] = "";

                // appendMoneyAmount writes into the shared textBuffer, so it is cleared before
                // each amount and copied with toString before the buffer is reused.
                BreedersCupUtils.textBuffer.clear();
                BreedersCupUtils.appendMoneyAmount(SaveManager.getBestScore(), false, true, 0);
                this.betValues[1] = BreedersCupUtils.textBuffer.toString();

                this.betValues[2] = "";

                BreedersCupUtils.textBuffer.clear();
                BreedersCupUtils.appendMoneyAmount(SaveManager.getBestLevel(), false, true, 0);
                this.betValues[3] = BreedersCupUtils.textBuffer.toString();

                this.messageBox.setLabelsAndValues(this.betLabels, this.betValues);

                betting.invalidateAll();
            } else if (item == Messages.questStrings[26]) {
                // Stores state 10 and the selection so the next onEnter restores the ranking list,
                // then switches to context -1935915471 after pushing saved data into game state.
                resumePending = true;
                pendingIndex = this.menu.selected;
                pendingState = 10;
                SaveManager.pushToGameState();
                LoftScreen.computeLineOffsets();
                this.lastWidth = BettingContext.screenWidth;
                this.lastHeight = BettingContext.screenHeight;
                GameContext.switchTo(-1935915471);
            } else if (item == Messages.generalStrings[11]) {
                showMainMenu();
                this.menu.queueText("");
                this.menu.selected = this.savedIndex;
                betting.invalidateAll();
            }

            break;
        // Clears the error text before showing the main menu.
        case 17:
            SplashMenu.clearText();
            showMainMenu();
            break;
        case 18:
            // retryItems is [generalStrings[5], generalStrings[4]]. Choosing [4] with fullVersion
            // sets buyPromptShown and opens the quit prompt (state 19); otherwise it shows the
            // logo. The other entry returns to state 0.
            if (item == Messages.generalStrings[4]) {
                SoundController.startMusic();
                if (MainCanvas.fullVersion) {
                    MainCanvas.buyPromptShown = true;

                    showQuitPrompt(); } else {
                    showLogo(); }
            } else {
                showMainMenu();
                this.menu.queueText("");
                this.menu.selected = this.savedIndex;
                betting.invalidateAll();
            }

            break;
        default:
            break;
        }
    }

    /**
     * Like startNewGame, it records the screen size for the onEnter check on return. The startGame
     * flag and target context differ: false with -1237284816 here, true with -1935915471 there.
     */
    private void loadSavedGame() {
        this.state.startGame(false);

        betting.invalidateAll();
        SoundController.startMusic();
        this.lastWidth = BettingContext.screenWidth;
        this.lastHeight = BettingContext.screenHeight;
        GameContext.switchTo(-1237284816);
    }

    private void startNewGame() {
        this.state.startGame(true);

        betting.invalidateAll();
        SoundController.startMusic();
        this.lastWidth = BettingContext.screenWidth;
        this.lastHeight = BettingContext.screenHeight;
        GameContext.switchTo(-1935915471);
    }

    /**
     * The logo is centered. For example, on a 240-pixel-wide screen with a 100-pixel logo, x =
     * (240 - 100) / 2 = 70.
     */
    public final boolean paintScreen(Graphics2 graph) {
        if (menuState == 20) {
            graph.setColor(0);
            graph.fillRect(0, 0, BettingContext.screenWidth, BettingContext.screenHeight);
            if (this.logo == null) {
                SplashMenu.unloadAssets();
                this.logo = Image2.load("/c2mlogo.png");
            }
            this.logo.draw(graph, (BettingContext.screenWidth - this.logo.width) / 2, (BettingContext.screenHeight - this.logo.height) / 2);
            // Two labels are drawn 3 pixels in from the bottom-left and bottom-right corners, only
            // while exitBuyEnabled is set and buyPromptShown is not.
            if ((MainCanvas.exitBuyEnabled) && (!MainCanvas.buyPromptShown)) {
                BetSlider.setLabelFlags(true, true);
                TextRenderer.drawText(graph, BreedersCupUtils.fontDefaultWhite, Messages.generalStrings[9], 3, BettingContext.screenHeight - 3, 36);
                TextRenderer.drawText(graph, BreedersCupUtils.fontDefaultWhite, MainCanvas.labelCache, BettingContext.screenWidth - 3, BettingContext.screenHeight - 3, 40);
            } else {
                BetSlider.setLabelFlags(false, false);
            }
        }
        else if (isMenuState(menuState)) {
            this.messageBox.paint(graph);
        }
        else {
            SplashMenu.paintBackground(graph);
            this.menu.paint(graph);
        }

        // The tag blinks: it is drawn during the first 500 ms of every second. tick
        // invalidates every tick in this case so the blink repaints.
        if ((MainCanvas.fullVersion) && (menuState == 0) &&
            (System.currentTimeMillis() % 1000L < 500L)) {
            TextRenderer.drawText(graph, BreedersCupUtils.fontDefaultWhite, Messages.questStrings[32], 0, 1, 20);
        }

        return true;
    }

    // States shown in the message box instead of the scrolling menu
    private static boolean isMenuState(byte state)
    {
        // All other states draw SplashMenu, except 20, which paintScreen checks first.
        return (state == 9) || (state == 12) || (state == 11) || (state == 13) || (state == 14) || (state == 16) || (state == 19);
    }

    /**
     * The menu animation advances only while the list is showing. The method always returns true.
     */
    public final boolean tick(int delta)
    {
        if (menuState == 20) {
            betting.invalidateAll();
            // idleTimer starts at 2000 ms and drops by each update's delta. Once it is below zero,
            // exitGame is called on every update while the logo is up.
            this.idleTimer -= delta;
            if (this.idleTimer < 0L)
                betting.exitGame();
        }
        else
        {
            if (!isMenuState(menuState)) {
                this.menu.tick(delta);
            }
            // This keeps repainting each frame so the blinking tag in paintScreen shows and hides.
            if ((MainCanvas.fullVersion) && (menuState == 0)) {
                betting.invalidateAll();
            }
        }

        return true;
    }

    /**
     * Defers to BettingContext.
     */
    public final boolean resume() {
        return super.resume();
    }

    /**
     * Marks the box dirty and invalidates everything so the whole screen repaints after the pause.
     */
    public final boolean pause() {
        this.messageBox.markDirty();
        betting.invalidateAll();
        return super.pause();
    }

    /**
     * Called from onEnter after a size change, so both the list and the message box recompute
     * their layout.
     */
    private void refreshViews() {
        this.menu.layout();
        this.messageBox.onResize();
    }
}
