/*
 * Drives a live game through its tutorial by key presses and checks the result through the game's
 * static state. Both tests share one game, so t02 starts from the hub that t01 leaves. t01 answers
 * each betting step the tutorial asks for until the ticker passes 22, then checks the recorded
 * slip against the payout calculator. t02 starts a fresh game, quits its tutorial and checks that
 * this choice is stored.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static com.ralvidor.Play.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.bc.payout.HandDescriptor;
import com.ralvidor.bc.payout.PayoutCalculator;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.breederscup.GameProgress;

/** Job 22: the tutorial of a new game with the tutorial on (methods run in name order on one game). */
@RunWith(InGame.class)
public class TutorialTest {
    private static final Phone p = Play.phone;

    private static int betState() {
        return number(screen(BETTING), "state");
    }

    @Test
    public void t01_job22_theTutorialLeadsThroughAPlaceBetToItsPayout() {
        p.press(FIRE); // sound off; the tutorial is on
        cupDay();
        Race race = state().currentCard;
        pause(500);
        assertTrue(BetSlider.isTickerActive());
        // The loop stops after 40 rounds, so a stalled tutorial fails on the hub assertion below
        // instead of hanging. Each round ends with FIRE to move the tutorial on.
        for (int i = 0; i < 40 && BetSlider.ticker.state < 22; i++) {
            if (p.screen() == BETTING && betState() == 1) {
                keys(RIGHT); // place
            } else if (p.screen() == BETTING && betState() == 8) {
                // Moves the list cursor down until it sits on the runner the tutorial wants bet.
                while (state().stats.list.selectedIndex != number(screen(BETTING), "pendingOutcome")) {
                    keys(DOWN);
                }
                keys(FIRE, SOFT_RIGHT); // the horse the tutorial names
            } else if (p.screen() == BETTING && betState() == 11) {
                for (int j = 0; j < 30 && number(screen(BETTING), "betAmount") != 10; j++) {
                    keys(number(screen(BETTING), "betAmount") < 10 ? UP : DOWN);
                }
            }
            keys(FIRE);
            if (p.screen() == RACE) {
                // The race runs on its own, so the test waits up to a minute for the results
                // instead of pressing through it.
                p.await(RESULTS, 60000);
            }
        }
        assertEquals(HUB, p.screen());
        HandDescriptor slip = race.recorder;
        assertEquals(1, slip.getGroupCount());
        assertEquals("a place bet", 1, slip.getType(0));
        assertEquals(10, slip.getGroupAmount(0));
        int[] horse = new int[14];
        slip.fillHorses(0, 0, horse);
        assertTrue("on the tip, one of the first two", horse[0] == race.finishOrder[0] || horse[0] == race.finishOrder[1]);
        long[] paid = PayoutCalculator.calculateBreakdownPayouts(slip, race.horseCodes, race.finishOrder);
        // The balance starts at 500 and loses the 10 staked, then gains the last entry of the
        // breakdown; an entry of 24 gives 514 points.
        assertEquals(500 - 10 + paid[paid.length - 1], state().points);
        keys(FIRE); // the tutorial ends
        assertFalse(BetSlider.isTickerActive());
    }

    @Test
    public void t02_job22_backQuitsTheTutorial() {
        p.await(HUB, 20000);
        keys(SOFT_LEFT); // to the main menu
        p.await(MAIN, 5000);
        cupDay(); // a new game: its tutorial starts again
        pause(500);
        assertTrue(BetSlider.isTickerActive());
        Race first = state().currentCard;
        keys(SOFT_LEFT);
        assertEquals("quit the tutorial?", 13, number(screen(HUB), "phase"));
        keys(FIRE); // yes
        assertFalse(BetSlider.isTickerActive());
        assertFalse(GameProgress.autoSave);
        // The flag is overwritten and the settings reloaded, so only a stored false can bring it
        // back; this shows that quitting wrote the setting.
        GameProgress.autoSave = true;
        state().loadSettings();
        assertFalse("the switch is saved", GameProgress.autoSave);
        assertTrue(first.finished);
    }
}
