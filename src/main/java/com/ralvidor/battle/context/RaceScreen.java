/*
 * Plays back a horse race whose result is already stored in the current card, drawing a scrolling
 * side view of the field, an oval map with ranked horse icons, a timer and a top-four box. tick
 * runs a state machine: line the horses up at the gate, count down 2.5 s, start, then replay
 * Race.eventLog by moving each horse's distance and row at rates that change at logged times, with
 * a photo-finish pause when the leaders finish within 100 ms. paintScreen draws from the same
 * fields the tick methods update. pause, keyPressed and scrollStep drive a five-entry menu that
 * can also run the replay at a quarter or four times speed. onEnter must run first, because it
 * sizes the per-horse arrays and calls clearDirty to load assets and build the oval.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.util.TextBuffer;

public final class RaceScreen extends BetSlider {
   /**
    * Four rows holding inner x, inner y, outer x and outer y for each point around the oval map,
    * in pixels with 8 fractional bits; buildTrack fills them and computeHorseScreenPos reads them.
    */
   private int[][] trackPoints;
   /**
    * Curve tables for the outer and inner turns, passed to buildCurveSegments; that method
    * rewrites entry 4 in place, which leaves these values unchanged because entry 0 is 0.
    */
   private static int[] curveStartTable = new int[] {0, 2, 45, 40, 13, 69};
   private static int[] curveEndTable = new int[] {0, 11, 37, 40, 13, 61};
   /**
    * Set once per horse when it crosses the finish in updateRace, so each horse enters finishOrder
    * only once; finishedCount is the next free slot.
    */
   private boolean[] horseFinished;
   private int finishedCount;
   private int stripeCount;
   private int trackScale;
   private int startX;
   private int panelY;
   private int panelTopY;
   private int timerY;
   /**
    * Row 0 holds x and row 1 holds y of each horse's icon on the oval; recomputed after each
    * re-rank.
    */
   private int[][] horseScreenPos;
   private int hudX;
   private int hudY;
   private Race raceData;
   private int[] horseIds;
   private int horseCount;
   /**
    * Shares Race.eventLog: values of 14 or more are event times in race ms, and smaller values are
    * a horse index followed by a packed rate word; splitIndex is the next unread entry.
    */
   private int[] splitTimes;
   private int splitTotal;
   private int splitIndex;
   private int fontId = -1;
   private Image2 ovalLeftImage;
   private Image2 ovalRightImage;
   private Image2 ovalMiddleImage;
   private Image2 ovalFinishImage;
   private AnimationPlayer[] jockeySprites;
   private AnimationPlayer[] horseSprites;
   private AnimationPlayer startPostSprite;
   private AnimationPlayer fenceSprite;
   private AnimationPlayer railSprite;
   private Image2 pauseConsoleImage;
   private AnimationPlayer whipButtonSprite;
   private AnimationPlayer quitButtonSprite;
   private AnimationPlayer speedButtonSprite;
   private AnimationPlayer boostButtonSprite;
   private AnimationPlayer horseSprite;
   /**
    * Frame of horseSprite used for horse 0; the icon for horse h is this base plus h.
    */
   private int horseFrameBase = 28;
   private Sprite backdropSprite;
   private Image2 topBoxImage;
   private int topBoxX;
   private int topBoxY;
   private int topBoxHalfHeight;
   private int[] topBoxOffsets;
   private Image2 furlongMarkImage;
   private Image2 finishMarkImage;
   private Image2 pfFinishMarkImage;
   private Image2 pfPatternImage;
   private Image2 pfHorseImage;
   private int startOffset;
   private int furlongMarkWidth;
   private int pfLeft;
   private int pfTop;
   private int pfFinishMarkWidth;
   private int pfWidth;
   private int pfHeight;
   private int pfBorderWidth;
   private int pfBorderHeight;
   private int pfHorseWidth;
   /**
    * scrollOffset is kept in 8-bit fixed point and wraps every 32 pixels.
    */
   private int scrollWrap = 32;
   private int scrollOffset;
   private int trackTop;
   /**
    * X of the start gate or the next furlong mark in pixels with 8 fractional bits.
    */
   private int distanceScroll;
   private int finishMarkY;
   /**
    * Screen x of each horse in 16.16 pixels relative to the view; adding horseLeanOffset and
    * shifting by 16 gives the drawn x.
    */
   private int[] horsePosition;
   private int[] horseScreenX;
   private int[] photoOrder;
   /**
    * Gate stagger of each horse relative to the last horse; horseLeanOffset climbs toward it
    * during the race.
    */
   private int[] horseTargetPos;
   private int[] horseLeanOffset;
   private int[] horseAnimPhase;
   /**
    * Distance run with 8 fractional bits; shifted by 8 it is in the units of cameraPos and
    * trackLength.
    */
   private int[] horseRaceDistance;
   /**
    * Row value per horse: horseScreenX is this times scaleFactor shifted by 8, and horseScreenX
    * shifted by 16 is the pixel row below trackTop.
    */
   private int[] horseSpeed;
   /**
    * Distance gained per ms with 8 fractional bits, set from the event log; horseDriftAccel is the
    * per-ms change applied to horseSpeed.
    */
   private int[] horseAccel;
   private int[] horseDriftAccel;
   private int[] sortedDistances;
   /**
    * Horse indices ordered farthest first by rankHorses.
    */
   private int[] rankOrder;
   /**
    * Index into jockeySprites for each horse, read from HorseData stat 1.
    */
   private int[] horseLaneType;
   private int prevRaceTime;
   /**
    * Race clock in ms; raceMinutes, raceSeconds and raceMillis are kept in step with it by
    * updateRace.
    */
   private int raceTime;
   private int raceMinutes;
   private int raceSeconds;
   private int raceMillis;
   private int leaderPosition;
   /**
    * Right edge of the view in distance units; cameraStart is 8192 units behind it and marks the
    * left edge.
    */
   private int cameraPos;
   private int cameraStart;
   /**
    * Distance to the finish, set from gradeLevel in onEnter.
    */
   private int trackLength;
   private int cameraStep;
   /**
    * Number of 168960-unit stages the camera has passed.
    */
   private int stageIndex;
   private int displayMinutes;
   private int displaySeconds;
   private long lastTickMillis;
   /**
    * Race-time multiplier with 8 fractional bits: 256 is real time, 1024 four times, 64 a quarter.
    */
   private int speedScale;
   private int accumTime;
   private String currentAnnouncement;
   /**
    * Screen pixels per distance unit, times 256 in the position formulas.
    */
   private int pixelScale;
   /**
    * 16.16 factor that turns row values into pixel rows; see clearDirty.
    */
   private int scaleFactor;
   private int remainingDistance;
   private boolean finalStretch;
   private boolean showFinishLine;
   private int lastAnnouncedTime;
   private boolean showHud;
   /**
    * State for tick: 0 line-up, 4 countdown, 1 start, 2 running, 3 leave, 100 photo finish.
    */
   private int gameState;
   private boolean paused;
   private boolean needsRedraw;
   private boolean finishChecked;
   private int finishDelay;
   /**
    * Highlighted entry: 0 prompt, 1 speed button, 2 whip button, 3 boost button, 4 quit button.
    */
   private int menuIndex;
   private int menuCount = 5;
   /**
    * Set while a speed option (entry 1 or 3) is active; the race keeps running although paused
    * stays true.
    */
   private boolean optionsOpen;
   /**
    * Set while entry 0 shows its second page.
    */
   private boolean confirmQuit;
   private int countdownTicks;

   /**
    * Loads images and sprite players, lays out the HUD and photo-finish window from their sizes,
    * and builds the oval through buildTrack; onEnter calls it before placing horses because
    * scaleFactor, computed here, sets each horse's starting row.
    */
   public final void clearDirty() {
      this.raceData = state.currentCard;
      this.horseIds = this.raceData.horseIds;
      this.horseCount = this.raceData.horseCount;
      this.jockeySprites = new AnimationPlayer[4];
      this.horseSprites = new AnimationPlayer[14];
      this.horseSprite = new AnimationPlayer(GameProgress.mainPack, 126);
      this.startPostSprite = new AnimationPlayer(GameProgress.mainPack, 14);
      this.railSprite = new AnimationPlayer(GameProgress.mainPack, 15);
      this.fenceSprite = new AnimationPlayer(GameProgress.mainPack, 16);
      this.pauseConsoleImage = Image2.load("/pause_console.png");
      this.ovalLeftImage = Image2.load("/oval_left.png");
      this.ovalMiddleImage = Image2.load("/oval_middle.png");
      this.ovalRightImage = Image2.load("/oval_right.png");
      this.ovalFinishImage = Image2.load("/oval_middle_finish.png");
      this.whipButtonSprite = new AnimationPlayer(GameProgress.mainPack, 94);
      this.quitButtonSprite = new AnimationPlayer(GameProgress.mainPack, 92);
      this.boostButtonSprite = new AnimationPlayer(GameProgress.mainPack, 93);
      this.speedButtonSprite = new AnimationPlayer(GameProgress.mainPack, 95);
      this.topBoxImage = Image2.load("/top_four_box.png");
      this.topBoxX = screenWidth - this.topBoxImage.width - 3;
      this.topBoxY = Layout.topMargin;
      this.topBoxHalfHeight = this.topBoxImage.height >> 1;
      this.topBoxOffsets = new int[4];
      // Splits the box into eighths so the four icon slots sit at the centres of its quarters; an
      // 80-pixel box gives offsets 10, 30, 50 and 70.
      int slotWidth = this.topBoxImage.width / 8;
      this.topBoxOffsets[0] = slotWidth;
      this.topBoxOffsets[1] = 3 * slotWidth;
      this.topBoxOffsets[2] = 5 * slotWidth;
      this.topBoxOffsets[3] = 7 * slotWidth;
      this.hudX = 3;
      this.hudY = Layout.topMargin + 3;
      this.backdropSprite = new Sprite(GameProgress.mainPack, 14);

      // blocks until the backdrop has finished loading
      while(!this.backdropSprite.loadStep()) {
         ;
      }

      if (this.raceData.courseType == 0) {
         this.backdropSprite.setSequence(0);
      } else {
         this.backdropSprite.setSequence(1);
      }

      this.trackTop = Layout.topMargin + 22;
      // Jockey players are picked by horseLaneType in drawHorse; horse players are picked by horse
      // index, one for each of the 14 stalls drawn at the gate.
      this.jockeySprites[2] = new AnimationPlayer(GameProgress.mainPack, 18);
      this.jockeySprites[0] = new AnimationPlayer(GameProgress.mainPack, 20);
      this.jockeySprites[3] = new AnimationPlayer(GameProgress.mainPack, 19);
      this.jockeySprites[1] = new AnimationPlayer(GameProgress.mainPack, 17);
      this.horseSprites[0] = new AnimationPlayer(GameProgress.mainPack, 21);
      this.horseSprites[1] = new AnimationPlayer(GameProgress.mainPack, 22);
      this.horseSprites[2] = new AnimationPlayer(GameProgress.mainPack, 23);
      this.horseSprites[3] = new AnimationPlayer(GameProgress.mainPack, 24);
      this.horseSprites[4] = new AnimationPlayer(GameProgress.mainPack, 25);
      this.horseSprites[5] = new AnimationPlayer(GameProgress.mainPack, 26);
      this.horseSprites[6] = new AnimationPlayer(GameProgress.mainPack, 27);
      this.horseSprites[7] = new AnimationPlayer(GameProgress.mainPack, 28);
      this.horseSprites[8] = new AnimationPlayer(GameProgress.mainPack, 29);
      this.horseSprites[9] = new AnimationPlayer(GameProgress.mainPack, 30);
      this.horseSprites[10] = new AnimationPlayer(GameProgress.mainPack, 31);
      this.horseSprites[11] = new AnimationPlayer(GameProgress.mainPack, 32);
      this.horseSprites[12] = new AnimationPlayer(GameProgress.mainPack, 33);
      this.horseSprites[13] = new AnimationPlayer(GameProgress.mainPack, 34);
      this.jockeySprites[0].getMaxWidth();
      // Jockey height plus half a horse height; half of this is kept free at the bottom when
      // scaleFactor is derived.
      this.startOffset = this.jockeySprites[0].getMaxHeight() + (this.horseSprites[0].getMaxHeight() >> 1);
      int screenSize = screenWidth < screenHeight ? screenWidth : screenHeight;
      // One thirty-second of the shorter screen side; a 240 by 320 screen gives 7.
      this.pixelScale = screenSize >> 5;
      // Shift binds looser than minus, so the usable height is shifted to 16.16 and divided by 14
      // lanes of 800; a row value of h*800 lands h*usable/14 pixels down, so with 280 usable rows
      // horse 1 is 20 rows down.
      this.scaleFactor = (screenHeight - this.trackTop - (this.startOffset >> 1) << 16) / 11200;
      this.furlongMarkImage = Image2.load("/furlongMark.png");
      this.finishMarkImage = Image2.load("/finishMark.png");
      // Puts the bottom edge of both marks 33 pixels below the top of the backdrop.
      this.finishMarkY = 33 - this.finishMarkImage.height;
      this.furlongMarkWidth = this.furlongMarkImage.width;
      this.pfFinishMarkImage = Image2.load("/pfFinishMark.png");
      this.pfPatternImage = Image2.load("/pfPattern.png");
      this.pfHorseImage = Image2.load("/pfHorse.png");
      this.pfFinishMarkWidth = this.pfFinishMarkImage.width;
      // The window is seven finish marks wide plus a border of a tenth of that on every side; a
      // 20-pixel mark gives 140, a 14-pixel border and a 168-pixel window, centred on screen.
      this.pfWidth = this.pfFinishMarkWidth * 7;
      this.pfHeight = this.pfFinishMarkImage.height;
      this.pfBorderWidth = this.pfWidth * 10 / 100;
      this.pfBorderHeight = this.pfBorderWidth;
      this.pfWidth += this.pfBorderWidth << 1;
      this.pfHeight += this.pfBorderHeight << 1;
      this.pfLeft = screenWidth - this.pfWidth >> 1;
      this.pfTop = screenHeight - this.pfHeight >> 1;
      this.pfHorseWidth = this.pfHorseImage.width;
      this.fontId = BreedersCupUtils.fontBoldWhiteOutlined;
      this.buildTrack();
      this.dirty = true;
   }

   /**
    * Resets every per-race field for state.currentCard and starts from the gate line-up, or, when
    * state.changed is set, jumps to gameState 1 with the clock preset to a stored time.
    */
   public final void onEnter(int contextId) {
      this.raceData = state.currentCard;
      this.horseIds = this.raceData.horseIds;
      this.horseCount = this.raceData.horseCount;
      this.horsePosition = new int[this.horseCount];
      this.horseScreenX = new int[this.horseCount];
      this.photoOrder = new int[this.horseCount];
      this.horseTargetPos = new int[this.horseCount];
      this.horseLeanOffset = new int[this.horseCount];
      this.horseAnimPhase = new int[this.horseCount];
      this.horseRaceDistance = new int[this.horseCount];
      this.horseSpeed = new int[this.horseCount];
      this.horseAccel = new int[this.horseCount];
      this.horseDriftAccel = new int[this.horseCount];
      this.sortedDistances = new int[this.horseCount];
      this.rankOrder = new int[this.horseCount];
      this.horseScreenPos = new int[2][this.horseCount];
      this.horseLaneType = new int[this.horseCount];
      this.horseFinished = new boolean[this.horseCount];
      this.finishedCount = 0;
      // Must run before the loop below, which reads scaleFactor.
      this.clearDirty();
      // Each gradeLevel unit is half of a 168960-unit stage, plus 2048 for the finish approach;
      // gradeLevel 6 gives 508928, with stage boundaries at 168960, 337920 and 506880.
      this.trackLength = this.raceData.gradeLevel * 84480 + 2048;
      this.gameState = 0;
      this.raceMillis = 0;
      this.raceSeconds = 0;
      this.raceMinutes = 0;
      this.raceTime = 0;
      this.prevRaceTime = 0;
      this.displaySeconds = 0;
      this.displayMinutes = 0;
      this.currentAnnouncement = "";
      this.lastAnnouncedTime = 0;
      this.showFinishLine = false;
      this.showHud = false;
      // One screen width in pixels; updateRace counts it down by camera movement during the final
      // stretch.
      this.remainingDistance = screenWidth;
      this.needsRedraw = true;
      // In 8-bit fixed point this puts the first stall at x 65; computeLineOffsets lines the
      // horses up from the same value.
      this.distanceScroll = 16640;
      this.stageIndex = 0;

      for(int horse = 0; horse < this.horseCount; ++horse) {
         this.horseLaneType[horse] = HorseData.getStat(HorseData.baseOf(this.horseIds[horse]), 1);
         // Row values step 800 per horse, one fourteenth of the usable height; horseScreenX is the
         // same value times scaleFactor, so the first frame already draws each horse on its own
         // row.
         this.horseSpeed[horse] = horse * 800 << 8;
         this.horseScreenX[horse] = (int)(((horse * 800L << 8) * (long)this.scaleFactor) >> 8);
         this.horseAnimPhase[horse] = 0;
         this.horseRaceDistance[horse] = 0;
         this.horseFinished[horse] = false;
      }

      // Restarts the clock reference so time spent before entering is not added to the race.
      this.lastTickMillis = System.currentTimeMillis();
      this.speedScale = 256;
      this.accumTime = 0;
      this.paused = false;
      this.finishChecked = false;
      if (state.changed) {
         this.raceTime = this.raceData.finishTime;
         // With no stored finish time, the last finisher's time is scaled by g/(g+1), g being
         // getGradeIndex, dividing first: 60000 ms with g 2 gives 20000 * 2 = 40000. A zero result
         // falls back to 56600 ms.
         if (this.raceTime == 0) {
            this.raceTime = this.raceData.finishTimes[this.raceData.finishOrder[this.raceData.horseCount - 1]];
            this.raceTime = this.raceTime / (this.raceData.getGradeIndex() + 1) * this.raceData.getGradeIndex();
            if (this.raceTime == 0) {
               this.raceTime = 56600;
            }
         }

         // 56600 ms splits into 0 minutes, 56 seconds and 600 ms.
         this.raceMillis = this.raceTime % 1000;
         this.raceSeconds = this.raceTime / 1000;
         this.raceMinutes = this.raceSeconds / 60;
         this.raceSeconds -= this.raceMinutes * 60;
         this.stageIndex = this.raceData.getGradeIndex();
         // State 1 skips the line-up and countdown, and stageIndex starts at the grade index
         // instead of 0.
         this.gameState = 1;
         this.showFinishLine = false;
         this.showHud = true;
      }

      // The flag is set before the save call; the save is skipped while the ticker is active.
      this.raceData.finished = true;
      if (!BetSlider.isTickerActive()) {
         state.saveProgress();
      }

   }

   /**
    * Drops the two mark images and releases every sprite player before asking the main pack to
    * evict unused data; the next onEnter reloads them all through clearDirty.
    */
   public final void onExit(int contextId) {
      this.finishMarkImage = null;
      this.furlongMarkImage = null;

      int i;
      for(i = 0; i < this.jockeySprites.length; ++i) {
         this.jockeySprites[i].release();
      }

      for(i = 0; i < this.horseSprites.length; ++i) {
         this.horseSprites[i].release();
      }

      this.startPostSprite.release();
      this.fenceSprite.release();
      this.railSprite.release();
      this.speedButtonSprite.release();
      this.boostButtonSprite.release();
      this.quitButtonSprite.release();
      this.whipButtonSprite.release();
      this.horseSprite.release();
      GameProgress.mainPack.evictUnused();
   }

   /**
    * Direction codes go through scrollBy; code 8 pauses or activates the highlighted entry; codes
    * 29 and 30 pause, leave the second page of entry 0, jump to the quit entry, or activate it
    * once there. The key is reported as handled in every case.
    */
   public final boolean keyPressed(int keyCode) {
      switch(BetSlider.translateKey(keyCode)) {
      case 1:
         this.scrollBy(0, -1);
         break;
      case 2:
         this.scrollBy(-1, 0);
         break;
      case 5:
         this.scrollBy(1, 0);
         break;
      case 6:
         this.scrollBy(0, 1);
         break;
      case 8:
         if (!this.paused) {
            this.pause();
         } else {
            this.scrollStep();
         }
         break;
      case 29:
      case 30:
         if (!this.paused) {
            this.pause();
         } else if (!this.optionsOpen && this.menuIndex == 0 && this.confirmQuit) {
            // From the second page of entry 0 this returns to the menu page and redraws the
            // highlight.
            this.showPrompt();
            this.moveMenu(0);
         } else if (!this.optionsOpen && this.menuIndex != 4) {
            this.menuIndex = 4;
            this.moveMenu(0);
         } else {
            this.scrollStep();
         }

         betting.invalidateAll();
      }

      return true;
   }

   /**
    * Pauses when running; while paused, activates the highlighted entry. Entries 1 and 3 toggle a
    * speed option: open, speedScale is 1024 or 64 and updateRace runs at that rate despite paused;
    * closed, it is back to 256. Entry 2 resumes, entry 4 sets gameState 3 to leave, and entry 0
    * toggles its second page.
    */
   public final void scrollStep() {
      if (!this.paused) {
         this.pause();
      } else {
         switch(this.menuIndex) {
         case 0:
            if (!this.confirmQuit) {
               SoundController.playSound(SoundController.spareHandle5, 1);
               this.openHelp();
            } else {
               this.showPrompt();
            }
            break;
         case 1:
            if (this.optionsOpen) {
               this.optionsOpen = false;
               this.speedButtonSprite.setFrame(2);
               this.boostButtonSprite.setFrame(0);
               this.whipButtonSprite.setFrame(0);
               this.quitButtonSprite.setFrame(0);
               this.speedScale = 256;
            } else {
               this.optionsOpen = true;
               this.speedButtonSprite.setFrame(2);
               this.boostButtonSprite.setFrame(1);
               this.whipButtonSprite.setFrame(1);
               this.quitButtonSprite.setFrame(1);
               this.speedScale = 1024;
               // accumTime restarts whenever the rate is raised or lowered.
               this.accumTime = 0;
            }
            break;
         case 2:
            this.setPromptVisible(false);
            this.paused = false;
            this.speedScale = 256;
            this.accumTime = 0;
            // Restarts the race sound with the same call startRace uses.
            SoundController.playSound(SoundController.spareHandle2, -1);
            break;
         case 3:
            if (this.optionsOpen) {
               this.optionsOpen = false;
               this.boostButtonSprite.setFrame(2);
               this.speedButtonSprite.setFrame(0);
               this.whipButtonSprite.setFrame(0);
               this.quitButtonSprite.setFrame(0);
               this.speedScale = 256;
            } else {
               this.optionsOpen = true;
               this.boostButtonSprite.setFrame(2);
               this.speedButtonSprite.setFrame(1);
               this.whipButtonSprite.setFrame(1);
               this.quitButtonSprite.setFrame(1);
               this.speedScale = 64;
               this.accumTime = 0;
            }
            break;
         case 4:
            this.speedScale = 256;
            this.gameState = 3;
         }
      }

   }

   /**
    * Moves the highlight opposite to step and wraps within menuCount, so from entry 0 a step of 1
    * lands on 4. Every button returns to frame 0 before the chosen one gets frame 2, or the prompt
    * frame 1 for entry 0. Ignored while a speed option is open, so that option stays highlighted.
    */
   private void moveMenu(int step) {
      if (!this.optionsOpen) {
         this.menuIndex -= step;
         if (this.menuIndex < 0) {
            this.menuIndex = this.menuCount - 1;
         } else if (this.menuIndex >= this.menuCount) {
            this.menuIndex = 0;
         }

         Layout.promptSprite.setFrame(0);
         this.speedButtonSprite.setFrame(0);
         this.boostButtonSprite.setFrame(0);
         this.whipButtonSprite.setFrame(0);
         this.quitButtonSprite.setFrame(0);
         switch(this.menuIndex) {
         case 0:
            Layout.promptSprite.setFrame(1);
            break;
         case 1:
            this.speedButtonSprite.setFrame(2);
            break;
         case 2:
            this.whipButtonSprite.setFrame(2);
            break;
         case 3:
            this.boostButtonSprite.setFrame(2);
            break;
         case 4:
            this.quitButtonSprite.setFrame(2);
         }
      }

   }

   /**
    * Closes an open speed option first when entry 1 or 3 is highlighted, then opens the menu with
    * entry 0 highlighted; when already paused on another entry it only returns true. In gameState
    * 100 the menu does not open and false is returned, though an open option has already been
    * closed by then.
    */
   public final boolean pause() {
      if (this.menuIndex == 3) {
         if (this.optionsOpen) {
            this.optionsOpen = false;
            this.boostButtonSprite.setFrame(2);
            this.speedButtonSprite.setFrame(0);
            this.whipButtonSprite.setFrame(0);
            this.quitButtonSprite.setFrame(0);
            this.speedScale = 256;
         }
      } else if (this.menuIndex == 1) {
         if (this.optionsOpen) {
            this.optionsOpen = false;
            this.speedButtonSprite.setFrame(2);
            this.boostButtonSprite.setFrame(0);
            this.whipButtonSprite.setFrame(0);
            this.quitButtonSprite.setFrame(0);
            this.speedScale = 256;
         }
      } else if (this.paused) {
         return true;
      }

      if (this.gameState == 100) {
         return false;
      } else {
         SoundController.startMusic();
         this.menuIndex = 0;
         this.setPromptVisible(true);
         Layout.promptSprite.setFrame(1);
         this.speedButtonSprite.setFrame(0);
         this.boostButtonSprite.setFrame(0);
         this.whipButtonSprite.setFrame(0);
         this.quitButtonSprite.setFrame(0);
         this.needsRedraw = true;
         BetSlider.dismissAll();
         this.paused = true;
         this.optionsOpen = false;
         return true;
      }
   }

   /**
    * Marks the bar for repaint and calls BetSlider.dismissAll, as pause does; paused is left as it
    * is.
    */
   public final boolean resume() {
      this.needsRedraw = true;
      BetSlider.dismissAll();
      return true;
   }

   /**
    * Draws layers back to front: scene, oval map when showFinishLine is set, HUD, pause overlay,
    * then the photo-finish window; paintBar runs only on frames where needsRedraw was set. In
    * gameState 1 the play area is filled black instead.
    */
   public final boolean paintScreen(Graphics2 g) {
      if (this.gameState == 1) {
         g.setColor(0);
         g.fillRect(0, Layout.topMargin, screenWidth, Layout.bottomBarHeight + Layout.footerHeight);
      } else {
         this.drawScene(g);
         if (this.showFinishLine) {
            // Paused frames raise the oval by the pause console height so it clears the console;
            // drawTrack lifts the icons by the same amount.
            this.panelY = this.paused ? this.timerY : this.panelTopY;
            this.drawTrack(g);
         }

         if (this.showHud) {
            this.drawHud(g);
         }

         if (this.paused) {
            if (this.confirmQuit) {
               BreedersCupUtils.drawHorseRow(g, state.currentCard, Layout.sideX, Layout.sideY + Layout.footerHeight);
            } else {
               this.drawBottomBar(g);
               Layout.promptSprite.draw(g, Layout.leftMargin + Layout.menuOffsetX, screenHeight);
            }
         }

         if (this.gameState == 100) {
            this.drawPhotoFinish(g);
         }

         if (this.needsRedraw) {
            this.paintBar(g);
            this.needsRedraw = false;
         }
      }

      return true;
   }

   /**
    * Merges both axes into one step, so up and left give -1 and right and down +1; moveMenu
    * subtracts it, so -1 moves to the next entry. On the second page the step goes to
    * BreedersCupUtils.adjustScroll instead.
    */
   private boolean scrollBy(int dx, int dy) {
      dx += dy;
      if (this.paused) {
         if (this.confirmQuit) {
            BreedersCupUtils.adjustScroll(dx, this.raceData.recorder);
         } else {
            this.moveMenu(dx);
         }
      }

      return true;
   }

   /**
    * Each state hands on to the next: 0 lines horses up and moves to 4, 4 counts down to 1, 1
    * starts and moves to 2, 2 runs until 3 (or 100 for a photo finish, which returns to 2), and 3
    * switches context.
    */
   public final boolean tick(int delta) {
      switch(this.gameState) {
      case 0:
         this.computeLineOffsets();
         break;
      case 1:
         this.startRace();
         break;
      case 2:
         this.updateRace();
         break;
      case 3:
         SoundController.startMusic();
         state.changed = false;
         // The same context id showResults fetches as a ResultsContext to hand it the final frame.
         GameContext.switchTo(766879475);
         break;
      case 4:
         this.runCountdown(delta);
         break;
      case 100:
         this.updateFinishDelay();
      }

      return true;
   }

   /**
    * Accumulates tick deltas; the call sound plays while the count is zero, and after 2500 ms the
    * jockeys go back to frame 0 and gameState 1 starts the race.
    */
   private void runCountdown(int delta) {
      if (this.countdownTicks == 0) {
         SoundController.playSound(SoundController.callSound, 1);
      }

      this.countdownTicks += delta;
      if (this.countdownTicks >= 2500) {
         this.gameState = 1;
         this.jockeySprites[1].setFrame(0);
         this.jockeySprites[2].setFrame(0);
         this.jockeySprites[3].setFrame(0);
         this.jockeySprites[0].setFrame(0);
      }

   }

   /**
    * Places horse 0 at distanceScroll and each next horse 640 further left in 16.16 pixels: from
    * 16640, horse 0 stands at x 65 and horse 1 at 62.5, matching the stall spacing in drawScene.
    * Jockeys show frame 1 until the countdown ends.
    */
   private void computeLineOffsets() {
      int lineX = this.distanceScroll - 0;

      for(int horse = 0; horse < this.horseCount; ++horse) {
         this.horsePosition[horse] = lineX << 8;
         lineX -= 640;
      }

      this.jockeySprites[1].setFrame(1);
      this.jockeySprites[2].setFrame(1);
      this.jockeySprites[3].setFrame(1);
      this.jockeySprites[0].setFrame(1);
      this.gameState = 4;
      this.countdownTicks = 0;
      betting.invalidateAll();
   }

   /**
    * Waits until raceData.isFinished() returns true, then ties race positions to the gate layout.
    * Each target is the horse's gate offset from the last horse, and cameraStart is chosen so the
    * formula in updateRace puts a horse at distance zero where the last horse stands;
    * horseLeanOffset then moves each horse out to its target.
    */
   private void startRace() {
      if (this.raceData.isFinished()) {
         for(int horse = this.horseCount - 1; horse > -1; --horse) {
            this.horseTargetPos[horse] = this.horsePosition[horse] - this.horsePosition[this.horseCount - 1];
         }

         this.cameraStart = -((this.horsePosition[0] - this.horseTargetPos[0]) / (this.pixelScale << 8));
         // cameraPos is the right edge of the 8192-unit view.
         this.cameraPos = this.cameraStart + 8192;
         // The event log comes from Race's static fields, not from raceData.
         this.splitTimes = Race.eventLog;
         this.splitTotal = Race.savedEventCount;
         this.splitIndex = 0;
         this.lastTickMillis = System.currentTimeMillis();
         this.gameState = 2;
         SoundController.playSound(SoundController.spareHandle2, -1);
      }

   }

   /**
    * Advances the replay by real elapsed time times speedScale, stepping horses through the event
    * log so each rate change applies at its logged time, then moves the camera, handles stage and
    * announcement changes, re-ranks every 500 ms of race time and records finishers.
    */
   private void updateRace() {
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - this.lastTickMillis);
      int scaled = elapsed * this.speedScale >> 8;
      // A gap over 500 ms is skipped rather than replayed; only the clock reference moves.
      if (elapsed > 500) {
         this.lastTickMillis = now;
      } else {
         this.accumTime += elapsed;
         // Paused at normal speed freezes the race; with a speed option open it keeps running.
         if (this.paused && this.speedScale == 256) {
            this.lastTickMillis = now;
            betting.invalidateAll();
         } else if (scaled != 0) {
            this.lastTickMillis = now;
            this.prevRaceTime = this.raceTime;
            this.raceTime += scaled;
            this.raceMillis += scaled;

            while(this.raceMillis >= 1000) {
               this.raceMillis -= 1000;
               ++this.raceSeconds;

               while(this.raceSeconds >= 60) {
                  this.raceSeconds -= 60;
                  ++this.raceMinutes;
               }
            }

            // Example: from 900 to 1100 with events at 1000 and 1050, horses move 100 to the first
            // event, take its rate changes, move 50 to the next event, take those, then move the
            // last 50, covering all 200 ms.
            if (this.splitIndex < this.splitTotal && this.raceTime >= this.splitTimes[this.splitIndex]) {
               if (this.splitIndex < this.splitTotal) {
                  int step = this.splitTimes[this.splitIndex] - this.prevRaceTime;
                  this.advanceHorses(step);

                  while(this.splitIndex < this.splitTotal && this.raceTime >= this.splitTimes[this.splitIndex]) {
                     int eventTime = this.splitTimes[this.splitIndex];
                     int overshoot = this.raceTime - this.splitTimes[this.splitIndex];
                     ++this.splitIndex;

                     // values below 14 are a horse index followed by its packed speed (low 16 bits) and drift (high bits)
                     while(this.splitIndex < this.splitTotal && this.splitTimes[this.splitIndex] < 14) {
                        int horse = this.splitTimes[this.splitIndex++];
                        // The low 16 bits are distance per second; shifting by 8 and dividing by
                        // 1000 gives a per-ms rate with 8 fractional bits, so 1000 becomes 256,
                        // one whole unit per ms. The high bits keep their sign through the
                        // arithmetic shift.
                        this.horseAccel[horse] = ((this.splitTimes[this.splitIndex] & 0xffff) << 8) / 1000;
                        this.horseDriftAccel[horse] = (this.splitTimes[this.splitIndex] >> 16 << 8) / 1000;
                        ++this.splitIndex;
                     }

                     if (this.splitIndex < this.splitTotal) {
                        step = Math.min(overshoot, this.splitTimes[this.splitIndex] - eventTime);
                     } else {
                        // After the last event, this is the time the frame ran past it.
                        step = overshoot;
                     }

                     this.advanceHorses(step);
                  }
               }
            } else {
               this.advanceHorses(scaled);
            }

            for(int i = 0; i < this.jockeySprites.length; ++i) {
               this.jockeySprites[i].update(scaled);
            }

            for(int i = 0; i < this.horseSprites.length; ++i) {
               this.horseSprites[i].update(scaled);
            }

            // Above normal speed the phase steps a fixed 768; otherwise by the horse's rate plus
            // twice its index, with steps over 512 cut to 384. It wraps at 2048.
            for(int horse = this.horseCount - 1; horse > -1; --horse) {
               if (this.speedScale > 256) {
                  this.horseAnimPhase[horse] += 768;
                  if (this.horseAnimPhase[horse] >= 2048) {
                     this.horseAnimPhase[horse] -= 2048;
                  }
               } else {
                  int phaseStep = this.horseAccel[horse] * scaled / 1024 + (horse << 1);
                  if (phaseStep > 512) {
                     phaseStep = 384;
                  }

                  this.horseAnimPhase[horse] += phaseStep;
               }

               while(this.horseAnimPhase[horse] >= 2048) {
                  this.horseAnimPhase[horse] -= 2048;
               }
            }

            // The camera follows only when the leader comes within 1024 units of its right edge
            // and the track end is not reached; leader 10000 and cameraPos 10500 give 524 * 7 =
            // 3668, about 14 pixels, and cameraPos then resets to 512 past the leader.
            if (this.leaderPosition + 1024 > this.cameraPos && this.cameraPos < this.trackLength) {
               this.cameraStep = (this.leaderPosition + 1024 - this.cameraPos) * this.pixelScale;
               this.backdropSprite.update(scaled);
               this.scrollOffset -= this.cameraStep;
               // Keeps scrollOffset within one 32-pixel wrap.
               if (this.scrollOffset >> 8 <= -this.scrollWrap) {
                  this.scrollOffset += this.scrollWrap << 8;
               }

               this.distanceScroll -= this.cameraStep;
               if (this.finalStretch) {
                  this.remainingDistance -= this.cameraStep >> 8;
                  // Running out ends the final stretch and forces a re-rank only in stage 1.
                  if (this.stageIndex == 1 && this.remainingDistance < 0) {
                     this.remainingDistance = 0;
                     this.finalStretch = false;
                     this.rankHorses();
                     this.computeHorseScreenPos();
                  }
               }

               this.cameraPos = this.leaderPosition + 512;
               if (this.cameraPos > this.trackLength) {
                  this.cameraPos = this.trackLength;
               }

               this.cameraStart = this.cameraPos - 8192;
            }

            // A stage is 168960 units of camera travel. Stage 1 shows the oval and HUD; stage
            // gradeLevel/2 - 1 hides the oval again, e.g. stage 2 for gradeLevel 6. For gradeLevel
            // 4 that stage is 1, where the first branch wins.
            if (this.cameraPos > (this.stageIndex + 1) * 168960) {
               ++this.stageIndex;
               if (this.stageIndex == 1) {
                  this.finalStretch = true;
                  this.showFinishLine = true;
                  this.showHud = true;
                  this.rankHorses();
                  this.computeHorseScreenPos();
               } else if (this.stageIndex == (this.raceData.gradeLevel >> 1) - 1) {
                  this.finalStretch = true;
                  this.showFinishLine = false;
               }

               if (this.stageIndex > 1) {
                  // Maps stage progress to a section: stage 2 of gradeLevel 6 gives 8/3 + 1 = 3,
                  // clamped to the last index; if that section's time is still ahead of raceTime
                  // the stage counts one lower.
                  int sectionIndex = (this.stageIndex << 2) / (this.raceData.gradeLevel >> 1) + 1;
                  if (sectionIndex >= this.raceData.sectionTimes.length) {
                     sectionIndex = this.raceData.sectionTimes.length - 1;
                  }

                  int stage = this.stageIndex;
                  if (this.raceData.sectionTimes[sectionIndex] > this.raceTime) {
                     --stage;
                  }

                  if (stage > 1) {
                     String announcement = "";
                     // Stages 2 and 3 pick keyStrings[0], each later pair the next entry up to
                     // stage 13; 14 or more leaves the empty string.
                     if (stage < 4) {
                        announcement = Messages.keyStrings[0];
                     } else if (stage < 6) {
                        announcement = Messages.keyStrings[1];
                     } else if (stage < 8) {
                        announcement = Messages.keyStrings[2];
                     } else if (stage < 10) {
                        announcement = Messages.keyStrings[3];
                     } else if (stage < 12) {
                        announcement = Messages.keyStrings[4];
                     } else if (stage < 14) {
                        announcement = Messages.keyStrings[5];
                     }

                     // Compared by reference. The announcements come from the same keyStrings
                     // array, so a repeated pick does not reset the display time.
                     if (announcement != this.currentAnnouncement) {
                        this.currentAnnouncement = announcement;
                        // Shows the time of section stage/2 - 1, clamped to the last entry: stage
                        // 2 reads section 0.
                        if ((stage >> 1) - 1 < this.raceData.sectionTimes.length) {
                           this.setDisplayTime(this.raceData.sectionTimes[(stage >> 1) - 1]);
                        } else {
                           this.setDisplayTime(this.raceData.sectionTimes[this.raceData.sectionTimes.length - 1]);
                        }
                     }
                  }
               }

               // Places the marker for the new stage at the stage start minus the view's left
               // edge, in pixels with 8 fractional bits.
               this.distanceScroll = (this.stageIndex * 168960 - this.cameraStart) * this.pixelScale;
            }

            if (this.raceTime > this.lastAnnouncedTime + 500) {
               this.lastAnnouncedTime = this.raceTime;
               this.rankHorses();
               this.computeHorseScreenPos();
            }

            int allFinished = 1;
            // With the camera at trackLength this is 16 pixels past the right edge of the screen;
            // crossings are checked only within the last 2048 units.
            int finishLineX = screenWidth + 16 - ((this.trackLength - this.cameraPos) * this.pixelScale >> 8);

            for(int horse = this.horseCount - 1; horse > -1; --horse) {
               // Distance from the view's left edge times pixelScale gives x in 16.16 pixels.
               this.horsePosition[horse] = (this.horseRaceDistance[horse] - (this.cameraStart << 8)) * this.pixelScale;
               // The offset climbs a quarter pixel per frame until it reaches the target; with 8
               // horses horse 0 needs 70 frames to reach 7 * 640 << 8.
               if (this.horseLeanOffset[horse] < this.horseTargetPos[horse]) {
                  this.horseLeanOffset[horse] += 16384;
                  if (this.horseLeanOffset[horse] > this.horseTargetPos[horse]) {
                     this.horseLeanOffset[horse] = this.horseTargetPos[horse];
                  }
               }

               this.horseScreenX[horse] = (int)((long)this.horseSpeed[horse] * (long)this.scaleFactor >> 8);
               if (this.cameraPos > this.trackLength - 2048) {
                  if ((this.horsePosition[horse] + this.horseLeanOffset[horse] >> 16) < finishLineX) {
                     allFinished = 0;
                  } else {
                     // Runs once, at the first crossing and before that horse is written into
                     // finishOrder, so it reads the order the race data came with.
                     if (!this.finishChecked) {
                        this.checkPhotoFinish();
                     }

                     // Crossings rewrite finishOrder in the order seen; horses crossing in the
                     // same frame go in from the highest index down, following the loop. Nothing
                     // is written while the ticker is active.
                     if (!this.horseFinished[horse] && !BetSlider.isTickerActive()) {
                        this.horseFinished[horse] = true;
                        System.out.println("Old finish order = " + (this.raceData.finishOrder[this.finishedCount] + 1));
                        this.raceData.finishOrder[this.finishedCount] = horse;
                        System.out.println("New finish order = " + (this.raceData.finishOrder[this.finishedCount] + 1));
                        ++this.finishedCount;
                     }
                  }
               } else {
                  allFinished = 0;
               }
            }

            // Once every horse has crossed, the final frame is rendered for the results screen and
            // gameState 3 leaves on the next tick.
            if (allFinished != 0) {
               SoundController.startMusic();
               this.showResults();
               this.gameState = 3;
            }

            betting.invalidateAll();
         }
      }
   }

   /**
    * Holds the photo-finish window for finishDelay ms of real time with the oval and HUD hidden,
    * then returns to gameState 2; lastTickMillis moves each call, so the race clock does not count
    * the hold.
    */
   private void updateFinishDelay() {
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - this.lastTickMillis);
      this.lastTickMillis = now;
      this.showFinishLine = false;
      this.showHud = false;
      if (this.finishDelay < elapsed) {
         this.needsRedraw = true;
         this.gameState = 2;
         this.showFinishLine = false;
         this.showHud = true;
         SoundController.playSound(SoundController.spareHandle2, -1);
      } else {
         this.finishDelay -= elapsed;
      }

      betting.invalidateAll();
   }

   /**
    * Renders the final frame into an off-screen image given to the results context as its panel:
    * backdrop, finish mark, time and top four, placed from the image top rather than
    * Layout.topMargin.
    */
   private void showResults() {
      ResultsContext payoutScreen = (ResultsContext)state.getContext(766879475);
      Image2 panel = new Image2(screenWidth, Layout.bottomBarHeight);
      payoutScreen.panel = panel;
      Graphics2 g = panel.getPainter();
      if (screenHeight > 320) {
         g.setColor(0);
         g.fillRect(0, 320, screenWidth, screenHeight - 320);
      }

      this.backdropSprite.draw(g, 0, 0);
      if (this.stageIndex > 0 && this.cameraPos > this.trackLength - 2048) {
         this.finishMarkImage.draw(g, screenWidth - ((2048 - (this.trackLength - this.cameraPos)) * this.pixelScale >> 8), this.finishMarkY);
      }

      int minutes = this.raceMinutes;
      int seconds = this.raceSeconds;
      int millis = this.raceMillis;
      int x = this.hudX;
      this.drawTime(g, minutes, seconds, millis, x, 3);
      this.topBoxImage.draw(g, this.topBoxX, 0);

      for(int rank = 0; rank < 4; ++rank) {
         this.horseSprite.setFrame(this.horseFrameBase + this.rankOrder[rank]);
         this.horseSprite.draw(g, this.topBoxX + this.topBoxOffsets[3 - rank], this.topBoxHalfHeight);
      }

   }

   /**
    * Moves each horse by step ms at its current rates: distance by horseAccel * step, row value by
    * horseDriftAccel * step but not below 0. leaderPosition is rebuilt as the largest distance in
    * whole units, so it stays 0 with no horses.
    */
   private void advanceHorses(int step) {
      this.leaderPosition = 0;

      for(int horse = this.horseCount - 1; horse > -1; --horse) {
         this.horseRaceDistance[horse] += this.horseAccel[horse] * step;
         this.horseSpeed[horse] += this.horseDriftAccel[horse] * step;
         if (this.horseSpeed[horse] < 0) {
            this.horseSpeed[horse] = 0;
         }

         if (this.horseRaceDistance[horse] >> 8 > this.leaderPosition) {
            this.leaderPosition = this.horseRaceDistance[horse] >> 8;
         }
      }

   }

   /**
    * Splits ms into minutes and seconds and drops the rest: 125400 gives 2 minutes 5 seconds.
    */
   private void setDisplayTime(int millis) {
      this.displaySeconds = millis / 1000;
      this.displayMinutes = this.displaySeconds / 60;
      this.displaySeconds -= this.displayMinutes * 60;
   }

   /**
    * Builds m:ss.mmm in the shared text buffer, padding seconds to two digits and milliseconds to
    * three: 0, 5, 7 draws 0:05.007.
    */
   private void drawTime(Graphics2 g, int minutes, int seconds, int millis, int x, int y) {
      TextBuffer text = BreedersCupUtils.textBuffer;
      text.clear();
      text.append(minutes);
      text.append(':');
      if (seconds < 10) {
         text.append('0');
      }

      text.append(seconds);
      text.append('.');
      if (millis < 10) {
         text.append('0');
      }

      if (millis < 100) {
         text.append('0');
      }

      text.append(millis);
      TextRenderer.drawChars(g, this.fontId, text.chars, 0, text.length(), x, y, 20);
   }

   /**
    * Fills rankOrder with horse indices by distance, farthest first, sorting a copy of the
    * distances alongside; swaps happen only on a strictly smaller value, so tied horses keep lower
    * indices first.
    */
   private void rankHorses() {
      int pass = this.horseCount - 1;

      for(int horse = this.horseCount - 1; horse > -1; --horse) {
         this.rankOrder[horse] = horse;
         this.sortedDistances[horse] = this.horseRaceDistance[horse];
      }

      // bubble sort, farthest horse first
      while(pass != 0) {
         int i = -1;

         while(++i < pass) {
            if (this.sortedDistances[i] < this.sortedDistances[i + 1]) {
               int distance = this.sortedDistances[i];
               this.sortedDistances[i] = this.sortedDistances[i + 1];
               this.sortedDistances[i + 1] = distance;
               int rank = this.rankOrder[i];
               this.rankOrder[i] = this.rankOrder[i + 1];
               this.rankOrder[i + 1] = rank;
            }
         }

         --pass;
      }

   }

   /**
    * Places each icon on the oval: distances are spaced so icons do not overlap, wrapped onto the
    * loop, split into a point index and a fraction, and set between the inner and outer edge by
    * the horse's row value.
    */
   private void computeHorseScreenPos() {
      int segmentLength = this.trackLength / (this.trackPoints[0].length * this.trackScale);
      this.horseSprite.setFrame(this.horseFrameBase);
      int trackPixels = (this.ovalMiddleImage.width >> 1) * this.trackPoints[0].length * this.trackScale;
      int unitsPerPixel = (this.trackLength << 8) / trackPixels;
      // Icon width minus 2 pixels, expressed in distance with 8 fractional bits.
      int minGap = unitsPerPixel * (this.horseSprite.getWidth() - 2);
      int[] spaced = new int[this.horseRaceDistance.length];
      spaced[this.rankOrder[0]] = this.horseRaceDistance[this.rankOrder[0]];

      // keeps the icons on the oval from overlapping
      for(int rank = 1; rank < this.horseRaceDistance.length; ++rank) {
         // Each horse after the leader sits at least minGap behind the spaced position of the one
         // ahead, so a push carries down the order.
         if (spaced[this.rankOrder[rank - 1]] - this.horseRaceDistance[this.rankOrder[rank]] < minGap) {
            spaced[this.rankOrder[rank]] = spaced[this.rankOrder[rank - 1]] - minGap;
         } else {
            spaced[this.rankOrder[rank]] = this.horseRaceDistance[this.rankOrder[rank]];
         }
      }

      // A row value at or above this puts the icon on the outer edge. With 9 horses maxDrift >>> 8
      // is 2400, so horse 3's starting value 614400 gives lane 256, fully outer.
      int maxDrift = (800 * this.raceData.horseCount << 8) / 3;

      for(int horse = 0; horse < spaced.length; ++horse) {
         // Icons pushed behind the start wrap to the end of the loop.
         if (spaced[horse] < 0) {
            spaced[horse] += this.trackLength << 8;
         }

         // Dividing the fixed-point distance by segmentLength in whole units leaves the segment
         // with 8 fractional bits, so >>> 8 gives the index; fraction is the remainder in 256ths.
         int segment = spaced[horse] / segmentLength >>> 8;
         int remainder = (spaced[horse] >>> 8) - segmentLength * segment;
         int fraction = (remainder << 8) / segmentLength;

         while(segment < 0) {
            segment += this.trackPoints[0].length;
         }

         if (segment >= this.trackPoints[0].length) {
            segment %= this.trackPoints[0].length;
         }

         int next = segment < this.trackPoints[0].length - 1 ? segment + 1 : 0;
         int lane = 0;
         if (this.horseSpeed[horse] == 0) {
            lane = 0;
         } else if (this.horseSpeed[horse] > maxDrift) {
            lane = 256;
         } else {
            lane = this.horseSpeed[horse] / (maxDrift >>> 8);
         }

         int nextX = this.trackPoints[0][next] + (this.trackPoints[2][next] - this.trackPoints[0][next]) * lane / 256;
         int nextY = this.trackPoints[1][next] + (this.trackPoints[3][next] - this.trackPoints[1][next]) * lane / 256;
         int currentX = this.trackPoints[0][segment] + (this.trackPoints[2][segment] - this.trackPoints[0][segment]) * lane / 256;
         int currentY = this.trackPoints[1][segment] + (this.trackPoints[3][segment] - this.trackPoints[1][segment]) * lane / 256;
         int dx = (nextX - currentX) * fraction / 256;
         int dy = (nextY - currentY) * fraction / 256;
         // Points carry 8 fractional bits; the shift gives whole pixels.
         this.horseScreenPos[0][horse] = currentX + dx >>> 8;
         this.horseScreenPos[1][horse] = currentY + dy >>> 8;
      }

   }

   /**
    * Lays out the oval tiles and fills trackPoints as a closed loop from bottom centre: bottom
    * straights, the turns from buildCurveSegments, corner points, then the top straights back to
    * top centre. The front index walks one way and the back index the mirrored way through
    * setTrackSegment; the array length leaves one index where they meet at top centre.
    */
   private void buildTrack() {
      // Counts middle tiles per side of the centre finish tile: a 240-pixel screen, 30-pixel right
      // cap, 20-pixel finish tile and 16-pixel middles give (120 - 40) / 16 = 5, and leftX = 120 -
      // (30 + 80 + 10) = 0.
      this.stripeCount = ((screenWidth >>> 1) - (this.ovalRightImage.width + (this.ovalFinishImage.width >>> 1))) / this.ovalMiddleImage.width;
      int leftX = (screenWidth >>> 1) - (this.ovalRightImage.width + this.ovalMiddleImage.width * this.stripeCount + (this.ovalFinishImage.width >>> 1));
      int bottomMargin = this.ovalLeftImage.height / 5;
      this.trackScale = 1;
      this.startX = leftX;
      this.panelTopY = screenHeight - (this.ovalRightImage.height + bottomMargin);
      // The oval's y while paused, raised by the pause console height.
      this.timerY = this.panelTopY - this.pauseConsoleImage.height;
      // Half a middle tile in 8-bit fixed point, one point step along a straight.
      int halfStripe = this.ovalMiddleImage.width << 8 >> 1;
      int[][] outerSteps = buildCurveSegments(curveStartTable, halfStripe >>> 8);
      int[][] innerSteps = buildCurveSegments(curveEndTable, (halfStripe >>> 8) - 1);
      int max = Math.max(innerSteps[0].length, outerSteps[0].length);
      int usable = 0;
      int innerReversed = 0;
      int outerReversed = 0;

      // counts the steps both curves can share before either turns back
      for(int i = 0; i < max; ++i) {
         // Only indices present in both curves count; a step is rejected for a negative dy, or for
         // moving right after that curve has once moved left. The first usable steps are then
         // copied.
         if (i < innerSteps[0].length && i < innerSteps[1].length && i < outerSteps[0].length && i < outerSteps[1].length) {
            int innerDx = innerSteps[0][i];
            int innerDy = innerSteps[1][i];
            int outerDx = outerSteps[0][i];
            int outerDy = outerSteps[1][i];
            innerReversed |= innerDx < 0 ? 1 : 0;
            outerReversed |= outerDx < 0 ? 1 : 0;
            int rejected = 0;
            rejected |= innerReversed != 0 && innerDx > 0 ? 1 : 0;
            rejected |= outerReversed != 0 && outerDx > 0 ? 1 : 0;
            rejected |= innerDy < 0 || outerDy < 0 ? 1 : 0;
            if (rejected == 0) {
               ++usable;
            }
         }
      }

      int[][] outerCurve = new int[2][usable];
      int[][] innerCurve = new int[2][usable];

      for(int i = 0; i < usable; ++i) {
         outerCurve[0][i] = outerSteps[0][i];
         outerCurve[1][i] = outerSteps[1][i];
         innerCurve[0][i] = innerSteps[0][i];
         innerCurve[1][i] = innerSteps[1][i];
      }

      // Sized so that, after the bottom straights, turns and corners, each top straight has 2 *
      // stripeCount - 1 steps left before the indices meet.
      this.trackPoints = new int[4][(this.stripeCount << 3) + 2 + 4 + innerCurve[0].length * 2];
      // Shift binds looser than minus: the outer edge sits bottomMargin + 3 pixels above the
      // screen bottom and the inner edge 12 pixels higher; at the top the inner edge is 8 pixels
      // below the outer.
      int outerBottom = screenHeight - (bottomMargin + 2 + 1) << 8;
      int innerBottom = outerBottom - 3072;
      int outerTop = this.panelTopY + 2 << 8;
      int innerTop = outerTop + 2048;
      int front = 1;
      int back = this.trackPoints[0].length - 1;
      int centerX = screenWidth >>> 1 << 8;
      this.trackPoints[0][0] = centerX;
      this.trackPoints[1][0] = innerBottom;
      this.trackPoints[2][0] = centerX;
      this.trackPoints[3][0] = outerBottom;

      // Each bottom straight takes 2 * (stripeCount + 1) half-tile steps out from the centre.
      for(int i = 0; i < (this.stripeCount + 1 << 1); ++i) {
         this.setTrackSegment(front, back, halfStripe, 0, halfStripe, 0);
         ++front;
         --back;
      }

      for(int i = 0; i < innerCurve[0].length; ++i) {
         this.setTrackSegment(front, back, innerCurve[0][i] * 256, innerCurve[1][i] * 256, outerCurve[0][i] * 256, outerCurve[1][i] * 256);
         ++front;
         --back;
      }

      // Top corners are set directly, 2 * stripeCount half tiles from the centre, not stepped from
      // the turns.
      this.trackPoints[0][front] = centerX + (this.stripeCount << 1) * halfStripe;
      this.trackPoints[1][front] = this.trackPoints[1][back] = innerTop;
      this.trackPoints[0][back] = centerX - (this.stripeCount << 1) * halfStripe;
      this.trackPoints[2][front] = centerX + (this.stripeCount << 1) * halfStripe;
      this.trackPoints[3][front] = this.trackPoints[3][back] = outerTop;
      this.trackPoints[2][back] = centerX - (this.stripeCount << 1) * halfStripe;
      ++front;
      --back;

      // The remaining steps bring both sides to half a tile from the centre before the meeting
      // point is set.
      while(back > front) {
         this.setTrackSegment(front, back, -halfStripe, 0, -halfStripe, 0);
         ++front;
         --back;
      }

      this.trackPoints[0][front] = centerX;
      this.trackPoints[1][front] = innerTop;
      this.trackPoints[2][front] = centerX;
      this.trackPoints[3][front] = outerTop;
   }

   // fills a point from the front of the loop and its mirror from the back
   private void setTrackSegment(int front, int back, int innerDx, int innerDy, int outerDx, int outerDy) {
      // Front points step from the previous point; back points step from the next index, which
      // wraps to point 0 for the last one, with x reversed so the back half mirrors the front.
      // Both subtract dy, so a positive dy moves up the screen.
      this.trackPoints[0][front] = this.trackPoints[0][front - 1] + innerDx;
      this.trackPoints[1][front] = this.trackPoints[1][front - 1] - innerDy;
      this.trackPoints[2][front] = this.trackPoints[2][front - 1] + outerDx;
      this.trackPoints[3][front] = this.trackPoints[3][front - 1] - outerDy;
      this.trackPoints[0][back] = (back >= this.trackPoints[0].length - 1 ? this.trackPoints[0][0] : this.trackPoints[0][back + 1]) - innerDx;
      this.trackPoints[1][back] = (back >= this.trackPoints[1].length - 1 ? this.trackPoints[1][0] : this.trackPoints[1][back + 1]) - innerDy;
      this.trackPoints[2][back] = (back >= this.trackPoints[2].length - 1 ? this.trackPoints[2][0] : this.trackPoints[2][back + 1]) - outerDx;
      this.trackPoints[3][back] = (back >= this.trackPoints[3].length - 1 ? this.trackPoints[3][0] : this.trackPoints[3][back + 1]) - outerDy;
   }

   // builds a turn from two quarter ellipses and returns the step between consecutive points
   private static int[][] buildCurveSegments(int[] curve, int step) {
      // Entries 0 to 5 of curve give the spans dx, dy and height and the offset curve[4]. Each
      // quarter is traced twice, first with a null array to count points, then storing every
      // step-th point in an array sized count / step + 1. Second-arc points come first, shifted by
      // curve[4] and flipped vertically, then first-arc points with x and y swapped; the result is
      // the difference between consecutive points.
      int dx = curve[2] - curve[0];
      int dy = curve[3] - curve[1];
      int height = curve[5] - curve[1];
      curve[4] -= curve[0];
      int firstCount = traceEllipse((int[][])null, 0, dy, dx);
      int firstSize = firstCount / step + 1;
      int[][] first = new int[2][firstSize];
      traceEllipse(first, step, dy, dx);
      int secondCount = traceEllipse((int[][])null, 0, dx - curve[4], height - dy);
      int secondSize = secondCount / step + 1;
      int[][] second = new int[2][secondSize];
      traceEllipse(second, step, dx - curve[4], height - dy);
      int[][] points = new int[2][firstSize + secondSize];
      // When secondCount is not a multiple of secondSize, the last stored point of the second arc
      // is left out.
      int skipLast = secondCount % secondSize > 0 ? 1 : 0;

      int n;
      for(n = 0; n < second[0].length - skipLast; ++n) {
         points[0][n] = second[0][n] + curve[4];
         points[1][n] = height - (second[1][n] + dy);
      }

      for(int i = first[0].length - 1; i >= 0; --i) {
         points[0][n] = first[1][first[0].length - 1 - i];
         points[1][n] = height - (dy - first[0][first[0].length - 1 - i]);
         ++n;
      }

      int[][] steps = new int[2][points[0].length - 1];

      for(int i = 1; i < points[0].length; ++i) {
         steps[0][i - 1] = points[0][i] - points[0][i - 1];
         steps[1][i - 1] = points[1][i] - points[1][i - 1];
      }

      return steps;
   }

   // midpoint ellipse walk over one quadrant; stores every step-th point when points is given and returns the point count
   private static int traceEllipse(int[][] points, int step, int radiusX, int radiusY) {
      // Starts at (0, radiusY): x steps each pass while the slope is shallower than 45 degrees,
      // then y steps until 0. Radii 1 and 1 yield the single point (1, 0) and return 1. The null
      // test comes before count % step, so the counting pass with step 0 never divides.
      int x = 0;
      int y = radiusY;
      int radiusX2 = radiusX * radiusX;
      int radiusY2 = radiusY * radiusY;
      int twoRadiusX2 = radiusX2 * 2;
      int twoRadiusY2 = radiusY2 * 2;
      int px = 0;
      int py = twoRadiusX2 * radiusY;
      int decision = radiusY2 - radiusX2 * radiusY + radiusX2 / 4;
      int count = 0;
      int stored = 0;

      while(px < py) {
         ++x;
         px += twoRadiusY2;
         if (decision < 0) {
            decision = decision + px + radiusY2;
         } else {
            --y;
            py -= twoRadiusX2;
            decision = decision + px + radiusY2 - py;
         }

         if (points != null && count % step == 0) {
            points[0][stored] = x;
            points[1][stored] = y;
            ++stored;
         }

         ++count;
      }

      // Decision value for the second region, taken at the point where the first region stopped.
      int partial = radiusY2 * x + radiusY2 / 2;
      int decision2 = partial * x + partial / 2 + radiusX2 * (y - 1) * (y - 1) - radiusX2 * radiusY2;

      while(y > 0) {
         --y;
         py -= twoRadiusX2;
         if (decision2 >= 0) {
            decision2 = decision2 - py + radiusX2;
         } else {
            ++x;
            px += twoRadiusY2;
            decision2 = decision2 + px - py + radiusX2;
         }

         if (points != null && count % step == 0) {
            points[0][stored] = x;
            points[1][stored] = y;
            ++stored;
         }

         ++count;
      }

      return count;
   }

   /**
    * Lays tiles left to right from startX at panelY: left cap, stripeCount middles, finish tile,
    * stripeCount middles, right cap. Icons are drawn from the last rank to the first, so the
    * leader's icon ends on top.
    */
   private void drawTrack(Graphics2 g) {
      int x = this.startX;
      int y = this.panelY;
      this.ovalLeftImage.draw(g, x, y);
      x += this.ovalLeftImage.width;

      for(int i = 0; i < this.stripeCount; ++i) {
         this.ovalMiddleImage.draw(g, x, y);
         x += this.ovalMiddleImage.width;
      }

      this.ovalFinishImage.draw(g, x, y);
      x += this.ovalFinishImage.width;

      for(int i = 0; i < this.stripeCount; ++i) {
         this.ovalMiddleImage.draw(g, x, y);
         x += this.ovalMiddleImage.width;
      }

      this.ovalRightImage.draw(g, x, y);

      for(int rank = this.horseRaceDistance.length - 1; rank >= 0; --rank) {
         this.horseSprite.setFrame(this.horseFrameBase + this.rankOrder[rank]);
         this.horseSprite.draw(g, this.horseScreenPos[0][this.rankOrder[rank]], this.horseScreenPos[1][this.rankOrder[rank]] - (this.paused ? this.pauseConsoleImage.height : 0));
      }

   }

   /**
    * The leader goes in slot 3 - 0, the rightmost offset, and the fourth-placed horse in the
    * leftmost; reads rankOrder[0] to rankOrder[3].
    */
   private void drawHud(Graphics2 g) {
      this.drawTime(g, this.raceMinutes, this.raceSeconds, this.raceMillis, this.hudX, this.hudY);
      this.topBoxImage.draw(g, this.topBoxX, this.topBoxY);

      for(int rank = 0; rank < 4; ++rank) {
         this.horseSprite.setFrame(this.horseFrameBase + this.rankOrder[rank]);
         this.horseSprite.draw(g, this.topBoxX + this.topBoxOffsets[3 - rank], this.topBoxY + this.topBoxHalfHeight);
      }

   }

   /**
    * All four buttons share the anchor (0, screenHeight); frame 0 is idle, 2 highlighted and 1
    * shown while a speed option is open, as moveMenu and scrollStep set them.
    */
   private void drawBottomBar(Graphics2 g) {
      this.pauseConsoleImage.draw(g, 0, screenHeight - this.pauseConsoleImage.height);
      this.whipButtonSprite.draw(g, 0, screenHeight);
      this.quitButtonSprite.draw(g, 0, screenHeight);
      this.speedButtonSprite.draw(g, 0, screenHeight);
      this.boostButtonSprite.draw(g, 0, screenHeight);
   }

   /**
    * Draws the backdrop, the furlong and finish marks, then either the gate with horses in their
    * stalls (stage 0 while the gate is on screen) or the running field.
    */
   private void drawScene(Graphics2 g) {
      if (screenHeight > 320) {
         g.setColor(0);
         g.fillRect(0, 320, screenWidth, screenHeight - 320);
      }

      this.backdropSprite.draw(g, 0, Layout.topMargin);
      // The furlong mark shows from stage 1 up to stage gradeLevel/2 - 1 while distanceScroll is
      // right of x 0.
      if (this.distanceScroll > 0 && this.stageIndex > 0 && this.stageIndex < this.raceData.gradeLevel >> 1) {
         this.furlongMarkImage.draw(g, (this.furlongMarkWidth >> 1) + (this.distanceScroll >> 8), Layout.topMargin + this.finishMarkY);
      }

      if (this.stageIndex > 0 && this.cameraPos > this.trackLength - 2048) {
         // With 2048 units left the mark is at screenWidth; at the track end it is 2048 *
         // pixelScale / 256 further left, 56 pixels with pixelScale 7.
         this.finishMarkImage.draw(g, screenWidth - ((2048 - (this.trackLength - this.cameraPos)) * this.pixelScale >> 8), Layout.topMargin + this.finishMarkY);
      }

      if (this.stageIndex == 0 && this.distanceScroll > 0) {
         // Kept set while the gate is visible, so paintBar runs every such frame.
         this.needsRedraw = true;
         this.startPostSprite.setFrame(0);
         // One row step in 8-bit fixed point, the spacing the starting rows use; it starts one
         // step down, so each stall piece is drawn one step below the horse drawn with it.
         int laneY = 800 * this.scaleFactor >> 8;
         int gateX = this.distanceScroll - 0;

         for(int lane = 0; lane < 14; ++lane) {
            // Occupied stalls switch to rail frame 0 once the race runs; others keep frame 1.
            if (this.gameState == 2 && lane < this.horseCount) {
               this.railSprite.setFrame(0);
            } else {
               this.railSprite.setFrame(1);
            }

            this.startPostSprite.draw(g, gateX >> 8, (laneY >> 8) + this.trackTop);
            this.fenceSprite.setFrame(lane);
            this.fenceSprite.draw(g, gateX >> 8, (laneY >> 8) + this.trackTop);
            this.railSprite.draw(g, gateX >> 8, (laneY >> 8) + this.trackTop);
            if (lane < this.horseCount) {
               this.drawHorse(g, lane, this.horsePosition[lane] + this.horseLeanOffset[lane] >> 16, (this.horseScreenX[lane] >> 16) + this.trackTop);
            }

            if (lane == 13) {
               this.startPostSprite.setFrame(1);
               laneY -= 800 * this.scaleFactor >> 8;
               this.startPostSprite.draw(g, gateX >> 8, (laneY >> 8) + this.trackTop);
            }

            // Each stall moves 640 left and one row down, matching computeLineOffsets.
            gateX -= 640;
            laneY += 800 * this.scaleFactor >> 8;
         }

      } else {
         int rows = screenHeight - this.trackTop;

         // draws horses from back to front by row
         for(int row = 0; row < rows; ++row) {
            for(int horse = this.horseCount - 1; horse > -1; --horse) {
               // Only horses right of x 0 are drawn; taking rows in order draws higher rows first,
               // so horses lower on screen overlap those behind.
               if (this.horsePosition[horse] > 0 && this.horseScreenX[horse] >> 16 == row) {
                  this.drawHorse(g, horse, this.horsePosition[horse] + this.horseLeanOffset[horse] >> 16, (this.horseScreenX[horse] >> 16) + this.trackTop);
               }
            }
         }

      }
   }

   /**
    * Jockey sprite chosen by horseLaneType, horse sprite by horse index, both drawn at the same
    * point.
    */
   private void drawHorse(Graphics2 g, int horse, int x, int y) {
      this.jockeySprites[this.horseLaneType[horse]].draw(g, x, y);
      this.horseSprites[horse].draw(g, x, y);
   }

   /**
    * Draws the clipped window: tiled pattern, centred finish mark, one figure per horse, then a
    * white border over everything, and restores the full-screen clip.
    */
   private void drawPhotoFinish(Graphics2 g) {
      g.setClip(this.pfLeft, this.pfTop, this.pfWidth, this.pfHeight);
      int tileWidth = this.pfPatternImage.width;
      int tileHeight = this.pfPatternImage.height;

      for(int tileY = this.pfTop; tileY < this.pfTop + this.pfHeight; tileY += tileHeight) {
         for(int tileX = this.pfLeft; tileX < this.pfLeft + this.pfWidth; tileX += tileWidth) {
            this.pfPatternImage.draw(g, tileX, tileY);
         }
      }

      int centerX = this.pfLeft + (this.pfWidth >> 1);
      this.pfFinishMarkImage.draw(g, centerX - (this.pfFinishMarkWidth >> 1), this.pfTop + this.pfBorderHeight);

      for(int i = 0; i < this.horseCount; ++i) {
         this.photoOrder[i] = i;
      }

      // Sorts horse indices by row value ascending, so horses higher on screen are drawn first.
      for(int pass = 0; pass < this.horseCount - 1; ++pass) {
         for(int i = 0; i < this.horseCount - 1 - pass; ++i) {
            if (this.horseScreenX[this.photoOrder[i + 1]] < this.horseScreenX[this.photoOrder[i]]) {
               int swap = this.photoOrder[i];
               this.photoOrder[i] = this.photoOrder[i + 1];
               this.photoOrder[i + 1] = swap;
            }
         }
      }

      int winnerTime = this.raceData.finishTimes[this.raceData.finishOrder[0]];

      for(int i = 0; i < this.horseCount; ++i) {
         int horse = this.photoOrder[i];
         // x is the finish-time gap behind the winner at 290/256 pixels per ms, left of the centre
         // line: 50 ms gives 56 pixels. y scales the row by 480/256.
         int x = centerX - ((this.raceData.finishTimes[horse] - winnerTime) * 290 >> 8);
         int y = this.pfTop + this.pfBorderHeight + ((this.horseScreenX[horse] >> 16) * 480 >> 8);
         this.pfHorseImage.draw(g, x - this.pfHorseWidth, y);
      }

      g.setColor(16777215);
      g.fillRect(this.pfLeft, this.pfTop, this.pfWidth, this.pfBorderHeight);
      g.fillRect(this.pfLeft, this.pfTop + this.pfHeight - this.pfBorderHeight, this.pfWidth, this.pfBorderHeight);
      g.fillRect(this.pfLeft, this.pfTop, this.pfBorderWidth, this.pfHeight);
      g.fillRect(this.pfLeft + this.pfWidth - this.pfBorderWidth, this.pfTop, this.pfBorderWidth, this.pfHeight);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Calls a photo finish when any later finisher's recorded time is less than 100 ms after the
    * winner's; it then plays a sound, sets a 4000 ms hold and enters gameState 100.
    */
   private void checkPhotoFinish() {
      boolean close = false;
      this.finishChecked = true;
      int winnerTime = this.raceData.finishTimes[this.raceData.finishOrder[0]];

      for(int i = 1; i < this.horseCount; ++i) {
         int gap = this.raceData.finishTimes[this.raceData.finishOrder[i]] - winnerTime;
         if (gap < 100) {
            close = true;
            break;
         }
      }

      if (close) {
         SoundController.startMusic();
         SoundController.playSound(SoundController.spareHandle1, 1);
         this.finishDelay = 4000;
         this.gameState = 100;
      }

   }

   public final void setPromptVisible(boolean visible) {
   }

   /**
    * Switches entry 0 to its second page: prompt frame 2 and confirmQuit set, which paintScreen
    * and scrollBy use to show and scroll the horse row.
    */
   public final void openHelp() {
      this.setPromptVisible(true);
      Layout.promptSprite.setFrame(2);
      this.confirmQuit = true;
   }

   /**
    * Returns entry 0 to its menu page.
    */
   public final void showPrompt() {
      this.confirmQuit = false;
      Layout.promptSprite.setFrame(1);
   }
}
