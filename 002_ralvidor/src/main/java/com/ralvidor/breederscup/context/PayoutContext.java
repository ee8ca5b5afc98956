/*
 * Shows the payout result for the scoreboard race as a short chain of stages. handleMessage
 * computes payouts through PayoutCalculator and starts at STAGE_RANKS when bets exist, or at
 * STAGE_CONTINUE with a notice when there are none. Each advance moves one stage forward,
 * crediting the last payout entry to the score along the way. It finally sends 2107385376, after
 * which STAGE_DONE ignores keys.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.LayoutConfig;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.racedata.PayoutCalculator;
import com.ralvidor.racedata.Race;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.lang.Strings;
import com.ralvidor.ui.Graphics2;

public final class PayoutContext extends BaseScreen
{
	private static final byte STAGE_RANKS = 0;
	private static final byte STAGE_TRANSITION = 1;
	private static final byte STAGE_CONTINUE = 3;

	private static final byte STAGE_NO_BETS = 4; //there was no payout
	private static final byte STAGE_DONE = 5;
	
	/**
	 * The last element is the amount shown and credited; the whole array is also passed to
	 * drawListPage while ranks are shown.
	 */
	private long[] payouts;
	private byte stage;

	public final void handleMessage (int code)
	{
		if (code == 613618837)
		{
			TextUtil.initLayout();
		}
		
		if (!labelsLoaded)
			loadLabels();
		
		setHorizontalActive (false, true);
		
		Race race = game.scoreboard;
		
		long[] calculatedPayouts = PayoutCalculator.calculate (race.bets, race.ids, race.weights);
		// The result is copied element by element into an array owned by this screen.
		payouts = new long[calculatedPayouts.length];
		for (int i = 0; i < calculatedPayouts.length; i++)
			payouts[i] = calculatedPayouts[i];
		
		setText (Strings.results[2]);
		setCaptionFlags (true, false);
		setLeftCaption (Strings.captions[32]);
		
		game.gameLoaded = false;
		// With no bets, STAGE_RANKS is skipped, so the next advance leaves at once.
		if (race.bets.count () > 0)
		{
			stage = STAGE_RANKS;
		}
		else
		{
			setText ("You placed no bets.");
			stage = STAGE_CONTINUE;
		}
	}	// end handleMessage(int)

	public final boolean update (int delta)
	{
		super.update (delta);
		
		if (stage == STAGE_TRANSITION)
			repaintRegion();
		
		return false;
	}
	
	public final void advance()
	{
		switch (stage)
		{
		case STAGE_RANKS:
			// The last entry must exist; only a positive value is credited, and 0 shows
			// Strings.results[1] instead.
			if (payouts[payouts.length-1] > 0)
			{
				stage = STAGE_TRANSITION;
				TextUtil.appendMoney (payouts[payouts.length-1], false, false, 0);
				setText (Strings.format (Strings.results[0], TextUtil.textBuffer.toString()));
			}
			else //no payout
			{
				stage = STAGE_NO_BETS;
				setText (Strings.results[1]);
			}
			break;
		case STAGE_TRANSITION:
			// The payout is credited here, then advance recurses through STAGE_CONTINUE, so
			// crediting and leaving happen in one press.
			game.addScore (payouts[payouts.length-1]);
			stage = STAGE_CONTINUE;
			advance();
			break;
		case STAGE_CONTINUE:
			stage = STAGE_DONE;
			GameContext.sendMessage (2107385376);
			break;
		case STAGE_NO_BETS:
			stage = STAGE_CONTINUE;
			advance();
			break;
		}
		
		repaintRegion();
	}

	public final boolean paintCanvas
	(Graphics2 g)
	{
		g.setColor (0);
		g.fillRect (0, LayoutConfig.contentTop, screenWidth, LayoutConfig.contentHeight);
		if (stage == STAGE_RANKS)
			TextUtil.drawListPage (g, game.scoreboard, LayoutConfig.listX, LayoutConfig.listY, LayoutConfig.listWidth, LayoutConfig.listHeight, payouts);
		
		paintContents (g);
		return true;
	}	// end paintCanvas(Graphics2)

	public final boolean keyPressed
	(int keyCode)
	{
		// After STAGE_DONE every key is rejected, so the leave message is sent only once.
		if (moving || stage == STAGE_DONE)
			return false;
		
		switch (filterKey (keyCode))
		{
		case 1:
			moveSelection (0, -1);
			repaintRegion();
			break;
			
		case 2:
			moveSelection (-1, 0);
			repaintRegion();
			break;
			
		case 5:
			moveSelection (+1, 0);
			repaintRegion();
			break;
			
		case 6:
			moveSelection (0, +1);
			repaintRegion();
			break;
			
		case 8:
			advance();
			break;
			
		case 29:
		case 30:
			// Back leaves from any stage; from STAGE_RANKS this skips addScore.
			setText ("");
			GameContext.sendMessage (613618837);
			break;
		}
		return true;
	}	// end keyPressed(int)
	
	private boolean moveSelection
	(int dx, int dy)
	{
		// Only STAGE_RANKS scrolls; movement in other stages does nothing except repaint.
		switch (stage)
		{
		case STAGE_RANKS:
			TextUtil.scrollBy (dx + dy, game.scoreboard.bets);
			repaintRegion();
			break;
		}	// end switch(stage)
		
		return true;
	}	// end moveSelection(int, int)
}
