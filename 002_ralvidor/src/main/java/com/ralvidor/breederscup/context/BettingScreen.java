/*
 * Runs the betting screen for the current race as a small state machine kept in the byte field
 * state: a menu of six icons (0), two three-button choice rows (1 and 4), a scrolling list (3),
 * four picking states on the shared race view (5 to 8) and a bet-amount state (11). Key presses,
 * key releases and update calls all branch on that one field. Picks made on Game.instance.raceView
 * are copied into selections and selectionCounts. startRace then prices one unit, fetches odds and
 * enters state 11. There the amount can be held to change at a growing rate, and confirming places
 * the bet on race.table, deducts its cost from the balance and saves.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.BreedersCupBetting;
import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.racedata.BetRules;
import com.ralvidor.racedata.PayoutTable;
import com.ralvidor.racedata.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.ui.DrawUtil;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.util.CircularCharBuffer;

/**
 * A single instance is reused: enter resets the state and rebinds the race each time, while
 * selections, counts and the menu arrays persist between visits.
 */
public final class BettingScreen extends BaseScreen
{

    private boolean raceStarted;
    /**
     * Current screen state: 0 menu, 1 and 4 three-way choices, 3 list, 5 to 8 picking, 11 bet
     * amount; paintCanvas also treats 2 as a race-view state.
     */
    private byte state;
    /**
     * State to return to when backing out of the current one; startRace overwrites it with the
     * picking state so that backing out of 11 returns there.
     */
    private byte previousState;
    /**
     * Only used by state 7: the row chosen first, which the per-leg loop copies on the way past
     * instead of asking for again.
     */
    private byte lastPosition;

    private int listX;
    private int listY;

    private int panelWidth;
    private int panelGap;

    private String betText;
    private String costText;
    private long payoutFirst;
    private long payoutSecond;

    /**
     * Holds the payout text built by refreshAmounts; created in enter and dropped in release, so
     * refreshAmounts must not run between those.
     */
    private CircularCharBuffer amountText;

    /**
     * Odds rows from race.table.oddsTable; row 0 feeds payoutFirst, row 1 feeds payoutSecond when
     * raceType is above 2.
     */
    private int[][] payoutOdds;
    private byte typeIndex;

    /**
     * Number of legs or positions to pick: 2, 3 or 4 from the menu, used as the loop bound in
     * states 5 and 7 and as the pick count in state 6.
     */
    private byte selectionCount;
    private byte amountIndex;

    /**
     * 0 to 2 come from the three buttons of state 1, 3 to 5 from menu values 1 to 3;
     * refreshAmounts treats 0 to 2 as having a single payout.
     */
    private int raceType;
    private int betKind;

    /**
     * Four rows of 14 picks each, cleared on entry to states 1 and 4 and filled one row per leg by
     * advanceSelection.
     */
    private int[][] selections;
    private int[] selectionCounts;
    private int unitCost;
    /**
     * Index of the leg being picked; -1 in state 7 means the first row has not been chosen yet,
     * and back stepping to -1 returns to the menu.
     */
    private byte currentLeg;
    String messageSuffix;

    private String[] menuItems;
    private int menuIndex;
    private byte[] menuOrder;

    private int betAmount;
    boolean increasingBet;
    boolean decreasingBet;
    /**
     * Time accumulated while a bet key is held; update maps it to the step size, and both
     * directions share it.
     */
    private int holdTime;

    /**
     * Position in cheatKeys of the next expected key; reset to 0 on a mismatch or once the whole
     * sequence has matched.
     */
    private int cheatInputCount;
    // up, up, down, down, left, right, left, right
    private final int[] cheatKeys = new int[] {
            1, 1, 6, 6, 2, 5, 2, 5
    };

    Race race;

    public BettingScreen()
    {
        raceStarted = false;
        // Fixed at 4 rows by 14 entries; enterAmountState and enterPickState clear exactly this
        // size.
        selections = new int[4][14];
        selectionCounts = new int[4];
        menuIndex = 0;
        cheatInputCount = 0;
        betText = "";
        costText = "";
        unitCost = 0;
    }

    public final void enter(int where)
    {
        if (!isInitialized)
        {
            initMenu();
        }
        // A fresh 32-character buffer per visit, paired with release setting it to null.
        amountText = new CircularCharBuffer(32);
        state = 0;
        // The race is fetched again on each entry, so a change of Game.instance.currentRace
        // between visits is picked up.
        race = Game.instance.currentRace;
        setLeftCaption(Strings.hints[11]);

        messageSuffix = Strings.format(Strings.labels[16], Strings.prompts[10]);
        // Puts the cursor on the icon whose menu value is 0; with the current order that is
        // position 0.
        for (int i = 0; i < menuOrder.length; i++)
        {
            if (menuOrder[i] == 0)
            {
                menuIndex = i;
                break;
            }
        }
        showMenuMessage();
    }

    public final void release()
    {
        amountText = null;
        // Clearing the flag makes the next enter call initMenu again and rebuild the menu arrays.
        isInitialized = false;
    }

    public final void initMenu()
    {
        if (!isInitialized)
        {
            // Six slots for six icons, but only 0 to 4 are filled; showMenuMessage handles value 5
            // itself, so menuItems[5] is never read.
            menuItems = new String[6];
            // Maps cursor position to menu value: positions 0 to 3 are the top row of icons and
            // positions 4 and 5 are the second row, where value 5 is drawn left of value 4, so
            // stepping walks each row left to right.
            menuOrder = (new byte[]
            {
                    0, 1, 2, 3, 5, 4
            });
            menuItems[0] = Strings.labels[3];
            menuItems[1] = Strings.labels[2];
            menuItems[2] = Strings.labels[1];
            menuItems[3] = Strings.labels[0];
            menuItems[4] = Strings.headers[3];
            isInitialized = true;
        }
    }

    /**
     * Common exit back to state 0: it restores the captions, unlocks input so the race view is no
     * longer painted, and clears any picks on the race view. raceStarted is left as it is.
     */
    private void resetToMenu()
    {
        if (horizontalActive)
        {
            setHorizontalActive(false, true);
        }
        setCaptionFlags(true, false);
        setLeftCaption(Strings.hints[11]);
        setRightCaption("");
        showMenuMessage();
        inputLocked = false;
        Game.instance.raceView.clearSelection();
        state = 0;
    }

    /**
     * Returns false while the screen is moving so the key is not consumed. Keys 1 and 5 start a
     * held increase and keys 2 and 6 a held decrease, but only in state 11. Key 8 confirms, 29 and
     * 30 step back, and 31 commits the current picks. Every key, pressed in state 0, is also
     * checked against the cheat sequence.
     */
    public final boolean onKeyPressed(int key)
    {
        if (moving)
        {
            return false;
        }
        key = BaseScreen.filterKey(key);
        switch (key)
        {
        default:
            break;

        case 1:
        case 5:
            if (state == 11)
            {
                // When the current cost already exceeds the balance, holding a key does nothing;
                // the early return also skips the cheat check.
                if (Game.instance.balance < betAmount * unitCost)
                {
                    return true;
                }
                increasingBet = true;
                holdTime = 0;
                repaintRegion();
            }
            break;

        case 2:
        case 6:
            if (state == 11)
            {
                if (Game.instance.balance < betAmount * unitCost)
                {
                    return true;
                }
                decreasingBet = true;
                holdTime = 0;
                repaintRegion();
            }
            break;

        case 8:
            advance();
            break;

        case 29:
        case 30:
            switch (state)
            {
            default:
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
                // Before startRace has run, backing out of any picking state drops straight to the
                // menu.
                if (!raceStarted)
                {
                    resetToMenu();
                    break;
                }
                setCaptionFlags(true, true);
                setLeftCaption(Strings.hints[11]);
                setRightCaption(Strings.hints[10]);
                inputLocked = true;
                // Clears the freeze set by showResults so the race view can be used again.
                frozen = false;
                // Steps currentLeg back one leg. In state 7 it steps twice when it lands on
                // lastPosition, because that row was copied automatically and never asked for.
                // Coming from state 11 the leg is kept, so the last leg is shown again.
                if (state == 7)
                {
                    currentLeg--;
                    if (lastPosition == currentLeg)
                    {
                        currentLeg--;
                    }
                } else
                if (state != 11)
                {
                    currentLeg--;
                }
                // Leaving a picking state when no leg remains, or leaving state 6 at all, goes to
                // the menu. For example, from state 8 with currentLeg 0 the decrement gives -1 and
                // resetToMenu runs.
                if (currentLeg != -1 && state != 6)
                {
                    state = previousState;
                    if (state == 7 && lastPosition == currentLeg)
                    {
                        currentLeg--;
                    }
                    showStateMessage(state);
                } else
                {
                    resetToMenu();
                }
                repaintRegion();
                break;

            case 0:
                exitToLobby();
                break;

            case 1:
            case 3:
            case 4:
                // The choice rows and the list go straight back to the menu and turn off
                // horizontal mode.
                state = 0;
                showStateMessage(state);
                setHorizontalActive(false, true);
                showMenuMessage();
                repaintRegion();
                break;
            }
            break;

        case 31:
            advanceSelection();
            repaintRegion();
            break;
        }
        // The sequence is only matched in state 0. A matching key advances cheatInputCount and
        // returns; the final match shows the message and falls through to the reset. Any other key
        // resets the count, and that key is not tried again as the first of the sequence.
        if (state == 0)
        {
            if (cheatKeys[cheatInputCount] == key)
            {
                cheatInputCount = cheatInputCount + 1;
                if (cheatInputCount != cheatKeys.length)
                {
                    return true;
                }
                setText("Cheat: Toteboard shows Finish Order");
            }
            cheatInputCount = 0;
        }
        return true;
    }

    /**
     * Releasing a key ends a held bet change in state 11; in other states it steps the cursor with
     * one of the four unit directions.
     */
    public final boolean onKeyReleased(int key)
    {
        if (moving)
        {
            return false;
        }
        key = BaseScreen.filterKey(key);
        switch (key)
        {
        default:
            break;

        case 1:
            if (state == 11)
            {
                increasingBet = false;
            } else
            {
                moveSelection(0, -1);
            }
            repaintRegion();
            break;

        case 2:
            if (state == 11)
            {
                decreasingBet = false;
            } else
            {
                moveSelection(-1, 0);
            }
            repaintRegion();
            break;

        case 5:
            if (state == 11)
            {
                increasingBet = false;
            } else
            {
                moveSelection(1, 0);
            }
            repaintRegion();
            break;

        case 6:
            if (state == 11)
            {
                decreasingBet = false;
            } else
            {
                moveSelection(0, 1);
            }
            repaintRegion();
            break;
        }
        return true;
    }

    /**
     * Combines the two axes into one signed direction. Picking states pass both axes to the race
     * view cursor and stop there. Other states use only the sign: the menu cursor wraps, and the
     * two choice indexes stay within 0 to 2.
     */
    private boolean moveSelection(int horizontal, int vertical)
    {
        if (moving)
        {
            return false;
        }
        int direction = horizontal + vertical;
        boolean handled = false;
        switch (state)
        {
        default:
            break;

        case 3:
            // Scrolls the list shown in state 3 by the direction.
            TextUtil.scrollBy(direction, race.table);
            repaintRegion();
            break;

        case 5:
        case 6:
        case 7:
        case 8:
            // In state 7, before the first row is chosen, a move resets lastPosition to the last
            // row and clears the highlight, so the rotation in advance starts over.
            if (state == 7 && currentLeg == -1)
            {
                lastPosition = (byte)(selectionCount - 1);
                Game.instance.raceView.clearSelection();
            }
            Game.instance.raceView.moveCursor(horizontal, vertical);
            repaintRegion();
            handled = true;
            break;

        case 11:
        {
            // single steps move by one, larger jumps by twice the distance
            int step = direction;
            if (direction != 1 && direction != -1)
            {
                step = direction * 2;
            }
            // Below the minimum the amount is clamped to it rather than left unchanged.
            if (betAmount + step < BetRules.minimumBet())
            {
                betAmount = BetRules.minimumBet();
            } else
            if ((betAmount + step) * unitCost <= Game.instance.balance)
            {
                betAmount = betAmount + step;
            }
            refreshAmounts();
            repaintRegion();
            break;
        }
        }
        if (handled)
        {
            return true;
        }
        if (direction < 0)
        {
            switch (state)
            {
            default:
                break;

            case 0:
                menuIndex = menuIndex - 1;
                // Wraps from the first icon to the last, for example from index 0 to index 5.
                if (menuIndex < 0)
                {
                    menuIndex = menuOrder.length - 1;
                }
                showMenuMessage();
                repaintRegion();
                break;

            case 1:
                // Stays at 0 instead of going negative, since three options are shown.
                amountIndex -= amountIndex > 0 ? 1 : 0;
                showStateMessage(state);
                repaintRegion();
                break;

            case 4:
                typeIndex -= typeIndex > 0 ? 1 : 0;
                showStateMessage(state);
                repaintRegion();
                break;
            }
        } else
        if (direction > 0)
        {
            switch (state)
            {
            default:
                break;

            case 0:
                menuIndex = menuIndex + 1;
                if (menuIndex >= menuOrder.length)
                {
                    menuIndex = 0;
                }
                showMenuMessage();
                repaintRegion();
                break;

            case 1:
                amountIndex += amountIndex >= 2 ? 0 : 1;
                showStateMessage(state);
                repaintRegion();
                break;

            case 4:
                typeIndex += typeIndex >= 2 ? 0 : 1;
                showStateMessage(state);
                repaintRegion();
                break;
            }
        }
        return true;
    }

    /**
     * Rebuilds both amount strings and the payout text from betAmount, unitCost and payoutOdds, so
     * payoutOdds must be set first. When the two payouts are equal a single value is shown,
     * otherwise the text is second, a dash, then first. Each money value is read from the shared
     * TextUtil.textBuffer right after it is appended, before the next call writes to that buffer.
     */
    private void refreshAmounts()
    {
        betText = "" + betAmount;
        costText = "" + betAmount * unitCost;
        payoutFirst = BetRules.payout(race.entries, payoutOdds[0], raceType, betAmount);
        if (raceType <= 2)
        {
            payoutSecond = payoutFirst;
        } else
        {
            payoutSecond = BetRules.payout(race.entries, payoutOdds[1], raceType, betAmount);
        }
        amountText.clear();
        if (payoutSecond == payoutFirst)
        {
            TextUtil.appendMoney(payoutSecond, true, true, 1);
            amountText.append(TextUtil.textBuffer.toString());
        } else
        {
            TextUtil.appendMoney(payoutSecond, true, true, 1);
            amountText.append(TextUtil.textBuffer.toString());
            amountText.append("-");
            TextUtil.appendMoney(payoutFirst, true, false, 1);
            amountText.append(TextUtil.textBuffer.toString());
        }
    }

    /**
     * Sets the prompt for a state from the current index or leg; states 5, 6, 7 and 8 also append
     * messageSuffix.
     */
    private void showStateMessage(byte kind)
    {
        String txt=null;
        switch (kind)
        {
        default:
            break;

        case 4:
	        txt = (Strings.slice(Strings.labels, (byte)13, (byte)15))[typeIndex];
			setText(txt);
            break;

        case 1:
	        txt = (Strings.slice(Strings.labels, (byte)10, (byte)12))[amountIndex];
			setText(txt);
            break;

        case 5:
            // currentLeg 0 to 3 selects labels 19 to 22 as the leg name inside labels[18].
            txt = Strings.format(Strings.labels[18], Strings.labels[19 + currentLeg]);
			setText(txt + messageSuffix);
            break;

        case 6:
            setText(Strings.labels[23] + messageSuffix);
            break;

        case 7:
            if (currentLeg == -1)
            {
	            setText( Strings.labels[24] + messageSuffix);
            } else
            {
            	txt = Strings.slice(Strings.labels, (byte)19, (byte)22)[currentLeg];
	            setText(Strings.format(Strings.labels[25], txt) + messageSuffix);
            }
            break;

        case 8:
	        // raceType 0 to 2 picks menuTexts 6 to 8, the same texts that advance uses when it
	        // enters state 8.
	        txt = Strings.format(Strings.labels[17], Strings.menuTexts[6 + raceType]);
            setText(txt + messageSuffix);
            break;
        }
    }

    /**
     * Draws the six icons as a four-wide top row and two icons under columns 1 and 2, spaced
     * iconWidth + 2 apart. Each sprite is cut from lobbyIcons by column and row offsets in steps
     * of iconWidth. The icon whose menu value matches menuOrder[menuIndex] gets a red outline.
     */
    public final void paintBackground(Graphics2 g)
    {
        super.paintBackground(g);
        g.setColor(0xCC0033);
        lobbyIcons.drawSlot(g, iconStartX, iconY, iconWidth, iconWidth, 0, iconWidth);
        if (menuOrder[menuIndex] == 0)
        {
            g.drawRect(iconStartX, iconY, iconWidth, iconWidth);
        }
        lobbyIcons.drawSlot(g, iconStartX + iconWidth + 2, iconY, iconWidth, iconWidth, iconWidth, iconWidth);
        if (menuOrder[menuIndex] == 1)
        {
            g.drawRect(iconStartX + iconWidth + 2, iconY, iconWidth, iconWidth);
        }
        lobbyIcons.drawSlot(g, iconStartX + 2 * (iconWidth + 2), iconY, iconWidth, iconWidth, iconWidth * 2, iconWidth);
        if (menuOrder[menuIndex] == 2)
        {
            g.drawRect(iconStartX + 2 * (iconWidth + 2), iconY, iconWidth, iconWidth);
        }
        lobbyIcons.drawSlot(g, iconStartX + 3 * (iconWidth + 2), iconY, iconWidth, iconWidth, iconWidth * 3, iconWidth);
        if (menuOrder[menuIndex] == 3)
        {
            g.drawRect(iconStartX + 3 * (iconWidth + 2), iconY, iconWidth, iconWidth);
        }
        lobbyIcons.drawSlot(g, iconStartX + (iconWidth + 2), iconY + (iconWidth + 2), iconWidth, iconWidth, iconWidth, 0);
        if (menuOrder[menuIndex] == 5)
        {
            g.drawRect(iconStartX + (iconWidth + 2), iconY + iconWidth + 2, iconWidth, iconWidth);
        }
        lobbyIcons.drawSlot(g, iconStartX + 2 * (iconWidth + 2), iconY + (iconWidth + 2), iconWidth, iconWidth, iconWidth * 3, 0);
        if (menuOrder[menuIndex] == 4)
        {
            g.drawRect(iconStartX + 2 * (iconWidth + 2), iconY + iconWidth + 2, iconWidth, iconWidth);
        }
    }

    /**
     * Nothing below is painted while moving. inputLocked is true through the picking states, so
     * the race view is drawn there and also in state 2.
     */
    public final boolean paintCanvas(Graphics2 g)
    {
        super.paintCanvas(g);
        if (!moving)
        {
            if (state == 2 || inputLocked)
            {
                Game.instance.raceView.paint(g);
            }
            if (state == 4)
            {
                drawMenuButtons(g, Strings.slice(Strings.menuTexts, (byte)15, (byte)17), typeIndex);
            } else
            if (state == 1)
            {
                drawMenuButtons(g, Strings.slice(Strings.menuTexts, (byte)6, (byte)8), amountIndex);
            }
            if (state == 3)
            {
                TextUtil.drawListPage(g, race, 0, LayoutConfig.listTop, Game.screenWidth, LayoutConfig.listHeight, null);
            }
            if (state == 11)
            {
                TextUtil.drawTable(g, race, listX, listY, panelWidth, panelGap, unitCost, betAmount, betKind, raceType, selections, selectionCounts);
                drawBetInfo(g);
            }
        }
        return true;
    }

    /**
     * Lays out three equal buttons side by side, buttonWidth + 4 apart. The highlighted index gets
     * the lighter fill, and each label is drawn at the button's centre point.
     */
    private static void drawMenuButtons(Graphics2 g, String[] menuList, int highlighted)
	{
    	int y = minPosition + LayoutConfig.topOffset;
        int i = LayoutConfig.menuX + LayoutConfig.menuOffset;
        int stepX = LayoutConfig.buttonWidth + 4;
        int txtX = LayoutConfig.buttonWidth >> 1;
        int txtY = LayoutConfig.buttonHeight >> 1;

        for (int k = 0; k < 3; k++)
        {
            int x = i + k * stepX;
            g.setColor(highlighted == k ? 0x754719 : 0x3B240D);
            g.fillRect(x, y, LayoutConfig.buttonWidth, LayoutConfig.buttonHeight);
            DrawUtil.drawString(g, TextUtil.defaultFont, menuList[k], x + txtX, y + txtY, 3);
        }
    }

    /**
     * Sets the start line from the screen tier: two lines above the bottom below tier 8, one line
     * at 8 and above. Below tier 4 the heading is dropped and the start moves up one line. The
     * bet, cost and payout rows follow on the next three lines.
     */
    private void drawBetInfo(Graphics2 g)
    {
        int i;
        if (LayoutConfig.screenTier < 8)
        {
            i = LayoutConfig.bottomY + LayoutConfig.topOffset - (LayoutConfig.lineHeight << 1);
        } else
        {
            i = LayoutConfig.bottomY + LayoutConfig.topOffset - LayoutConfig.lineHeight;
        }
        if (LayoutConfig.screenTier >= 4)
        {
            DrawUtil.drawString(g, TextUtil.defaultFont, Strings.labels[6], LayoutConfig.menuX + LayoutConfig.labelOffset, i, 3);
        } else
        {
            i -= LayoutConfig.lineHeight;
        }
        TextUtil.drawTwoColumnRow(g, Strings.menuTexts[0], "$" + betText, i + LayoutConfig.lineHeight, true);
        TextUtil.drawTwoColumnRow(g, Strings.labels[7], "$" + costText, i + 2 * LayoutConfig.lineHeight, false);
        TextUtil.drawTwoColumnRow(g, Strings.labels[8], amountText.toString(), i + 3 * LayoutConfig.lineHeight, false);
    }

    /**
     * Applies a held bet change once per update in state 11. The step grows with holdTime: 1 at
     * first, 5 past 2000, 10 past 2500, 25 past 4000, 50 past 4500 and 100 past 6000. For example,
     * holdTime 3000 gives a step of 10.
     */
    public final boolean update(int delta)
    {
        super.update(delta);
        if (state == 11)
        {
            if (increasingBet)
            {
                holdTime += delta;
                int k = 1;
                if (holdTime > 2000)
                {
                    k = 5;
                }
                if (holdTime > 2500)
                {
                    k = 10;
                }
                if (holdTime > 4000)
                {
                    k = 25;
                }
                if (holdTime > 4500)
                {
                    k = 50;
                }
                if (holdTime > 6000)
                {
                    k = 100;
                }
                // When the step would overrun the balance, holding stops and the amount becomes
                // the most that fits. For example, a balance of 100 with unitCost 3 gives 33. The
                // unitCost check avoids a division by zero.
                if ((betAmount + k) * unitCost > Game.instance.balance)
                {
                    increasingBet = false;
                    if(unitCost > 0) betAmount = Game.instance.balance / unitCost;
                } else
                {
                    betAmount = betAmount + k;
                }
                refreshAmounts();
                repaintRegion();
            }
            if (decreasingBet)
            {
                holdTime += delta;
                int k = 1;
                if (holdTime > 2000)
                {
                    k = 5;
                }
                if (holdTime > 2500)
                {
                    k = 10;
                }
                if (holdTime > 4000)
                {
                    k = 25;
                }
                if (holdTime > 4500)
                {
                    k = 50;
                }
                if (holdTime > 6000)
                {
                    k = 100;
                }
                // Decreasing ends at the minimum bet and is clamped to it, even if the last step
                // went further below.
                betAmount = betAmount - k;
                if (betAmount <= BetRules.minimumBet())
                {
                    decreasingBet = false;
                    betAmount = BetRules.minimumBet();
                }
                refreshAmounts();
                repaintRegion();
            }
        }
        return true;
    }

    /**
     * Handles the confirm key for the current state. It does nothing when the base class reports
     * stepped or the screen is moving. Each branch either changes state or commits a pick on the
     * race view, and a repaint follows unless state 11 returns early.
     */
    public final void advance()
    {
        super.advance();
        if (stepped || moving)
        {
            return;
        }
        
        switch (state)
        {
        default:
            break;

        case 0:
            switch (menuOrder[menuIndex])
            {
            default:
                break;

            case 0:
                // A balance below 2 blocks every betting option and shows a message instead.
                if (Game.instance.balance < 2)
                {
        			setText( Strings.menuTexts[21]);
                } else
                {
                    startAmountSelect();
                }
                break;

            case 1:
                if (Game.instance.balance < 2)
                {
        			setText( Strings.menuTexts[21]);
                } else
                {
                    selectionCount = 2;
                    raceType = 3;
                    enterPickState();
                }
                break;

            case 2:
                if (Game.instance.balance < 2)
                {
        			setText( Strings.menuTexts[21]);
                } else
                {
                    selectionCount = 3;
                    raceType = 4;
                    enterPickState();
                }
                break;

            case 3:
                if (Game.instance.balance < 2)
                {
        			setText(Strings.menuTexts[21]);
                } else
                {
                    selectionCount = 4;
                    raceType = 5;
                    enterPickState();
                }
                break;

            case 4:
                exitToLobby();
                break;

            case 5:
                // Called only from state 0, so this always enters the list state 3, with its
                // scroll reset.
                state = state != 3 ? (byte)3 : (byte)0;
                TextUtil.resetScroll();
                setLeftCaption(Strings.hints[11]);
                break;
            }
            break;

        case 1:
        {
            inputLocked = true;
            Game.instance.raceView.reset();
            Game.instance.raceView.setLocked(false);
            // startAt is 1, 2 or 3 for the three buttons and matches the pick count that state 8
            // later sets from raceType.
            int startAt = 1;
            switch (amountIndex)
            {
            default:
                break;

            case 0:
                previousState = state;
                state = 8;
                raceType = 0;
                currentLeg = 0;
                setText( Strings.format(Strings.labels[17], Strings.menuTexts[6]) + messageSuffix);
                startAt = 1;
                break;

            case 1:
                previousState = state;
                state = 8;
                raceType = 1;
                currentLeg = 0;
                startAt = 2;
                setText( Strings.format(Strings.labels[17], Strings.menuTexts[7]) + messageSuffix);
                break;

            case 2:
                previousState = state;
                state = 8;
                raceType = 2;
                currentLeg = 0;
                setText( Strings.format(Strings.labels[17], Strings.menuTexts[8]) + messageSuffix);
                startAt = 3;
                break;
            }
            setCaptionFlags(true, true);
            setRightCaption(Strings.hints[10]);
            Game.instance.raceView.setPicking(true, startAt);
            break;
        }

        case 3:
            resetToMenu();
            break;

        case 4:
            inputLocked = true;
            Game.instance.raceView.reset();
            Game.instance.raceView.setPicking(true, selectionCount);
            Game.instance.raceView.setLocked(false);
            // typeIndex maps to state and betKind: 0 gives state 5 with kind 0, 1 gives state 6
            // with kind 2, and 2 gives state 7 with kind 1, with the first row not yet chosen.
            switch (typeIndex)
            {
            default:
                break;

            case 0:
                previousState = state;
                state = 5;
                betKind = 0;
                currentLeg = 0;
                showStateMessage(state);
                break;

            case 1:
                previousState = state;
                state = 6;
                betKind = 2;
                currentLeg = 0;
                setText( (Strings.labels[23]) + messageSuffix);
                break;

            case 2:
                previousState = state;
                state = 7;
                betKind = 1;
                currentLeg = -1;
                lastPosition = (byte)(selectionCount - 1);
                setText( (Strings.labels[24]) + messageSuffix);
                break;
            }
            setCaptionFlags(true, true);
            setRightCaption(Strings.hints[10]);
            break;

        case 5:
            // Locks the current leg's row on the race view and marks its cursor pick.
            Game.instance.raceView.setRowEnabled((int)currentLeg, false);
            Game.instance.raceView.selectAt(currentLeg, true);
            break;

        case 6:
            currentLeg = 0;
            Game.instance.raceView.setPickCount(selectionCount);
            break;

        case 7:
            // Before the first row is fixed, each confirm rotates the chosen row. For example,
            // with selectionCount 3 it goes from lastPosition 2 to 0, then 1, then 2.
            if (currentLeg == -1)
            {
                lastPosition = (byte)(lastPosition + 1);
                lastPosition = (byte)(lastPosition % selectionCount);
                Game.instance.raceView.clearSelection();
                Game.instance.raceView.selectAt(lastPosition, true);
            } else
            {
                Game.instance.raceView.selectAt(currentLeg, false);
            }
            break;

        case 8:
            // The cursor's entry becomes the single pick in row 0, and the race view is then set
            // up for 1, 2 or 3 picks depending on raceType.
            selections[0][0] = Game.instance.raceView.cursor.index;
            selectionCounts[0] = 1;
            betKind = 0;
            Game.instance.raceView.clearSelection();
            Game.instance.raceView.setPickCount((byte)(raceType == 0 ? 1 : raceType == 1 ? 2 : 3));
            break;

        case 11:
            // A confirm while a key is held only ends the hold; the bet is placed on a later
            // confirm.
            if (increasingBet || decreasingBet)
            {
                increasingBet = decreasingBet = false;
                refreshAmounts();
                repaintRegion();
                return;
            }
            if (betText != "")
            {
                // The amount and total are parsed back from the strings refreshAmounts built. The
                // bet is placed on race.table before the balance is reduced by the total and the
                // game is saved.
                int amount = Integer.parseInt(betText);
                int total = Integer.parseInt(costText);
                if (Game.instance.balance >= total && Game.instance.balance != 0)
                {
                    race.table.place(amount, total, raceType, betKind, selections, selectionCounts);
                    resetToMenu();
                    setText( Strings.labels[4]);
                    Game.instance.adjustBalance((long)(-total));
                    Game.instance.save();
                } else
                {
                    setText( Strings.menuTexts[21]);
                }
            } else
            {
                setText( Strings.labels[9]);
            }
            break;
        }
        repaintRegion();
    }

    private void exitToLobby()
    {
        setText( "");
        GameContext.switchTo(2107385376);
    }

    /**
     * Always opens state 1 on its first option.
     */
    private void startAmountSelect()
    {
        amountIndex = 0;
        enterAmountState();
    }

    /**
     * Clears every pick row and count so that no earlier bet leaks into the new one, then opens
     * the three-way choice in state 1. raceStarted is reset so that back from the picking states
     * returns to the menu.
     */
    private void enterAmountState()
    {
        for (int i = 0; i < selectionCounts.length; i++)
        {
            selectionCounts[i] = 0;
        }

        for (int i = 0; i < 14; i++)
        {
            selections[0][i] = 0;
            selections[1][i] = 0;
            selections[2][i] = 0;
            selections[3][i] = 0;
        }

        state = 1;
        setHorizontalActive(true, true);
        switch (amountIndex)
        {
        default:
            break;

        case 0:
            setText( Strings.labels[10]);
            break;

        case 1:
            setText( Strings.labels[11]);
            break;

        case 2:
            setText( Strings.labels[12]);
            break;
        }
        raceStarted = false;
        setLeftCaption(Strings.hints[11]);
    }

    private void enterPickState()
    {
        for (int i = 0; i < selectionCounts.length; i++)
        {
            selectionCounts[i] = 0;
        }

        for (int i = 0; i < 14; i++)
        {
            selections[0][i] = 0;
            selections[1][i] = 0;
            selections[2][i] = 0;
            selections[3][i] = 0;
        }

        state = 4;
        setHorizontalActive(true, true);
        // typeIndex is reset just before the switch, so the prompt is always labels[13].
        typeIndex = 0;
        switch (typeIndex)
        {
        default:
            break;

        case 0:
            setText( Strings.labels[13]);
            break;

        case 1:
            setText( Strings.labels[14]);
            break;

        case 2:
            setText( Strings.labels[15]);
            break;
        }
        raceStarted = false;
        setLeftCaption(Strings.hints[11]);
    }

    /**
     * Moves from picking into the bet-amount state 11. It prices one unit of the chosen picks,
     * starts at the minimum bet and fetches the odds before refreshAmounts reads them. It also
     * marks raceStarted so that back steps return to the picking legs.
     */
    private void startRace()
    {
        increasingBet = false;
        decreasingBet = false;
        setCaptionFlags(true, false);
        setRightCaption("");
        inputLocked = false;
        previousState = state;
        state = 11;
        unitCost = PayoutTable.cost(raceType, betKind, selections, selectionCounts);
        betAmount = BetRules.minimumBet();
        betText = "" + betAmount;
        costText = "" + unitCost;
        raceStarted = true;
        payoutOdds = race.table.oddsTable(raceType, betKind, selections, selectionCounts);
        setHorizontalActive(true, false);
        computeLayout();
        refreshAmounts();
        showResults();
    }

    /**
     * Centres the table: for example, a canvas of 240 and a panel of 200 give listX 20. Below tier
     * 8 it also lowers the shared minPosition by half a line, which drawMenuButtons reads as well.
     */
    private void computeLayout()
    {
        panelWidth = LayoutConfig.gridWidth;
        panelGap = 4 * LayoutConfig.lineHeight;
        listX = BreedersCupBetting.canvasWidth() - panelWidth >> 1;
        if (LayoutConfig.screenTier < 8)
        {
            minPosition -= LayoutConfig.lineHeight >> 1;
            listY = minPosition + LayoutConfig.topOffset + 1 * (LayoutConfig.lineHeight >> 1);
        } else
        {
            listY = minPosition + LayoutConfig.topOffset + 1 * LayoutConfig.lineHeight;
        }
    }

    /**
     * Builds the summary in the shared text buffer and freezes the base screen until back clears
     * it.
     */
    private void showResults()
    {
        CircularCharBuffer buf = TextUtil.textBuffer;
        buf.clear();
        buf.append(Strings.labels[5]);
        PayoutTable.describe(buf, betKind, raceType, true);
        setText(buf.toString());
        frozen = true;
    }

    /**
     * Commits the race view's picks for the current leg. Each branch requires at least one pick,
     * or enough picks in state 6, before going on. startRace runs once the final leg is stored.
     */
    private void advanceSelection()
    {
        switch (state)
        {
        default:
            break;

        case 5:
            if (Game.instance.raceView.pickedCount((int)currentLeg) != 0)
            {
                // selectionCounts[0] ends up as the number of legs completed, currentLeg + 1, so
                // for three legs it is 3 when startRace runs.
                selectionCounts[0] += Game.instance.raceView.copyPicks(currentLeg, selections);
                selectionCounts[0] = currentLeg + 1;
                if (currentLeg < selectionCount - 1)
                {
                    currentLeg = (byte)(currentLeg + 1);
                    showStateMessage(state);
                } else
                {
                    startRace();
                }
            }
            break;

        case 6:
            if (Game.instance.raceView.pickedCount(0) >= selectionCount)
            {
                selectionCounts[0] = Game.instance.raceView.copyAll(selections);
                currentLeg = 1;
                startRace();
            }
            break;

        case 7:
            // Before the first row is fixed, that row must hold a pick; after it, the current leg
            // must.
            if (currentLeg == -1 && Game.instance.raceView.pickedCount((int)lastPosition) == 0)
            {
                break;
            }
            if (currentLeg != -1 && Game.instance.raceView.pickedCount((int)currentLeg) == 0)
            {
                break;
            }
            if (currentLeg != -1)
            {
                selectionCounts[currentLeg] = Game.instance.raceView.copyRow(currentLeg, selections);
            }
            // The row chosen first is copied as the loop passes it. For example, with 3 legs and
            // lastPosition 1: the first confirm moves to leg 0, the next copies rows 0 and 1, and
            // the last copies row 2. currentLeg then reaches 3, is stepped back to 2, and
            // startRace runs.
            currentLeg = (byte)(currentLeg + 1);
            if (lastPosition == currentLeg)
            {
                selectionCounts[currentLeg] = Game.instance.raceView.copyRow(currentLeg, selections);
                currentLeg = (byte)(currentLeg + 1);
            }
            if (currentLeg < selectionCount)
            {
                showStateMessage(state);
                break;
            }
            currentLeg = (byte)(currentLeg - 1);
            startRace();
            break;

        case 8:
            if (Game.instance.raceView.pickedCount(0) != 0)
            {
                selectionCounts[0] = Game.instance.raceView.copyPicks(0, selections);
                startRace();
            }
            break;
        }
    }

    /**
     * Value 5 has its own heading text because its menuItems slot is never filled.
     */
    private void showMenuMessage()
    {
        if (menuOrder[menuIndex] == 5)
        {
            setText( Strings.headers[0]);
        } else
        {
            setText( menuItems[menuOrder[menuIndex]]);
        }
    }

    /**
     * Clears any held bet change so that update does not keep stepping after an interruption.
     */
    public final boolean onResume()
    {
        decreasingBet = false;
        increasingBet = false;
        return super.onResume();
    }

    /**
     * Clears the held flags as well before the base class handles the back action.
     */
    public final boolean handleBack()
    {
        decreasingBet = false;
        increasingBet = false;
        return super.handleBack();
    }

}
