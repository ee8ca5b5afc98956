/*
 * Runs a loading screen as a small state machine driven by loadStep. onEnter picks a starting
 * step, a background mode and the context to open next. Each tick then advances one step, pumping
 * a loader with an argument of 60. The chains are 5→6→7→1→2, 8→3, 3↔4, 9 and 10, and every chain
 * ends at step 100, which switches to nextContext. paintScreen draws the chosen background and a
 * progress bar whose fill computeBarWidth reads from the loader the current step is running.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.GameDataLoader;
import com.ralvidor.bc.payout.HorseDataLoader;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.ui.Graphics2;

public final class LoadingContext extends BettingContext {
  private int barX;
  private int barY;
  private int barWidthMax;
  private int barHeight;
  /**
   * Current step of tick's state machine; 0 and any step without a case in tick only repaint, and
   * computeBarWidth gives them no fill.
   */
  public int loadStep;
  private int nextContext;
  /**
   * Background chosen for paintScreen: 0 is black over the full screen, 1 is the splash
   * background, and 2 is black over only the layout area.
   */
  private int mode;
  private HorseDataLoader loader;
  /**
   * Card array of the current load; only step 8 reads it, to seed currentCard.
   */
  private Race[] pendingLoaders;
  private Race pendingLoader;
  private boolean showBar;
  public static boolean skipIntro = false;
  /**
   * Counts ticks spent in step 10; it is reset on entry to the 613618837 branch.
   */
  private int tickCount = 0;

  public final void onEnter(int id) {
    this.loadStep = 0;
    this.showBar = true;
    // An id with no case leaves loadStep at the 0 set above, so the screen only repaints and never
    // switches.
    switch (id) {
      case 2107385360:
        // Falls out of the switch into the shared race-loading setup below, with currentCard set
        // to the first race.
        BettingContext.state.currentCard = BettingContext.state.getCards()[0];
        break;
      case 2107385376:
        break;
      // Skips loading: step 9 goes straight to 100 on the next tick, and no bar is drawn.
      case 2107389475:
        computeLayout();
        this.barHeight = 8;
        this.mode = 2;
        this.showBar = false;
        this.nextContext = 1241033552;
        this.loadStep = 9;
        return;
      case 613618837:
        this.tickCount = 0;
        // The normal path builds cards step by step in step 8, and the bar shows loadIndex out of
        // totalCards.
        if (!skipIntro) {
          BreedersCupUtils.initCommonElements();
          computeDefaultLayout();
          this.barHeight = 8;
          this.mode = 1;
          this.nextContext = 2107385376;
          this.loadStep = 8;
          return;
        }
        BreedersCupUtils.initCommonElements();
        computeDefaultLayout();
        this.barHeight = 8;
        this.mode = 1;
        this.nextContext = 2107385376;
        // Step 10 loads the saved game and then polls readiness for a few ticks.
        this.loadStep = 10;
        BettingContext.state.retryCount = 0;
        // Cleared so the next entry takes the step-8 path unless skipIntro is set again.
        skipIntro = false;
        this.tickCount = 0;
        return;
      // Loads game data, then messages, then horse data (steps 5, 6, 7, 1, 2) over the splash
      // background before moving on to 613618837.
      case 910198832:
        if (SplashMenu.splashPending) {
          SplashMenu.loadAssets();
        }
        computeDefaultLayout();
        this.barHeight = 8;
        this.mode = 1;
        this.nextContext = 613618837;
        this.loadStep = 5;
        return;
      default:
        return;
    }
    // Shared by the first two ids: the bar sits mid-area, and steps 3 and 4 run the current race
    // until it is finished.
    computeLayout();
    this.barHeight = 8;
    this.mode = 2;
    this.nextContext = 2107385376;
    this.loadStep = 3;
    this.pendingLoaders = BettingContext.state.getCards();
  }

  private void computeLayout() {
    // Insets the bar 5% of the area width; the width subtracts twice barX from the whole screen,
    // so with areaX 0, areaWidth 240 and a 240-wide screen, barX is 12 and barWidthMax is 216.
    this.barX = Layout.areaX + ((Layout.areaWidth * 50) / 1000);
    this.barY = Layout.areaY + (Layout.areaHeight >> 1);
    this.barWidthMax = BettingContext.screenWidth - (this.barX << 1);
  }

  private void computeDefaultLayout() {
    this.barX = (BettingContext.screenWidth * 50) / 1000;
    // The bar starts 5% in from the left and 10% of the screen height above the bottom; on a
    // 320-high screen barY is 288.
    this.barY = BettingContext.screenHeight - ((BettingContext.screenHeight * 100) / 1000);
    this.barWidthMax = BettingContext.screenWidth - (this.barX << 1);
  }

  public final boolean paintScreen(Graphics2 g) {
    switch (this.mode) {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, BettingContext.screenWidth, BettingContext.screenHeight);
        break;
      case 1:
        if (SplashMenu.splashPending) {
          SplashMenu.loadAssets();
        }
        SplashMenu.paintBackground(g);
        break;
      case 2:
        g.setColor(0);
        g.fillRect(0, Layout.areaY, BettingContext.screenWidth, Layout.areaHeight);
        break;
    }
    if (this.showBar) {
      // Draws a frame at full width, then the fill inset one pixel on each side, which is why
      // height and the width limit drop by 2.
      g.setColor(0);
      g.fillRect(this.barX, this.barY, this.barWidthMax, this.barHeight);
      g.setColor(16777215);
      g.fillRect(this.barX + 1, this.barY + 1, computeBarWidth(), this.barHeight - 2);
    }
    return true;
  }

  private int computeBarWidth() {
    int total;
    int current;
    int width = 0;
    switch (this.loadStep) {
      case 2:
        total = this.loader.totalWork;
        current = this.loader.progress;
        break;
      case 4:
        total = this.pendingLoader.ticksPerUnit;
        current = this.pendingLoader.tick;
        break;
      case 6:
        total = GameDataLoader.progressMax;
        current = GameDataLoader.progress;
        break;
      case 7:
        total = Messages.failedProgress;
        current = Messages.progress;
        break;
      case 8:
        total = BettingContext.state.totalCards;
        current = BettingContext.state.loadIndex;
        break;
      case 10:
        total = BettingContext.state.frameDelay;
        current = BettingContext.state.retryCount;
        break;
      // Step 100 reports 1 of 1, so the bar shows full on the last frame; with an inner width of
      // 200, barUnit is 5 and the width is 200.
      case 100:
        current = 1;
        total = 1;
        break;
      default:
        return 0;
    }
    // Scales by 1000 to keep integer precision: with barWidthMax 202, total 400 and current 100,
    // barUnit is 400000/200 = 2000 and width is 100000/2000 = 50.
    int barUnit = (total * 1000) / (this.barWidthMax - 2);
    // When total*1000 is smaller than the inner width, barUnit is 0 and the fill stays at the
    // 1-pixel minimum.
    if (barUnit > 0) {
      width = (1000 * current) / barUnit;
    }
    if (width < 1) {
      width = 1;
    }
    if (width < this.barWidthMax - 2) {
      return width;
    }
    return this.barWidthMax - 2;
  }

  private static Race findPendingLoader() {
    // Checks only currentCard, so step 3 ends at 100 as soon as that card is finished.
    if (!BettingContext.state.currentCard.isFinished()) {
      return BettingContext.state.currentCard;
    }
    return null;
  }

  public final boolean tick(int i) {
    super.tick(i);
    switch (this.loadStep) {
      case 1:
        this.loader = new HorseDataLoader();
        this.loadStep = 2;
        break;
      case 2:
        // Does one slice of horse data per tick so each frame still repaints.
        this.loader.loadSlice(60L);
        if (this.loader.isDone()) {
          this.loadStep = 100;
          this.loader = null;
          break;
        }
        break;
      case 3:
        // Steps 3 and 4 alternate: step 4 steps the race until isFinished, then step 3 checks it
        // again here.
        this.pendingLoader = findPendingLoader();
        if (this.pendingLoader != null) {
          this.pendingLoader.step();
          this.loadStep = 4;
          BettingContext.betting.invalidateAll();
          break;
        } else {
          this.loadStep = 100;
          this.pendingLoaders = null;
          this.pendingLoader = null;
          break;
        }
      case 4:
        if (!this.pendingLoader.isFinished()) {
          this.pendingLoader.step();
          BettingContext.betting.invalidateAll();
          break;
        } else {
          this.loadStep = 3;
          break;
        }
      case 5:
        GameDataLoader.pump(60L);
        this.loadStep = 6;
        break;
      case 6:
        GameDataLoader.pump(60L);
        if (GameDataLoader.isDone()) {
          this.loadStep = 7;
          break;
        }
        break;
      case 7:
        Messages.loadStep(60L);
        if (Messages.isLoaded()) {
          RaceSession.initNames();
          // Once messages are loaded, names are set up and horse data loading begins at step 1.
          this.loadStep = 1;
          break;
        }
        break;
      case 8:
        // If state.loaded is set the load ends; otherwise, once a non-null array returns, its
        // first card becomes current and step 3 runs it. A null result with loaded false just
        // repeats on the next tick.
        this.pendingLoaders = BettingContext.state.buildCardsIncremental(60L);
        if (BettingContext.state.loaded) {
          BettingContext.state.raceStore.deactivate();
          this.loadStep = 100;
          break;
        } else if (this.pendingLoaders != null) {
          BettingContext.state.currentCard = this.pendingLoaders[0];
          BettingContext.state.raceStore.deactivate();
          BettingContext.state.raceStore.selectTable();
          this.loadStep = 3;
          break;
        }
        break;
      case 9:
        this.loadStep = 100;
        break;
      case 10:
        // loadProgress runs on the second tick (tickCount 1), and readiness is checked from
        // tickCount 5 on.
        if (this.tickCount >= 5) {
          if (!BettingContext.state.isReady()) {
            // When not ready, resets the record, betting and loaded flags and switches to
            // 613618837 instead of finishing.
            BettingContext.betting.recordStore.ensureRecord(1);
            BettingContext.betting.setEnabled(false);
            BettingContext.state.loaded = false;
            BettingContext.betting.ready2 = true;
            GameContext.switchTo(613618837);
          } else {
            System.out.println("DONE LOADING");
            this.loadStep = 100;
          }
        } else if (this.tickCount != 4 && this.tickCount == 1) {
          BettingContext.state.loadProgress();
        }
        this.tickCount++;
        break;
      case 100:
        // Returns at once, skipping the repaint at the end of tick.
        GameContext.switchTo(this.nextContext);
        return true;
    }
    BettingContext.betting.invalidateAll();
    return true;
  }
}
