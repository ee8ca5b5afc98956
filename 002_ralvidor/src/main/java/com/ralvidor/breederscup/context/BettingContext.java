/*
 * Keeps the static handles that betting screens share — the BreedersCupBetting instance, the
 * GameSession and the screen sizes — which init must fill before use; paint casts its argument to
 * Graphics2 and forwards it to paintCanvas.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.BreedersCupBetting;
import com.ralvidor.bc.GameSession;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.Graphics2;

public abstract class BettingContext extends GameContext
{
	protected static BreedersCupBetting betting;
	protected static GameSession game;
	protected static int screenWidth, screenHeight;

	public static void init ()
	{
		betting = BreedersCupBetting.getInstance ();
		game = GameSession.getInstance ();
		screenWidth = BreedersCupBetting.getScoreLevel ();
		screenHeight = BreedersCupBetting.getStatus ();
	}

	public static void refresh()
	{
		((Maglet) betting).requestRepaint();
	}

	public abstract boolean paintCanvas (Graphics2 g);

	public final boolean paint (Object screen) {
		return paintCanvas ((Graphics2) screen);
	}
}
