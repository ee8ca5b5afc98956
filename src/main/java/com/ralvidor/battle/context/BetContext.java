package com.ralvidor.battle.context;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics2;

public class BetContext extends BetSlider {

	protected static GameProgress gameState        = GameProgress.getInstance();

	public boolean                skipRequested    = false;

	/**
	 * Always reports disabled, whatever the instance state.
	 */
	public static boolean isEnabled() {
		return false;
	}

	public boolean tick(int delta) {
		super.tick(delta);
		// Tells the ticker to wait for input after the parent has ticked; this always
		// returns true.
		ticker.waitingInput = true;
		return true;
	}

	public Sprite resultData;

	public boolean paintScreen(Graphics2 graphics) {
		// The overlay is painted only before the end, under the main paint.
		if (!atEnd) {
			paintOverlay(graphics);
		}
		paint(graphics);
		return true;
	}
}
