/*
 * Runs the wagering screen of a race: a main menu, bet-type choosers, horse selection on the
 * shared stats list, amount entry with key-hold auto-repeat, and an optional ticker mode. The byte
 * field state picks the mode, and keyReleased, moveSelection, scrollStep, tick and paintScreen
 * each branch on it. scrollStep and advanceMarks move between modes: finalizeBet leads into amount
 * entry and finishBet returns to the menu. Selections build up in choiceCounts and choiceTotals,
 * which the payout calculator, the bet ticket and the race recorder all read. onEnter must run
 * before any input, because clearDirty loads the sprites and menu tables the other methods use.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.HandDescriptor;
import com.ralvidor.bc.payout.PayoutCalculator;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.util.TextBuffer;

public final class MenuScreen2 extends BetContext
{
    /**
     * Current race card, taken from gameState in onEnter. It supplies the horse codes for payouts,
     * the recorder that stores placed bets and the finished flag set on quit.
     */
    Race raceData;
    /**
     * Set false when a bet starts and set true by finalizeBet outside ticker mode. While false,
     * back in a selection or amount state abandons the bet through finishBet; while true, back
     * steps back one position.
     */
    private boolean needsConfirm = false;
    // screen mode: 0 menu, 1 straight bet type, 2 toteboard, 3 race card, 4 exotic bet type,
    // 5-8 horse selection, 11 amount entry, 12 ticker, 13 quit confirmation
    private byte state;
    /**
     * State that back returns to from amount entry; each move into a selection state, and
     * finalizeBet, stores the state being left.
     */
    private byte previousState;
    /**
     * In state 7, the position that is the wheel key. It starts at wheelCount - 1, scrollStep
     * cycles it while wheelPos is -1, and advanceMarks fills it without giving it a prompt of its
     * own.
     */
    private byte wheelEnd;
    /**
     * Bet ticket rectangle, set by computeLayout and passed to drawBetTicket in amount entry.
     */
    private int summaryX;
    private int summaryY;
    private int summaryWidth;
    private int summaryHeight;
    /**
     * Decimal text of betAmount and of betAmount * unitCost. updateAmountDisplay rewrites both,
     * scrollStep parses them on submit, and the delete command trims wagerText.
     */
    private String wagerText = "";
    private String totalText = "";
    /**
     * Range of possible payouts for the current amount; both hold the same value for the single
     * straight kinds.
     */
    private long highPayout;
    private long lowPayout;
    /**
     * Rows built by the recorder for the current selection: row 0 feeds the high payout and row 1
     * the low one.
     */
    private int[][] payoutTable;
    /**
     * Exotic style chosen in state 4, clamped to 0..2. Style 0 leads to state 5 with wheelMode 0,
     * style 1 to state 6 with wheelMode 2, and style 2 to state 7 with wheelMode 1.
     */
    private byte pickIndex;
    /**
     * Number of ordered positions in an exotic bet: 2, 3 or 4 for menu entries 1, 2 and 3.
     * wheelCount - 2 selects the row of pickIds.
     */
    private byte wheelCount;
    /**
     * Sprite sequence ids for the state 4 animation, indexed [wheelCount - 2][pickIndex]; for
     * example wheelCount 3 with pickIndex 2 gives 10.
     */
    private int[][] pickIds;
    /**
     * Straight bet choice in state 1, kept within 0..3, where 3 is the box bet.
     */
    private byte betIndex;
    /**
     * Sprite sequences for straight choices 0..2; betCursor cycles through them while the box
     * option is highlighted.
     */
    private int[] betTypes;
    private byte betCursor;
    /**
     * Bet kind passed to the payout, cost and recorder calls. It is 0..2 from the state 1 choices
     * (the box uses 2) and 3..5 for exotic bets with wheelCount 2..4.
     */
    private int betKind;
    private int wheelMode;
    /**
     * For each position (rows 0..3, up to 14 entries each), the horse indices chosen; choiceTotals
     * holds how many entries of each row are in use. Both are zeroed when a new bet starts.
     */
    private int[][] choiceCounts = new int[4 ][14 ];
    private int[] choiceTotals = new int[4 ];
    /**
     * Cost of one unit of the wager: 3 for a box bet, otherwise the value from
     * HandDescriptor.costOf. Totals are betAmount * unitCost.
     */
    private int unitCost = 0;
    /**
     * Position being filled in a selection state; in state 7, -1 means the wheel key is being
     * chosen.
     */
    private byte wheelPos;
    private Sprite pickWheel;
    /**
     * Sprite sequence and label for each menu entry id 0..5. Entry 6 has no slot here and is
     * handled separately in refreshMenuSelection.
     */
    private int[] menuIds;
    private String[] menuLabels;
    /**
     * Index into menuOrder, not an entry id; menuOrder[menuPos] gives the entry.
     */
    private int menuPos = -1;
    /**
     * Sprite sequence shown for entry 6 and set when leaving the screen.
     */
    private int cancelSeq = 6;
    /**
     * Display order of the menu entry ids; moving past either end wraps around.
     */
    private int[] menuOrder;
    private int betAmount;
    
    /**
     * Set by keyPressed in amount entry. It is cleared on release, pause, resume or when a limit
     * is reached; while it is set, tick repeats the change.
     */
    boolean incHeld;
    boolean decHeld;
    
    /**
     * Milliseconds the current increment or decrement has been held; tick uses it to choose the
     * repeat step.
     */
    private int holdTime;
    /**
     * Payout text shown on the amount panel, either one figure or "low-high".
     */
    private TextBuffer summaryBuffer;
    /**
     * Text appended to the selection prompts, filled in onEnter.
     */
    String currencySuffix;
    
    /**
     * How many commands of cheatSequence have been matched so far.
     */
    private int cheatPos = 0;
    /**
     * Set when the sequence completes and used up the next time the toteboard opens.
     */
    private boolean cheatActivated = false;
    // key sequence on the main menu that makes the toteboard show the finish order
    private final int[] cheatSequence = { 1, 1, 6, 6, 2, 5, 2, 5 };
    /**
     * Sequence the pick wheel restarts with each time its animation finishes.
     */
    private int wheelTarget;
    /**
     * Footer values captured when a bet starts. finishBet puts them back, and so does leaving
     * states 1 and 4, when the footer top has changed in the meantime.
     */
    private int savedA = 0;
    private int savedT = 0;
    /**
     * Set only for straight choice 3. It makes one submit record win, place and show bets at a
     * unit cost of 3.
     */
    private boolean boxBet;
    /**
     * Number of rank marks passed to setRanked: 1, 2 or 3 for the straight choices, wheelCount for
     * exotic ones.
     */
    private int stepCount = 0;
    /**
     * Horse index that ticker mode requires in state 8; set by setPendingOutcome.
     */
    private int pendingOutcome;

    /**
     * clearDirty runs only when nothing is loaded (dirty false). It must come before
     * refreshMenuSelection, which needs resultData and menuOrder.
     */
    public void onEnter(int prevIndex)
    {
        // Load failures are printed and skipped, so the rest of onEnter still runs.
        try
        {
            if (!dirty)
            {
                clearDirty();
            }
            setPromptVisible(true);
            Layout.promptSprite.setFrame(0);
            // 32-character buffer for the payout range text. onExit drops it, so each entry
            // creates a new one.
            summaryBuffer = new TextBuffer(32);
        }
        catch (Exception e)
        {
            System.out.println("Slic load exception" + e);
        }

        // Runs after the loading above; it may fill the side images that paintOverlay draws.
        loadBackground();

        // Ticker mode skips the menu and starts in state 12.
        if (BetSlider.isTickerActive())
        {
            state = 12;
        }
        else
        {
            state = 0;
        }

        raceData = BetContext.gameState.currentCard;

        if (BetSlider.isTickerActive())
        {
            BetSlider.setLeftLabel(Messages.generalStrings[24]);
        }
        else
        {
            BetSlider.setLeftLabel(Messages.generalStrings[11]);
        }
        savedA = Layout.footerTextTop;
        savedT = Layout.footerRows;
        currencySuffix = Messages.fillPlaceholders(Messages.loftStrings[16], Messages.statusStrings[10]);
        // Puts menuPos on entry 0; with the order set in clearDirty that is index 0.
        for (int i = 0; i < menuOrder.length; i++)
        {
            if (menuOrder[i] == 0)
            {
                menuPos = i;
                break;
            }
        }

        refreshMenuSelection();

        // computeLayout reads the footer and line metrics, so it runs after the labels and saved
        // footer values are in place.
        computeLayout();
    }

    /**
     * Builds two side panels when the screen leaves a margin (centerX > 0). Panel A tiles
     * bg_bet_extend.png across its width. Panel B shows the main menu screen's sprite drawn at
     * half the screen width: that screen's sprite is loaded through its clearDirty, drawn, and
     * then released through its onExit.
     */
    private static void loadBackground()
    {
        if (BetSlider.centerX > 0)
        {
            ((MenuScreen)BetContext.gameState.getContext(2107385376)).clearDirty();
            
            BetSlider.spareImageA = new Image2(BetSlider.centerX, Layout.screenHeight);
            BetSlider.spareImageB = new Image2(BetSlider.centerX, Layout.screenHeight);

            Graphics2 spareGObjA = BetSlider.spareImageA.getPainter();
            Image2 variedBackground;
            Image2 activeBackground = variedBackground = Image2.load("/bg_bet_extend.png");
            int segWidth = variedBackground.width;
            // Tiles step by the image width; for example centerX 40 with a 16-pixel tile draws at
            // x 0, 16 and 32, and the last tile runs past the edge.
            for (int x = 0; x < BetSlider.centerX; x += segWidth)
            {
                activeBackground.draw(spareGObjA, x, 0);
            }

            Graphics2 spareGObjB = BetSlider.spareImageB.getPainter();
            ((MenuScreen)BetContext.gameState.getContext(2107385376)).resultData.draw(spareGObjB, Layout.screenWidth >> 1, 0);
            ((MenuScreen)BetContext.gameState.getContext(2107385376)).onExit(2107385376);
        }
    }

    /**
     * Releases the sprites and the pack and clears dirty, so the next onEnter reloads everything
     * through clearDirty.
     */
    public void onExit(int reason)
    {
        // Releases the two sprites that createWheels loaded, so clearDirty must have run before
        // onExit is called.
        resultData.release();
        summaryBuffer=null;
        pickWheel.release();
        GameProgress.mainPack.evictUnused();
        dirty = false;
    }

    /**
     * Loads the two sprites synchronously: each loadStep call does part of the work, and the empty
     * loops spin until it reports done, so this call blocks.
     */
    private void createWheels()
    {
        resultData = new Sprite(GameProgress.mainPack, 17);
        cancelSeq = 6;
        resultData.setSequence(cancelSeq);
        while (!resultData.loadStep())
        {
        }

        pickWheel = new Sprite(GameProgress.mainPack, 0);
        while (!pickWheel.loadStep())
        {
        }
    }

    /**
     * Does its work once per load: it fills the menu tables, the bet sequences and the base X,
     * then sets dirty so later calls do nothing until onExit clears it.
     */
    public void clearDirty()
    {
        if (!dirty)
        {
            createWheels();
            // Entry ids in display order: 0 straight bets, 1..3 exotic bets, 6 race card, 5 exit,
            // 4 toteboard, as scrollStep dispatches them.
            menuOrder = new int[]
            {
                0, 1, 2, 3, 6, 5, 4
            };
            menuIds = new int[6];
            menuLabels = new String[6];
            menuIds[4] = 0;
            menuLabels[4] = Messages.labelStrings[1];
            menuIds[0] = 1;
            menuLabels[0] = Messages.loftStrings[3];
            menuIds[1] = 2;
            menuLabels[1] = Messages.loftStrings[2];
            menuIds[2] = 3;
            menuLabels[2] = Messages.loftStrings[1];
            menuIds[3] = 4;
            menuLabels[3] = Messages.loftStrings[0];
            menuIds[5] = 5;
            menuLabels[5] = Messages.labelStrings[3];

            menuPos = 0;
            betTypes=new int[]
            {
                0,
                1,
                2
            };

            pickIds = new int[][]
            {
                {
                    3,
                    6,
                    9
                },
                {
                    4,
                    7,
                    10
                },
                {
                    5,
                    8,
                    11
                }
            };


            // Centers a 160-pixel area in the panel. The shift binds after the subtraction, so
            // panelWidth 200 gives contentX + 20.
            Layout.baseX = Layout.contentX + (Layout.panelWidth - 160 >> 1);

            dirty = true;
        }
    }

    /**
     * Returns to the menu from any mode. It closes the side panel, restores the footer saved at
     * bet start, stops the ticker if it is active, resets the labels and stats flags, and sets
     * state 0. The prompt calls here use the inherited no-argument showPrompt, not the per-state
     * one.
     */
    private void finishBet()
    {
        if (leftOpen)
        {
            setLeftOpen(false, true);
        }
        if (savedA != Layout.footerTextTop)
        {
            Layout.footerTextTop = savedA;
            Layout.footerRows = savedT;
        }
        if (state == 3)
        {
            showPrompt();
        }
        if (state == 12)
        {
            if (11==BetSlider.ticker.state)
            {
                showPrompt();
            }
            BetSlider.stopTicker();
        }        
        BetSlider.setLabelFlags(true, false);
        BetSlider.setLeftLabel(Messages.generalStrings[11]);
        BetSlider.setRightLabel("");
        refreshMenuSelection();
        skipRequested = false;
        BetContext.gameState.stats.clearFlags();
        state = 0;
    }

    /**
     * Only starts holds: tick makes the actual change and keyReleased ends the hold. While
     * BetContext.isEnabled() is true it returns false and leaves the key unhandled; otherwise it
     * returns true.
     */
    public boolean keyPressed(int key)
    {
        if (BetContext.isEnabled())
        {
            return false;
        }
        int key2 = BetSlider.translateKey(key);
        if (state == 11)
        {

            // No hold starts when the current wager already costs more than the balance.
            if (BetContext.gameState.points < betAmount * unitCost)
            {
                return true;
            }
            switch (key2)
            {
                // Commands 1 and 5 start an increase and 2 and 6 start a decrease, matching the
                // release cases that stop them.
                case 1:
                case 5:
                    incHeld = true;
                    holdTime = 0;
                    BetSlider.requestRedraw();
                    break;
                case 2:
                case 6:
                    decHeld = true;
                    holdTime = 0;
                    BetSlider.requestRedraw();
                    break;
            }
        }

        return true;
    }

    /**
     * Main input handler, acting on key release. Commands 1, 2, 5 and 6 move by (0,-1), (-1,0),
     * (1,0) and (0,1); 8 selects through scrollStep; 29 and 30 go back; 31 confirms marks through
     * advanceMarks; 666 deletes a wager digit. After the switch, the cheat sequence is checked if
     * the screen is in state 0.
     */
    public boolean keyReleased(int key)
    {
        if (BetContext.isEnabled())
        {
            return false;
        }
        BetSlider.translateKey(key);
        int command = BetSlider.translateKey(key);
        switch (command)
        {

            // In amount entry a directional release ends the matching hold started in
            // keyPressed instead of moving.
            case 1:
                if (state == 11)
                {
                    incHeld = false;
                }
                else
                {
                    moveSelection(0, -1);
                }
                BetSlider.requestRedraw();
                break;
            case 2:
                if (state == 11)
                {
                    decHeld = false;
                }
                else
                {
                    moveSelection(-1, 0);
                }
                BetSlider.requestRedraw();
                break;
            case 5:
                if (state == 11)
                {
                    incHeld = false;
                }
                else
                {
                    moveSelection(1, 0);
                }
                BetSlider.requestRedraw();
                break;
            case 6:
                if (state == 11)
                {
                    decHeld = false;
                }
                else
                {
                    moveSelection(0, 1);
                }
                BetSlider.requestRedraw();
                break;
            case 8:
                scrollStep();
                break;
            case 29:
            case 30:
                // Back or cancel. While the ticker is active, some states are answered for the
                // player: the type screens select bet type 1, horse selection picks
                // pendingOutcome, and amount entry submits a wager of 10. These are the only
                // values scrollStep accepts in ticker mode.
                switch (state)
                {
                    case 0:
                        exitTable();
                        break;
                    case 1:
                    case 3:
                    case 4:
                        if (BetSlider.tickerActive)
                        {
                            betIndex = 1;
                            scrollStep();
                            break;
                        }
                        finishBet();
                        BetSlider.requestRedraw();
                        break;
                    case 2:
                        finishBet();
                        BetSlider.requestRedraw();
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                        if (BetSlider.tickerActive)
                        {
                            if (8==state)
                            {
                                BetContext.gameState.stats.list.setSelected(pendingOutcome);
                                choiceCounts[0][0] = BetContext.gameState.stats.list.selectedIndex;
                                choiceTotals[0] = 1;
                                wheelMode = 0;
                                BetContext.gameState.stats.clearFlags();
                                BetContext.gameState.stats.cycleRank((byte) (betKind==0?1:betKind==1?2:3));
                                advanceMarks();
                                BetSlider.requestRedraw();
                            }
                            else if (11==state)
                            {
                                wagerText = "10";
                                totalText="10";
                                scrollStep();
                                BetSlider.requestRedraw();
                            }
                            break;
                        }
                        // needsConfirm is true only after finalizeBet outside ticker mode. Before
                        // the first amount entry, back in states 5..8 therefore abandons the bet.
                        if (!needsConfirm)
                        {
                            finishBet();
                            break;
                        }   
                        BetSlider.setLabelFlags(true, true);
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        BetSlider.setRightLabel(Messages.generalStrings[10]);
                        skipRequested = true;
                        inputLocked = false;
                        // Steps back one position, and in state 7 skips the wheel key position
                        // because it has no prompt. Coming from amount entry, wheelPos is kept and
                        // only the state changes.
                        if (7 == state)
                        {
                            wheelPos--;
                            if (wheelEnd == wheelPos)
                            {
                                wheelPos--;
                            }
                        }
                        else if (state != 11)
                        {
                            wheelPos--;
                        }
                        // Returning to previousState needs a valid position, and in state 6 back
                        // always ends in finishBet. Example: after amount entry, a state 5 bet
                        // with wheelCount 3 goes back to wheelPos 2, 1, 0 and then finishes.
                        if (wheelPos != -1 && state != 6)
                        {
                            state = previousState;
                            if (state == 7 && wheelEnd == wheelPos)
                            {
                                wheelPos--;
                            }
                            showPrompt(state);
                        }
                        else
                        {
                            finishBet();
                        }
                        BetSlider.requestRedraw();
                        break;
                    // Back from the ticker asks whether to quit; back while that question is shown
                    // returns to the ticker at the saved text offset.
                    case 12:
                        askFinishOrder();
                        break;
                    case 13:
                        state = 12;
                        BetSlider.ticker.enterState(BetSlider.ticker.state);
                        setScrollOffset(lastPos);
                        BetSlider.requestRedraw();
                        break;
                }
                break;
            case 31:
                advanceMarks();
                BetSlider.requestRedraw();
                break;
            case 666:
                if(state==11)
                {
                    // Drops the last digit while more than one remains; deleting the only digit
                    // resets the amount to the minimum, getPayoutCount(). Example: "125" becomes
                    // "12", then "1", then the minimum.
                    if(wagerText.length()>1)
                    {
                          wagerText=wagerText.substring(0, wagerText.length()-1);
                          betAmount=Integer.parseInt(wagerText);
                          updateAmountDisplay();
                    }
                    else
                    {
                        betAmount=PayoutCalculator.getPayoutCount();
                        updateAmountDisplay();
                    }
                }
                BetSlider.requestRedraw();
                break;
        }
        if (state == 0)
        {
            // A mismatched command resets the count without being tried as a new start, so 1, 1, 1
            // leaves the count at 0.
            if (cheatSequence[cheatPos] == command)
            {
                cheatPos++;
                if (cheatPos == cheatSequence.length)
                {
                    setText("Cheat: Toteboard shows Finish Order");
                    cheatPos = 0;
                    cheatActivated = true;
                }
            }
            else
            {
                cheatPos = 0;
            }
        }
        return true;
    }

    /**
     * Opens the quit question (state 13) with enabled true. paintScreen shows that as the first
     * label highlighted, and scrollStep treats it as quitting. lastPos keeps the text offset for
     * the way back.
     */
    private void askFinishOrder()
    {
        enabled = true;
        state = 13;
        lastPos = textOffset;
        setText(Messages.optionStrings[28]);
        BetSlider.requestRedraw();
    }

    /**
     * Applies a direction to the current state. keyReleased passes unit moves, so direction is -1
     * or +1. States that scroll the stats list return early. The others fall through to the
     * direction switches for the menu and the choosers, and the ticker also gets the move unless
     * state 12 already passed it on.
     */
    private boolean moveSelection(int col, int row)
    {
        if (BetContext.isEnabled())
        {
            return false;
        }
        int direction = col + row;
        boolean delegated = false;
        switch (state)
        {
            case 13:
                enabled = !enabled;
                BetSlider.requestRedraw();
                break;
            case 11:
                int effectiveCol = direction;
                if(direction!=1 && direction!=-1)
                {
                    effectiveCol=direction*2;
                }
                // Stepping below the minimum snaps to getPayoutCount(), and a step that would cost
                // more than the balance is ignored. Example: with minimum 2 and amount 2, down
                // keeps 2; with unitCost 3, balance 10 and amount 3, up would cost 12 and is
                // ignored.
                if((betAmount+effectiveCol<PayoutCalculator.getPayoutCount()))
                {
                    betAmount=PayoutCalculator.getPayoutCount();
                }
                else if(((betAmount+effectiveCol)*unitCost)<=BetContext.gameState.points)
                {
                    betAmount=betAmount+effectiveCol;
                }
                updateAmountDisplay();
                BetSlider.requestRedraw();
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                // Scrolling while the wheel key is being chosen restarts the choice: wheelEnd goes
                // back to the last position and the marks are cleared.
                if (state == 7 && wheelPos == -1)
                {
                    wheelEnd = (byte) (wheelCount - 1);
                    BetContext.gameState.stats.clearFlags();
                }
                BetContext.gameState.stats.scroll(col, row);
                BetSlider.requestRedraw();
                delegated = true;
                break;
            case 12:
                BetSlider.ticker.onPointer(col, row);
                break;
            case 3:
                BreedersCupUtils.adjustScroll(direction, raceData.recorder);
                BetSlider.requestRedraw();
                break;
        }
        if (delegated)
        {
            if (state != 12 && BetSlider.isTickerActive())
            {
                BetSlider.ticker.onPointer(col, row);
            }
            return true;
        }
        if (direction < 0)
        {
            switch (state)
            {
                case 0:
                    Layout.promptSprite.setFrame(0);
                    menuPos--;
                    // Wraps from the first entry to the last; with 7 entries, menuPos 0 becomes 6.
                    if (menuPos < 0)
                    {
                        menuPos = menuOrder.length - 1;
                    }
                    refreshMenuSelection();
                    BetSlider.requestRedraw();
                    break;
                case 1:
                    // betIndex is clamped to 0..3. Index 3 is the box option, which has no sprite
                    // of its own, so tick cycles it through betTypes.
                    betIndex -= betIndex>0?1:0;
                    showPrompt(state);
                    wheelTarget=betTypes[betIndex];
                    pickWheel.setSequence(wheelTarget);
                    BetSlider.requestRedraw();
                    break;
                case 4:
                    // pickIndex stays within 0..2, and the wheel sequence follows it.
                    pickIndex -= pickIndex>0?1:0;
                    wheelTarget=pickIds[wheelCount-2][pickIndex];
                    pickWheel.setSequence(wheelTarget);
                    showPrompt(state);
                    BetSlider.requestRedraw();
                    break;
            }
        }
        else
        {
            if (direction > 0)
            {
                switch (state)
                {
                    case 0:
                        Layout.promptSprite.setFrame(0);
                        menuPos++;
                        if (menuPos >= menuOrder.length)
                        {
                            menuPos = 0;
                        }
                        refreshMenuSelection();
                        BetSlider.requestRedraw();
                        break;
                    case 1:
                        betIndex+=betIndex<3?1:0;
                        showPrompt(state);
                        // Moving onto the box option starts the cycle from the first betTypes
                        // sequence; tick then advances betCursor each time the animation ends.
                        if(betIndex==3)
                        {
                            betCursor=0;
                            wheelTarget=betTypes[betCursor];
                        }
                        else
                        {
                            wheelTarget=betTypes[betIndex];
                        }
                        pickWheel.setSequence(wheelTarget);
                        BetSlider.requestRedraw();
                        break;
                    case 2:
                        BetContext.gameState.stats.scroll(0, row);
                        BetSlider.requestRedraw();
                        break;
                    case 4:
                        pickIndex += pickIndex<2?1:0;
                        wheelTarget=pickIds[wheelCount-2][pickIndex];
                        pickWheel.setSequence(wheelTarget);
                        showPrompt(state);
                        BetSlider.requestRedraw();
                        break;
                }
            }
        }
    	
        // In state 12 the move was already passed to the ticker in its case, so it is skipped
        // here.
        if (state != 12 && BetSlider.isTickerActive())
        {
        	BetSlider.ticker.onPointer(col, row);
        }
        return true;
    }
    
    /**
     * Recomputes the wager text, the total (betAmount * unitCost) and the payout range for the
     * current betAmount. It is called after every amount change.
     */
    private void updateAmountDisplay()
    {
        wagerText=""+betAmount;
        totalText=""+(betAmount*unitCost);
        // A box bet's high figure is the sum of the win, place and show payouts (kinds 0, 1, 2) on
        // table row 0. Its low figure is kind 2 on row 1.
        if(boxBet)
        {
            highPayout = PayoutCalculator.calculatePayout(raceData.horseCodes, payoutTable[0], 0, betAmount) +
                         PayoutCalculator.calculatePayout(raceData.horseCodes, payoutTable[0], 1, betAmount) +
                         PayoutCalculator.calculatePayout(raceData.horseCodes, payoutTable[0], 2, betAmount);
            lowPayout = PayoutCalculator.calculatePayout(raceData.horseCodes, payoutTable[1], 2, betAmount);
        }
        else 
        {
            highPayout=PayoutCalculator.calculatePayout(raceData.horseCodes, payoutTable[0],betKind,betAmount);
            // Kinds 0..2 have one figure, so low equals high and the summary shows a single
            // amount.
            if (betKind <= 2)
            {
                lowPayout = highPayout;
            }
            else
            {
                lowPayout = PayoutCalculator.calculatePayout(raceData.horseCodes, payoutTable[1], betKind, betAmount);
            }
        } 
        summaryBuffer.clear();
        // Each figure is formatted into BreedersCupUtils.textBuffer and copied out before the next
        // one is formatted. Example: low 12 and high 40 give the text for 12, a dash, then the
        // text for 40.
        if(lowPayout==highPayout)
        {
            BreedersCupUtils.appendMoneyAmount(lowPayout, true, true, 1);
            summaryBuffer.append(BreedersCupUtils.textBuffer.chars, 0, BreedersCupUtils.textBuffer.length());
            return;
        }
        BreedersCupUtils.appendMoneyAmount(lowPayout, true, true, 1);
        summaryBuffer.append(BreedersCupUtils.textBuffer.chars, 0, BreedersCupUtils.textBuffer.length());
        summaryBuffer.append("-");
        BreedersCupUtils.appendMoneyAmount(highPayout, true, false, 1);
        summaryBuffer.append(BreedersCupUtils.textBuffer.chars, 0, BreedersCupUtils.textBuffer.length());
    }

    /**
     * Sets the prompt for a selection state from its position fields; any other state leaves the
     * text unchanged.
     */
    private void showPrompt(byte forState)
    {
        String s;
        switch (forState)
        {
            case 1:
                s = Messages.loftStrings[10];
                // betIndex 1, 2 and 3 replace the default text used for choice 0, and the box text
                // gets a period.
                if (betIndex == 1)
                {
                    s = Messages.loftStrings[11];
                }
                else if (betIndex == 2)
                {
                    s = Messages.loftStrings[12];
                }
                else if (betIndex == 3)
                {
                    s = Messages.loftStrings[26] + ".";
                }
                setText(s);
                break;
            case 4:
                s = Messages.copyRange(Messages.loftStrings, (byte)13, (byte)15)[pickIndex];
                setText(s);
                break;
            case 5:
                // Fills the position name for wheelPos into the template; for example wheelPos 1
                // uses loftStrings[20].
                s = Messages.fillPlaceholders(Messages.loftStrings[18], Messages.loftStrings[19 + wheelPos]);
                setText(s + currencySuffix);
                break;
            case 6:
                s = Messages.loftStrings[23];
                setText(s + currencySuffix);
                break;
            case 7:
                // wheelPos -1 asks for the wheel key; other positions use the position name from
                // the range 19..22.
                if (wheelPos == -1)
                {
                    s = Messages.loftStrings[24];
                    setText(s + currencySuffix);
                }
                else
                {
                    s = Messages.copyRange(Messages.loftStrings, (byte)19, (byte)22)[wheelPos];
                    s = Messages.fillPlaceholders(Messages.loftStrings[25], s);
                    setText(s + currencySuffix);
                }
                break;
            case 8:
                // dialogStrings 6 + betKind gives the same labels as the state 1 choice cells for
                // kinds 0..2.
                s = Messages.fillPlaceholders(Messages.loftStrings[17], Messages.dialogStrings[6 + betKind]);
                setText(s + currencySuffix);
                break;
        }
    }

    /**
     * Draws the side panels built by loadBackground into the margins, then the menu sprite
     * centered at originY. The panels exist only when centerX > 0, which matches the check here.
     */
    public void paintOverlay(Graphics2 g)
    {
        if (BetSlider.centerX > 0)
        {
            BetSlider.spareImageA.draw(g, 0, Layout.originY);
            BetSlider.spareImageB.draw(g, BettingContext.screenWidth - BetSlider.centerX, Layout.originY);
        }
        resultData.draw(g, Layout.originX + (Layout.screenWidth >> 1), Layout.originY);
    }

    /**
     * Overlays are drawn only when not animating. The bet ticket additionally needs footerRows > 1
     * and getScreenHeight() above 127.
     */
    public boolean paintScreen(Graphics2 g)
    {
        super.paintScreen(g);
        if (!animating)
        {
            // The stats list shows on the toteboard and during horse selection, where
            // skipRequested is set.
            if (state == 2 || skipRequested)
            {
                BetContext.gameState.stats.paintList(g);
            }
            if (state == 4)
            {
                drawChoices(g, Messages.dialogStrings[15], Messages.dialogStrings[16], Messages.dialogStrings[17], null, pickIndex);
                // The pick wheel animation is drawn at baseX from the left margin; clearDirty
                // centers baseX.
                pickWheel.draw(g, Layout.leftMargin + Layout.baseX, BetSlider.targetPos + Layout.offsetY);
            }
            else if (state == 1)
            {
                drawChoices(g, Messages.dialogStrings[6], Messages.dialogStrings[7], Messages.dialogStrings[8], Messages.dialogStrings[24], betIndex);
                pickWheel.draw(g, Layout.leftMargin + Layout.baseX, BetSlider.targetPos + Layout.offsetY);
            }
            if (state==11)
            {
                if(Layout.footerRows>1)   
                {
                    if((BreedersCupBetting.getScreenHeight()>127))
                    {
                        BreedersCupUtils.drawBetTicket(g, raceData, summaryX, summaryY, summaryWidth, summaryHeight, unitCost, betAmount, wheelMode, betKind, choiceCounts, choiceTotals, boxBet);
                    }
                }
                drawAmountPanel(g);
            }
            if (state == 13)
            {
                // Index 0 highlights the first label while enabled is true.
                BreedersCupUtils.drawLeftRightLabels(g, Messages.generalStrings[1], Messages.generalStrings[2], enabled ? 0 : 1);
            }
        }
        return true;
    }

    /**
     * Draws one row of filled cells, each with its label at the cell's center point; the selected
     * index gets a different fill color. Example: contentX 10, leftMargin 0 and colWidth 40 put
     * three cells at x 10, 54 and 98.
     */
    private static void drawChoices(Graphics2 g, String msg1, String msg2, String msg3, String msg4, int choiceSelected)
    {
        int horizontalGap;
        int colCenter;
        int rowCenter;
        int boxX;
        int boxY;
        int cellX;
        int selectionColor;
        String s1;
        boxY=BetSlider.targetPos+BetSlider.footTopLeftImage.height;
        boxX = Layout.leftMargin + Layout.contentX;
        s1 = "";
        // three choices when no fourth label is given, otherwise four narrower ones
        if (msg4 == null)
        {
            horizontalGap = Layout.colWidth + 4;
            colCenter = Layout.colWidth>>1;
            rowCenter = Layout.rowHeight>>1;
            int lineCount = 3;
            for (int keyIndex = 0; keyIndex < lineCount; keyIndex++)
            {
                if (keyIndex == 0)
                {
                    s1 = msg1;
                }
                else if (keyIndex == 1)
                {
                    s1 = msg2;
                }
                else if (keyIndex == 2)
                {
                    s1 = msg3;
                }
                boolean usePrimaryColor = choiceSelected == keyIndex;
                    cellX = boxX + keyIndex * horizontalGap;
                    selectionColor = 3875853;
                    if (usePrimaryColor)
                    {                        
                        selectionColor = 7685913;
                    }
                g.setColor(selectionColor);
                g.fillRect(cellX, boxY, Layout.colWidth, Layout.rowHeight);
                TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, s1, cellX + colCenter, boxY + rowCenter, 3);
            }
            return;
        }
        // The four-cell layout uses colWidthWide with the same 4-pixel gap.
        horizontalGap = Layout.colWidthWide + 4;
        colCenter = Layout.colWidthWide>>1;
        rowCenter = Layout.rowHeight>>1;
        for (int keyIndex = 0; keyIndex < 4; keyIndex++)
        {
            if (keyIndex == 0)
            {
                s1 = msg1;
            }
            else if (keyIndex == 1)
            {
                s1 = msg2;
            }
            else if (keyIndex == 2)
            {
                s1 = msg3;
            }
            else if (keyIndex == 3)
            {
                s1 = msg4;
            }
            boolean usePrimaryColor = choiceSelected == keyIndex;
            cellX = boxX + keyIndex * horizontalGap;
            selectionColor =3875853;
            if (usePrimaryColor)
            {                        
                selectionColor = 7685913;
            }
            g.setColor(selectionColor);
            g.fillRect(cellX, boxY, Layout.colWidthWide, Layout.rowHeight);
            TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, s1, cellX + colCenter, boxY + rowCenter, 3);
        }
    }
    
    /**
     * With footerRows below 4 the title line is not drawn and the rows move up one line. Example:
     * footerRows 1 with getScreenHeight() below 128 starts 2 lines above topY + footerTextTop, then one
     * more line up.
     */
    private void drawAmountPanel(Graphics2 g)
    {
        int startY;
        // The base is one line above the footer text top; the three rows sit one, two and three
        // lines below it.
        startY = Layout.topY + Layout.footerTextTop - Layout.lineHeight;
        if (Layout.footerRows == 1 && (BreedersCupBetting.getScreenHeight()<128))
        {
            startY = Layout.topY + Layout.footerTextTop + Layout.lineHeight * (Layout.footerRows - 3);
        }
        if (Layout.footerRows >= 4)
        {
            TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, Messages.loftStrings[6],Layout.leftMargin + Layout.labelX, startY, 3);
        }
        else
        {
            startY -= Layout.lineHeight;
        }
        // Rows are wager, total cost and payout range; the "$" is added here and is not stored in
        // the texts.
        BreedersCupUtils.drawTwoColumnText(g, Messages.dialogStrings[0], "$" + wagerText, startY + Layout.lineHeight, true);
        BreedersCupUtils.drawTwoColumnText(g, Messages.loftStrings[7], "$" + totalText, startY + 2 * Layout.lineHeight, false);
        BreedersCupUtils.drawTwoColumnText(g, Messages.loftStrings[8], summaryBuffer.toString(), startY + 3 * Layout.lineHeight, false);
    }
    
    public boolean tick(int deltaMillis)
    {
        super.tick(deltaMillis);
        if (state == 1 || state == 4)
        {

            // The wheel animation loops by restarting wheelTarget each time it finishes. On the
            // box option, each restart moves to the next betTypes sequence and wraps after 3.
            if (pickWheel.isFinished())
            {
                if(state==1 && betIndex==3)
                {
                    betCursor++;
                    if (betCursor==betTypes.length)
                    {
                        betCursor=0;
                    }
                    wheelTarget=betTypes[betCursor];
                }
                pickWheel.setSequence(wheelTarget);
            }
            pickWheel.update(deltaMillis);
            BetSlider.requestRedraw();
        }

        if (state == 11)
        {
            // The repeat step grows with hold time: 1 up to 1000 ms, then 5, 10, 25, 50 and 100
            // past 1000, 1500, 2000, 2500 and 3000 ms. It is applied on every tick, not once per
            // interval.
            if (incHeld)
            {
                holdTime += deltaMillis;
                int repeatStep=1;
                if (holdTime > 1000)
                {
                    repeatStep*=5;
                }
                if (holdTime > 1500)
                {
                    repeatStep=10;
                }
                if (holdTime > 2000)
                {
                    repeatStep=25;
                }
                if (holdTime > 2500)
                {
                    repeatStep=50;
                }
                if (holdTime > 3000)
                {
                    repeatStep=100;
                }
                // If the step would exceed the balance, the hold stops and the amount becomes the
                // most the balance covers. Example: balance 100, unitCost 3, amount 30 and step 5
                // would cost 105, so the amount is set to 33.
                if ((betAmount + repeatStep) * unitCost > BetContext.gameState.points)
                {
                    incHeld = false;
                    if (unitCost > 0)
                    {
                        betAmount = BetContext.gameState.points / unitCost;
                    }
                }
                else
                {
                    betAmount+=repeatStep;
                }
                updateAmountDisplay();
                BetSlider.requestRedraw();

            }
            if (decHeld)
            {
                holdTime += deltaMillis;
                int repeatStep=1;
                if (holdTime > 1000)
                {
                    repeatStep*=5;
                }
                if (holdTime > 1500)
                {
                    repeatStep=10;
                }
                if (holdTime > 2000)
                {
                    repeatStep=25;
                }
                if (holdTime > 2500)
                {
                    repeatStep=50;
                }
                if (holdTime > 3000)
                {
                    repeatStep=100;
                }
                // The step is subtracted first; anything at or below the minimum is then clamped
                // to it and ends the hold.
                betAmount-= repeatStep;
                if (betAmount <= PayoutCalculator.getPayoutCount())
                {
                    decHeld = false;
                    betAmount = PayoutCalculator.getPayoutCount();
                }
                updateAmountDisplay();
                BetSlider.requestRedraw();
            }
        }
        if (state == 12)
        {
            BetSlider.requestRedraw();
        }
        // A redraw is requested on every tick, whatever the state.
        BetSlider.requestRedraw();
        return true;
    }

    public void scrollStep()
    {
        super.scrollStep();

        // The base class may consume the press (scrolled), in which case no state action runs.
        if (scrolled)
        {
            return;
        }

        if (BetContext.isEnabled() || animating)
        {
            return;
        }
        switch (state)
        {
            case 0:
                switch (menuOrder[menuPos])
                {
                    case 0:
                        // Each bet entry needs a balance of at least 2; otherwise it shows the
                        // refusal text.
                        if (BetContext.gameState.points < 2)
                        {
                            setText(Messages.dialogStrings[21]);
                        }
                        else
                        {
                            SoundController.playSound(SoundController.spareHandle11, 1);
                            startStraightBet();
                        }
                        break;
                    case 1:
                        if (BetContext.gameState.points < 2)
                        {
                            setText(Messages.dialogStrings[21]);
                        }
                        else
                        {
                            SoundController.playSound(SoundController.spareHandle12, 1);
                            // Entries 1..3 set wheelCount 2..4 and betKind 3..5 before
                            // startPickBet, which reads wheelCount to pick the sprite row.
                            wheelCount = 2;
                            betKind = 3;
                            startPickBet();
                        }
                        break;
                    case 2:
                        if (BetContext.gameState.points < 2)
                        {
                            setText(Messages.dialogStrings[21]);
                        }
                        else
                        {
                            SoundController.playSound(SoundController.spareHandle13, 1);
                            wheelCount = 3;
                            betKind = 4;
                            startPickBet();
                        }
                        break;
                    case 3:
                        if (BetContext.gameState.points < 2)
                        {
                            setText(Messages.dialogStrings[21]);
                        }
                        else
                        {
                            SoundController.playSound(SoundController.spareHandle14, 1);
                            wheelCount = 4;
                            betKind = 5;
                            startPickBet();
                        }
                        break;
                    case 4:
                        // Opens the toteboard. A completed cheat sequence makes this one opening
                        // call setShowIndex(true), then the flag is used up.
                        state = state == 2 ? (byte)0 : (byte)2;
                        setLeftOpen(state == 2, true);
                        SoundController.playSound(SoundController.rosterSound, 1);
                        skipRequested = true;
                        BetContext.gameState.stats.scrollToTop();
                        BetContext.gameState.stats.setRanked(false, 0);
                        if (cheatActivated)
                        {
                            BetContext.gameState.stats.setShowIndex(true);
                            cheatActivated = false;
                        }
                        else
                        {
                            BetContext.gameState.stats.setShowIndex(false);
                        }
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                    case 5:
                        exitTable();
                        break;
                    case 6:
                        SoundController.playSound(SoundController.spareHandle5, 1);
                        // Entry 6 opens the race card (state 3) and resets its scroll.
                        state = state == 3 ? (byte)0 : (byte)3;
                        BreedersCupUtils.resetScroll();
                        openHelp();
                        BetSlider.setLeftLabel(Messages.generalStrings[11]);
                        break;
                }
                break;
            case 2:
            case 3:
                // Select on the toteboard or the race card returns to the menu.
                if (state == 3)
                {
                    SoundController.playSound(SoundController.spareHandle5, 1);
                }
                finishBet();
                break;
            case 1:
                // In ticker mode only choice 1 is accepted.
                if (BetSlider.isTickerActive() && betIndex!=1)
                {
                    break;
                }    
                if (savedA != Layout.footerTextTop)
                {
                    Layout.footerTextTop = savedA;
                    Layout.footerRows = savedT;
                }
                skipRequested = true;
                BetContext.gameState.stats.clearFlags();
                BetContext.gameState.stats.scrollToTop();
                BetContext.gameState.stats.setShowIndex(false);
                // stepCount is the number of ranks the list may mark: 1, 2 or 3 for choices 0, 1
                // and 2. The box uses kind 2 with 3 ranks.
                stepCount = 1;
                switch (betIndex)
                {
                    case 0:
                        previousState=state;
                        state = 8;
                        betKind = 0;
                        wheelPos = 0;
                        setText(Messages.fillPlaceholders(Messages.loftStrings[17], Messages.dialogStrings[6]) + currencySuffix);
                        stepCount = 1;
                        break;
                    case 1:
                        previousState=state;
                        state = 8;
                        betKind = 1;
                        wheelPos = 0;
                        stepCount = 2;
                        if (BetSlider.isTickerActive())
                        {
                            BetSlider.ticker.enterState(8);
                        }
                        else
                        {
                            setText(Messages.fillPlaceholders(Messages.loftStrings[17], Messages.dialogStrings[7]) + currencySuffix);
                        }
                        break;
                    case 2:
                        previousState=state;
                        state = 8;
                        betKind = 2;
                        wheelPos = 0;
                        setText(Messages.fillPlaceholders(Messages.loftStrings[17], Messages.dialogStrings[8]) + currencySuffix);
                        stepCount = 3;
                        break;
                    case 3:
                        boxBet=true;
                        previousState=state;
                        state = 8;
                        betKind = 2;
                        wheelPos = 0;
                        setText(Messages.loftStrings[26] + ' ' + currencySuffix);
                        stepCount = 3;
                        break;
                }
                BetSlider.setLabelFlags(true,true);
                BetSlider.setRightLabel(Messages.generalStrings[10]);
                BetContext.gameState.stats.setRanked(true, stepCount);
                break;
            case 5:
                // Select in state 5 works only on rank wheelPos: that rank is cleared, then
                // toggled on.
                BetContext.gameState.stats.clearRank(wheelPos, false);
                BetContext.gameState.stats.toggleRank(wheelPos, true);
                break;
            case 4:
                skipRequested = true;
                if (savedA != Layout.footerTextTop)
                {
                    Layout.footerTextTop = savedA;
                    Layout.footerRows = savedT;
                }
                BetContext.gameState.stats.clearFlags();
                BetContext.gameState.stats.scrollToTop();
                // Every exotic style allows up to wheelCount ranks to be marked.
                stepCount = wheelCount;
                BetContext.gameState.stats.setRanked(true, stepCount);
                BetContext.gameState.stats.setShowIndex(false);
                switch (pickIndex)
                {
                    case 0:
                        previousState=state;
                        state = 5;
                        wheelMode = 0;
                        wheelPos = 0;
                        showPrompt(state);
                        break;
                    case 1:
                        previousState=state;
                        state = 6;
                        wheelMode = 2;
                        
                        wheelPos = 0;
                        setText(Messages.loftStrings[23] + currencySuffix);
                        break;
                    case 2:
                        previousState=state;
                        state = 7;
                        wheelMode = 1;
                        
                        wheelPos = -1;
                        wheelEnd = (byte) (wheelCount - 1);
                        setText(Messages.loftStrings[24] + currencySuffix);
                        break;
                }
                BetSlider.setLabelFlags(true, true);
                BetSlider.setRightLabel(Messages.generalStrings[10]);
                break;
            case 6:
                wheelPos = 0;
                // Select in state 6 passes wheelCount to cycleRank and keeps wheelPos at 0.
                BetContext.gameState.stats.cycleRank(wheelCount);
                break;
            case 7:
                // While the key is being chosen, select moves it to the next position and marks
                // it; for example, with wheelCount 3, wheelEnd 2 moves to 0.
                if (wheelPos == -1)
                {
                    wheelEnd++;
                    wheelEnd %=wheelCount;
                    BetContext.gameState.stats.clearFlags();
                    BetContext.gameState.stats.toggleRank(wheelEnd, true);
                }
                else
                {
                    BetContext.gameState.stats.toggleRank(wheelPos, false);
                }
                break;
            case 8:
                // A straight selection stores the highlighted list index as the only choice, at
                // position 0.
                choiceCounts[0][0] = BetContext.gameState.stats.list.selectedIndex;
                choiceTotals[0] = 1;
                wheelMode = 0;
                BetContext.gameState.stats.clearFlags();
                // The rank limit is 1, 2 or 3 for kinds 0, 1 and 2.
                BetContext.gameState.stats.cycleRank((byte) (betKind==0?1:betKind==1?2:3));
                break;
            case 11:
                if (wagerText == "")
                {
                    setText(Messages.loftStrings[9]);
                    break;
                }
                int betAmount = Integer.parseInt(wagerText);
                int totalCount = Integer.parseInt(totalText);
                
                // In ticker mode only a wager of 10 is accepted.
                if (BetSlider.isTickerActive() && betAmount!=10)
                {
                    return;
                }    
                // A box bet records three bets of betAmount, with kinds 0, 1 and 2, and is charged
                // totalCount = 3 * betAmount. For example, 5 units record three bets of 5 and
                // deduct 15. Outside ticker mode, progress is saved after the charge.
                if (BetContext.gameState.points >= totalCount && BetContext.gameState.points!=0)
                {
                    if(boxBet)
                    {
                        raceData.recorder.record(betAmount, betAmount, 0 , wheelMode, choiceCounts, choiceTotals);
                        raceData.recorder.record(betAmount, betAmount, 1 , wheelMode, choiceCounts, choiceTotals);
                        raceData.recorder.record(betAmount, betAmount, 2 , wheelMode, choiceCounts, choiceTotals);
                    }
                    else
                    {
                        raceData.recorder.record(betAmount, totalCount, betKind , wheelMode, choiceCounts, choiceTotals);
                    }
                    finishBet();
                    setText(Messages.loftStrings[4]);
                    BetContext.gameState.addPoints(-totalCount);
                    if (BetSlider.isTickerActive())
                    {
                        // finishBet has just set state 0, so ticker mode replaces it with 12.
                        state = 12;
                        BetSlider.ticker.enterState(10);
                    }
                    if(!BetSlider.isTickerActive())
                    {
                        BetContext.gameState.saveProgress();
                    }
                }
                else
                {
                    setText(Messages.dialogStrings[21]);
                }
                break;
            case 12:
                // Advances the ticker; when the ticker reports a pending transition, it stops and
                // the menu returns.
                BetSlider.ticker.advance();
                if (BetSlider.ticker.transitionPending)
                {
                    BetSlider.stopTicker();
                    state = 0;
                }
                break;
            case 13:
                // enabled true quits: the race is marked finished and control passes to the main
                // menu context. Otherwise the ticker resumes at the saved offset.
                if (enabled)
                {
                    raceData.finished = true;
                    finishBet();
                    MenuScreen.quitRequested = true;
                    GameContext.switchTo(2107385376);
                }
                else
                {
                    state = 12;
                    BetSlider.ticker.enterState(BetSlider.ticker.state);
                    setScrollOffset(lastPos);
                    BetSlider.requestRedraw();
                }
                break;
        }
        BetSlider.requestRedraw();
    }

    public void exitTable()
    {
        // Puts the cancel sequence back on the menu sprite before switching away.
        resultData.setSequence(cancelSeq);
        GameContext.switchTo(2107385376);
    }
    
    public void startStraightBet()
    {
        // Starts a straight bet at choice 0 with boxBet cleared.
        boxBet=false;
        betIndex=0;
        resetStraightBet();
    }
    
    /**
     * Clears all selections, enters state 1 with the side panel open, and records the footer
     * values that finishBet restores. Callers set betIndex first; it selects the prompt and the
     * wheel sequence.
     */
    private void resetStraightBet()
    {        
        for (int i = 0; i < choiceTotals.length; i++)
        {
            choiceTotals[i] = 0;
        }
        for (int i = 0; i < 14; i++)
        {
            choiceCounts[0][i] = 0;
            choiceCounts[1][i] = 0;
            choiceCounts[2][i] = 0;
            choiceCounts[3][i] = 0;
        }
        state = 1;
        setLeftOpen(true, true);
        String s="";
        switch (betIndex)
        {
            case 0:
                s = Messages.loftStrings[10];
                break;
            case 1:
                s = Messages.loftStrings[11];
                break;
            case 2:
                s = Messages.loftStrings[12];
                break;
        }
        setText(s);
        needsConfirm=false;
        wheelTarget=betTypes[betIndex];
        pickWheel.setSequence(wheelTarget);
        savedA = Layout.footerTextTop;
        savedT = Layout.footerRows;
        BetSlider.setLabelFlags(true, false);
        BetSlider.setLeftLabel(Messages.generalStrings[11]);
    }
    
    /**
     * Starts an exotic bet with wheelCount already set by scrollStep. pickIndex is reset to 0, so
     * the prompt is always loftStrings[13] and the wheel sequence comes from row
     * pickIds[wheelCount - 2].
     */
    private void startPickBet()
    {
        boxBet=false;
        for (int i = 0; i < choiceTotals.length; i++)
        {
            choiceTotals[i] = 0;
        }
        for (int i = 0; i < 14; i++)
        {
            choiceCounts[0][i] = 0;
            choiceCounts[1][i] = 0;
            choiceCounts[2][i] = 0;
            choiceCounts[3][i] = 0;
        }
        state = 4;
        setLeftOpen(true, true);
        pickIndex = 0;
        String s="";
        switch (pickIndex)
        {
            case 0:
                s = Messages.loftStrings[13];
                break;
            case 1:
                s = Messages.loftStrings[14];
                break;
            case 2:
                s = Messages.loftStrings[15];
                break;
        }
        setText(s);
        needsConfirm=false;
        // wheelCount must be 2..4 to index a row of pickIds.
        wheelTarget = pickIds[wheelCount - 2][pickIndex];
        pickWheel.setSequence(wheelTarget);
        savedA = Layout.footerTextTop;
        savedT = Layout.footerRows;
        BetSlider.setLabelFlags(true, false);
        BetSlider.setLeftLabel(Messages.generalStrings[11]);
    }
    
    /**
     * Ends selection and opens amount entry (state 11). It cancels holds, fixes the unit cost and
     * payout table for the selection, starts the amount at the minimum and updates the display.
     * Outside ticker mode it also sets needsConfirm, so back steps into the selection instead of
     * abandoning.
     */
    private void finalizeBet()
    {
        incHeld=false;
        decHeld=false;
        BetSlider.setLabelFlags(true, false);
        BetSlider.setRightLabel("");
        stepCount = BetContext.gameState.stats.rankCount;
        skipRequested = false;
        previousState=state;
        state = 11;
        if(boxBet)
        {
            unitCost = 3;
        }
        else
        {
            unitCost = HandDescriptor.costOf(betKind, wheelMode, choiceCounts, choiceTotals);
        }
        betAmount = PayoutCalculator.getPayoutCount();
        wagerText = "" + betAmount;
        // updateAmountDisplay replaces this totalText at once with betAmount * unitCost.
        totalText = "" + unitCost;
        if (BetSlider.isTickerActive())
        {
            needsConfirm = false;
        }
        else
        {
            needsConfirm = true;
        }
        // A box bet builds its table as kind 2, matching the kind-2 low payout in
        // updateAmountDisplay.
        if(boxBet)
        {
            payoutTable=raceData.recorder.buildTable(2, wheelMode, choiceCounts, choiceTotals);
        }
        else
        {
            payoutTable=raceData.recorder.buildTable(betKind, wheelMode, choiceCounts, choiceTotals);
        }
        computeLayout();
        updateAmountDisplay();
        // Ticker mode hands over to ticker state 9 instead of showing the summary; both paths lock
        // input.
        if (BetSlider.isTickerActive())
        {
            BetSlider.ticker.enterState(9);
            inputLocked = true;
        }
        else
        {
            showSummary();
        }
    }

    /**
     * summaryWidth is one and a half cellWidths. summaryHeight grows by whole lines until it
     * reaches screenHeight minus three lines, so lineHeight 10 and screenHeight 100 give 70; it
     * stays one line when that target is smaller. lineHeight must be positive for the loop to end.
     */
    private void computeLayout()
    {
        summaryWidth=(Layout.cellWidth>>1)*3;
        summaryHeight=Layout.lineHeight;
        while(summaryHeight<Layout.screenHeight-Layout.lineHeight*3)
        {
            summaryHeight+=Layout.lineHeight;
        }
        // The ticket is centered horizontally and placed one line below the footer text top.
        summaryX=(BreedersCupBetting.getScreenWidth()-summaryWidth)>>1;
        summaryY = BetSlider.targetPos + Layout.footerTextTop + 1 * Layout.lineHeight;
    }

    /**
     * Builds the confirmation prompt in the shared buffer: a prefix, then either the box label or
     * the HandDescriptor description of the kind and wheel mode.
     */
    private void showSummary()
    {
        TextBuffer sb = BreedersCupUtils.textBuffer;
        sb.clear();
        sb.append(Messages.loftStrings[5]);
        if(boxBet)
        {
            sb.append(Messages.dialogStrings[24]);
        }
        else
        {
            HandDescriptor.describe(sb, wheelMode, betKind, true);
        }
        setText(sb.toString());
        inputLocked = true;
    }

    /**
     * Confirms the marks for the current position and moves on. Each branch returns without change
     * while the needed marks are missing, and calls finalizeBet after the last position.
     */
    private void advanceMarks()
    {
        switch (state)
        {
            case 5:
                // State 5 needs a mark at wheelPos. choiceTotals[0] ends up as wheelPos + 1, the
                // number of positions filled so far, and the prompt advances until position
                // wheelCount - 1 is done.
                if (BetContext.gameState.stats.countRanked(wheelPos) == 0)
                {
                    return;
                }
                choiceTotals[0] += BetContext.gameState.stats.storeRankIndex(wheelPos, choiceCounts);
                choiceTotals[0] = wheelPos + 1;
                if (wheelPos < wheelCount - 1)
                {
                    wheelPos++;
                    showPrompt(state);
                    return;
                }
                finalizeBet();
                break;
            case 6:
                // State 6 needs at least wheelCount horses marked at rank 0 and stores them all at
                // once.
                if (BetContext.gameState.stats.countRanked(0) >= wheelCount)
                {
                    choiceTotals[0] = BetContext.gameState.stats.getFirstRankIndices(choiceCounts);
                    wheelPos = 1;
                    finalizeBet();
                }
                break;
            case 8:
                // In ticker mode the stored choice must equal pendingOutcome before the ticker
                // moves on.
                if(BetSlider.isTickerActive())
                {
                    if(choiceCounts[0][0]!=pendingOutcome)
                    {
                        return;
                    }
                    BetSlider.ticker.enterState(9);
                }
                if(BetContext.gameState.stats.countRanked(0)!=0)
                {
                    choiceTotals[0] = BetContext.gameState.stats.storeRankIndex(0, choiceCounts);
                    finalizeBet();
                }
            break;
            case 7:
                // Trace for wheelCount 3 with key 0: from -1, key position 0 is stored without a
                // prompt, and positions 1 and 2 are stored one press each. wheelPos then steps
                // back to 2 and finalizeBet runs.
                if(wheelPos==-1 && BetContext.gameState.stats.countRanked(wheelEnd)==0)
                {
                    System.out.println("No wheel mark set!");
                    return;
                }
                if(wheelPos!=-1 && BetContext.gameState.stats.countRanked(wheelPos)==0)
                {
                    System.out.println("No marks set!");
                    return;
                }
                if(wheelPos!=-1)
                {
                    choiceTotals[wheelPos]=BetContext.gameState.stats.getRankedIndices(wheelPos, choiceCounts);
                    System.out.println("Choice Count for pos "+(wheelPos+1)+" "+choiceTotals[wheelPos]);
                }
                wheelPos++;
                if(wheelEnd==wheelPos)
                {
                    choiceTotals[wheelPos]=BetContext.gameState.stats.getRankedIndices(wheelPos, choiceCounts);
                    System.out.println("Choice Count for pos "+(wheelPos+1)+" "+choiceTotals[wheelPos]);
                    wheelPos++;
                }
                if(wheelPos<wheelCount)
                {
                    showPrompt(state);
                    return;
                }
                wheelPos--;

                finalizeBet();
                break;
        }
    }
    
    /**
     * Shows the sprite and label of the highlighted entry; entry 6 uses cancelSeq, prompt frame 1
     * and its own label. clearDirty must have filled menuIds and menuLabels first.
     */
    private void refreshMenuSelection()
    {
        if (menuOrder[menuPos] != 6)
        {
            resultData.setSequence(menuIds[menuOrder[menuPos]]);
            setText(menuLabels[menuOrder[menuPos]]);
            Layout.promptSprite.setFrame(0);
        }
        else
        {
            resultData.setSequence(cancelSeq);
            Layout.promptSprite.setFrame(1);
            setText(Messages.labelStrings[0]);
        }        
    }

    /**
     * Moves the highlight to the entry whose id is val, searching menuOrder from the start; for
     * example, val 4 lands on index 6.
     */
    public void selectCategory(int val)
    {
        menuPos=0;
        while(val!=menuOrder[menuPos] && menuPos<menuOrder.length)
        {
            menuPos++;
        }
        refreshMenuSelection();
    }
    
    /**
     * Puts the screen in ticker state 12 and stores the horse index that ticker-mode selection in
     * state 8 must match, and that back in state 8 selects for the player.
     */
    public void setPendingOutcome(int outcome)
    {
        state = 12;
        pendingOutcome=outcome;        
    }
    
    public boolean pause()
    {
        // Clearing both holds stops tick from repeating a change after a pause until a new key
        // press.
        incHeld=false;
        decHeld=false;
        return super.pause();
    }
    
    public boolean resume()
    {
        // Same reset on resume, so a hold begun before the pause does not carry on.
        incHeld=false;
        decHeld=false;
        return super.resume();
    }
}
