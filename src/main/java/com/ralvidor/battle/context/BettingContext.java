/*
 * Gives every betting context shared static access to the betting instance, game progress and
 * screen size, and routes draw calls to each subclass's paintScreen.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.ui.Graphics2;

public abstract class BettingContext extends GameContext {

	protected static BreedersCupBetting betting;
	protected static GameProgress       state;
	protected static int                screenWidth;
	protected static int                screenHeight;

	/**
	 * Must run before refresh or any subclass use, since these static fields otherwise stay null
	 * or zero.
	 */
	public static void initialize() {
		betting = BreedersCupBetting.getInstance2();
		state = GameProgress.getInstance();
		screenWidth = BreedersCupBetting.getScreenWidth();
		screenHeight = BreedersCupBetting.getScreenHeight();
	}

	/**
	 * Final, so all painting goes through paintScreen; a non-Graphics2 param throws
	 * ClassCastException.
	 */
	public final boolean draw(Object param) {
		return paintScreen((Graphics2) param);
	}

	public static void refresh() {
		betting.invalidateAll();
	}

	/**
	 * Represents the presentation logic for this context.
	 * 
	 * @return Whether the context painted.
	 */
	public abstract boolean paintScreen(Graphics2 graphics);
}
