/*
 * Shows the splash screen for a fixed time. onEnter initialises the splash and records the entry
 * time, and update measures real time since entry; once 8000 ms have passed, update switches to
 * context -1237284816.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.SpriteSheet;

public final class TimedContext extends BettingContext {
    private long startTime;
    private long elapsed;

    public final void onEnter(int contextId) {
        Splash.init();
        this.startTime = System.currentTimeMillis();
        this.elapsed = 0L;
    }

    public final void onExit() {
    }

    public final boolean paintCanvas(Graphics2 graphics) {
        Splash.paint(graphics);
        return true;
    }

    public final boolean update(int tick) {
        long now = System.currentTimeMillis();
        // delta is measured from the entry time every frame, so elapsed is the real time
        // since entry.
        long delta = now - this.startTime;
        this.elapsed = delta;
        // The icon sheet is loaded on the first update that finds it null and is kept in the
        // shared TextUtil field.
        if(TextUtil.iconSheet == null) {
            TextUtil.iconSheet = SpriteSheet.load("/totenums.png");
        }

        if(this.elapsed >= 8000L) {
            ContextManager.switchContext(-1237284816);
        }

        return true;
    }
}
