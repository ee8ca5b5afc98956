/*
 * Shows a scrollable map of race locations for the current schedule step, lets the player pick
 * one, then animates a marker travelling there before switching game context. onEnter loads the
 * map and sprites and calls initPoints, which turns the rows from loadEntries into map pixels,
 * with row 0 as the starting location. zoomTier drives a state machine advanced by keyPressed,
 * scrollStep and tick: 0 browses pins or the button menu, 4 plays button animations, 1 shows a
 * race list panel, 2 pans back to the start, and 3 moves the travel marker to the chosen pin. The
 * camera eases towards a target in 24.8 fixed point on each tick, and paintMapBackground derives
 * the scroll offset from it. requestPartialRedraw rebuilds the text area from the selection.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.ItemListMenu;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.GameDataLoader;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import com.ralvidor.util.TextBuffer;

public final class BreedersCupMap extends BetSlider {
   /**
    * Half the map image size in pixels. It is static, so every instance shares the value last
    * computed in onEnter, and addPoint measures from it.
    */
   private static int mapCenterX;
   private static int mapCenterY;
   /**
    * Map pixels per table unit in 8.8 fixed point. Half the map width is spread over 160 table
    * units (94 vertically for scaleY), so table x from 0 to 320 spans the full image width.
    */
   private static int scaleX;
   private static int scaleY;
   private int zoomTier;
   /**
    * Gap in pixels between the screen edges and the two corner buttons, used by
    * computeLineOffsets.
    */
   private static int margin = 4;
   /**
    * Corner button positions, set by computeLineOffsets and drawn at by renderSpecialSprites.
    */
   public static int rightIconX = 0;
   public static int rightIconY = 0;
   public static int leftIconY = 0;
   public static int leftIconX = 0;
   private Image2 mapImage;
   private int mapWidth;
   private int mapHeight;
   /**
    * Pin size, read from pins frame 0 in onEnter. centerOn keeps this much room between a
    * destination pin and the window edge.
    */
   private int markerWidth;
   private int markerHeight;
   /**
    * Text area rectangle copied from Layout's view fields. requestPartialRedraw invalidates only
    * this rectangle.
    */
   private int textX;
   private int textY;
   private int textWidth;
   private int textHeight;
   /**
    * Visible map window: the full screen width by Layout.height, starting at Layout.top. The
    * halves are the camera's offset from the window's top-left.
    */
   private int mapViewWidth;
   private int mapViewHeight;
   private int halfViewWidth;
   private int halfViewHeight;
   /**
    * Map pixel at the window's top-left, recomputed on each paint. After drawing, scrollY is
    * lowered by Layout.top, so a point minus the scroll gives screen coordinates.
    */
   private int scrollX;
   private int scrollY;
   // camera and target positions are in 24.8 fixed point
   private int cameraX;
   private int cameraY;
   /**
    * Where the camera is easing to, in 24.8 fixed point. setCameraTarget clamps it so the window
    * stays inside the map.
    */
   private int targetX;
   private int targetY;
   /**
    * Milliseconds carried over when an easing step rounds to zero, added to the next frame's
    * elapsed time.
    */
   private int accumX;
   private int accumY;
   /**
    * Start point in 24.8 fixed point, set only from point 0. centerOn measures the midpoint from
    * it.
    */
   private int startX;
   private int startY;
   /**
    * Last destination passed to centerOn, in 24.8 fixed point.
    */
   private int destX;
   private int destY;
   /**
    * Write cursor for addPoint, reset to 0 in initPoints before the arrays are filled.
    */
   private int pointCount;
   private int numPoints;
   /**
    * Map pixel position of each entry, with index 0 as the start location. Both arrays have one
    * slot per row of entries.
    */
   private int[] pointX;
   private int[] pointY;
   /**
    * Rows from loadEntries: column 0 is the date key, column 1 a schedule byte shown as a count,
    * and column 2 the entry's position in its schedule block.
    */
   private int[][] entries;
   /**
    * Index into the point arrays. Pin 0 is the start and cannot be opened.
    */
   private int selected;
   private AnimationPlayer marker0;
   private AnimationPlayer marker1;
   private AnimationPlayer marker2;
   private AnimationPlayer marker3;
   private AnimationPlayer marker4;
   private AnimationPlayer raceIcons;
   private AnimationPlayer pins;
   private AnimationPlayer rightButton;
   private AnimationPlayer leftButton;
   /**
    * Button menu codes: 0 lights the right corner button, 1 the left one, and 2 stands for the map
    * pins. Code 1 is left out once RaceSession has nothing remaining.
    */
   private int[] menuItems;
   private int menuIndex;
   /**
    * True while up and down walk the button menu rather than the pins.
    */
   private boolean menuActive;
   /**
    * Travel marker position in 24.8 fixed point: complete holds the x and travelY the y.
    */
   private int complete;
   private int travelY;
   /**
    * Per-tick marker step on each axis in 24.8 fixed point, worked out by startTravel.
    */
   private int travelStepX;
   private int travelStepY;
   /**
    * 0 to 4, set by chooseZoom; currentMarker uses it to pick the marker sprite.
    */
   private byte markerTier;
   /**
    * Speed multiplier in 8.8 fixed point, so 256 is 1x and 512 is 2x.
    */
   private short travelSpeed;
   /**
    * Unlock summary built in onEnter and kept so getInfoText can show it again.
    */
   private String unlockText;
   /**
    * Set when the list panel opens. tick fills the text from the list once the panel animation has
    * stopped.
    */
   private boolean refreshPending;
   private boolean playTravelSound;
   private int travelSound;

   /**
    * Loads the map and sprites, sets up layout and points, and snaps the camera, then picks the
    * opening text. Mode 613618837 first initializes the shared elements, and mode 2107385376 also
    * advances the date. If loading throws, the method returns before any later setup runs.
    */
   public final void onEnter(int mode) {
      if(mode == 613618837) {
         BreedersCupUtils.initCommonElements();
      }

      try {
         this.mapImage = Image2.load("/usa_map.png");
         this.mapWidth = this.mapImage.width;
         this.mapHeight = this.mapImage.height;
         mapCenterX = this.mapWidth / 2;
         mapCenterY = this.mapHeight / 2;
         // Example: a 640 pixel wide map gives mapCenterX 320 and scaleX (320 << 8) / 160 = 512,
         // which is 2.0 pixels per table unit.
         scaleX = (mapCenterX << 8) / 160;
         scaleY = (mapCenterY << 8) / 94;
         // In both layouts menuIndex starts on the last slot, which holds code 2.
         if(RaceSession.remaining() == 0) {
            this.menuItems = new int[]{0, 2};
            this.menuIndex = 1;
         } else {
            this.menuItems = new int[]{1, 0, 2};
            this.menuIndex = 2;
         }

         this.menuActive = true;
         this.pins = new AnimationPlayer(GameProgress.mainPack, 73);
         this.marker0 = new AnimationPlayer(GameProgress.mainPack, 75);
         this.marker1 = new AnimationPlayer(GameProgress.mainPack, 76);
         this.marker2 = new AnimationPlayer(GameProgress.mainPack, 74);
         this.marker3 = new AnimationPlayer(GameProgress.mainPack, 77);
         this.marker4 = new AnimationPlayer(GameProgress.mainPack, 78);
         this.raceIcons = new AnimationPlayer(GameProgress.mainPack, 80);
         this.rightButton = new AnimationPlayer(GameProgress.mainPack, 72);
         this.leftButton = new AnimationPlayer(GameProgress.mainPack, 79);
         this.zoomTier = 0;
         this.pins.setFrame(0);
         // Pin size is measured before points are placed, because centerOn already uses it in
         // initPoints.
         this.markerWidth = this.pins.getWidth();
         this.markerHeight = this.pins.getHeight();
         state.loadingState = new ItemListMenu();
      } catch (Exception ex) {
         return;
      }

      this.computeLineOffsets();
      this.initPoints();
      // Copying the target makes the camera start at its final place instead of easing in.
      this.cameraX = this.targetX;
      this.cameraY = this.targetY;
      // Text priority: a pending sync message first, then the unlock summary, then the default
      // message.
      if(state.needsSync) {
         this.setText(Messages.menuStrings[10]);
         state.clearSyncFlag();
      } else if(GameProgress.currentSession.unlockCount > 0) {
         BreedersCupUtils.textBuffer.clear();
         // The summary opens with the unlock count and adds one message 87 line per set flag, each
         // around its own help string.
         BreedersCupUtils.textBuffer.append(Messages.getString(2, 88, (GameProgress.currentSession.unlockCount + ""), null, null));
         if(GameProgress.currentSession.dirtyB) {
            BreedersCupUtils.textBuffer.append(Messages.getString(2, 87, Messages.helpStrings[31], null, null));
         }

         if(GameProgress.currentSession.dirtyC) {
            BreedersCupUtils.textBuffer.append(Messages.getString(2, 87, Messages.helpStrings[32], null, null));
         }

         if(GameProgress.currentSession.dirtyD) {
            BreedersCupUtils.textBuffer.append(Messages.getString(2, 87, Messages.helpStrings[30], null, null));
         }

         if(GameProgress.currentSession.dirtyE) {
            BreedersCupUtils.textBuffer.append(Messages.getString(2, 87, Messages.helpStrings[34], null, null));
         }

         if(GameProgress.currentSession.dirtyF) {
            BreedersCupUtils.textBuffer.append(Messages.getString(2, 87, Messages.helpStrings[33], null, null));
         }

         this.unlockText = BreedersCupUtils.textBuffer.toString();
         this.setText(this.unlockText);
      } else {
         this.setText(Messages.menuStrings[8]);
      }

      // updateDate runs after the text is chosen, so its own redraw can replace that text.
      if(mode == 2107385376) {
         this.updateDate();
      }

      BetSlider.setLabelFlags(true, false);
      BetSlider.setLeftLabel(Messages.generalStrings[32]);
      state.loaded = false;
      state.saveProgress();
   }

   /**
    * Places the corner buttons margin pixels inside the top corners below Layout.top and copies
    * the text and window sizes. The halves use a right shift, so an odd width rounds down: 241
    * gives 120.
    */
   private void computeLineOffsets() {
      rightIconX = BreedersCupBetting.getScreenWidth() - margin;
      rightIconY = Layout.top + margin;
      leftIconX = margin;
      leftIconY = Layout.top + margin;
      this.textX = Layout.viewX;
      this.textHeight = Layout.viewHeight;
      this.textY = Layout.viewY;
      this.textWidth = Layout.viewWidth;
      this.mapViewWidth = BreedersCupBetting.getScreenWidth();
      this.mapViewHeight = Layout.height;
      this.halfViewWidth = this.mapViewWidth >> 1;
      this.halfViewHeight = this.mapViewHeight >> 1;
   }

   /**
    * Drops the arrays and map image and releases each of the nine sprite players created in
    * onEnter, then lets the pack evict what is unused. onEnter must run again before the screen is
    * drawn.
    */
   public final void onExit(int mode) {
      this.pointX = null;
      this.pointY = null;
      this.entries = null;
      this.rightButton.release();
      this.leftButton.release();
      this.mapImage = null;
      this.marker0.release();
      this.marker2.release();
      this.marker1.release();
      this.marker4.release();
      this.marker3.release();
      this.pins.release();
      this.raceIcons.release();
      GameProgress.mainPack.evictUnused();
   }

   /**
    * Returns true for every key, so none pass on. Codes 1 and 2 move up, 5 and 6 move down, and 8
    * confirms through scrollStep. Codes 29 and 30 close the list panel in tier 1; in any other
    * tier they switch context to 613618837, the number onEnter tests.
    */
   public final boolean keyPressed(int key) {
      switch(BetSlider.translateKey(key)) {
      case 1:
      case 2:
         this.moveSelection(0, -1);
         break;
      case 5:
      case 6:
         this.moveSelection(0, 1);
         break;
      case 8:
         this.scrollStep();
         break;
      case 29:
      case 30:
         if(this.zoomTier == 1) {
            this.setLeftOpen(false, true);
            this.zoomTier = 0;
            BetSlider.setLeftLabel(Messages.generalStrings[32]);
            this.requestPartialRedraw();
         } else {
            GameContext.switchTo(613618837);
         }
      }

      return true;
   }

   /**
    * Moves up (negative dx + dy) or down (zero or positive) through one loop made of the pins and
    * the button menu. In tier 0, leaving the pins at either end enters the menu, and stepping onto
    * code 2 leaves the menu for the last or first pin. Each crossing starts the tier 4 button
    * animation. Tier 1 scrolls the list, and other tiers do nothing. The method always returns
    * true.
    */
   private boolean moveSelection(int dx, int dy) {
      int direction = dx + dy;
      switch(this.zoomTier) {
      case 0:
         if(direction < 0) {
            if(!this.menuActive) {
               // selectPrevious returns true only when already on pin 0, which is when the cursor
               // leaves the pins for the menu.
               this.menuActive = this.selectPrevious();
               if(this.menuActive) {
                  --this.menuIndex;
                  if(this.menuIndex < 0) {
                     this.menuIndex = this.menuItems.length - 1;
                  }

                  this.leftButton.setFrame(3);
                  this.rightButton.setFrame(3);
                  this.zoomTier = 4;
               }
            } else {
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = this.menuItems.length - 1;
               }

               // Reaching code 2 while going up enters the pins from their far end, the last
               // point.
               if(this.menuItems[this.menuIndex] == 2) {
                  this.leftButton.setFrame(2);
                  this.rightButton.setFrame(2);
                  this.zoomTier = 4;
                  this.menuActive = false;
                  this.selected = this.numPoints - 1;
                  this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
               }
            }
         } else if(!this.menuActive) {
            this.menuActive = this.selectNext();
            if(this.menuActive) {
               ++this.menuIndex;
               if(this.menuIndex == this.menuItems.length) {
                  this.menuIndex = 0;
               }

               this.leftButton.setFrame(3);
               this.rightButton.setFrame(3);
               this.zoomTier = 4;
            }
         } else {
            // Example with codes {1, 0, 2} and menuIndex 2: down wraps to index 0 and lights the
            // left button, down again lights the right button, and a third down reaches code 2,
            // selects pin 0 and leaves the menu.
            ++this.menuIndex;
            if(this.menuIndex == this.menuItems.length) {
               this.menuIndex = 0;
            }

            if(this.menuItems[this.menuIndex] == 2) {
               this.leftButton.setFrame(2);
               this.rightButton.setFrame(2);
               this.zoomTier = 4;
               this.menuActive = false;
               this.selected = 0;
               this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
            }
         }

         // When no animation was started, both buttons return to frame 0 and the one matching the
         // current code gets frame 1. Code 2 lights neither.
         if(this.zoomTier == 0 && this.menuActive) {
            this.leftButton.setFrame(0);
            this.rightButton.setFrame(0);
            switch(this.menuItems[this.menuIndex]) {
            case 0:
               this.rightButton.setFrame(1);
               break;
            case 1:
               this.leftButton.setFrame(1);
            }
         }

         this.requestPartialRedraw();
         break;
      case 1:
         // The invalidated area runs from Layout.top through both the map window height and the
         // text view height.
         state.loadingState.scroll(dx, dy);
         this.setText(state.loadingState.buffer.toString());
         betting.invalidate(0, Layout.top, this.mapViewWidth, Layout.height + Layout.viewHeight);
      }

      return true;
   }

   /**
    * Text for the active menu. Code 0 adds the unlock summary when there are unlocks, and code 2
    * shows nothing.
    */
   private String getInfoText() {
      switch(this.menuItems[this.menuIndex]) {
      case 0:
         return GameProgress.currentSession.unlockCount > 0?Messages.menuStrings[5] + '\n' + this.unlockText:Messages.menuStrings[5];
      case 1:
         return Messages.menuStrings[6];
      default:
         return "";
      }
   }

   /**
    * Invalidates only the map window. requestPartialRedraw invalidates text changes separately.
    */
   private void drawSelection() {
      betting.invalidate(0, Layout.top, this.mapViewWidth, this.mapViewHeight);
   }

   /**
    * Runs the parent's tick, advances the current tier and always returns true. Tier 0 eases the
    * camera. Tier 1 fills the list text once the panel stops animating. Tier 2 waits for the
    * camera to reach the start, then reframes and moves to tier 3. Tier 3 moves the marker until
    * it sits on the chosen pin with the panel still, then switches context. Tier 4 plays the
    * button animations and returns to tier 0 when both finish.
    */
   public final boolean tick(int elapsed) {
      super.tick(elapsed);
      switch(this.zoomTier) {
      case 0:
         this.onEnterPixelRegion(elapsed);
         this.drawSelection();
         break;
      case 1:
         if(!this.animating && this.refreshPending) {
            state.loadingState.updateInfo();
            this.setText(state.loadingState.buffer.toString());
            this.refreshPending = false;
            BetSlider.requestRedraw();
         }
         break;
      case 2:
         if(this.cameraX == this.targetX && this.cameraY == this.targetY) {
            // startX still holds point 0, so this target frames both the start and the chosen pin.
            this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
            this.zoomTier = 3;
         } else {
            this.onEnterPixelRegion(elapsed);
            this.drawSelection();
         }
         break;
      case 3:
         // Arrival is tested in whole pixels, so it depends on advanceTravel clamping the marker
         // onto the destination.
         if(!this.animating && this.complete >> 8 == this.pointX[this.selected] && this.travelY >> 8 == this.pointY[this.selected]) {
            this.requestPartialRedraw();
            GameContext.switchTo(-1237284816);
         } else {
            this.onEnterPixelRegion(elapsed);
            this.advanceTravel();
            this.drawSelection();
         }
         break;
      case 4:
         this.leftButton.update(elapsed);
         this.rightButton.update(elapsed);
         this.drawSelection();
         if(this.leftButton.finished && this.rightButton.finished) {
            this.zoomTier = 0;
            // Lights the button for the current code, which moveSelection skipped while the
            // animation ran.
            if(this.menuActive) {
               switch(this.menuItems[this.menuIndex]) {
               case 0:
                  this.rightButton.setFrame(1);
                  break;
               case 1:
                  this.leftButton.setFrame(1);
               }
            }
         }
      }

      return true;
   }

   /**
    * Advances the session and rebuilds the points. The old row 0 key is stored in state first, and
    * loadEntries then reads state.dateKey back as the new row 0 unless the counter is 0.
    */
   private void updateDate() {
      RaceSession.advance();
      this.selected = 0;
      state.dateKey = this.entries[this.selected][0];
      state.dayIndex = PayoutTable.getValue(state.dateKey, 0);
      this.initPoints();
      // With no steps left, the menu drops code 1 and menuIndex lands on code 2. A forward move
      // with the menu active then goes from index 1 to 2, wraps to 0, and lights the right button
      // for code 0.
      if(RaceSession.remaining() == 0) {
         this.menuItems = new int[]{0, 2};
         this.menuIndex = 1;
         this.moveSelection(1, 0);
         this.menuActive = true;
      }

      state.saveProgress();
      betting.invalidateAll();
   }

   /**
    * Acts only when the inherited step leaves scrolled false. A pending sync message is dismissed
    * with a zero move, which moveSelection treats as a forward step. Otherwise tier 0 runs the
    * current menu code, tier 1 closes the panel and starts the trip, and tiers 2 and 3 skip the
    * animation.
    */
   public final void scrollStep() {
      super.scrollStep();
      if(!this.scrolled) {
         if(state.needsSync) {
            this.moveSelection(0, 0);
            state.clearSyncFlag();
         } else {
            switch(this.zoomTier) {
            case 0:
               switch(this.menuItems[this.menuIndex]) {
               case 0:
                  this.setText("");
                  GameContext.switchTo(-1935915471);
                  break;
               case 1:
                  this.updateDate();
                  break;
               case 2:
                  // For any pin but the start, this stores the date, day and schedule index in
                  // state and rebuilds the list. The text stays empty until tick fills it after
                  // the panel opens.
                  if(this.selected != 0) {
                     state.dateKey = this.entries[this.selected][0];
                     state.dayIndex = PayoutTable.getValue(state.dateKey, 0);
                     state.selectedRace = this.entries[this.selected][2];
                     this.setLeftOpen(true, true);
                     state.clearCards();
                     state.loadingState.initialize();
                     state.loadingState.saveScrollPosition();
                     this.setText("");
                     SoundController.playSound(SoundController.spareHandle2, 1);
                     this.refreshPending = true;
                     BetSlider.setLeftLabel(Messages.generalStrings[11]);
                     this.zoomTier = 1;
                  }
               }
               break;
            case 1:
               this.setLeftOpen(false, true);
               state.dateKey = this.entries[this.selected][0];
               state.dayIndex = PayoutTable.getValue(state.dateKey, 0);
               state.selectedRace = this.entries[this.selected][2];
               // The camera heads back to the start first, and tick's tier 2 reframes on the
               // destination once it arrives. startTravel places the marker on point 0 and sets
               // its steps.
               this.centerOn(this.pointX[0] << 8, this.pointY[0] << 8);
               this.startTravel();
               this.zoomTier = 2;
               this.requestPartialRedraw();
               break;
            case 2:
            case 3:
               // snapToTarget puts camera and marker at their ends. The next tier 2 tick therefore
               // moves on at once, and tier 3 switches context once the panel is still.
               this.snapToTarget();
            }

         }
      }
   }

   /**
    * Draws the header, then the race entry line for the session counter and the date and day kept
    * in state.
    */
   protected final void paintBar(Graphics2 g) {
      BetSlider.paintHead(g);
      BreedersCupUtils.drawRaceEntry(g, RaceSession.getCounter(), state.dateKey, state.dayIndex);
   }

   /**
    * Draws the map and pins, then the corner buttons, then the parent's drawing. The race list
    * goes on top only in tier 1 while the panel is not animating.
    */
   public final boolean paintScreen(Graphics2 g) {
      this.paintMapBackground(g);
      this.renderSpecialSprites(g);
      this.paint(g);
      if(this.zoomTier == 1 && !this.animating) {
         state.loadingState.paintList(g);
      }

      return true;
   }

   /**
    * The left button is hidden once RaceSession has nothing remaining, matching the menu that then
    * lacks code 1.
    */
   private void renderSpecialSprites(Graphics2 g) {
      this.rightButton.draw(g, rightIconX, rightIconY);
      if(RaceSession.remaining() > 0) {
         this.leftButton.draw(g, leftIconX, leftIconY);
      }

   }

   /**
    * Rebuilds the text in the shared buffer and invalidates only the text rectangle. Tier 3 clears
    * the text, an active menu uses getInfoText, and otherwise the text describes the selected pin.
    * As a side effect, it stores that pin's date key and day in state.
    */
   protected final void requestPartialRedraw() {
      TextBuffer text = BreedersCupUtils.textBuffer;
      text.clear();
      if(this.zoomTier == 3) {
         this.setText("");
      } else if(!this.menuActive) {
         if(this.zoomTier == 2 || this.zoomTier == 3) {
            text.append(Messages.menuStrings[12]);
         }

         int dateKey = this.entries[this.selected][0];
         int dayIndex = PayoutTable.getValue(dateKey, 0);
         state.dateKey = dateKey;
         state.dayIndex = dayIndex;
         // The start pin, or a key of -1, shows the default message instead of a date.
         if(dateKey != -1 && this.selected != 0) {
            BreedersCupUtils.appendDayName(dateKey);
            text.append(", ");
            BreedersCupUtils.appendCalendarEntry(dayIndex, false);
         } else {
            text.append(Messages.menuStrings[8]);
         }

         // Small layouts (screenSize below 3) join location and details with a comma unless the
         // text ends in a full stop. Larger layouts break the line.
         if(Layout.screenSize < 3 && !text.toString().endsWith(".")) {
            text.append(", ");
         } else {
            text.append('\n');
         }

         if(this.selected != 0) {
            if(RaceSession.isComplete()) {
               text.append(Messages.menuStrings[0]);
            } else if(this.zoomTier != 2) {
               // A column 1 value above 1 is printed as a number before generalStrings[20]. A
               // value of 1 or less prints a literal 1 before generalStrings[7].
               if(this.entries[this.selected][1] > 1) {
                  text.append(this.entries[this.selected][1] + " " + Messages.generalStrings[20]);
               } else {
                  text.append("1 " + Messages.generalStrings[7]);
               }

               text.append('\n');
               // The table value is 1 to 3 and picks category name 13 to 15. The same value picks
               // the race icon frame.
               text.append(Messages.menuStrings[11] + Messages.menuStrings[12 + PayoutTable.getValue(this.entries[this.selected][0], 1)]);
               if(Layout.screenSize > 3) {
                  text.append("\n" + Messages.menuStrings[16]);
               }
            }
         }

         this.setText(text.toString());
      } else {
         this.setText(this.getInfoText());
      }

      betting.invalidate(this.textX, this.textY, this.textWidth, this.textHeight);
   }

   /**
    * Clamps the scroll so the window stays on the map. Example: a camera at x 300.0 with
    * halfViewWidth 120 gives 180, limited to 0 and mapWidth - mapViewWidth. When the map is
    * smaller than the window, that upper limit goes negative and max makes it 0. Pins are drawn
    * start first, then the selected pin, the rest, a highlight on the current pin, and in tier 3
    * the travel marker.
    */
   private void paintMapBackground(Graphics2 g) {
      this.scrollX = Math.max(0, Math.min(this.mapWidth - this.mapViewWidth, (this.cameraX >> 8) - this.halfViewWidth));
      this.scrollY = Math.max(0, Math.min(this.mapHeight - this.mapViewHeight, (this.cameraY >> 8) - this.halfViewHeight));
      // When the window is larger than the map, the region's width and height are capped at the
      // map size.
      this.mapImage.drawRegion2(g, 0, Layout.top, this.mapViewWidth > this.mapWidth?this.mapWidth:this.mapViewWidth, this.mapViewHeight > this.mapHeight?this.mapHeight:this.mapViewHeight, this.scrollX, this.scrollY);
      // From here on scrollY includes Layout.top, so pointY - scrollY is a screen y below the
      // header.
      this.scrollY -= Layout.top;
      // Frame 2 marks the start pin.
      this.pins.setFrame(2);
      this.pins.draw(g, this.pointX[0] - this.scrollX, this.pointY[0] - this.scrollY);
      if(this.selected != 0) {
         int x = this.pointX[this.selected] - this.scrollX;
         int y = this.pointY[this.selected] - this.scrollY;
         this.pins.setFrame(0);
         this.pins.draw(g, x, y);
         this.paintRaceIcon(g, this.selected, x, y);
      }

      this.pins.setFrame(0);

      for(int index = 1; index < this.numPoints; ++index) {
         if(index != this.selected) {
            int x = this.pointX[index] - this.scrollX;
            int y = this.pointY[index] - this.scrollY;
            this.pins.draw(g, x, y);
            this.paintRaceIcon(g, index, x, y);
         }
      }

      // When the menu is active on the start pin, that pin is redrawn with frame 0. Otherwise the
      // current pin gets frame 1.
      if(this.selected == 0 && this.menuActive) {
         this.pins.setFrame(0);
         this.pins.draw(g, this.pointX[0] - this.scrollX, this.pointY[0] - this.scrollY);
      } else {
         this.pins.setFrame(1);
         this.pins.draw(g, this.pointX[this.selected] - this.scrollX, this.pointY[this.selected] - this.scrollY);
      }

      // The marker is drawn only while it is away from the pin, using the same whole-pixel test
      // tick uses for arrival.
      if(this.zoomTier == 3 && (this.complete >> 8 != this.pointX[this.selected] || this.travelY >> 8 != this.pointY[this.selected])) {
         this.currentMarker().draw(g, (this.complete >> 8) - this.scrollX, (this.travelY >> 8) - this.scrollY);
      }

   }

   /**
    * Puts the icon 15 pixels towards the window centre: in a 240 wide window a pin at x 50 gets
    * its icon at 65, and one at 200 gets it at 185. The icon's y is raised by 4. Table values
    * outside 1 to 3 keep whatever frame was set last.
    */
   private void paintRaceIcon(Graphics2 g, int index, int x, int y) {
      int iconX = x < this.mapViewWidth >> 1?x + 15:x - 15;
      y -= 4;
      switch(PayoutTable.getValue(this.entries[index][0], 1)) {
      case 1:
         this.raceIcons.setFrame(0);
         break;
      case 2:
         this.raceIcons.setFrame(1);
         break;
      case 3:
         this.raceIcons.setFrame(2);
      }

      this.raceIcons.draw(g, iconX, y);
   }

   /**
    * Reloads the rows for the session counter and converts them to points in order, so pointX[i]
    * belongs to entries[i]. The selection resets to the start, which also becomes the point
    * centerOn measures from.
    */
   private void initPoints() {
      this.entries = loadEntries(RaceSession.getCounter());
      this.numPoints = this.entries.length;
      this.pointX = new int[this.numPoints];
      this.pointY = new int[this.numPoints];
      this.pointCount = 0;

      for(int index = 0; index < this.numPoints; ++index) {
         this.addPoint(this.entries[index][0]);
      }

      this.selected = 0;
      state.selectedRace = -1;
      this.setScrollStart(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
      this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
   }

   // converts a track's table coordinates into map pixels
   private void addPoint(int dateKey) {
      // Example with a 640 by 376 map: the centre is (320, 188) and the scale is 512 on each axis.
      // Table point (200, 50) gives offsets 40 * 512 = 20480 and -44 * 512 = -22528, so the pin
      // lands at (320 + 80, 188 - 88) = (400, 100). A key of -1 reads its coordinates from key 13.
      int tableX;
      int tableY;
      if(-1 == dateKey) {
         tableX = PayoutTable.getValue(13, 4);
         tableY = PayoutTable.getValue(13, 8);
      } else {
         tableX = PayoutTable.getValue(dateKey, 4);
         tableY = PayoutTable.getValue(dateKey, 8);
      }

      int offsetX = (tableX - 160) * scaleX;
      int offsetY = (tableY - 94) * scaleY;
      this.pointX[this.pointCount] = mapCenterX + (offsetX >> 8);
      this.pointY[this.pointCount] = mapCenterY + (offsetY >> 8);
      ++this.pointCount;
   }

   /**
    * From the last pin this wraps to pin 0 and returns true, which moveSelection takes as leaving
    * the pins for the menu; the wrap leaves state.selectedRace unchanged. Otherwise it advances,
    * records the entry's schedule position and returns false.
    */
   private boolean selectNext() {
      if(this.selected >= this.numPoints - 1) {
         this.selected = 0;
         this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
         return true;
      } else {
         ++this.selected;
         this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
         state.selectedRace = this.entries[this.selected][2];
         return false;
      }
   }

   /**
    * On pin 0 this stays put and returns true, so the cursor moves to the menu. Otherwise it steps
    * back, records the schedule position and returns false.
    */
   private boolean selectPrevious() {
      if(this.selected == 0) {
         this.selected = 0;
         this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
         return true;
      } else {
         --this.selected;
         this.centerOn(this.pointX[this.selected] << 8, this.pointY[this.selected] << 8);
         state.selectedRace = this.entries[this.selected][2];
         return false;
      }
   }

   /**
    * Only initPoints calls this, so every later centerOn frames against point 0.
    */
   private void setScrollStart(int x, int y) {
      this.startX = x;
      this.startY = y;
   }

   // aims the camera between the start and destination, keeping the destination marker on screen
   private void centerOn(int x, int y) {
      // Example with a 240 by 160 window and 16 pixel pins: start x 100 and destination 500 give
      // midpoint 300 and left edge 180. Since 500 is past 180 + 240 - 16 = 404, the centre moves
      // to 500 + 16 - 120 - 1 = 395, leaving the pin 15 pixels inside the right edge.
      // setCameraTarget still clamps the result.
      this.destX = x;
      this.destY = y;
      int pixelX = this.destX >> 8;
      int pixelY = this.destY >> 8;
      int deltaX = this.destX - this.startX >> 8;
      int deltaY = this.destY - this.startY >> 8;
      int centerX = (this.startX >> 8) + (deltaX >> 1);
      int centerY = (this.startY >> 8) + (deltaY >> 1);
      int left = centerX - this.halfViewWidth;
      int top = centerY - this.halfViewHeight;
      if(pixelX >= left + this.mapViewWidth - this.markerWidth) {
         centerX = pixelX + this.markerWidth - this.halfViewWidth - 1;
      } else if(pixelX < left + this.markerWidth) {
         centerX = pixelX - this.markerWidth + this.halfViewWidth;
      }

      if(pixelY >= top + this.mapViewHeight - this.markerHeight) {
         centerY = pixelY + this.markerHeight - this.halfViewHeight - 1;
      } else if(pixelY < top + this.markerHeight) {
         centerY = pixelY - this.markerHeight + this.halfViewHeight;
      }

      this.setCameraTarget(centerX << 8, centerY << 8);
   }

   /**
    * Keeps the target at least half a window from each map edge, with the upper limit one
    * fixed-point unit below the last allowed centre. Example: a 640 wide map with halfViewWidth
    * 120 allows x from 120.0 up to just below 520.0.
    */
   private void setCameraTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
      if(this.targetX < this.halfViewWidth << 8) {
         this.targetX = this.halfViewWidth << 8;
      } else if(this.targetX >= this.mapWidth - this.halfViewWidth << 8) {
         this.targetX = (this.mapWidth - this.halfViewWidth << 8) - 1;
      }

      if(this.targetY < this.halfViewHeight << 8) {
         this.targetY = this.halfViewHeight << 8;
      } else if(this.targetY >= this.mapHeight - this.halfViewHeight << 8) {
         this.targetY = (this.mapHeight - this.halfViewHeight << 8) - 1;
      }

   }

   // eases the camera towards its target
   private void onEnterPixelRegion(int elapsed) {
      // On each axis the speed is four times the remaining distance, its magnitude capped between
      // 1024 and 24576 (4 to 96 pixels per 1024 ms). The step is speed times elapsed ms over 1024.
      // Example: 10 pixels left (2560) gives speed 10240, so a 50 ms frame moves 500 units, about
      // 2 pixels. A step that would pass the target lands on it.
      if(this.cameraX != this.targetX) {
         int speed = this.targetX - this.cameraX << 2;
         if(speed < 0) {
            if(speed > -1024) {
               speed = -1024;
            } else if(speed < -24576) {
               speed = -24576;
            }
         } else if(speed > 0) {
            if(speed > 24576) {
               speed = 24576;
            } else if(speed < 1024) {
               speed = 1024;
            }
         }

         int step = speed * (this.accumX + elapsed) >> 10;
         if(step != 0) {
            this.accumX = 0;
            if(step > 0 && this.cameraX + step > this.targetX || step < 0 && this.cameraX + step < this.targetX) {
               this.cameraX = this.targetX;
            } else {
               this.cameraX += step;
            }

            // The camera itself is kept inside the map image.
            this.cameraX = Math.max(0, Math.min((this.mapWidth << 8) - 1, this.cameraX));
         } else {
            this.accumX += elapsed;
         }
      }

      if(this.cameraY != this.targetY) {
         int speed = this.targetY - this.cameraY << 2;
         if(speed < 0) {
            if(speed > -1024) {
               speed = -1024;
            } else if(speed < -24576) {
               speed = -24576;
            }
         } else if(speed > 0) {
            if(speed > 24576) {
               speed = 24576;
            } else if(speed < 1024) {
               speed = 1024;
            }
         }

         int step = speed * (this.accumY + elapsed) >> 10;
         if(step != 0) {
            this.accumY = 0;
            if(step > 0 && this.cameraY + step > this.targetY || step < 0 && this.cameraY + step < this.targetY) {
               this.cameraY = this.targetY;
            } else {
               this.cameraY += step;
            }

            this.cameraY = Math.max(0, Math.min((this.mapHeight << 8) - 1, this.cameraY));
            return;
         }

         this.accumY += elapsed;
      }

   }

   /**
    * Reads one block from ScheduleIndex.data. The short at counter * 2 is the block offset, and
    * the block's first byte is the entry count. Then comes one short per entry, giving that
    * entry's offset within the block, where a short date key and a byte are stored. Row 0 is the
    * start: key -1 for counter 0, which also sets state.dateKey to -1, otherwise the current
    * state.dateKey. Column 2 moves with its row when rows are swapped.
    */
   private static int[][] loadEntries(int counter) {
      byte[] data = ScheduleIndex.data;
      short offset = GameDataLoader.readShort(data, counter * 2);
      byte count = data[offset];
      int[][] result = new int[1 + count][3];
      if(counter == 0) {
         result[0][0] = -1;
         result[0][1] = 0;
         result[0][2] = 0;
         state.dateKey = -1;
      } else {
         result[0][0] = state.dateKey;
         result[0][1] = 0;
         result[0][2] = 0;
      }

      for(int index = 0; index < count; ++index) {
         short entryOffset = GameDataLoader.readShort(data, offset + (1 + index * 2));
         result[1 + index][0] = GameDataLoader.readShort(data, offset + entryOffset);
         result[1 + index][1] = data[offset + entryOffset + 2];
         result[1 + index][2] = index;
         // the current date's entry is moved to the first slot
         if(result[1 + index][0] == state.dateKey) {
            result[1 + index][0] = result[1][0];
            result[1][0] = state.dateKey;
            int swap = result[1 + index][1];
            result[1 + index][1] = result[1][1];
            result[1][1] = swap;
            swap = result[1 + index][2];
            result[1 + index][2] = result[1][2];
            result[1][2] = swap;
         }
      }

      return result;
   }

   /**
    * One unit is 1/41 of the map size, scaled by travelSpeed. The axis with the longer distance
    * moves at that speed each tick, and the other axis moves in proportion. Example: a 640 wide
    * map, travelSpeed 256 and distances of 100 and 50 give speedX = 163840 / 41 = 3996, so stepX
    * is 3996 and stepY is 12800 / (25600 / 3996) = 12800 / 6 = 2133.
    */
   private void startTravel() {
      this.chooseZoom();
      // The flag is set just before the check, so the travel sound plays on each trip.
      this.playTravelSound = true;
      if(this.playTravelSound) {
         SoundController.playSound(this.travelSound, 1);
         this.playTravelSound = false;
      }

      this.complete = this.pointX[0] << 8;
      this.travelY = this.pointY[0] << 8;
      int unitX = (this.mapWidth << 8) / 41;
      int unitY = (this.mapHeight << 8) / 41;
      int speedX = unitX * this.travelSpeed >> 8;
      int speedY = unitY * this.travelSpeed >> 8;
      int distX = this.pointX[this.selected] > this.pointX[0]?this.pointX[this.selected] - this.pointX[0]:this.pointX[0] - this.pointX[this.selected];
      int distY = this.pointY[this.selected] > this.pointY[0]?this.pointY[this.selected] - this.pointY[0]:this.pointY[0] - this.pointY[this.selected];
      // Start and destination coincide, so nothing moves and the end test in tick holds at
      // once.
      if(distX == 0 && distY == 0) {
         this.travelStepX = 0;
         this.travelStepY = 0;
      } else {
         // If the longer distance is under one speed step, the quotient used as divisor would be
         // 0, so the other axis uses 256, one pixel per tick.
         this.travelStepX = distX == 0?0:(distX > distY?speedX:(distY << 8 < speedY?256:(distX << 8) / ((distY << 8) / speedY)));
         this.travelStepY = distY == 0?0:(distY > distX?speedY:(distX << 8 < speedX?256:(distY << 8) / ((distX << 8) / speedX)));
      }
   }

   /**
    * Moves the marker one step per call on each axis. The direction comes from which side of the
    * destination point 0 lies on. Any overshoot is then clamped onto the destination, so the
    * whole-pixel arrival tests in tick and paintMapBackground can match.
    */
   private void advanceTravel() {
      if(this.complete != this.pointX[this.selected]) {
         this.complete = this.pointX[0] > this.pointX[this.selected]?this.complete - this.travelStepX:this.complete + this.travelStepX;
      }

      if(this.travelY != this.pointY[this.selected]) {
         this.travelY = this.pointY[0] > this.pointY[this.selected]?this.travelY - this.travelStepY:this.travelY + this.travelStepY;
      }

      if(this.pointX[0] < this.pointX[this.selected] && this.complete >> 8 > this.pointX[this.selected]) {
         this.complete = this.pointX[this.selected] << 8;
      } else if(this.pointX[0] > this.pointX[this.selected] && this.complete >> 8 < this.pointX[this.selected]) {
         this.complete = this.pointX[this.selected] << 8;
      }

      if(this.pointY[0] < this.pointY[this.selected] && this.travelY >> 8 > this.pointY[this.selected]) {
         this.travelY = this.pointY[this.selected] << 8;
      } else if(this.pointY[0] > this.pointY[this.selected] && this.travelY >> 8 < this.pointY[this.selected]) {
         this.travelY = this.pointY[this.selected] << 8;
      }

   }

   /**
    * Ends both animations at once: the camera takes its target and the marker sits on the chosen
    * pin.
    */
   private void snapToTarget() {
      this.cameraX = this.targetX;
      this.cameraY = this.targetY;
      this.complete = this.pointX[this.selected] << 8;
      this.travelY = this.pointY[this.selected] << 8;
   }

   /**
    * Thresholds are tested from the top and the first match wins. For example, 7,500 points fails
    * 100000 and 20000 but meets 5000, giving markerTier 2 and speed 435, about 1.7x. Tiers 0 and 2
    * share one sound handle.
    */
   private void chooseZoom() {
      if(state.points >= 100000) {
         this.travelSound = SoundController.spareHandle19;
         this.travelSpeed = 614;
         this.markerTier = 4;
      } else if(state.points >= 20000) {
         this.travelSound = SoundController.spareHandle17;
         this.travelSpeed = 512;
         this.markerTier = 3;
      } else if(state.points >= 5000) {
         this.travelSound = SoundController.spareHandle16;
         this.travelSpeed = 435;
         this.markerTier = 2;
      } else if(state.points >= 500) {
         this.travelSound = SoundController.spareHandle18;
         this.travelSpeed = 384;
         this.markerTier = 1;
      } else {
         this.travelSound = SoundController.spareHandle16;
         this.travelSpeed = 256;
         this.markerTier = 0;
      }

   }

   /**
    * Picks the sprite for markerTier, falling back to tier 0 for any other value. Frame 0 is used
    * when the destination x is greater than the start's, and frame 1 otherwise, including a purely
    * vertical trip.
    */
   private AnimationPlayer currentMarker() {
      switch(this.markerTier) {
      case 1:
         if(this.pointX[0] < this.pointX[this.selected]) {
            this.marker1.setFrame(0);
         } else {
            this.marker1.setFrame(1);
         }

         return this.marker1;
      case 2:
         if(this.pointX[0] < this.pointX[this.selected]) {
            this.marker2.setFrame(0);
         } else {
            this.marker2.setFrame(1);
         }

         return this.marker2;
      case 3:
         if(this.pointX[0] < this.pointX[this.selected]) {
            this.marker3.setFrame(0);
         } else {
            this.marker3.setFrame(1);
         }

         return this.marker3;
      case 4:
         if(this.pointX[0] < this.pointX[this.selected]) {
            this.marker4.setFrame(0);
         } else {
            this.marker4.setFrame(1);
         }

         return this.marker4;
      default:
         if(this.pointX[0] < this.pointX[this.selected]) {
            this.marker0.setFrame(0);
         } else {
            this.marker0.setFrame(1);
         }

         return this.marker0;
      }
   }
}
