package com.ralvidor.battle.context;

import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;

public final class SplashContext extends BettingContext {
  private long startTime;
  private long elapsedTime;

  public final void onEnter(int id) {
    SplashMenu.loadAssets();
    this.startTime = System.currentTimeMillis();
    this.elapsedTime = 0;
  }

  public final void onExit(int id) {
  }

  public final boolean paintScreen(Graphics2 g) {
    SplashMenu.paintBackground(g);
    return true;
  }

  public final boolean tick(int i) {
    long currentTimeMillis = System.currentTimeMillis();
    // Sets elapsedTime to the time since entry on every tick, so it follows real time.
    this.elapsedTime = currentTimeMillis - this.startTime;
    if (BreedersCupUtils.iconSheet == null) {
      BreedersCupUtils.iconSheet = Image2.load("/totenums.png");
    }
    // Leaves the splash two seconds after entry.
    if (this.elapsedTime >= 2000) {
      GameContext.switchTo(-1237284816);
    }
    return true;
  }
}
