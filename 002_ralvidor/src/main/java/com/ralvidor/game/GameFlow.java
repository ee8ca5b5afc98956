/*
 * Drives a scripted sequence of screens as a numbered state machine, together with a ticker sprite
 * that slides horizontally along the bottom of the screen. enterState switches the active screen
 * context, sets its text and soft-key hint, and chooses a scroll target for the ticker.
 * advanceState moves to state + 1. update steps the ticker toward its target each frame, freezes
 * its frame after a fixed time, and leaves the three wait states once the public advance flag
 * becomes true. The ticker is created by initScroll, and resetTimer, pauseTimer, paint and update
 * all use it, so initScroll must run before those calls.
 */
package com.ralvidor.game;

import com.ralvidor.betting.context.CounterScreen;
import com.ralvidor.betting.context.GameScreen;
import com.ralvidor.betting.context.RaceScreen;
import com.ralvidor.betting.context.TextScreen;
import com.ralvidor.bc.sound.SoundEffects;
import com.ralvidor.bc.util.BetUtil;
import com.ralvidor.bcl.RaceData;
import com.ralvidor.bcl.RaceUtil;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;

public final class GameFlow {
    // --- Numeric constants ---
    public static final int STATE_INTRO_CREDITS            =  0;
    public static final int STATE_PAYOUT_SETUP             =  1;
    public static final int STATE_BET_MENU                 =  2;
    public static final int STATE_BET_SELECTED             =  3;
    public static final int STATE_RACE_ANIM_INIT           =  4;
    public static final int STATE_WAIT_INPUT               =  5;
    public static final int STATE_LAUNCH_RACE              =  6;
    public static final int STATE_RACE_COUNTDOWN           =  7;
    public static final int STATE_SHOW_RANKINGS            =  8;
    public static final int STATE_WAIT_DISMISS             =  9;
    public static final int STATE_FINAL_RANK_ANIM          = 10;
    public static final int STATE_BUILD_CARD_DECK          = 11;
    public static final int STATE_RANK_REVEAL              = 12;
    public static final int STATE_WAIT_REVEAL              = 13;
    public static final int STATE_START                    = 14;
    public static final int STATE_WAIT_LOBBY               = 15;
    /**
     * No constant names state 16; enterState handles it as STATE_WAIT_LOBBY + 1, which is where
     * the wait-lobby state leads.
     */
    public static final int STATE_SCROLL_INPUT             = 17;
    public static final int STATE_HELP_ACTIONS             = 18;
    public static final int STATE_HELP_KEYBINDINGS         = 19;
    public static final int STATE_HELP_CONTROLS            = 20;
    public static final int STATE_HELP_BUY_LOBBY           = 21;
    public static final int STATE_EXIT_CONFIRM             = 22;
    public static final int STATE_EXIT_COUNTDOWN           = 23;
    public static final int STATE_SETUP_HORSE_SPRITE       = 50;

    // Time after which the ticker animation is paused
    private static final int SCROLL_LOCKED = 3000;
    /**
     * Resolved once, when the class is initialized, so every GameFlow shares the same Game.
     */
    private static Game app =
            Game.getInstance();
    private GameContext context;
    /**
     * Current step; advanceState follows it numerically, so the constant values set the order of
     * the script.
     */
    public int      state;
    private int     elapsed;
    /**
     * enterState clears it on each call; only STATE_EXIT_COUNTDOWN sets it to true, which is what
     * enterState returns.
     */
    public boolean  finished;
    private boolean running;
    private int     minScroll;
    private int     maxScroll;
    private int     centerScroll;
    /**
     * Current horizontal offset of the ticker from Layout.originX, moved toward scrollTarget by
     * scrollStep in update.
     */
    private int     scrollPos;
    private int     scrollTarget;
    private int     scrollStep;
    /**
     * Set by pauseTimer so that update pauses the ticker only once after the time limit, until
     * resetTimer clears it.
     */
    private boolean timerPaused;
    private Sprite  ticker;

    // --- Screen / animation data ---
    private RaceData gameData;
    private int      selectedIndex;
    private String   playerName;
    private String   description;
    private String   timeText;
    private String   message;

    // --- Transitions ---
    public  boolean  advance;

    /**
     * Example: a ticker width of 90 gives a scroll range of -30 to 30 and a step of 9 per update.
     * The local named h holds the sprite's width.
     */
    public final void initScroll() {
        ticker = new Sprite(Game.resources, 18);
        // Spins until the sprite reports it is loaded, blocking the caller for as long as loading
        // takes.
        while (!ticker.isLoaded()) {
        }
        ticker.setFrame(1);
        int h = ticker.getWidth();
        minScroll = -h / 3;
        centerScroll = 0;
        maxScroll = -minScroll;
        scrollStep = h / 10;
        running = true;
        TextScreen.tickerActive = true;
    }

    /**
     * Picks one of the race's selection indices through BetUtil.randomInt(0, 1). It then formats
     * that entry's code into the shared BetUtil.text buffer to build the trimmed player name, and
     * stores the entry's description for later messages.
     */
    public final void loadSelection() {
        gameData = app.raceData;
        int idx = BetUtil.randomInt(0, 1);
        selectedIndex = gameData.selectionIndices[idx];
        int code = RaceUtil.codeFor(gameData.names[selectedIndex]);
        BetUtil.text.clear();
        BetUtil.formatAmount(code, 0xb);
        playerName = BetUtil.text.toString().trim();
        description = gameData.describe(selectedIndex);
    }

    /**
     * Disposes the ticker, so any later resetTimer, paint or update on this flow would work on a
     * disposed sprite.
     */
    public final void stop() {
        TextScreen.tickerActive = false;
        running = false;
        ticker.dispose();
        Game.resources.release();
    }

    public final boolean advanceState() {
        return advanceToNext();
    }

    /**
     * In the bet menu, key and type are passed on as a drag to the bet menu. In the countdown and
     * rankings states, the current message is set again on the screen. The method returns false in
     * every case.
     */
    public final boolean handleKey(int key, int type) {
        switch (state) {
        case STATE_BET_MENU:
            app.betMenu.onDrag(key, type);
            return false;
        case STATE_RACE_COUNTDOWN:
        case STATE_SHOW_RANKINGS:
            ((TextScreen) context).setText(message);
            break;
        }
        return false;
    }

    private boolean advanceToNext() {
        return enterState(state + 1);
    }

    /**
     * Each case assumes the context field already holds the screen type it casts to; states that
     * do not assign context reuse the screen picked by an earlier state.
     */
    public final boolean enterState(int newState) {
        finished = false;
        state = newState;
        switch (state) {
        // Like STATE_WAIT_INPUT and STATE_WAIT_REVEAL, this waits: advance is cleared here, and
        // update moves on once something sets it to true.
        case STATE_WAIT_LOBBY: // '\017'
            advance = false;
            pauseTimer();
            ((GameScreen) context).close();
            return finished;

        // Clears the counter text, flags an exit on the app, activates another context and stops
        // the ticker.
        case STATE_SCROLL_INPUT: // '\021'
            running = false;
            ((CounterScreen) context).setText("");
            app.exitRequested = true;
            GameContext.activate(-1237284816);
            stop();
            return finished;

        // initScroll has to come before resetTimer, which sets the ticker's frame. running is then
        // cleared, so the new ticker is neither drawn nor stepped while the help text is shown.
        case STATE_HELP_ACTIONS: // '\022'
            initScroll();
            resetTimer();
            running = false;
            context = app.screen(766879475);
            message = Strings.format(14, 19, playerName, null);
            ((TextScreen) context).setText(message);
            TextScreen.setFlags(false, true);
            TextScreen.setButton(Strings.softKeys[10]);
            return finished;

        // Keeps the screen chosen for STATE_HELP_ACTIONS and only replaces its text.
        case STATE_HELP_KEYBINDINGS: // '\023'
            ((TextScreen) context).setText(Strings.texts[20]);
            TextScreen.setFlags(false, true);
            TextScreen.setButton(Strings.softKeys[10]);
            return finished;

        case STATE_HELP_CONTROLS: // '\024'
            context = app.screen(766879465);
            ((TextScreen) context).setText(Strings.texts[21]);
            TextScreen.setFlags(false, true);
            TextScreen.setButton(Strings.softKeys[10]);
            return finished;

        // timeText comes from setTimeText, so it is empty until that has been called.
        case STATE_HELP_BUY_LOBBY: // '\025'
            message = Strings.format(14, 22, timeText, null);
            ((TextScreen) context).setText(message);
            TextScreen.setFlags(false, true);
            TextScreen.setButton(Strings.softKeys[10]);
            return finished;

        case STATE_EXIT_CONFIRM: // '\026'
            resetTimer();
            running = true;
            context = app.screen(2107385376);
            ((GameScreen) context).setMode(-1);
            message = Strings.substitute(Strings.texts[23], Strings.texts[32]);
            ((TextScreen) context).setText(message);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // The only state that reports finished as true back to the caller.
        case STATE_EXIT_COUNTDOWN: // '\027'
            ((GameScreen) context).setMode(1);
            finished = true;
            return finished;

        case STATE_SETUP_HORSE_SPRITE: // '2'
            running = true;
            scrollTarget = centerScroll;
            ((GameScreen) context).setMode(-1);
            resetTimer();
            ((TextScreen) context).setText(Strings.texts[3]);
            return finished;

        // Trial mode selects both the opening text, index 0 instead of 30, and which amounts array
        // supplies entry 4.
        case STATE_INTRO_CREDITS:
            running = true;
            scrollPos = centerScroll;
            context = app.screen(2107385376);
            ((GameScreen) context).setMode(-1);
            resetTimer();
            String opening = Strings.substitute(Strings.texts[app.trialMode ? 0 : 30], Strings.labels[10]);
            int prev = app.trialMode ? app.trialAmounts[4] : app.amounts[4];
            BetUtil.setBet(prev, true, true, 1);
            // setBet leaves the amount in BetUtil.text; its first character is dropped and '$' is
            // appended before the amount is substituted into the opening text.
            String withAmount = Strings.substitute(opening, BetUtil.text.toString().substring(1) + '$');
            String closing = Strings.substitute(Strings.texts[29], Strings.words[11]);
            ((TextScreen) context).setText(withAmount + closing);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        case STATE_PAYOUT_SETUP: // '\001'
            running = true;
            scrollTarget = centerScroll;
            ((GameScreen) context).setMode(1);
            resetTimer();
            message = Strings.format(14, 5, playerName, null);
            ((TextScreen) context).setText(message);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // The panel is opened only if the screen is not already ready; the screen is dimmed while
        // the bet text shows.
        case STATE_BET_MENU: // '\002'
            running = true;
            if (!((GameScreen) context).ready) {
                ((GameScreen) context).setPanel(true, true);
            }
            ((GameScreen) context).dimmed = true;
            ((TextScreen) context).setText(Strings.texts[6]);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // Reverses the bet-menu setup: the panel is closed, dimming is removed, and the ticker
        // returns to center.
        case STATE_BET_SELECTED: // '\003'
        	running = true;
            scrollTarget = centerScroll;
            ((GameScreen) context).setMode(-1);
            ((GameScreen) context).setPanel(false, true);
            ((GameScreen) context).dimmed = false;
            message = Strings.format(14, 7, playerName, description);
            ((TextScreen) context).setText(message);
            resetTimer();
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        case STATE_RACE_ANIM_INIT: // '\004'
            running = true;
            scrollTarget = maxScroll;
            ((GameScreen) context).setMode(3);
            ((TextScreen) context).setText(Strings.texts[24]);
            resetTimer();
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // Hides the game screen and sends the ticker to the right edge while waiting; update
        // enters STATE_LAUNCH_RACE once advance is true.
        case STATE_WAIT_INPUT: // '\005'
            advance = false;
            pauseTimer();
            running = true;
            scrollTarget = maxScroll;
            ((GameScreen) context).hide();
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // Switches to the race screen and passes it the selectedIndex chosen by loadSelection.
        case STATE_LAUNCH_RACE: // '\006'
            context = app.screen(2107385395);
            running = true;
            scrollTarget = minScroll;
            ((RaceScreen) context).setSelection(selectedIndex);
            ((RaceScreen) context).setPosition(0);
            resetTimer();
            ((TextScreen) context).setText(Strings.texts[8]);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // Uses a different soft-key hint than the surrounding states; handleKey sets this message
        // again on key input.
        case STATE_RACE_COUNTDOWN: // '\007'
            ((RaceScreen) context).hide();
            message = Strings.format(14, 9, null, null);
            ((TextScreen) context).setText(message);
            TextScreen.setHint(Strings.softKeys[23]);
            return finished;

        case STATE_SHOW_RANKINGS: // '\b'
            message = Strings.format(14, 10, playerName, Strings.words[10]);
            ((TextScreen) context).setText(message);
            TextScreen.setHint(Strings.softKeys[23]);
            return finished;

        case STATE_WAIT_DISMISS: // '\t'
            ((TextScreen) context).setText(Strings.texts[11]);
            TextScreen.setHint(Strings.softKeys[23]);
            return finished;

        case STATE_FINAL_RANK_ANIM: // '\n'
            scrollTarget = minScroll;
            running = true;
            ((RaceScreen) context).setPosition(6);
            resetTimer();
            ((TextScreen) context).setText(Strings.texts[12]);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // Resets BetUtil and plays a click before the race screen is cleared.
        case STATE_BUILD_CARD_DECK: // '\013'
            BetUtil.reset();
            SoundEffects.play(SoundEffects.CLICK, 1);
            ((RaceScreen) context).clear();
            running = true;
            ((TextScreen) context).setText(Strings.texts[13]);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        case STATE_RANK_REVEAL: // '\f'
            ((RaceScreen) context).open();
            ((RaceScreen) context).setPosition(5);
            scrollTarget = centerScroll;
            resetTimer();
            message = Strings.format(14, 14, playerName, null);
            ((TextScreen) context).setText(message);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        // update enters STATE_START once advance becomes true.
        case STATE_WAIT_REVEAL: // '\r'
            advance = false;
            pauseTimer();
            ((RaceScreen) context).close();
            return finished;

        case STATE_START: // '\016'
            context = app.screen(2107385376);
            ((GameScreen) context).setMode(5);
            resetTimer();
            ((TextScreen) context).setText(Strings.texts[15]);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;

        case STATE_WAIT_LOBBY + 1: // '\020'
            context = app.screen(2107389475);
            ((CounterScreen) context).setPosition(0);
            resetTimer();
            ((TextScreen) context).setText(Strings.texts[16]);
            TextScreen.setHint(Strings.softKeys[24]);
            return finished;
        }
        // Any state without a case, such as 24 reached through advanceState from 23, changes
        // nothing but state and returns false.
        return finished;
    }

    /**
     * Frame 1 is the running frame, and pauseTimer switches to frame 0. elapsed restarts at zero,
     * so the pause happens SCROLL_LOCKED units after this call.
     */
    public final void resetTimer() {
        timerPaused = false;
        elapsed = 0;
        ticker.setFrame(1);
    }

    /**
     * The ticker is anchored at the bottom edge of the layout area, offset sideways by scrollPos.
     */
    public final void paint(Graphics2 g) {
        if (running) {
            ticker.paint(g, Layout.originX + scrollPos, Layout.originY
                    + Layout.height);
        }
    }

    public final void update(int dt) {
        if (running) {
            ticker.update(dt);
            elapsed += dt;
            // elapsed keeps growing after the pause; the timerPaused check keeps pauseTimer from
            // running again on every frame.
            if (elapsed >= SCROLL_LOCKED && !timerPaused) {
                pauseTimer();
            }
            // Steps by scrollStep and clamps at the target so the ticker never overshoots.
            // Example: from 0 toward 30 with step 9, it moves 9, 18, 27 and then is clamped to 30.
            if (scrollPos < scrollTarget) {
                scrollPos += scrollStep;
                if (scrollPos > scrollTarget) {
                    scrollPos = scrollTarget;
                }
            } else if (scrollPos > scrollTarget) {
                scrollPos -= scrollStep;
                if (scrollPos < scrollTarget) {
                    scrollPos = scrollTarget;
                }
            }
        }
        // This part runs even when the ticker is not running, so the wait states still react to
        // advance.
        switch (state) {
        case STATE_BET_MENU:
        case STATE_RACE_COUNTDOWN:
          // While the screen's text is still in progress, the ticker is switched off. Nothing
          // shown here turns it back on until another state sets running.
          if (!((TextScreen) context).done) {
              running = false; 
              return;
          }
          break;     
        case STATE_WAIT_INPUT:
            if (advance) {
                enterState(STATE_LAUNCH_RACE);
            }
            return;
        case STATE_WAIT_REVEAL:
            if (advance) {
            	enterState(STATE_START);
            }
            return;
        case STATE_WAIT_LOBBY:
            if (advance) {
            	enterState(STATE_WAIT_LOBBY + 1);
            }
        }
    }

    /**
     * Frame 0 is the paused look; resetTimer restores frame 1.
     */
    private void pauseTimer() {
        ticker.setFrame(0);
        timerPaused = true;
    }

    /**
     * Stores the value as a decimal string, which STATE_HELP_BUY_LOBBY inserts into its message.
     */
    public final void setTimeText(long ms) {
        timeText = "" + ms;
    }

}
