/*
 * Runs a loading screen as a small state machine. onEnter uses the entered context id to pick the
 * progress-bar geometry, the background phase, the context to go to afterwards and the starting
 * state. update advances the state on each tick, and paintCanvas draws the background for the
 * phase plus a bar whose fill fillWidth takes from the current state's counters. Entered with id
 * 910198832, the chain is 5, 6, 7, 1, 2, then 100, running DataLoader, Strings and a
 * ResourceLoader in turn. State 100 hands off to nextContext, while state 10 waits on the game and
 * changes context itself.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.racedata.DataLoader;
import com.ralvidor.racedata.Race;
import com.ralvidor.racedata.ResourceLoader;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.Graphics2;

public final class IntroContext extends BettingContext {
    /**
     * When true, the next entry with id 613618837 starts in state 10 instead of 100 and clears
     * this flag.
     */
    public static boolean pendingReset = false;
    /**
     * Counts updates spent in state 10; it is reset to 0 only on the pendingReset entry.
     */
    private int step = 0;
    private int phase;
    /**
     * Current state of the update machine; fillWidth also switches on it to choose which counters
     * fill the bar.
     */
    public int state;
    private int nextContext;
    private ResourceLoader loader;
    private Race task;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private boolean barVisible;

    public final void onEnter(int contextId) {
        this.state = 0;
        this.barVisible = true;
        switch(contextId) {
            case 2107385376:
                // The bar is inset 5% of the layout width from the layout's left edge and sits at
                // the layout's vertical middle; e.g. layout x 0 and width 240 give barX 12.
                this.barX = LayoutConfig.x + LayoutConfig.width * 50 / 1000;
                this.barY = LayoutConfig.y + (LayoutConfig.height >> 1);

                this.barWidth = screenWidth - (this.barX << 1);
                this.barHeight = 8;
                this.phase = 2;
                this.nextContext = 2107385376;
                // Starting at 100 makes the first update switch straight to nextContext, which
                // here is this same id.
                this.state = 100;
                break;
            case 613618837:
                if(pendingReset) {
                    TextUtil.initLayout();
                    // The bar sits 5% in from each side and 10% of the screen height above the
                    // bottom; e.g. 240x320 gives barX 12, barY 288 and width 216.
                    this.barX = screenWidth * 50 / 1000;
                    this.barY = screenHeight - screenHeight * 100 / 1000;
                    this.barWidth = screenWidth - (this.barX << 1);
                    this.barHeight = 8;
                    this.phase = 1;
                    this.nextContext = 2107385376;
                    this.state = 10;
                    // Zeroes the game counter and step so that state 10 begins a fresh count.
                    game.total = 0;
                    pendingReset = false;
                    this.step = 0;
                    return;
                } else {
                    TextUtil.initLayout();
                    this.barX = screenWidth * 50 / 1000;
                    this.barY = screenHeight - screenHeight * 100 / 1000;
                    this.barWidth = screenWidth - (this.barX << 1);
                    this.barHeight = 8;
                    this.phase = 1;
                    this.nextContext = 2107385376;
                    this.state = 100;
                    return;
                }
            case 910198832:
                // Phase 1 paints the splash, so it is initialised here on demand.
                if(Splash.needsInit) {
                    Splash.init();
                }

                this.barX = screenWidth * 50 / 1000;
                this.barY = screenHeight - screenHeight * 100 / 1000;
                this.barWidth = screenWidth - (this.barX << 1);
                this.barHeight = 8;
                this.phase = 1;
                this.nextContext = 613618837;
                // State 5 starts the full load chain; when it ends, update moves on to context
                // 613618837.
                this.state = 5;
            default:
        }
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final boolean paintCanvas(Graphics2 graphics) {
        switch(this.phase) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                if(Splash.needsInit) {
                    Splash.init();
                }

                Splash.paint(graphics);
                break;
            case 2:
                // Phase 2 clears only the layout band and leaves the rest of the screen as last
                // drawn.
                graphics.setColor(0);
                graphics.fillRect(0, LayoutConfig.y, screenWidth, LayoutConfig.height);
        }

        if(this.barVisible) {
            graphics.setColor(0);
            graphics.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
            graphics.setColor(16777215);
            // A white outline is drawn 2 px outside the black track, and the fill is inset 1 px
            // inside it, so the fill spans at most barWidth - 2.
            graphics.drawRect(this.barX - 2, this.barY - 2, this.barWidth + 4, this.barHeight + 4);
            graphics.fillRect(this.barX + 1, this.barY + 1, this.fillWidth(), this.barHeight - 2);
        }

        return true;
    }

    // Scales the current progress of the running state to the inner bar width.
    private int fillWidth() {
        int scale = 0;
        int value = 0;
        int unit;
        switch(this.state) {
            case 2:
                scale = this.loader.done;
                value = this.loader.total;
                break;
            case 4:
                scale = this.task.done;
                value = this.task.total;
                break;
            case 6:
                scale = DataLoader.limit;
                value = DataLoader.progress;
                break;
            case 7:
                scale = Strings.done;
                value = Strings.total;
                break;
            case 8:
                scale = game.shown;
                value = game.max;
                break;
            case 10:
                scale = game.done;
                value = game.total;
                break;
            case 100:
                scale = 1;
                value = 1;
                break;
            default:
                // States with no counters, such as 1, 3 and 5, draw no fill.
                return 0;
        }

        // unit is scale per thousandth of the inner width, and value is then divided by it. For
        // example, state 100 with an inner width of 200 gives unit 1000/200 = 5 and width 1000/5 =
        // 200, a full bar. When scale is too small for unit to exceed 0, the width is 1.
        unit = scale * 1000 / (this.barWidth - 2);
        int width = unit > 0 ? value * 1000 / unit : 1;
        // The result is clamped to the range 1 to barWidth - 2 so the fill stays inside the
        // outline.
        if(width < 1) {
            width = 1;
        }

        if(width >= this.barWidth - 2) {
            width = this.barWidth - 2;
        }

        return width;
    }

    private static Race findLoader() {
        // Returns the game's race only while it is not done, and null otherwise.
        return !game.race.isDone() ? game.race : null;
    }

    public final boolean update(int tick) {
        super.update(tick);
        switch(this.state) {
            case 1:
                // The ResourceLoader is created one tick before it is first ticked, and it is
                // released once it finishes.
                this.loader = new ResourceLoader();
                this.state = 2;
                break;
            case 2:
                // Runs the loader in slices of 60, one per update, until it reports finished, then
                // goes to state 100.
                this.loader.tick(60L);
                if(this.loader.isFinished()) {
                    this.state = 100;
                    this.loader = null;
                    break;
                }
                break;
            default:
                break;
            case 3:
                // The state stays at 3 while the race is unfinished, calling start on it each
                // tick; once findLoader gives null, the machine goes to 100.
                this.task = findLoader();
                if(this.task == null) {
                    this.state = 100;
                    this.task = null;
                    break;
                } else {
                    this.task.start();
                    break;
                }
            case 5:
                // State 5 runs one DataLoader slice and moves to 6, which keeps running slices
                // until isDone.
                DataLoader.runFor(60L);
                this.state = 6;
                break;
            case 6:
                DataLoader.runFor(60L);
                if(DataLoader.isDone()) {
                    this.state = 7;
                }
                break;
            case 7:
                // Strings load after DataLoader, and their completion leads to state 1, which
                // creates the ResourceLoader.
                Strings.runFor(60L);
                if(Strings.isDone()) {
                    this.state = 1;
                }
                break;
            case 10:
                // Steps 1 and 6 both zero game.total.
                if(this.step == 1) {
                    game.total = 0;
                }

                // From the third update onward, as soon as the game is not active, the betting
                // side is sent 1, unpaused and marked dirty, and the context changes; state itself
                // stays at 10.
                if(this.step >= 2 && !game.isActive()) {
                    betting.out.send(1);
                    betting.setPaused(false);
                    betting.dirty = true;
                    game.running = false;
                    GameContext.changeTo(613618837);
                }

                if(this.step == 6) {
                    game.total = 0;
                }

                ++this.step;
                break;
            case 100:
                // Returns before the refresh that every other state performs.
                ContextManager.switchContext(this.nextContext);
                return true;
        }

        ((Maglet)betting).refresh();
        return true;
    }
}
