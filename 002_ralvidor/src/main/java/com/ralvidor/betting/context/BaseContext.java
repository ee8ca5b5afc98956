/*
 * Shares the application instance, the game and the screen size with every betting context through
 * static fields, which initStatics must fill before any subclass reads them.
 */
package com.ralvidor.betting.context;

import com.ralvidor.game.BreedersCupBetting;
import com.ralvidor.game.Game;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.Graphics2;

public abstract class BaseContext extends GameContext {

	protected static BreedersCupBetting app;
	protected static Game game;
	protected static int screenWidth;
	protected static int screenHeight;

	public static void initStatics() {
		app = BreedersCupBetting.getInstance();
		game = Game.getGame();
		screenWidth = BreedersCupBetting.getScreenWidth();
		screenHeight = BreedersCupBetting.getScreenHeight();
	}

	public static void refreshDisplay() {
		((Maglet) app).tick();
	}

	/**
	 * Casts the untyped object to Graphics2 and returns the subclass's paint result.
	 */
	public final boolean paintObject(Object ograph) {
		return paint((Graphics2) ograph);
	}

	public abstract boolean paint(Graphics2 g);
}
