/*
 * Runs the end-of-game screen. onEnter loads the paddock backdrop, trophy, confetti and a random
 * shower of falling flags, then opens the slider and starts a small state machine. tick moves the
 * confetti and flags every frame and acts on states that need no input, while scrollStep and
 * keyReleased move the state on from player input. paintScreen draws the scene back to front, with
 * choice labels on top. onExit releases the sprites and drops the images onEnter loaded, so the
 * two calls must stay paired.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.TextRenderer;

/**
 * endState always holds one of the STATE_ constants. The flags, flagData and confetti fields are
 * valid only between onEnter and onExit.
 */
public final class EndGameContext extends BetSlider {

    private static final byte STATE_SCROLL_TO_MID = 9;
    private static final byte STATE_DONE = 0;
    private static final byte STATE_SCROLL_TO_RACE = 1;
    private static final byte STATE_WAIT_RACE = 2;
    private static final byte STATE_LEAVE_TO_RACE = 4;
    private static final byte STATE_AUTO_MENU = 5;
    private static final byte STATE_AUTO_MENU_WAIT = 6;
    private byte endState;
    private Image2 background;
    private Image2 winBase;
    private Image2 trophy;
    public Sprite confetti;
    AnimationPlayer[] flags;
    private boolean flagsVisible;
    // flag particles, three entries each:
    // x, y and flag type
    short[] flagData;
    private int place;
    private int medal;
    private int trophyX;
    private int trophyY;
    private int confettiX;
    private int confettiY;
    private static final int FLAG_CNT_MIN = 25;

    /**
     * Loads and positions everything before the first tick. The order matters: trophyY needs the
     * background and winBase heights, and confettiY needs trophyY. With screenWidth 240 and a
     * trophy width of 60, trophyX is 120 - 30 = 90. With a background height of 200 and a winBase
     * height of 40, trophyY is 200 - 20 = 180.
     */
    public final void onEnter(int contextId) {
        BettingContext.state.flag = true;
        System.out.println("ENDGAME 1");
        this.background = Image2.load("/bg_paddock.png");
        this.winBase = Image2.load("/win_base_bg.png");
        this.trophy = Image2.load("/trophy.png");
        // Half the screen width, minus half the trophy width, centres the trophy.
        trophyX = (BettingContext.screenWidth >> 1) - (trophy.width >> 1);
        // calculate the trophy y.
        trophyY = background.height - (winBase.height >> 1);

        // loadStep is called until it returns true, so the sprite is fully loaded before
        // setSequence and the first draw.
        this.confetti = new Sprite(GameProgress.mainPack, 20);
        while (!this.confetti.loadStep());
        this.confettiX = BettingContext.screenWidth >> 1;
        // Divides before multiplying, so the fraction is truncated. A trophy height of 75 gives 75
        // / 10 = 7, times 9 is 63, so confettiY is 180 + 63 = 243.
        confettiY = trophyY + trophy.height / 10 * 9;

        System.out.println("ENDGAME 2");
        buildSideImages();

        System.out.println("ENDGAME 3");
        if (BettingContext.state.points != 0) {
            Messages.getString(5, 0, "" + BettingContext.state.points, null, null);
        }
        // Starting in STATE_SCROLL_TO_MID means the first scroll step that does not move the
        // slider shows the result text.
        endState = STATE_SCROLL_TO_MID;

        this.confetti.setSequence(5);
        // Each player is fixed to its own frame, so the type stored in flagData picks which frame
        // a flag shows.
        this.flags = new AnimationPlayer[]{
                    new AnimationPlayer(GameProgress.mainPack, 128),
                    new AnimationPlayer(GameProgress.mainPack, 128),
                    new AnimationPlayer(GameProgress.mainPack, 128),
                    new AnimationPlayer(GameProgress.mainPack, 128)};
        this.flags[0].setFrame(0);
        this.flags[2].setFrame(2);
        this.flags[1].setFrame(1);
        this.flags[3].setFrame(3);

        // Allocates three shorts per flag for a count drawn between FLAG_CNT_MIN and twice that.
        // For example, 30 flags give an array of 90.
        this.flagData = new short[BreedersCupUtils.randomInRange(EndGameContext.FLAG_CNT_MIN, EndGameContext.FLAG_CNT_MIN
                * 2) * 3];
        for (int i = 0; i < flagData.length; i += 3) {
            flagData[i] = (short) BreedersCupUtils.randomInRange(Layout.left, Layout.left
                    + Layout.width);
            flagData[i + 1] = (short) BreedersCupUtils.randomInRange(Layout.bottom - Layout.height, Layout.bottom);
            // The type is used as an index into flags, so it must stay below flags.length.
            flagData[i + 2] = (short) BreedersCupUtils.randomInRange(0, this.flags.length - 1);
        }
        this.flagsVisible = true;

        // Limits slider travel to the smaller of the bar bottom and the bottom of the trophy base.
        // A bar ending at 300 with a background plus base of 240 gives 240.
        BetSlider.maxPos = Math.min(Layout.barTop + Layout.barHeight, this.background.height + this.winBase.height);
        setRightOpen(true, true);
    }

    // fills the side strips with the tiled paddock extension
    private static void buildSideImages() {
        // The side strips exist only when centerX is positive. paintScreen checks the same
        // condition before drawing spareImageA and spareImageB.
        if (BetSlider.centerX > 0) {
            Image2 extend;
            // Tiles are drawn at 0, extendWidth, 2 * extendWidth and so on until x reaches
            // centerX. Both strips get identical content.
            int extendWidth = (extend = Image2.load("/bg_paddock_extend.png")).width;
            BetSlider.spareImageA = new Image2(BetSlider.centerX, Layout.height);
            BetSlider.spareImageB = new Image2(BetSlider.centerX, Layout.height);
            BetSlider.spareImageA.getPainter();
            Graphics2 graphicsB = BetSlider.spareImageB.getPainter();
            Graphics2 graphicsA = BetSlider.spareImageA.getPainter();
            for (int x = 0; x < BetSlider.centerX; x += extendWidth) {
                extend.draw(graphicsB, x, 0);
                extend.draw(graphicsA, x, 0);
            }
        }
    }

    /**
     * Uses the same stride of three as flagData: x at i, y at i + 1, type at i + 2. Flags whose y
     * is at or past screenHeight are skipped.
     */
    private void drawFlags(Graphics2 graphics) {
        for (int i = 0; i < flagData.length; i += 3) {
            if (flagData[i + 1] < BettingContext.screenHeight) {
                this.flags[flagData[i + 2]].draw(graphics, flagData[i], flagData[i + 1]);
            }
        }
    }

    /**
     * Called once per tick. Each flag drifts sideways and falls 16 pixels. A flag that reaches
     * screenHeight is respawned with a new position and type from the same ranges onEnter uses, so
     * the flag count never changes.
     */
    private void updateFlags() {
        this.flagsVisible = false;
        for (int i = 0; i < flagData.length; i += 3) {
            // randomize the x.
            flagData[i] += BreedersCupUtils.randomInRange(8, 16) - 12;
            // move down.
            flagData[i + 1] += 16;
            // A flag stays visible only while its y is above the bottom of the screen.
            // flagsVisible ends up true if at least one flag is still above it.
            if (flagData[i + 1] < BettingContext.screenHeight) {
                flagsVisible = true;
            } else {
                // put back to top
                flagData[i] = (short) BreedersCupUtils.randomInRange(Layout.left, Layout.left
                        + Layout.width);
                flagData[i + 1] = (short) BreedersCupUtils.randomInRange(Layout.bottom - Layout.height, Layout.bottom);
                flagData[i + 2] = (short) BreedersCupUtils.randomInRange(0, this.flags.length - 1);
            }
        }
    }

    public final boolean keyPressed(int keyCode) {
        return super.keyPressed(keyCode);
    }

    /**
     * Releases the sprite and the four players before evictUnused, so the pack can drop their
     * data. All these fields are nulled, so tick and paintScreen must not run again until onEnter
     * has.
     */
    public final void onExit(int contextId) {
        this.confetti.release();
        this.background = null;
        this.winBase = null;
        this.trophy = null;
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i].release();
        }
        this.flags = null;
        this.flagData = null;
        GameProgress.mainPack.evictUnused();
        dirty = false;
    }

    /**
     * Every translated key is consumed because true is always returned. Codes 1, 2, 5 and 6 flip
     * the selection, and 8 acts as a scroll step. Codes 29 and 30 restart the result screen from
     * STATE_DONE, and leave for context 613618837 from any other state.
     */
    public final boolean keyReleased(int keyCode) {
        int key = BetSlider.translateKey(keyCode);
        switch (key) {

            case 1:
            case 2:
                this.toggleSelection();
                break;
            case 5:
            case 6:
                this.toggleSelection();
                break;
            case 8:
                this.scrollStep();
                break;
            case 29:
            case 30:
                switch (this.endState) {

                    case STATE_DONE:
                        // Going back to STATE_SCROLL_TO_MID and reopening the slider makes the
                        // next scroll step rebuild the result text.
                        endState = STATE_SCROLL_TO_MID;
                        setText("");
                        setRightOpen(true, true);
                        break;

                    default:
                        setText("");
                        // The same three calls appear in STATE_AUTO_MENU_WAIT of scrollStep and
                        // STATE_LEAVE_TO_RACE of tick, so change them together.
                        GameContext.switchTo(613618837);
                        BettingContext.betting.recordStore.ensureRecord(1);
                        BettingContext.betting.setEnabled(false);
                        break;

                }
        }
        return true;
    }

    /**
     * Nothing happens while the slider animates. After super.scrollStep, the state advances only
     * if that step did not scroll, so one press either moves the slider or steps the end screen.
     */
    public final void scrollStep() {
        if (this.animating) {
            return;
        }
        super.scrollStep();
        if (this.scrolled) {
            return;
        }
        switch (this.endState) {
            // A fresh state leads to the menu choice. Otherwise, with debugFlag false, the next
            // tick leaves through STATE_LEAVE_TO_RACE, and with debugFlag true the race prompt is
            // shown first.
            case STATE_DONE:
                if (BettingContext.state.fresh) {
                    endState = STATE_AUTO_MENU;
                    setText(Messages.tutorialStrings[2]);
                } else {
                    if (GameProgress.debugFlag == false) {
                        endState = STATE_LEAVE_TO_RACE;
                    } else {
                        setText(Messages.tutorialStrings[4]);
                        endState = STATE_SCROLL_TO_RACE;
                    }
                }
                break;

            case STATE_SCROLL_TO_RACE:
                // A scroll step here does nothing; only toggleSelection moves this state on, to
                // STATE_WAIT_RACE.
                break;

            case STATE_WAIT_RACE:
                endState = STATE_LEAVE_TO_RACE;
                break;

            case STATE_AUTO_MENU_WAIT:
                setText("");
                GameContext.switchTo(613618837);
                BettingContext.betting.recordStore.ensureRecord(1);
                BettingContext.betting.setEnabled(false);
                break;

            // This is the state paintScreen draws with label index 0 selected. Scrolling here
            // switches to context -1935915471 instead of 613618837.
            case STATE_AUTO_MENU:
                setText("");
                GameContext.switchTo(-1935915471);
                break;

            case STATE_SCROLL_TO_MID:
                endState = STATE_DONE;
                setRightOpen(false, true);
                // place indexes tutorialStrings from 6 onward and medal indexes helpStrings from 91
                // onward. Both must stay within those tables.
                place = BettingContext.state.getTierIndex(BettingContext.state.points, BettingContext.state.fresh);
                // textBuffer is shared, so it is cleared before the points are appended. Its text
                // then fills the first placeholder of tutorialStrings[0], and the place text fills
                // the next.
                BreedersCupUtils.textBuffer.clear();
                BreedersCupUtils.appendMoneyAmount(BettingContext.state.points, false, false, 0);
                String msg = Messages.fillPlaceholders(Messages.tutorialStrings[0], BreedersCupUtils.textBuffer.toString());
                msg = Messages.fillPlaceholders(msg, Messages.tutorialStrings[6 + this.place]);
                if (BettingContext.state.fresh) {
                    this.medal = GameProgress.currentSession.tierLevel();
                    msg = msg + Messages.fillPlaceholders(Messages.tutorialStrings[5], Messages.helpStrings[91 + this.medal]);
                }
                setText(msg);
                break;

        }
    }

    /**
     * Flips between the two states of each pair and leaves any other state unchanged.
     */
    private boolean toggleSelection() {
        switch (this.endState) {

            case STATE_SCROLL_TO_RACE:
                endState = STATE_WAIT_RACE;
                break;

            case STATE_WAIT_RACE:
                endState = STATE_SCROLL_TO_RACE;
                break;

            case STATE_AUTO_MENU:
                endState = STATE_AUTO_MENU_WAIT;
                break;

            case STATE_AUTO_MENU_WAIT:
                endState = STATE_AUTO_MENU;
                break;

        }
        return true;
    }

    /**
     * Draws the inherited head, then two label strings at the panel's first and second label rows.
     */
    protected final void paintBar(Graphics2 graphics) {
        BetSlider.paintHead(graphics);
        TextRenderer.drawText(graphics, BreedersCupUtils.fontDefaultWhite,
                Messages.tutorialStrings[11], Layout.panelLeft + Layout.labelX,
                Layout.originY + Layout.firstLabelY, 6);
        TextRenderer.drawText(graphics, BreedersCupUtils.fontDefaultWhite,
                Messages.tutorialStrings[12], Layout.panelLeft + Layout.labelX,
                Layout.originY + Layout.secondLabelY, 6);
    }

    /**
     * Draws back to front: the inherited screen, then the background at the layout origin, and the
     * trophy base tiled across the full width directly below it. Next come the side strips,
     * trophy, confetti and flags, and finally paint draws the slider over them all.
     */
    public final boolean paintScreen(Graphics2 graphics) {
        super.paintScreen(graphics);
        this.background.draw(graphics, Layout.left, Layout.originY);
        // draw the trophy base
        for (int x = 0; x < BettingContext.screenWidth; x += this.winBase.width) {
            this.winBase.draw(graphics, x, this.background.height);
        }
        if (BetSlider.centerX > 0) {
            BetSlider.spareImageA.draw(graphics, 0, Layout.originY);
            // The right strip is placed so that it ends at the right edge.
            BetSlider.spareImageB.draw(graphics, BettingContext.screenWidth - centerX, Layout.originY);
        }
        this.trophy.draw(graphics, this.trophyX, this.trophyY);
        this.confetti.draw(graphics, this.confettiX, this.confettiY);
        if (this.flagsVisible) {
            drawFlags(graphics);
        }
        paint(graphics);
        switch (this.endState) {
            case STATE_SCROLL_TO_RACE:
            case STATE_WAIT_RACE:
                if (!super.animating) {
                    // Index 0 is selected in STATE_SCROLL_TO_RACE and 1 in STATE_WAIT_RACE,
                    // matching the pair toggleSelection flips.
                    BreedersCupUtils.drawLeftRightLabels(graphics,
                            Messages.generalStrings[21],
                            Messages.generalStrings[2],
                            (this.endState == STATE_SCROLL_TO_RACE ? 0 : 1));
                }
                break;

            case STATE_AUTO_MENU:
            case STATE_AUTO_MENU_WAIT:
                if (!super.animating) {
                    BreedersCupUtils.drawLeftRightLabels(graphics,
                            Messages.generalStrings[1],
                            Messages.generalStrings[2],
                            (this.endState == STATE_AUTO_MENU ? 0 : 1));
                }
                break;

        }
        return true;
    }

    /**
     * Runs every frame: base ticking, confetti animation and flag motion first, then the states
     * that need no input. invalidateAll is called on every tick, whatever the state.
     */
    public final boolean tick(int delta) {
        super.tick(delta);
        this.confetti.update(delta);
        updateFlags();
        switch (this.endState) {

            // This state is checked on every call, so the switch to the race context and the save
            // reset run as soon as it is reached.
            case STATE_LEAVE_TO_RACE:
                GameContext.switchTo(613618837);
                BettingContext.betting.recordStore.ensureRecord(1);
                BettingContext.betting.setEnabled(false);
                break;
            case STATE_AUTO_MENU_WAIT:
                // Waits until the slider is open and at rest before closing it and moving to
                // STATE_SCROLL_TO_RACE, so the close animation never starts mid-motion.
                if (super.rightOpen && !super.animating) {
                    setRightOpen(false, true);
                    endState = STATE_SCROLL_TO_RACE;
                }
                break;

        }
        BettingContext.betting.invalidateAll();
        return true;
    }

}
