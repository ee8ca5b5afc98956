/*
 * Runs the in-race screen as a tick-driven state machine: startRace resets the per-race arrays and
 * calls initRace, then tick moves from state 0 (racers placed in the gates) to 4 (a 2.5 s
 * countdown) to 1 (waiting for race data) to 2 (simulation) and finally 3, which switches to the
 * screen whose id showResults looks up as a ResultScreen; a resumed race starts at state 1. In
 * state 2 advanceRace replays RaceData.eventTable, a list of timestamps each followed by per-racer
 * velocity and acceleration changes, to move racerDistance and racerSpeed. From those it derives
 * the camera scroll, the side-view x positions, the rank order and the markers on the oval
 * overview that buildTrack lays out once. paint reads that shared state to draw the side view, the
 * overview, the clock and top-four panel, and the pause menu. handleKey and selectMenuItem drive
 * that menu, which can hold the race, play it at four times or a quarter speed, show the bet table
 * or quit.
 */
package com.ralvidor.betting.context;

import com.ralvidor.game.Game;
import com.ralvidor.game.Layout;
import com.ralvidor.bc.sound.SoundEffects;
import com.ralvidor.bc.util.BetUtil;
import com.ralvidor.bcl.RaceData;
import com.ralvidor.bcl.RaceUtil;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.maglet.MagletManager;
import com.ralvidor.slic.Gauge;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.ui.TiledImage;
import com.ralvidor.util.CharRingBuffer;

/**
 * RaceScreen is the in-race screen. It draws the side view of the racers and
 * the oval track overview below it.
 */
public final class RaceScreen
  extends TextScreen
{
  /**
   * Track outline points in 8-bit fixed point: rows 0/1 hold x/y of one
   * edge, rows 2/3 hold x/y of the other edge.
   */
  private int[][] roadPolygons;
  // Ellipse parameters for the curve of one track edge
  private static int[] sweepTableA = new int[] {
      0, 1, 14, 7, 0, 13 };
  // Ellipse parameters for the curve of the other track edge
  private static int[] sweepTableB = new int[] {
      0, 2, 10, 7, 0, 11 };

  /**
   * One flag per racer, set the first time its on-screen x reaches the finish mark, so each racer
   * is written into finishOrder only once.
   */
  private boolean[] finished;
  private int finishCount;
  private int straightCount;
  /**
   * Set to 1 by buildTrack; updateRacerScreenPositions multiplies the outline point count by it to
   * get the number of track segments.
   */
  private int texScale;
  private int leftX;
  /**
   * Chosen on each paint: pauseY while the menu is open so the overview sits above the pause
   * console, otherwise bottomY.
   */
  private int panelY;
  private int bottomY;
  private int pauseY;
  /**
   * Row 0 holds x and row 1 holds y, in pixels, of each racer's marker on the oval overview,
   * indexed by racer.
   */
  private int[][] racerScreenXY;
  private int hudX;
  private int hudY;

  /**
   * The shared RaceData.eventTable: a time entry, then pairs of racer index and packed speed data,
   * then the next time entry.
   */
  private int[] eventTimes;
  private int eventCount;
  private int nextEventIndex;
  private RaceData raceData;
  private int racerCount;
  private int[] racerSeeds;
  private int font = -1;

  private TiledImage ovalLeftImage;
  private TiledImage ovalRightImage;
  private TiledImage ovalMiddleImage;
  private TiledImage ovalMiddleFinishImage;
  private Gauge[] gateSprites;
  private Gauge[] racerSprites;
  private Gauge cueSprite;
  private Gauge markerSprite;
  private Gauge flagSprite;
  private TiledImage pauseConsoleImage;
  private Gauge modeSprite;
  private Gauge exitSprite;
  private Gauge raceSprite;
  private Gauge restartSprite;
  private Gauge rankFrameSprite;

  /**
   * Added to a racer index to pick that racer's frame in rankFrameSprite.
   */
  private int frameOffset = 28;

  private Sprite startLights;
  private TiledImage topFourBoxImage;
  private int topBoxX;
  private int topBoxY;
  private int topBoxHalfHeight;
  private int[] topBoxOffsets;

  private TiledImage furlongMarkImage;
  private TiledImage finishMarkImage;

  private int trackPixelLength;
  private int furlongMarkX;
  /**
   * scrollOffset is wrapped back by this many pixels each time it scrolls that far left.
   */
  private int scrollWrap = 32;

  private long lastTickMillis;
  private int laneBaseY;
  private int scrollOffset;

  /**
   * X of the start gates and of the next distance mark, in 8-bit fixed point (cameraPos >> 8 is
   * the pixel column).
   */
  private int cameraPos;
  private int finishMarkY;

  /**
   * Side-view x of each racer with 16 fraction bits; drawRacer receives (racerPos +
   * racerSmoothing) >> 16.
   */
  private int[] racerPos;
  private int[] racerScreenX;
  /**
   * Start-line spacing of each racer behind the first racer, relative to the last racer;
   * racerSmoothing climbs toward it.
   */
  private int[] racerOffsets;
  private int[] racerSmoothing;

  private int[] racerPhase;
  private int[] racerDistance;
  /**
   * Serves as each racer's depth across the track: scaled by scaleFactor it gives the side-view
   * row, and divided by racerVFactor it gives the lane on the overview.
   */
  private int[] racerSpeed;
  /**
   * Distance gained per millisecond with 8 fraction bits, replaced whenever an event names the
   * racer.
   */
  private int[] racerVelocity;
  private int[] racerAcceleration;
  private int[] sortedDistance;
  /**
   * Racer indices ordered by distance, leader first, rebuilt by sortRacersByDistance.
   */
  private int[] racerRank;

  private int[] racerSpriteIndex;
  private int prevEventTime;
  private int raceTimeMs;
  private int clockMinutes;
  private int clockSeconds;
  private int clockMillis;
  /**
   * The largest racerDistance >> 8, in the same units as cameraTarget and finishLine.
   */
  private int leadDistance;
  private int cameraTarget;
  private int cameraStart;
  private int finishLine;
  private int cameraDelta;
  private int furlongIndex;
  private int displayMinutes;
  private int displaySeconds;
  /**
   * Playback speed in 8-bit fixed point: 256 is normal, 1024 is four times and 64 is a quarter.
   */
  private int speedFactor;
  private int boostTimer;
  private String lastPhaseText;
  private int pixelsPerUnit;
  private int scaleFactor;
  private int slipDistance;
  private int lastRefreshTime;
  /**
   * 0 place racers, 4 countdown, 1 wait for data, 2 run, 3 leave for the results screen.
   */
  private int state;
  private int menuSelection;
  private int menuItemCount = 5;
  private int countdownTicks;
  private boolean finishPhase;
  private boolean showPanel;
  private boolean showHud;
  private boolean menuOpen;
  private boolean needsRedraw;
  /**
   * True while the fast or slow menu item is toggled on; it locks the menu cursor in
   * moveMenuSelection.
   */
  private boolean menuItemEngaged;
  /**
   * True while the menu shows the bet table instead of the buttons; paint and scrollMenu both
   * branch on it.
   */
  private boolean muted;

  /**
   * Loads the race graphics and sets up the track layout.
   */
  public final void initRace()
  {
    // Depends on startRace having allocated the per-racer arrays first; every image is loaded
    // before buildTrack, which reads their widths and heights and pauseConsoleImage's height.
    raceData = BaseContext.game.raceData;
    racerSeeds = raceData.seeds;
    racerCount = raceData.racerCount;
    gateSprites = new Gauge[4];
    racerSprites = new Gauge[14];
    rankFrameSprite = new Gauge(Game.spriteSheet, 67);
    cueSprite = new Gauge(Game.spriteSheet, 1);
    flagSprite = new Gauge(Game.spriteSheet, 2);
    markerSprite = new Gauge(Game.spriteSheet, 3);
    pauseConsoleImage = TiledImage.load("/pause_console.png");
    ovalLeftImage = TiledImage.load("/oval_left.png");
    ovalMiddleImage = TiledImage.load("/oval_middle.png");
    ovalRightImage = TiledImage.load("/oval_right.png");
    ovalMiddleFinishImage = TiledImage.load("/oval_middle_finish.png");
    modeSprite = new Gauge(Game.spriteSheet, 35);
    exitSprite = new Gauge(Game.spriteSheet, 33);
    restartSprite = new Gauge(Game.spriteSheet, 34);
    raceSprite = new Gauge(Game.spriteSheet, 36);
    topFourBoxImage = TiledImage.load("/top_four_box.png");
    // Right-aligns the top-four box with a 3-pixel margin.
    topBoxX = BaseContext.screenWidth - topFourBoxImage.width - 3;
    topBoxY = Layout.headerHeight;
    topBoxHalfHeight = (topFourBoxImage.height >> 1);
    topBoxOffsets = new int[4];
    // Four offsets at the odd eighths of the box width mark the centres of its four quarters: a
    // width of 80 gives 10, 30, 50 and 70.
    int skip = (topFourBoxImage.width / 8);
    topBoxOffsets[0] = skip;
    topBoxOffsets[1] = skip * 3;
    topBoxOffsets[2] = skip * 5;
    topBoxOffsets[3] = skip * 7;
    hudX = 3;
    hudY = Layout.headerHeight + 3;
    startLights = new Sprite(Game.spriteSheet, 13);
    // Blocks until isLoaded returns true, so the frame choice below and later getHeight calls act
    // on a loaded sprite.
    while (!startLights.isLoaded())
      ;

    if (raceData.mode == 0)
      startLights.setFrame(0);
    else
      startLights.setFrame(1);

    laneBaseY = Layout.headerHeight + 12;

    gateSprites[2] = new Gauge(Game.spriteSheet, 5);
    gateSprites[0] = new Gauge(Game.spriteSheet, 7);
    gateSprites[3] = new Gauge(Game.spriteSheet, 6);
    gateSprites[1] = new Gauge(Game.spriteSheet, 4);
    racerSprites[0] = new Gauge(Game.spriteSheet, 8);
    racerSprites[1] = new Gauge(Game.spriteSheet, 9);
    racerSprites[2] = new Gauge(Game.spriteSheet, 10);
    racerSprites[3] = new Gauge(Game.spriteSheet, 11);
    racerSprites[4] = new Gauge(Game.spriteSheet, 12);
    racerSprites[5] = new Gauge(Game.spriteSheet, 13);
    racerSprites[6] = new Gauge(Game.spriteSheet, 14);
    racerSprites[7] = new Gauge(Game.spriteSheet, 15);
    racerSprites[8] = new Gauge(Game.spriteSheet, 16);
    racerSprites[9] = new Gauge(Game.spriteSheet, 17);
    racerSprites[10] = new Gauge(Game.spriteSheet, 18);
    racerSprites[11] = new Gauge(Game.spriteSheet, 19);
    racerSprites[12] = new Gauge(Game.spriteSheet, 20);
    racerSprites[13] = new Gauge(Game.spriteSheet, 21);
    gateSprites[0].reset();
    // Height of a gate plus half a racer sprite; scaleFactor reserves half of this below the
    // lanes.
    trackPixelLength = (gateSprites[0].getHeight() + (racerSprites[0].getHeight() >> 1));
    // Example: on a 240 × 320 screen the smaller side is 240, so pixelsPerUnit is 240 >> 5 = 7.
    pixelsPerUnit = (BaseContext.screenWidth < BaseContext.screenHeight ? BaseContext.screenWidth : BaseContext.screenHeight) >> 5;
    // 11200 equals 14 × 800, so a racerSpeed of (14 × 800) << 8 maps to the full height below
    // laneBaseY; with 268 spare pixels the factor is (268 << 16) / 11200 = 1568 and racer 11 lands
    // 210 pixels down.
    scaleFactor = (((BaseContext.screenHeight - laneBaseY - (trackPixelLength >> 1)) << 16) / 11200);
    furlongMarkImage = TiledImage.load("/furlongMark.png");
    finishMarkImage = TiledImage.load("/finishMark.png");
    // Places both the finish mark and the furlong mark so their bottoms sit at row 17 below the
    // header.
    finishMarkY = (17 - finishMarkImage.height);
    furlongMarkX = furlongMarkImage.width;
    font = BetUtil.fontId;
    buildTrack();
    ((GameContext)this).loaded = true;
  }

  /**
   * Allocates race-local arrays and current-state values, then starts a new
   * race.
   * 
   * @param i not used
   */
  public final void startRace(int i)
  {
    raceData = BaseContext.game.raceData;
    racerSeeds = raceData.seeds;
    racerCount = raceData.racerCount;
    racerPos = new int[racerCount];
    racerScreenX = new int[racerCount];
    racerOffsets = new int[racerCount];
    racerSmoothing = new int[racerCount];
    racerPhase = new int[racerCount];
    racerDistance = new int[racerCount];
    racerSpeed = new int[racerCount];
    racerVelocity = new int[racerCount];
    racerAcceleration = new int[racerCount];
    sortedDistance = new int[racerCount];
    racerRank = new int[racerCount];
    racerScreenXY = new int[2][racerCount];
    racerSpriteIndex = new int[racerCount];
    finished = new boolean[racerCount];
    finishCount = 0;
    initRace();
    // finishLine is in the units of leadDistance and cameraTarget; a trackLength of 8 gives ((8 ×
    // 330) << 8) + 2048 = 677888.
    finishLine = (((raceData.trackLength * 330) << 8) + 2048);
    state = 0;
    clockMinutes = clockSeconds = clockMillis = 0;
    raceTimeMs = 0;
    prevEventTime = 0;
    displayMinutes = displaySeconds = 0;
    lastPhaseText = "";
    lastRefreshTime = 0;
    showHud = showPanel = false;
    slipDistance = BaseContext.screenWidth;
    needsRedraw = true;
    // Puts the first gate 65 pixels from the left edge in 8-bit fixed point.
    cameraPos = 65 << 8;
    furlongIndex = 0;
    for (int j = 0; j < racerCount; j++)
    {
      // racerSpriteIndex indexes the four gateSprites in drawRacer, so this value has to stay
      // within 0..3.
      racerSpriteIndex[j] = RaceUtil.rotate(RaceUtil.mix(racerSeeds[j]), 1);
      // Starting depths step by 800 << 8 per racer; the next line precomputes the same racerSpeed
      // × scaleFactor >> 8 that advanceRace uses, so the first frames already show each racer in
      // its own lane.
      racerSpeed[j] = ((j * 800) << 8);
      racerScreenX[j] = (int) ((((j * 800L) << 8) * scaleFactor) >> 8);
      racerPhase[j] = 0;
      racerDistance[j] = 0;
      finished[j] = false;
    }

    lastTickMillis = System.currentTimeMillis();
    speedFactor = 256;
    boostTimer = 0;
    menuOpen = false;
    if (BaseContext.game.inRace)
    {
      // Initialize the race clock from the saved time, or estimate it from
      // the last finisher's time and the lap count.
      raceTimeMs = raceData.savedTime;
      if (raceTimeMs == 0)
      {
        // Without a saved time, uses the last finisher's time scaled by laps / (laps + 1): 60000
        // ms with 2 laps gives 60000 / 3 × 2 = 40000 ms.
        raceTimeMs = raceData.finishTimes[raceData.finishOrder[raceData.racerCount - 1]];
        raceTimeMs = (raceTimeMs / (raceData.getLaps() + 1)) * (raceData.getLaps());
        if (raceTimeMs == 0)
        {
          // Default to 56.6 seconds if no information is available.
          raceTimeMs = 56600;
        }
      }

      // Splits the total into clock fields: 75250 ms gives 250 ms, 75 s, then 1 min and 15 s.
      clockMillis = raceTimeMs % 1000;
      clockSeconds = raceTimeMs / 1000;
      clockMinutes = clockSeconds / 60;
      clockSeconds -= (clockMinutes * 60);

      // Skips straight to the lap count of distance marks and to state 1, so the gates and
      // countdown are not shown when resuming.
      furlongIndex = raceData.getLaps();
      state = 1;
      showPanel = false;
      showHud = true;
    }

    raceData.needsSave = true;
    if (!TextScreen.isLocked())
    {
      // Only runs while TextScreen is not locked.
      BaseContext.game.pauseGame();
    }
  }

  /**
   * Releases cached race sprites and sheets when the race screen is torn down.
   * 
   * @param i not used
   */
  public final void releaseSprites(int i)
  {
    finishMarkImage = null;
    furlongMarkImage = null;
    for (int j = 0; j < gateSprites.length; j++)
    {
      gateSprites[j].release();
    }

    for (int j = 0; j < racerSprites.length; j++)
    {
      racerSprites[j].release();
    }

    cueSprite.release();
    markerSprite.release();
    flagSprite.release();
    raceSprite.release();
    restartSprite.release();
    exitSprite.release();
    modeSprite.release();
    rankFrameSprite.release();
    Game.spriteSheet.release();
  }

  public final boolean handleKey(int i)
  {
    // Codes 1 and 6 step the menu vertically, 2 and 5 horizontally; scrollMenu adds both parts
    // into one step.
    switch (TextScreen.mapKey(i))
    {
      case 1: // '\001'
        scrollMenu(0, -1);
        break;

      case 6: // '\006'
        scrollMenu(0, 1);
        break;

      case 2: // '\002'
        scrollMenu(-1, 0);
        break;

      case 5: // '\005'
        scrollMenu(1, 0);
        break;

      case 29: // '\035'
      case 30: // '\036'
        // The first press opens the menu; on the bet table it returns to the buttons; on any other
        // item not engaged it jumps to item 4; otherwise it activates the current item.
        if (!menuOpen)
        {
          showMenu();
        }
        else if (!menuItemEngaged && menuSelection == 0 && muted)
        {
          // Leaves the bet table, then moveMenuSelection(0) redraws the highlight for the current
          // item without moving it.
          resumeRace();
          moveMenuSelection(0);
        }
        else if (!menuItemEngaged && menuSelection != 4)
        {
          menuSelection = 4;
          moveMenuSelection(0);
        }
        else
        {
          selectMenuItem();
        }

        ((MagletManager)BaseContext.app).refresh();
        break;

      case 8: // '\b'
        if (!menuOpen)
        {
          showMenu();
        }
        else
        {
          selectMenuItem();
        }
        break;

      default:
        break;
    }

    return true;
  }

  /**
   * Triggers the currently highlighted race menu action.
   */
  public final void selectMenuItem()
  {
    if (!menuOpen)
    {
      showMenu();
      return;
    }
    switch (menuSelection)
    {
      case 0:
        // Item 0 toggles between the menu buttons and the bet table, playing a click only when the
        // table opens.
        if (!muted)
        {
          SoundEffects.play(SoundEffects.CLICK, 1);
          pauseRace();
        }
        else
        {
          resumeRace();
        }
        break;

      case 1:
        // Item 1 toggles four-times playback; while engaged, every other button shows frame 1 and
        // the cursor stays locked.
        menuItemEngaged = !menuItemEngaged;
        if (menuItemEngaged)
        {
          raceSprite.setFrame(2);
          restartSprite.setFrame(1);
          modeSprite.setFrame(1);
          exitSprite.setFrame(1);
          speedFactor = 1024;
          boostTimer = 0;
        }
        else
        {
          raceSprite.setFrame(2);
          restartSprite.setFrame(0);
          modeSprite.setFrame(0);
          exitSprite.setFrame(0);
          speedFactor = 256;
        }
        break;

      case 2:
        // Item 2 closes the menu and restores normal speed, which lets advanceRace run again since
        // it holds the race only while the menu is open at speed 256.
        setActive(false);
        menuOpen = false;
        speedFactor = 256;
        boostTimer = 0;
        SoundEffects.play(SoundEffects.ENGINE, -1);
        break;

      case 3:
        // Item 3 toggles quarter-speed playback in the same way as item 1.
        menuItemEngaged = !menuItemEngaged;
        if (menuItemEngaged)
        {
          restartSprite.setFrame(2);
          raceSprite.setFrame(1);
          modeSprite.setFrame(1);
          exitSprite.setFrame(1);
          speedFactor = 64;
          boostTimer = 0;
        }
        else
        {
          restartSprite.setFrame(2);
          raceSprite.setFrame(0);
          modeSprite.setFrame(0);
          exitSprite.setFrame(0);
          speedFactor = 256;
        }
        break;

      case 4:
        speedFactor = 256;
        // The exit happens on the next tick, when state 3 stops sounds and switches screens.
        state = 3; // Just quit
        break;
    }
  }

  /**
   * Moves the pause-menu cursor.
   * 
   * @param j the step subtracted from the current selection
   */
  private void moveMenuSelection(int j)
  {
    // An engaged fast or slow item keeps the cursor where it is.
    if (menuItemEngaged)
    {
      return;
    }

    // The step is subtracted, so scrollMenu's step of -1 moves down: from item 4 it gives 5, which
    // wraps to 0.
    menuSelection -= j;
    if (menuSelection < 0)
    {
      menuSelection = menuItemCount - 1;
    }
    else if (menuSelection >= menuItemCount)
    {
      menuSelection = 0;
    }

    // Resets every button to frame 0, then gives only the selected one its highlight frame.
    Layout.pointer.setFrame(0);
    raceSprite.setFrame(0);
    restartSprite.setFrame(0);
    modeSprite.setFrame(0);
    exitSprite.setFrame(0);
    switch (menuSelection)
    {
      case 0: // '\0'
        Layout.pointer.setFrame(1);
        break;
      case 1: // '\001'
        raceSprite.setFrame(2);
        break;
      case 2: // '\002'
        modeSprite.setFrame(2);
        break;
      case 3: // '\003'
        restartSprite.setFrame(2);
        break;
      case 4: // '\004'
        exitSprite.setFrame(2);
        break;
      default:
        break;
    }
  }

  /**
   * Opens and initializes the in-race menu state.
   */
  public final boolean showMenu()
  {
    // When fast or slow mode is engaged on item 1 or 3, it is turned off and speed returns to 256,
    // then the menu is reset to item 0 even if it is already open.
    if (menuSelection == 3)
    {
      if (menuItemEngaged)
      {
        menuItemEngaged = false;
        restartSprite.setFrame(2);
        raceSprite.setFrame(0);
        modeSprite.setFrame(0);
        exitSprite.setFrame(0);
        speedFactor = 256;
      }
    }
    else if (menuSelection == 1)
    {
      if (menuItemEngaged)
      {
        menuItemEngaged = false;
        raceSprite.setFrame(2);
        restartSprite.setFrame(0);
        modeSprite.setFrame(0);
        exitSprite.setFrame(0);
        speedFactor = 256;
      }
    }
    else if (menuOpen)
    {
      return true;
    }

    // Reset state for a fresh menu: sounds stopped, item 0 highlighted, text cleared and a full
    // repaint requested.
    SoundEffects.stopAll();
    menuSelection = 0;
    setActive(true);
    Layout.pointer.setFrame(1);
    raceSprite.setFrame(0);
    restartSprite.setFrame(0);
    modeSprite.setFrame(0);
    exitSprite.setFrame(0);
    needsRedraw = true;
    TextScreen.clearText();
    menuOpen = true;
    menuItemEngaged = false;
    return true;
  }

  /**
   * Requests a full repaint.
   */
  public final boolean requestRedraw()
  {
    needsRedraw = true;
    TextScreen.clearText();
    return true;
  }
  
  /**
   * Paints the current scene.
   * 
   * @param graphics the graphics instance to draw into
   */
  public final boolean paint(Graphics2 graphics)
  {
    // State 1 covers both the wait for race data and a resumed race, so the area from the header
    // down is only blanked then.
    if (state == 1)
    {
      // Clear the race area while waiting for the race data
      graphics.setColor(0);
      graphics.fillRect(0, Layout.headerHeight, BaseContext.screenWidth, Layout.footerY + Layout.footerHeight);
    }
    else
    {
      drawRaceView(graphics);
      if (showPanel)
      {
        // The overview moves up by the pause console's height while the menu is open; drawTrack
        // shifts the markers by the same amount.
        panelY = menuOpen ? pauseY : bottomY;
        drawTrack(graphics);
      }

      if (showHud)
      {
        drawTopPanel(graphics);
      }

      if (menuOpen)
      {
        if (muted)
        {
          BetUtil.drawTable(graphics, BaseContext.game.raceData, Layout.tableX, Layout.tableY
            + Layout.footerHeight);
        }
        else
        {
          drawMenu(graphics);
          Layout.pointer.draw(graphics, Layout.pointerX + Layout.pointerOffsetX, BaseContext.screenHeight);
        }
      }

      // needsRedraw is cleared after one drawClockFrame call, but drawRaceView sets it again on
      // every paint while the gates are on screen.
      if (needsRedraw)
      {
        drawClockFrame(graphics);
        needsRedraw = false;
      }
    }

    return true;
  }

  /**
   * Steps either the pause-menu selection or bet-sheet cursor.
   * 
   * @param delta horizontal step
   * @param step vertical step
   */
  private boolean scrollMenu(int delta, int step)
  {
    // Horizontal and vertical parts are combined into one step, so right and down move the same
    // way.
    step += delta;
    if (menuOpen)
    {
      if (muted)
      {
        // On the bet table the step moves the table cursor within raceData.cursorRange instead of
        // the menu selection.
        BetUtil.moveCursor(step, raceData.cursorRange);
      }
      else
      {
        moveMenuSelection(step);
      }
    }
    
    return true;
  }

  /**
   * Advances the race state based on the currently active state.
   * 
   * @param i the elapsed time in milliseconds
   */
  public final boolean tick(int i)
  {
    switch (state)
    {
      case 0:
        prepareStart();
        break;

      case 1:
        beginRace();
        break;

      case 2:
        advanceRace();
        break;

      case 3:
        SoundEffects.stopAll();
        BaseContext.game.inRace = false;
        // Sounds are stopped and the inRace flag cleared before switching away.
        GameContext.switchTo(766879475);
        break;

      case 4:
        tickCountdown(i);
        break;

      default:
        break;
    }

    return true;
  }

  /**
   * Plays the start countdown and moves on once 2.5 seconds have passed.
   * 
   * @param i the elapsed time in milliseconds
   */
  private void tickCountdown(int i)
  {
    // The countdown sound starts only on the first call, while countdownTicks is still 0.
    if (countdownTicks == 0)
    {
      SoundEffects.play(SoundEffects.COUNTDOWN, 1);
    }

    countdownTicks += i;
    // After 2500 ms of accumulated ticks the gates are set to frame 0 and state 1 waits for race
    // data.
    if (countdownTicks >= 2500)
    {
      state = 1;
      gateSprites[1].setFrame(0);
      gateSprites[2].setFrame(0);
      gateSprites[3].setFrame(0);
      gateSprites[0].setFrame(0);
    }
  }

  /**
   * Initializes each racer to the start line and prepares the countdown.
   */
  private void prepareStart()
  {
    // Racer j starts at (cameraPos − 640 j) << 8: with cameraPos 65 << 8 racer 0 is at pixel 65
    // and racer 1 at pixel 62, matching the gate columns drawRaceView steps by 640.
    int i = cameraPos;
    for (int j = 0; j < racerCount; j++)
    {
      racerPos[j] = i << 8;
      i -= 640;
    }

    gateSprites[1].setFrame(1);
    gateSprites[2].setFrame(1);
    gateSprites[3].setFrame(1);
    gateSprites[0].setFrame(1);
    state = 4;
    countdownTicks = 0;
    ((MagletManager)BaseContext.app).refresh();
  }

  /**
   * Starts the active race once data is ready.
   */
  private void beginRace()
  {
    // The state stays at 1, retried every tick, until the race data reports ready.
    if (raceData.isReady())
    {
      // Offset of each racer from the last racer
      for (int i = racerCount - 1; i > -1; i--)
      {
        // Each racer's offset from the last racer; the last racer's offset is 0.
        racerOffsets[i] = (racerPos[i] - racerPos[racerCount - 1]);
      }

      // Chosen so that a racer at distance 0 is drawn where the last racer stood: with 12 racers
      // the last sits at 9600 << 8, and with pixelsPerUnit 7 that gives −(2457600 / 1792) = −1371.
      cameraStart = -((racerPos[0] - racerOffsets[0]) / (pixelsPerUnit << 8));
      cameraTarget = (cameraStart + 8192 /* 32. */);
      eventTimes = RaceData.eventTable;
      eventCount = RaceData.eventTableSize;
      nextEventIndex = 0;
      // The timer is reset here so the time spent waiting for data is not counted as race time.
      lastTickMillis = System.currentTimeMillis();
      state = 2;
      SoundEffects.play(SoundEffects.ENGINE, -1);
    }
  }

  /**
   * Advances position, progress, animation, and finish state for one tick.
   */
  private void advanceRace()
  {
    long time = System.currentTimeMillis();
    int rawElapsed = (int)(time - lastTickMillis);

    // Race time passed, scaled by the playback speed (256 = normal)
    int elapsed = rawElapsed * speedFactor >> 8;
    // A gap over 500 ms only resets the timer, so a stall does not jump the race forward.
    if (rawElapsed > 500)
    {
      lastTickMillis = time;
      return;
    }
    
    // Accumulates unscaled time.
    boostTimer += rawElapsed;

    // Hold the race while the menu is open at normal speed
    if (menuOpen && speedFactor == 256)
    {
      lastTickMillis = time;
      ((MagletManager)BaseContext.app).refresh();
      return;
    }

    // Small gaps at quarter speed can scale to 0 (3 ms × 64 >> 8 = 0); lastTickMillis is left
    // unchanged so the time adds up until a tick is long enough.
    if (elapsed == 0)
    {
      return;
    }

    lastTickMillis = time;
    prevEventTime = raceTimeMs;
    raceTimeMs += elapsed;

    clockMillis += elapsed;
    // Carries milliseconds into seconds and seconds into minutes, so one long tick may roll over
    // several times.
    while (clockMillis >= 1000)
    {
      clockMillis -= 1000;
      clockSeconds++;

      while (clockSeconds >= 60)
      {
        clockSeconds -= 60;
        clockMinutes++;
      }
    }

    // Get all the events since the last tick
    if (nextEventIndex < eventCount && raceTimeMs >= eventTimes[nextEventIndex])
    {
      if (nextEventIndex < eventCount)
      {
        // First moves racers with their old velocities up to the event's time.
        int eventAge = eventTimes[nextEventIndex] - prevEventTime;
        advancePositions(eventAge);
        while (nextEventIndex < eventCount && raceTimeMs >= eventTimes[nextEventIndex])
        {
          int eventTime = eventTimes[nextEventIndex];
          int remaining = raceTimeMs - eventTimes[nextEventIndex];

          // Entries below 14 are racer indices, each followed by its packed
          // speed (low 16 bits) and speed change (high 16 bits)
          nextEventIndex++;
          // Time entries must be 14 or more, since any entry below 14 is read as a racer index.
          while (nextEventIndex < eventCount && eventTimes[nextEventIndex] < 14)
          {
            int index = eventTimes[nextEventIndex++];
            // Both halves are scaled by 256 / 1000: a low half of 5000 gives 1280, and the high
            // half keeps its sign through >> 16, so a small negative change such as −2 gives −512
            // / 1000 = 0.
            racerVelocity[index] = (((eventTimes[nextEventIndex]&0xFFFF)<<8) / 1000);
            racerAcceleration[index] = (((eventTimes[nextEventIndex]>>16)<<8) / 1000);
            nextEventIndex++;
          }

          // Moves racers either to the current race time or, if the next event comes sooner, only
          // up to that event, which the while loop then applies.
          eventAge = nextEventIndex < eventCount ? Math.min(remaining, eventTimes[nextEventIndex] - eventTime) : remaining;
          advancePositions(eventAge);
        }
      }
    }
    else
    {
      advancePositions(elapsed);
    }

    for (int i = 0; i < gateSprites.length; i++)
    {
      gateSprites[i].advance(elapsed);
    }

    for (int i = 0; i < racerSprites.length; i++)
    {
      racerSprites[i].advance(elapsed); // Advance all racer animations
    }

    // Advance each racer's animation phase
    for (int i = racerCount - 1; i > -1; i--)
    {
      // Above normal speed every racer's phase steps a fixed 768 per tick; otherwise the step
      // grows with racer index and velocity, and any step over 512 becomes 384.
      if (speedFactor > 256)
      {
        racerPhase[i] += 768;
        if (racerPhase[i] >= 2048)
        {
          racerPhase[i] -= 2048;
        }
      }
      else
      {
        int speedPhaseAdvance = (i << 1) + racerVelocity[i] * elapsed / 1024;
        if (speedPhaseAdvance > 512)
        {
          speedPhaseAdvance = 384;
        }

        racerPhase[i] += speedPhaseAdvance;
      }

      // Keeps each phase within 0..2047.
      while (racerPhase[i] >= 2048)
      {
        racerPhase[i] -= 2048;
      }
    }

    // Scroll the camera to keep up with the leader
    if (leadDistance + 1024 > cameraTarget && cameraTarget < finishLine)
    {
      cameraDelta = (leadDistance + 1024 - cameraTarget) * pixelsPerUnit;
      startLights.advance(elapsed);
      scrollOffset -= cameraDelta;
      // Wraps once the offset passes scrollWrap pixels to the left, keeping it within one repeat.
      if ((scrollOffset >> 8) <= -scrollWrap)
      {
        scrollOffset += (scrollWrap << 8);
      }

      cameraPos -= cameraDelta;
      if (finishPhase)
      {
        slipDistance -= (cameraDelta >> 8);
        // Once the first mark has scrolled a screen width away, the overview positions are
        // recomputed a single time.
        if (furlongIndex == 1 && slipDistance < 0)
        {
          slipDistance = 0;
          finishPhase = false;
          sortRacersByDistance();
          updateRacerScreenPositions();
        }
      }

      // The target then leads the leader by 512 units, capped at finishLine; cameraStart follows
      // 8192 units behind it.
      cameraTarget = leadDistance + 512;
      if (cameraTarget > finishLine)
      {
        cameraTarget = finishLine;
      }

      cameraStart = (cameraTarget - 8192);
    }

    // Passed the next distance marker
    if (cameraTarget > (furlongIndex + 1) * 168960)
    {
      furlongIndex++;
      if (furlongIndex == 1)
      // Passed the first marker: show the track overview and the clock
      {
        finishPhase = true;
        showPanel = true;
        showHud = true;
        // Put the racer array in the rank order by distance
        sortRacersByDistance();
        // Approximate the screen position of the racers
        updateRacerScreenPositions();
      }
      else if (furlongIndex == (raceData.trackLength >> 1) - 1)
      // Last marker before the finish: hide the track overview
      {
        finishPhase = true;
        showPanel = false;
      }

      // From the second mark on, picks a checkpoint: with trackLength 8, mark 2 gives (8 / 4) + 1
      // = 3, held within the checkpoint array.
      if (furlongIndex > 1)
      {
        int startTime;
        int checkpointIndex = ((furlongIndex << 2) / (raceData.trackLength >> 1) + 1);
        if (checkpointIndex >= raceData.checkpoints.length)
        {
          checkpointIndex = raceData.checkpoints.length - 1;
        }

        int furlongCount = furlongIndex;
        // If the race clock has not yet reached that checkpoint's time, the mark count used for
        // the text is one lower.
        if (raceData.checkpoints[checkpointIndex] > raceTimeMs)
        {
          furlongCount--;
        }

        if (furlongCount > 1)
        {
          String phase = "";

          // Counts 2–3 choose phase name 0, 4–5 name 1, and so on up to 12–13 name 5; 14 or more
          // leaves the text empty.
          if (furlongCount < 4)
          {
            phase = Strings.phaseNames[0];
          }
          else if (furlongCount < 6)
          {
            phase = Strings.phaseNames[1];
          }
          else if (furlongCount < 8)
          {
            phase = Strings.phaseNames[2];
          }
          else if (furlongCount < 10)
          {
            phase = Strings.phaseNames[3];
          }
          else if (furlongCount < 12)
          {
            phase = Strings.phaseNames[4];
          }
          else if (furlongCount < 14)
          {
            phase = Strings.phaseNames[5];
          }

          if (phase != lastPhaseText)
          {
            lastPhaseText = phase;
            // The displayed time comes from checkpoint (count / 2) − 1, held within the array: a
            // count of 5 uses checkpoint 1.
            if ((furlongCount >> 1) - 1 < raceData.checkpoints.length)
            {
              startTime = raceData.checkpoints[(furlongCount >> 1) - 1];
            }
            else
            {
              startTime = raceData.checkpoints[raceData.checkpoints.length - 1];
            }

            setDisplayTime(startTime);
          }
        }
      }

      // Moves the next distance mark onto the screen in the same fixed-point form as cameraPos.
      cameraPos = ((furlongIndex * 168960 - cameraStart) * pixelsPerUnit);
    }

    // The rank order and overview positions are rebuilt once per 500 ms of race time.
    if (raceTimeMs > lastRefreshTime + 500)
    {
      lastRefreshTime = raceTimeMs;
      // Put the racer array in the rank order by distance
      sortRacersByDistance();
      // Approximate the screen position of the racers
      updateRacerScreenPositions();
    }

    boolean racersComplete = true;
    // Screen x of the finish line, counted back from 16 pixels past the right edge by the
    // remaining distance.
    int finishY = (BaseContext.screenWidth + 16 - (((finishLine - cameraTarget) * pixelsPerUnit) >> 8));

    for (int i = racerCount - 1; i > -1; i--)
    {
      // racerPos carries 16 fraction bits: (distance − cameraStart << 8) × pixelsPerUnit.
      racerPos[i] = ((racerDistance[i] - (cameraStart << 8)) * pixelsPerUnit);
      // racerSmoothing climbs by 16384 per tick until it equals racerOffsets, so racer 0 of 12,
      // with an offset of 11 × 640 << 8 = 1802240, takes 110 ticks to settle.
      if (racerSmoothing[i] < racerOffsets[i])
      {
        racerSmoothing[i] += 16384;
        if (racerSmoothing[i] > racerOffsets[i])
        {
          racerSmoothing[i] = racerOffsets[i];
        }
      }

      racerScreenX[i] = (int) ((long) (racerSpeed[i]) * scaleFactor >> 8);

      // Finish checks happen only within 2048 units of the finish; before that no racer counts as
      // done.
      if (cameraTarget > finishLine - 2048)
      {
        // The same x that drawRacer uses, compared against the finish line's x.
        int screenY = (racerPos[i] + racerSmoothing[i] >> 16);
        
        // A racer that has passed the finish line on screen has finished
        if (screenY < finishY)
        {
          racersComplete = false;
        }
        else if (!finished[i] && !TextScreen.isLocked())
        {
          // Each racer is recorded once, in the order it crosses, by overwriting finishOrder from
          // slot 0 up; crossings are skipped while TextScreen is locked.
          finished[i] = true;
          System.out.println(new StringBuffer().append("Old finish order = ").append(
            raceData.finishOrder[finishCount] + 1).toString());
          raceData.finishOrder[finishCount] = i;
          System.out.println(new StringBuffer().append("New finish order = ").append(
            raceData.finishOrder[finishCount] + 1).toString());
          finishCount++;
        }
      }
      else
      {
        racersComplete = false;
      }
    }

    // Only true when the finish is near and every racer's x has reached finishY; results are
    // captured before state 3 leaves the screen.
    if (racersComplete)
    {
      SoundEffects.stopAll();
      showResults();
      state = 3;
    }

    ((MagletManager)BaseContext.app).refresh();
  }

  private void showResults()
  {
    // Use a snapshot of the finished race as the result screen background
    ResultScreen result = (ResultScreen)BaseContext.game.findScreen(766879475);
    // Draws into a new footerY-tall image, with y offsets relative to its top instead of the
    // header.
    TiledImage image = new TiledImage(BaseContext.screenWidth, Layout.footerY);
    result.resultImage = image;
    Graphics2 graphics = image.getGraphics();

    // Clear the area below the race view on tall screens
    if (BaseContext.screenHeight > 320)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 320, BaseContext.screenWidth, BaseContext.screenHeight - 320);
    }

    startLights.draw(graphics, 0, 0);
    if (furlongIndex > 0 && cameraTarget > (finishLine - 2048))
    {
      // Same placement as in drawRaceView: with 1024 units left the mark is drawn (1024 × 7) >> 8
      // = 28 pixels in from the right edge.
      finishMarkImage.draw(graphics,
        (BaseContext.screenWidth - (((2048 - (finishLine - cameraTarget)) * pixelsPerUnit) >> 8)),
        finishMarkY);
    }

    // Draw clock and racer icons
    drawClock(graphics, clockMinutes, clockSeconds, clockMillis, hudX, 3);
    topFourBoxImage.draw(graphics, topBoxX, 0);
    for (int i = 0; i < 4; i++)
    {
      rankFrameSprite.setFrame(frameOffset + racerRank[i]);
      // Index 3 − i puts the leader in the rightmost quarter of the box.
      rankFrameSprite.draw(graphics, topBoxX + topBoxOffsets[3 - i], topBoxHalfHeight);
    }
  }
  
  /**
   * Advances every racer's position, distance, and speed by the requested
   * elapsed time.
   * 
   * @param elapsed the elapsed time in milliseconds
   */
  private void advancePositions(int elapsed)
  {
    leadDistance = 0;
    for (int i = racerCount - 1; i > -1; i--)
    {
      // racerDistance gains velocity × elapsed, and racerSpeed changes by acceleration × elapsed,
      // held at 0 or above.
      racerDistance[i] += (racerVelocity[i] * elapsed);
      racerSpeed[i] += (racerAcceleration[i] * elapsed);
      if (racerSpeed[i] < 0)
      {
        racerSpeed[i] = 0;
      }

      // leadDistance drops the 8 fraction bits so it can be compared with cameraTarget.
      if ((racerDistance[i] >> 8) > leadDistance)
      {
        leadDistance = racerDistance[i] >> 8;
      }
    }
  }

  /**
   * Converts a total millisecond time into the minutes/seconds pair used by the
   * phase-display clock.
   * 
   * @param i the total time in milliseconds
   */
  private void setDisplayTime(int i)
  {
    // Example: 75250 ms gives 75 seconds, then 1 minute and 15 seconds; the milliseconds are
    // dropped.
    displaySeconds = i / 1000;
    displayMinutes = displaySeconds / 60;
    displaySeconds -= (displayMinutes * 60);
  }
  
  /**
   * Draws the live race clock with formatted minutes, seconds, and
   * milliseconds.
   * 
   * @param graphics the graphics instance to draw into
   * @param minutes the minute part of the time
   * @param seconds the seconds part of the time
   * @param millis the millisecond part of the time
   * @param x the x-coordinate in screen pixels
   * @param y the y-coordinate in screen pixels
   */
  private void drawClock(Graphics2 graphics, int minutes, int seconds, int millis, int x, int y)
  {
    CharRingBuffer text = BetUtil.textBuffer;
    text.clear();
    text.appendInt(minutes);
    text.append(':');
    // Pads seconds to two digits and milliseconds to three: 1, 5, 7 gives "1:05.007" and 42 ms
    // gives "042".
    if (seconds < 10)
    {
      text.append('0');
    }

    text.appendInt(seconds);
    text.append('.');
    if (millis < 10)
    {
      text.append('0');
    }

    if (millis < 100)
    {
      text.append('0');
    }

    text.appendInt(millis);
    TextRenderer.drawChars(graphics, font, text.buffer, 0, text.size(), x, y, 20);
  }

  /**
   * Builds the ranked list of racers by distance, using a simple swap sort.
   */
  private void sortRacersByDistance()
  {
    // Bubble sort in descending order on a copy of the distances, swapping racerRank with it; the
    // strict < keeps the lower index first on ties, so distances {5, 9, 7} give ranks {1, 2, 0}.
    int j = racerCount - 1;
    for (int i = racerCount - 1; i > -1; i--)
    {
      racerRank[i] = i;
      sortedDistance[i] = racerDistance[i];
    }

    while (j != 0)
    {
      int i = -1;
      while (++i < j)
      {
        if (sortedDistance[i] < sortedDistance[i + 1])
        {
          // In-place sort on distance array
          int t = sortedDistance[i];
          sortedDistance[i] = sortedDistance[i + 1];
          sortedDistance[i + 1] = t;

          // Sort the rank array to match the distance array
          t = racerRank[i];
          racerRank[i] = racerRank[i + 1];
          racerRank[i + 1] = t;
        }
      }
      
      // After each pass the smallest remaining distance has reached position j, so the next pass
      // stops one earlier.
      j--;
    }
  }

  /**
   * Converts each track-space racer distance into an on-screen X/Y position
   * along the oval path.
   */
  private void updateRacerScreenPositions()
  {
    // racerDistance has 8 more fraction bits than finishLine, so dividing by this and shifting
    // right 8 gives a segment index.
    int distancePerSegment = finishLine / (roadPolygons[0].length * texScale);
    rankFrameSprite.setFrame(frameOffset);

    int trackLengthFactor = (ovalMiddleImage.width >> 1) * roadPolygons[0].length * texScale;
    int trackPermil = (finishLine << 8) / trackLengthFactor;
    // Minimum spacing between neighbouring markers, scaled by the rank sprite's frame count.
    int temp = (rankFrameSprite.getFrameCount() - 2) * trackPermil;
    int[] trackCorrection = new int[racerDistance.length];

    // Keep a minimum gap between neighbouring markers, starting from the leader
    trackCorrection[racerRank[0]] = racerDistance[racerRank[0]];
    for (int i = 1; i < racerDistance.length; i++)
    {
      if (trackCorrection[racerRank[i - 1]] - racerDistance[racerRank[i]] < temp)
      {
        trackCorrection[racerRank[i]] = trackCorrection[racerRank[i - 1]] - temp;
      }
      else
      {
        trackCorrection[racerRank[i]] = racerDistance[racerRank[i]];
      }
    }

    // Depth that maps to the outer edge: with 12 racers this is (9600 << 8) / 3 = 819200.
    int racerVFactor = ((800 * (raceData.racerCount)) << 8) / 3;

    for (int i = 0; i < trackCorrection.length; i++)
    {
      if (trackCorrection[i] < 0)
      {
        // Markers pushed below zero by the spacing wrap around by a full lap.
        trackCorrection[i] += (finishLine << 8);
      }
      // Example: finishLine 677888 over 40 points gives 16947 per segment; a distance of 100000 <<
      // 8 falls in segment 5, and the next line gives ((100000 − 84735) << 8) / 16947 = 230, so
      // 230/256 of the way toward point 6.
      int segmentIndex = ((trackCorrection[i] / distancePerSegment) >>> 8);
      // Position within the segment, 0..256
      int segmentDistance = ((trackCorrection[i] >>> 8) - (distancePerSegment * segmentIndex)<<8)/distancePerSegment;
      while (segmentIndex < 0)
      {
        segmentIndex += roadPolygons[0].length;
      }

      if (segmentIndex >= roadPolygons[0].length)
      {
        segmentIndex = (segmentIndex % (roadPolygons[0].length));
      }

      // The last point links back to point 0, closing the loop.
      int nextSegmentIndex = segmentIndex < roadPolygons[0].length - 1?segmentIndex + 1
        : 0;

      // Lane position between the two track edges, 0..256
      int racerScaleR = racerSpeed[i] == 0 ? 0
        : racerSpeed[i] > racerVFactor ? 256 
          : racerSpeed[i] / (racerVFactor >>> 8);

      // The lane position is blended between the two edges at both neighbouring points, then
      // between the points by segmentDistance; >>> 8 drops the fixed-point fraction.
      int X1 = roadPolygons[0][nextSegmentIndex] +
        (
          (roadPolygons[2][nextSegmentIndex] - roadPolygons[0][nextSegmentIndex]) * racerScaleR / 256
        );

      int Y1 = roadPolygons[1][nextSegmentIndex] +
        (
          (roadPolygons[3][nextSegmentIndex] - roadPolygons[1][nextSegmentIndex]) * racerScaleR / 256
        );

      int X2 = roadPolygons[0][segmentIndex] +
        (
          (roadPolygons[2][segmentIndex] - roadPolygons[0][segmentIndex]) * racerScaleR / 256
        );

      int Y2 = roadPolygons[1][segmentIndex] +
        (
          (roadPolygons[3][segmentIndex] - roadPolygons[1][segmentIndex]) * racerScaleR / 256
        );

      int scaledS1 = (X1 - X2) * segmentDistance / 256;
      racerScreenXY[0][i] = (X2 + scaledS1)>>>8; 
      int scaledS2 = (Y1 - Y2) * segmentDistance / 256;
      racerScreenXY[1][i] = (Y2 + scaledS2)>>>8;
    }
  }

  /**
   * Creates the oval track draw data used by the race overview.
   */
  private void buildTrack()
  {
    // Example: width 240, side tile 30, finish tile 20 and middle tile 20 give 120 − (30 + 10) =
    // 80, so four middle tiles each side and leftX = 120 − (30 + 80 + 10) = 0.
    int straightSectionWidth = BaseContext.screenWidth >>> 1;
    int sideWidth = ovalRightImage.width;
    int finishWidth = ovalMiddleFinishImage.width >>> 1;
    straightSectionWidth -= (sideWidth + finishWidth);
    straightCount = (straightSectionWidth / ovalMiddleImage.width);
    // x of the left end of the oval
    leftX = ((BaseContext.screenWidth >>> 1) - (sideWidth + ovalMiddleImage.width * straightCount + finishWidth));
    int rightWidth = ovalLeftImage.height / 5;
    int trackHeight = (ovalRightImage.height + rightWidth);
    texScale = 1;
    bottomY = (BaseContext.screenHeight - trackHeight);
    pauseY = bottomY - pauseConsoleImage.height;

    // Half the width of a middle tile, 8-bit fixed point
    int scoreli = (ovalMiddleImage.width << 8) >> 1;
    // Both curves are sampled every half middle tile, the second one pixel more often.
    int[][] sweep1 = buildCurve(sweepTableA, scoreli >>> 8);
    int[][] sweep2 = buildCurve(sweepTableB, (scoreli >>> 8) - 1);

    int k = Math.max(sweep2[0].length, sweep1[0].length);
    // Count the curve points usable on both edges
    boolean c1 = false, c2 = false;
    int checkedLength = 0;
    // Counts the leading points where neither y step is negative and neither x step turns positive
    // again after a negative one; only those are kept.
    for (int i = 0; i < k; i++)
    {
      if (i >= sweep2[0].length || i >= sweep2[1].length || i >= sweep1[0].length
        || i >= sweep1[1].length)
      {
        continue;
      }

      int spilli = sweep2[0][i];
      int spillj = sweep2[1][i];
      int spillx = sweep1[0][i];
      int spilly = sweep1[1][i];

      c1 |= spilli < 0 ? true : false;
      c2 |= spillx < 0 ? true : false;

      int errNum = 0;
      if (c1 && (spilli > 0))
      {
        errNum = 1;
      }

      if ((c2 && (spillx > 0)))
      {
        errNum |= 1;
      }

      if ((spillj < 0 || spilly < 0))
      {
        errNum |= 1;
      }

      if (errNum == 0)
      {
        checkedLength++;
      }
    }

    // Copies the first checkedLength steps of each curve, with the two edges trading tables.
    int[][] sweepTable1 = sweep1;
    int[][] sweepTable2 = sweep2;
    sweep2 = new int[2][checkedLength];
    sweep1 = new int[2][checkedLength];
    for (int i = 0; i < checkedLength; i++)
    {
      sweep2[0][i] = sweepTable1[0][i];
      sweep2[1][i] = sweepTable1[1][i];
      sweep1[0][i] = sweepTable2[0][i];
      sweep1[1][i] = sweepTable2[1][i];
    }

    // Room for point 0, the lower straight, the curve points on both sides, the two ends of the
    // upper straight and the closing point.
    roadPolygons = new int[4][(straightCount << 3)
      + 2 + 4
      + (sweep1[0].length << 1)];
    int topY = (BaseContext.screenHeight - rightWidth - 1);
    // Points are filled from both ends of the outline at once
    int listIndex = 1;
    int tableIndex = roadPolygons[0].length - 1;
    int startX = ((BaseContext.screenWidth >>> 1) << 8);
    int startY = (topY << 8) - 768;
    int endX = (startX);
    int endY = ((bottomY + 0) << 8) + 512;
    // Point 0 sits at the screen centre, with the edge in rows 0/1 three pixels above the one in
    // rows 2/3.
    roadPolygons[0][0] = startX;
    roadPolygons[1][0] = startY;
    roadPolygons[2][0] = endX;
    roadPolygons[3][0] = topY << 8;

    // Lower straight
    for (int i = 0; i < (straightCount + 1) << 1; i++)
    {
      // (straightCount + 1) × 2 half-tile steps along x, without changing y.
      setCurveSegment(listIndex++, tableIndex--, (ovalMiddleImage.width << 8) >> 1,
        0, (ovalMiddleImage.width << 8) >> 1, 0);
    }

    // Curves
    for (int i = 0; i < sweep1[0].length; i++)
    {
      // Curve steps are whole pixels, scaled to 8-bit fixed point.
      setCurveSegment(listIndex++, tableIndex--, (sweep1[0][i]) * 256,
        (sweep1[1][i]) * 256, (sweep2[0][i]) * 256, (sweep2[1][i]) * 256);
    }

    // Both ends of the upper straight
    roadPolygons[0][listIndex] = ((BaseContext.screenWidth >>> 1) << 8)
      + (((straightCount) << 1) * (ovalMiddleImage.width << 8) >> 1);
    // Both ends of the upper straight lie at one y, straightCount middle-tile widths either side
    // of the screen centre.
    roadPolygons[1][listIndex] = roadPolygons[1][tableIndex] = endY;

    roadPolygons[0][tableIndex] = roadPolygons[0][listIndex]
      - (((straightCount) << 1) * (ovalMiddleImage.width << 8));
    roadPolygons[2][listIndex] = ((BaseContext.screenWidth >>> 1) << 8)
      + (((straightCount) << 1) * (ovalMiddleImage.width << 8) >> 1);
    roadPolygons[3][listIndex] = roadPolygons[3][tableIndex] = bottomY << 8;

    roadPolygons[2][tableIndex] = roadPolygons[2][listIndex]
      - (((straightCount) << 1) * (ovalMiddleImage.width << 8));

    listIndex += 1;
    tableIndex -= 1;

    // Upper straight, walking back towards the middle
    for (; tableIndex > listIndex; ++listIndex, --tableIndex)
    {
      // Continues the outline from both ends toward the middle until the indices meet.
      setCurveSegment(listIndex, tableIndex, -(ovalMiddleImage.width << 8) >> 1, 0,
        -(ovalMiddleImage.width << 8) >> 1, 0);
    }

    // The meeting point sits at the centre of the upper straight.
    roadPolygons[0][listIndex] = startX;
    roadPolygons[1][listIndex] = endY;
    roadPolygons[2][listIndex] = endX;
    roadPolygons[3][listIndex] = bottomY << 8;
  }
  
  private void setCurveSegment(int index1, int index2, int dx0, int dy0, int dx1, int dy1)
  {
    // index1 takes the point before it plus the step; index2 takes the point after it minus the
    // step, or point 0 when index2 is the last slot. y steps are subtracted, so positive dy moves
    // upward.
    roadPolygons[0][index1] = roadPolygons[0][index1++ - 1] + dx0;
    roadPolygons[1][index1 - 1] = roadPolygons[1][index1 - 2] - dy0;
    roadPolygons[2][index1 - 1] = roadPolygons[2][index1 - 2] + dx1;
    roadPolygons[3][index1 - 1] = roadPolygons[3][index1 - 2] - dy1;
    roadPolygons[0][index2] = (index2 >= roadPolygons[0].length - 1 ? roadPolygons[0][0]
      : roadPolygons[0][index2 + 1]) - dx0;
    roadPolygons[1][index2] = (index2 >= roadPolygons[1].length - 1 ? roadPolygons[1][0]
      : roadPolygons[1][index2 + 1]) - dy0;
    roadPolygons[2][index2] = (index2 >= roadPolygons[2].length - 1 ? roadPolygons[2][0]
      : roadPolygons[2][index2 + 1]) - dx1;
    roadPolygons[3][index2] = (index2 >= roadPolygons[3].length - 1 ? roadPolygons[3][0]
      : roadPolygons[3][index2 + 1]) - dy1;
  }

  /**
   * Samples the two elliptical arcs that make up one curve edge and returns
   * the steps between neighbouring sampled points.
   * 
   * @param ellipse the curve parameters
   * @param i the sampling step
   * @return the x and y steps between the sampled points
   */
  private static int[][] buildCurve(int[] ellipse, int i)
  {
    int w1 = ellipse[2] - ellipse[0];
    int w2 = ellipse[3] - ellipse[1];
    int w3 = ellipse[5] - ellipse[1];
    // Changes ellipse[4] in the array passed in; with both shown tables ellipse[0] is 0, so the
    // value stays the same.
    ellipse[4] -= ellipse[0];

    // A first pass with null only counts steps, sizing the array for the sampling pass that
    // follows.
    int pixelPoints = traceEllipse(null, 0, w2, w1);
    int points = pixelPoints / i + 1;
    int[][] pixels = new int[2][points];
    pixelPoints = traceEllipse(pixels, i, w2, w1);

    pixelPoints = traceEllipse(null, 0, w1 - ellipse[4], w3 - w2);
    points = pixelPoints / i + 1;
    int[][] tangent = new int[2][points];
    pixelPoints = traceEllipse(tangent, i, w1 - ellipse[4], w3 - w2);

    int[][] line = new int[2][pixels[0].length + tangent[0].length];
    // When the step count is not an exact multiple of the sample count, the last tangent sample is
    // dropped.
    int delta = pixelPoints % points > 0 ? 1 : 0;
    int z = 0;
    for (int j = 0; j < tangent[0].length - delta; j++)
    {
      // The second arc is placed first, shifted by ellipse[4], with y flipped against w3.
      line[0][z] = tangent[0][j] + ellipse[4];
      line[1][z] = w3 - (tangent[1][j] + w2);
      z++;
    }

    for (int j = pixels[0].length - 1; j >= 0; j--)
    {
      // The first arc follows in the order sampled, with its x and y swapped.
      line[0][z] = pixels[1][pixels[0].length - 1 - j];
      line[1][z] = w3 - (w2 - pixels[0][pixels[0].length - 1 - j]);
      z++;
    }

    // Return the difference between each point and the one before it
    return makePolygonSegment(line, 0, line[0].length - 1);
  }

  /**
   * Walks one quadrant of an ellipse with the midpoint algorithm. When
   * distvalues is not null, every offset-th point is stored in it.
   * 
   * @return the number of points walked
   */
  private static int traceEllipse(int[][] distvalues, int offset, int a, int b)
  {
    // Offset may be 0 only when distvalues is null; the null check runs before the modulo.
    // Example: a = b = 1 takes one step to (1, 0), and the function returns 1.
    int x = 0;
    int y = b;
    int a2 = a * a;
    int b2 = b * b;
    int twoA2 = a2 * 2;
    int twoB2 = b2 * 2;
    int px = 0;
    int py = twoA2 * b;
    int d = b2 - (a2 * b) + (a2 / 4);
    int pixelCount = 0;
    int numPixels = 0;

    // First region: step along x
    while (px < py)
    {
      x++;
      px += twoB2;

      if (d < 0)
      {
        d = d + px + b2;
      }
      else
      {
        y--;
        py -= twoA2;
        d = d + px + b2 - py;
      }

      if (distvalues != null && pixelCount % offset == 0)
      {
        distvalues[0][numPixels] = x;
        distvalues[1][numPixels] = y;
        numPixels++;
      }

      pixelCount++;
    }

    // Second region: step along y
    int term = b2 * x + b2 / 2;
    int d2 = term * x + term / 2 + a2 * (y - 1) * (y - 1) - a2 * b2;

    // Region 2 steps y down to 0 each pass, moving x when the decision value goes negative.
    while (y > 0)
    {
      y--;
      py -= twoA2;

      if (d2 >= 0)
      {
        d2 = d2 - py + a2;
      }
      else
      {
        x++;
        px += twoB2;
        d2 = d2 + px - py + a2;
      }

      if (distvalues != null && pixelCount % offset == 0)
      {
        distvalues[0][numPixels] = x;
        distvalues[1][numPixels] = y;
        numPixels++;
      }

      pixelCount++;
    }

    return pixelCount;
  }

  private static int[][] makePolygonSegment(int[][] list, int n, int m)
  {
    // Returns the m − n differences between neighbouring points: x values {0, 3, 5} give {3, 2}; a
    // range of one point yields an empty result.
    int itemCount = m - n + 1;
    int result[][] = new int[2][itemCount - 1];
    for (int i = n + 1; i <= m; i++)
    {
      result[0][i - n - 1] = list[0][i] - list[0][i - 1];
      result[1][i - n - 1] = list[1][i] - list[1][i - 1];
    }
    return result;
  }
  
  /**
   * Draws the oval track overview with a marker for each racer.
   * 
   * @param graphics the graphics instance to draw into
   */
  private void drawTrack(Graphics2 graphics)
  {
    int i = 0;
    // Left end, straightCount middle tiles, the finish tile, straightCount more, then the right
    // end.
    int x = leftX;
    int j = panelY;
    ovalLeftImage.draw(graphics, x, j);
    x += (ovalLeftImage.width);
    while (i < straightCount)
    {
      ovalMiddleImage.draw(graphics, x, j);
      i++;
      x += (ovalMiddleImage.width);
    }

    ovalMiddleFinishImage.draw(graphics, x, j);
    i = 0;
    x += (ovalMiddleFinishImage.width);
    while (i < straightCount)
    {
      ovalMiddleImage.draw(graphics, x, j);
      i++;
      x += (ovalMiddleImage.width);
    }

    ovalRightImage.draw(graphics, x, j);

    // Drawn from last place to leader, so the leader's marker ends up on top.
    for (int k = racerDistance.length - 1; k >= 0; k--)
    {
      rankFrameSprite.setFrame(frameOffset + racerRank[k]);
      rankFrameSprite.draw(graphics, racerScreenXY[0][racerRank[k]], racerScreenXY[1][racerRank[k]]
        - (menuOpen ? pauseConsoleImage.height : 0));
    }
  }

  /**
   * Draws the race clock and the top four racers.
   * 
   * @param graphics the graphics instance to draw into
   */
  private void drawTopPanel(Graphics2 graphics)
  {
    // The top-four box puts first place in the rightmost quarter, as in showResults.
    drawClock(graphics, clockMinutes, clockSeconds, clockMillis, hudX, hudY);
  
    topFourBoxImage.draw(graphics, topBoxX, topBoxY);
    for (int j = 0; j < 4; j++)
    {
      rankFrameSprite.setFrame(frameOffset + racerRank[j]);
      rankFrameSprite.draw(graphics, topBoxX + topBoxOffsets[3 - j], topBoxY + topBoxHalfHeight);
    }
  }

  /**
   * Draws the pause console and its menu buttons.
   */
  private void drawMenu(Graphics2 graphics)
  {
    pauseConsoleImage.draw(graphics, 0, BaseContext.screenHeight - pauseConsoleImage.height);
    modeSprite.draw(graphics, 0, BaseContext.screenHeight);
    exitSprite.draw(graphics, 0, BaseContext.screenHeight);
    raceSprite.draw(graphics, 0, BaseContext.screenHeight);
    restartSprite.draw(graphics, 0, BaseContext.screenHeight);
  }

  /**
   * Draws the side view of the race: background, distance marks, the start
   * gates and the racers.
   */
  private void drawRaceView(Graphics2 graphics)
  {
    // On screens taller than 320 the area below row 320 is blanked; otherwise the area below the
    // background sprite is filled green.
    if (BaseContext.screenHeight > 320)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 320, BaseContext.screenWidth, BaseContext.screenHeight - 320);
    }
    else if (Layout.headerHeight + startLights.getHeight() < BaseContext.screenHeight)
    {
      graphics.setColor(0x739A4A);
      graphics.fillRect(0, Layout.headerHeight + startLights.getHeight(),
        BaseContext.screenWidth, BaseContext.screenHeight - (Layout.headerHeight + startLights.getHeight()));
    }

    startLights.draw(graphics, 0, Layout.headerHeight);
    // The distance mark is shown only between the first mark and the final stretch, while its x is
    // still positive.
    if (cameraPos > 0 && furlongIndex > 0 && furlongIndex < (raceData.trackLength >> 1))
    {
      furlongMarkImage.draw(graphics, (furlongMarkX >> 1) + (cameraPos >> 8),
        Layout.headerHeight + finishMarkY);
    }

    if (furlongIndex > 0 && cameraTarget > (finishLine - 2048))
    {
      finishMarkImage.draw(graphics,
        (BaseContext.screenWidth - (((2048 - (finishLine - cameraTarget)) * pixelsPerUnit) >> 8)),
        Layout.headerHeight + finishMarkY);
    }

    // Before the first mark, all 14 gates are drawn whether occupied or not, each lane 640 (2.5
    // pixels) left of the one before it and one lane depth lower.
    if (furlongIndex == 0 && cameraPos > 0)
    {
      // Still at the start: draw the gates with the racers in them
      needsRedraw = true;
      cueSprite.setFrame(0);

      int sizeRatio = (800 * scaleFactor) >> 8;
      int x = cameraPos;
      for (int i = 0; i < 14; i++)
      {
        // Only occupied lanes get flag frame 0, and only while the race is running.
        if (state == 2 && i < racerCount)
        {
          flagSprite.setFrame(0);
        }
        else
        {
          flagSprite.setFrame(1);
        }

        cueSprite.draw(graphics,
          x >> 8,
          (sizeRatio >> 8)
            + laneBaseY);
        markerSprite.setFrame(i);
        markerSprite.draw(graphics,
          x >> 8,
          (sizeRatio >> 8)
            + laneBaseY);
        flagSprite.draw(graphics, x >> 8, (sizeRatio >> 8)
          + laneBaseY);

        if (i < racerCount)
        {
          drawRacer(graphics, i, (racerPos[i]
            + (racerSmoothing[i])) >> 16,
            ((racerScreenX[i]) >> 16) + laneBaseY);
        }
        
        // After lane 13 the closing cue frame is drawn at lane 13's row, which the subtraction
        // restores before the shared step adds it back.
        if (i == 13)
        {
          cueSprite.setFrame(1);
          sizeRatio -= (800 * scaleFactor) >> 8;
          cueSprite.draw(graphics, x >> 8, (sizeRatio >> 8)
            + laneBaseY);
        }
        
        x -= 640;
        sizeRatio += ((800 * scaleFactor) >> 8);
      }
    }
    else
    {
      // Draw racers row by row so the ones further down overlap the ones above
      int maxY = BaseContext.screenHeight - laneBaseY;
      // Scans every row down the screen and draws racers whose row matches, so racers lower down
      // are drawn later and overlap those above; racers at x ≤ 0 are skipped.
      for (int y = 0; y < maxY; y++)
      {
        for (int j = racerCount - 1; j > -1; j--)
        {
          if (racerPos[j] > 0 && (racerScreenX[j] >> 16) == y)
          {
            drawRacer(graphics, j,
              (racerPos[j] + (racerSmoothing[j])) >> 16,
              ((racerScreenX[j]) >> 16) + laneBaseY);
          }
        }
      }
    }
  }

  private void drawRacer(Graphics2 graphics, int index, int x, int y)
  {
    // The gate sprite is chosen by racerSpriteIndex, and the racer sprite by racer index.
    gateSprites[racerSpriteIndex[index]].draw(graphics, x, y);
    racerSprites[index].draw(graphics, x, y);
  }

  public final void setActive(boolean pause)
  {
  }

  /**
   * Switches the race menu to the bet table view.
   */
  public final void pauseRace()
  {
    setActive(true);
    // Pointer frame 2 marks the bet table view, and muted makes paint draw the table and
    // scrollMenu move its cursor.
    Layout.pointer.setFrame(2);
    muted = true;
  }

  /**
   * Leaves the bet table view of the race menu.
   */
  public final void resumeRace()
  {
    muted = false;
    Layout.pointer.setFrame(1);
  }
}
