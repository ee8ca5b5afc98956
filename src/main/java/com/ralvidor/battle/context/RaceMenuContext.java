/*
 * Runs a race-side menu as a state machine on menuState. In state 0 a wrapping cursor moves over
 * six entries; confirming one opens a scroll view (1), a stats list (2) or the prize list (4, then
 * 5, then 6), or leaves for another context. State 3 hands input to the ticker, and state 7 is a
 * two-choice exit prompt. clearDirty builds the menu sprite and option tables once per entry and
 * onExit releases them, so refreshSelection and paintOverlay depend on clearDirty having run. The
 * owned prize index is kept in the static selectedItem, shared by every instance.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.breederscup.PrizeMenu;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Messages;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;

public final class RaceMenuContext extends BetContext {
  /**
   * Maps cursor position to an entry: 0 to 4 index optionIds and optionLabels, and 5 is the exit
   * entry shown with exitIndex.
   */
  private int[] menuOrder;
  /**
   * State 6 only waits for the animation to end before switching context.
   */
  private int menuState;
  private Race raceData;
  private PrizeMenu upgradeMenu;
  private int exitIndex;
  private int[] optionIds;
  private String[] optionLabels;
  private int cursor = -1;
  /**
   * Index into PrizeMenu.prizeAmounts of the prize already owned; it starts at 0.
   */
  private static byte selectedItem;

  public final void onEnter(int i) {
    if (!this.dirty) {
      clearDirty();
    }
    // Only this id resets the state and rebuilds the side panels; other ids keep the previous
    // menuState and just refresh the selection.
    if (i == 2107385376) {
      setPromptVisible(true);
      Layout.promptSprite.setFrame(0);
      this.raceData = BetContext.gameState.currentCard;
      if (BetSlider.isTickerActive()) {
        this.menuState = 3;
      } else {
        this.menuState = 0;
      }
      buildSideImages();
      BetSlider.setLeftLabel(Messages.generalStrings[11]);
      // upgradeMenu exists only for a fresh game state, which is also the only way into state 4 in
      // scrollStep.
      if (BetContext.gameState.fresh) {
        this.upgradeMenu = new PrizeMenu();
        this.upgradeMenu.initialize();
      }
    }
    refreshSelection();
  }

  // Pre-renders the two side panels drawn beside the menu area.
  private static void buildSideImages() {
    // Panels are built only when there is a margin beside the menu area; paintOverlay checks the
    // same condition before drawing them.
    if (BetSlider.centerX > 0) {
      ((MenuScreen) BetContext.gameState.getContext(2107385376)).clearDirty();
      BetSlider.spareImageA = new Image2(BetSlider.centerX, Layout.areaHeight);
      BetSlider.spareImageB = new Image2(BetSlider.centerX, Layout.areaHeight);
      Graphics2 leftGraphics = BetSlider.spareImageA.getPainter();
      ((MenuScreen) BetContext.gameState.getContext(2107385376)).resultData.draw(leftGraphics, BetSlider.rightX, 0);
      Graphics2 rightGraphics = BetSlider.spareImageB.getPainter();
      Image2 tile = Image2.load("/bg_race_extend.png");
      int tileWidth = tile.width;
      // Repeats the tile across the panel; the last copy may run past centerX.
      for (int x = 0; x < BetSlider.centerX; x += tileWidth) {
        tile.draw(rightGraphics, x, 0);
      }
      ((MenuScreen) BetContext.gameState.getContext(2107385376)).onExit(2107385376);
    }
  }

  private void initMenuSlider() {
    this.resultData = new Sprite(GameProgress.mainPack, 15);
    this.exitIndex = 5;
    this.resultData.setSequence(this.exitIndex);
    // Spins until the sprite reports it is loaded, blocking the caller until then.
    while (!this.resultData.loadStep()) {
    }
  }

  public final void clearDirty() {
    // Guarded by dirty so the sprite and tables are built once; onExit clears dirty, so the next
    // entry rebuilds them.
    if (!this.dirty) {
      initMenuSlider();
      this.optionIds = new int[5];
      this.optionLabels = new String[5];
      this.optionIds[0] = 4;
      this.optionLabels[0] = Messages.hintStrings[8];
      this.optionIds[1] = 3;
      this.optionLabels[1] = Messages.hintStrings[0];
      this.optionIds[2] = 1;
      this.optionLabels[2] = Messages.labelStrings[3];
      this.optionIds[3] = 0;
      this.optionLabels[3] = Messages.labelStrings[1];
      this.optionIds[4] = 2;
      this.optionLabels[4] = Messages.hintStrings[7];
      // Cursor order: option 2 first, exit second, then options 1, 0, 3 and 4.
      this.menuOrder = new int[]{2, 5, 1, 0, 3, 4};
      this.cursor = 0;
      this.dirty = true;
    }
  }

  public final void onExit(int i) {
    this.upgradeMenu = null;
    // Releases the sprite; clearDirty must run again before refreshSelection or paintOverlay use
    // it.
    this.resultData.release();
    GameProgress.mainPack.evictUnused();
    this.dirty = false;
  }

  private boolean dispatchInput(int dx, int dy) {
    // Input is dropped while BetContext reports enabled; keyPressed and scrollStep make the same
    // check.
    if (BetContext.isEnabled()) {
      return false;
    }
    switch (this.menuState) {
      case 0:
        Layout.promptSprite.setFrame(0);
        // A positive dx+dy moves the cursor back and wraps, so from 0 it goes to 5. Keys 5 and 6
        // send positive steps, and keys 1 and 2 send negative ones.
        if (dx + dy > 0) {
          this.cursor--;
          if (this.cursor < 0) {
            this.cursor = this.menuOrder.length - 1;
          }
        } else if (dx + dy < 0) {
          this.cursor++;
          if (this.cursor >= this.menuOrder.length) {
            this.cursor = 0;
          }
        }
        refreshSelection();
        BetSlider.requestRedraw();
        break;
      case 1:
        BreedersCupUtils.adjustScroll(dx + dy, this.raceData.recorder);
        BetSlider.requestRedraw();
        break;
      case 2:
        BetContext.gameState.stats.scroll(dx, dy);
        BetSlider.requestRedraw();
        break;
      case 3:
        BetSlider.ticker.onPointer(dx, dy);
        break;
      case 4:
        this.upgradeMenu.scroll(dx, dy);
        showResultMessage(this.upgradeMenu.list.selectedIndex);
        BetSlider.requestRedraw();
        break;
      case 7:
        // In the exit prompt any direction flips the two-way choice that paintScreen draws.
        this.enabled = !this.enabled;
        BetSlider.requestRedraw();
        break;
    }
    return true;
  }

  private void showResultMessage(int i) {
    BreedersCupUtils.textBuffer.clear();
    // Prefixes a line when the entry is already owned; indexes above 3 get only that line or an
    // empty text.
    if (i == selectedItem) {
      BreedersCupUtils.textBuffer.append(Messages.hintStrings[16] + '\n');
    }
    switch (i) {
      case 0:
        BreedersCupUtils.textBuffer.append(Messages.hintStrings[1]);
        break;
      case 1:
        BreedersCupUtils.textBuffer.append(Messages.hintStrings[2]);
        break;
      case 2:
        BreedersCupUtils.textBuffer.append(Messages.hintStrings[3]);
        break;
      case 3:
        BreedersCupUtils.textBuffer.append(Messages.hintStrings[4]);
        break;
    }
    setText(BreedersCupUtils.textBuffer.toString());
  }

  private void refreshSelection() {
    // Entry 5 has no slot in optionIds, so it uses exitIndex and the second prompt frame.
    if (this.menuOrder[this.cursor] != 5) {
      this.resultData.setSequence(this.optionIds[this.menuOrder[this.cursor]]);
      setText(this.optionLabels[this.menuOrder[this.cursor]]);
      return;
    }
    this.resultData.setSequence(this.exitIndex);
    Layout.promptSprite.setFrame(1);
    setText(Messages.labelStrings[0]);
  }

  public final boolean keyPressed(int i) {
    if (BetContext.isEnabled()) {
      return false;
    }
    switch (BetSlider.translateKey(i)) {
      case 1:
        dispatchInput(0, -1);
        BetSlider.requestRedraw();
        break;
      case 2:
        dispatchInput(-1, 0);
        BetSlider.requestRedraw();
        break;
      case 5:
        dispatchInput(1, 0);
        BetSlider.requestRedraw();
        break;
      case 6:
        dispatchInput(0, 1);
        BetSlider.requestRedraw();
        break;
      case 8:
        scrollStep();
        break;
      case 29:
      case 30:
        // The back key opens the prompt from the ticker, cancels the prompt back to the ticker,
        // leaves from the menu, or returns any other state to the menu.
        if (this.menuState != 3) {
          if (this.menuState != 7) {
            if (this.menuState != 0) {
              returnToMenu();
              BetSlider.requestRedraw();
              break;
            } else {
              switchToGame();
              break;
            }
          } else {
            this.menuState = 3;
            BetSlider.ticker.enterState(BetSlider.ticker.state);
            // Restores the text offset saved by promptExit.
            setScrollOffset(this.lastPos);
            BetSlider.requestRedraw();
            break;
          }
        } else {
          promptExit();
          break;
        }
    }
    return true;
  }

  private void returnToMenu() {
    if (this.leftOpen) {
      setLeftOpen(false, true);
    }
    if (this.menuState == 1) {
      showPrompt();
    }
    if (this.menuState == 3) {
      BetSlider.stopTicker();
    }
    BetSlider.setLeftLabel(Messages.generalStrings[11]);
    refreshSelection();
    BetContext.gameState.stats.clearFlags();
    this.menuState = 0;
  }

  private void promptExit() {
    this.enabled = true;
    this.menuState = 7;
    // Saves the ticker text position so that cancelling can restore it.
    this.lastPos = this.textOffset;
    setText(Messages.optionStrings[28]);
    BetSlider.requestRedraw();
  }

  public final void scrollStep() {
    if (BetContext.isEnabled()) {
      return;
    }
    super.scrollStep();
    // When super.scrollStep paged the text, nothing below runs.
    if (this.scrolled) {
      return;
    }
    switch (this.menuState) {
      case 0:
        switch (this.menuOrder[this.cursor]) {
          // Option 0 sets changed, so it always fails the fresh check below and leaves for
          // -1237284816; option 1 does nothing first and may open the prize list.
          case 0:
            SoundController.playSound(SoundController.spareHandle6, 1);
            BetContext.gameState.changed = true;
            break;
          case 1:
            break;
          case 2:
            switchToGame();
            return;
          case 3:
            setLeftOpen(true, true);
            this.menuState = 2;
            BetSlider.setLeftLabel(Messages.generalStrings[11]);
            return;
          case 4:
            this.raceData.finished = true;
            this.resultData.setSequence(this.exitIndex);
            GameContext.switchTo(766879475);
            return;
          case 5:
            SoundController.playSound(SoundController.spareHandle5, 1);
            this.menuState = 1;
            BreedersCupUtils.resetScroll();
            openHelp();
            BetSlider.requestRedraw();
            BetSlider.setLeftLabel(Messages.generalStrings[11]);
            return;
          default:
            return;
        }
        if (BetContext.gameState.fresh && !BetContext.gameState.changed) {
          this.menuState = 4;
          setLeftOpen(true, true);
          showResultMessage(this.upgradeMenu.list.selectedIndex);
          this.upgradeMenu.saveScrollPosition();
          BetSlider.setLeftLabel(Messages.generalStrings[11]);
          break;
        }
        this.resultData.setSequence(this.exitIndex);
        setText("");
        BetSlider.requestRedraw();
        GameContext.switchTo(-1237284816);
        break;
      case 1:
        returnToMenu();
        BetSlider.requestRedraw();
        return;
      case 2:
        returnToMenu();
        BetSlider.requestRedraw();
        return;
      case 3:
        BetSlider.ticker.advance();
        if (BetSlider.ticker.transitionPending) {
          BetSlider.stopTicker();
          this.menuState = 0;
          return;
        }
        break;
      case 4: {
        byte choice = (byte) this.upgradeMenu.list.selectedIndex;
        // Buys only a prize dearer than the owned one, and points must exceed the price: with a
        // price of 500, a balance of 500 is refused and 501 leaves 1.
        if (PrizeMenu.prizeAmounts[choice] > PrizeMenu.prizeAmounts[getSelectedItem()]) {
          if (BetContext.gameState.points <= PrizeMenu.prizeAmounts[choice]) {
            setText(Messages.hintStrings[15]);
            BetSlider.requestRedraw();
            return;
          }
          BetContext.gameState.addPoints((long) (-PrizeMenu.prizeAmounts[choice]));
          setSelectedItem(choice);
          setText(Messages.fillPlaceholders(Messages.hintStrings[17], "" + PrizeMenu.prizeAmounts[choice]));
        } else {
          setText(Messages.hintStrings[18]);
        }
        this.menuState = 5;
        // Runs for both outcomes and passes the owned prize, which is updated if a purchase was
        // made.
        GameProgress.currentSession.updateCounters(selectedItem);
        BetSlider.requestRedraw();
        return;
      }
      case 5:
        // Closes the panel; tick switches context once animating clears.
        this.menuState = 6;
        setLeftOpen(false, true);
        setText("");
        BetSlider.requestRedraw();
        break;
      case 7:
        // enabled holds the first choice: it marks the race finished and quits to 2107385376,
        // while the other choice returns to the ticker where it left off.
        if (this.enabled) {
          this.raceData.finished = true;
          returnToMenu();
          MenuScreen.quitRequested = true;
          GameContext.switchTo(2107385376);
          return;
        }
        this.menuState = 3;
        BetSlider.ticker.enterState(BetSlider.ticker.state);
        setScrollOffset(this.lastPos);
        BetSlider.requestRedraw();
        return;
      default:
        break;
    }
  }

  private void switchToGame() {
    this.resultData.setSequence(this.exitIndex);
    GameContext.switchTo(2107385376);
  }

  public final boolean tick(int i) {
    super.tick(i);
    if (this.menuState == 3) {
      BetSlider.requestRedraw();
    }
    // Leaves state 6 only after animating clears.
    if (this.menuState == 6 && !this.animating) {
      this.resultData.setSequence(this.exitIndex);
      GameContext.switchTo(-1237284816);
    }
    BetSlider.requestRedraw();
    return true;
  }

  public final boolean paintScreen(Graphics2 g) {
    super.paintScreen(g);
    // Lists draw only while nothing animates, and state 1 adds nothing here.
    if (!this.animating) {
      if (this.menuState != 1) {
        if (this.menuState == 2) {
          BetContext.gameState.stats.paintList(g);
        } else if (this.menuState == 4 || this.menuState == 5) {
          this.upgradeMenu.paintList(g);
        }
      }
      if (this.menuState == 7) {
        BreedersCupUtils.drawLeftRightLabels(g, Messages.generalStrings[1], Messages.generalStrings[2], this.enabled ? 0 : 1);
      }
    }
    return true;
  }

  public final void paintOverlay(Graphics2 g) {
    if (BetSlider.centerX > 0) {
      BetSlider.spareImageA.draw(g, 0, Layout.areaY);
      BetSlider.spareImageB.draw(g, BettingContext.screenWidth - BetSlider.centerX, Layout.areaY);
    }
    // Draws the menu sprite at the horizontal centre of the area, on its top edge.
    this.resultData.draw(g, Layout.areaX + (Layout.areaWidth >> 1), Layout.areaY);
  }

  public final void selectItem(int index) {
    this.cursor = 0;
    // Searches menuOrder linearly for the entry showing index; selectItem(3) stops with cursor 4.
    while (this.menuOrder[this.cursor] != index && this.cursor < this.menuOrder.length) {
      this.cursor++;
    }
    refreshSelection();
  }

  public static void setSelectedItem(byte item) {
    selectedItem = item;
  }

  public static byte getSelectedItem() {
    return selectedItem;
  }
}
