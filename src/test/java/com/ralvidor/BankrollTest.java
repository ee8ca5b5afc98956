/*
 * Plays two scenarios in one game, run in method-name order so that each starts where the last
 * left off. The first places bets until the bankroll is gone and checks that the lost game ends
 * and is not saved. The second starts a new game with a larger bankroll and pays for a tip. It
 * checks the tip's price and its text against paidTips, which rebuilds every text a paid tip can
 * give from the race's finish order.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static com.ralvidor.Play.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.TipEngine;
import com.ralvidor.lang.Messages;

/** Jobs 19 and 8: going broke, then paid tips on a bigger bankroll (methods run in name order on one game). */
@RunWith(InGame.class)
public class BankrollTest {
    private static final Phone p = Play.phone;

    @Test
    public void t01_job19_aStakeAboveTheBankrollIsRefusedOrCappedAndGoingBrokeEndsTheGame() {
        soundAndTutorialOff();
        cupDay();
        Race race = state().currentCard;
        hubItem(3);
        p.await(BETTING, 3000);
        // The FIRE, DOWN loop that follows marks each of the 8 horses in turn, so the box covers
        // all of them.
        keys(RIGHT, RIGHT, FIRE, RIGHT, FIRE); // trifecta, boxed
        for (int i = 0; i < 8; i++) {
            keys(FIRE, DOWN);
        }
        keys(SOFT_RIGHT);
        // A boxed trifecta of 8 horses covers every ordered pick of three, 8 × 7 × 6 = 336.
        assertEquals("8 horses boxed: 336 orders", 336, number(screen(BETTING), "unitCost"));
        keys(FIRE);
        assertEquals("$672 is more than the bankroll", Messages.dialogStrings[21], banner());
        assertEquals(0, race.recorder.getGroupCount());
        // Clearing the field directly is the only way to reach the empty-amount case, because no
        // key sequence leaves the amount blank.
        phone.set(screen(BETTING), "wagerText", ""); // no amount (no key leaves one)
        keys(FIRE);
        assertEquals(Messages.loftStrings[9], banner());
        assertEquals(0, race.recorder.getGroupCount());
        assertEquals(500, state().points);
        keys(SOFT_LEFT, SOFT_LEFT, LEFT, LEFT);
        assertEquals(0, number(screen(BETTING), "state"));
        keys(FIRE, FIRE); // straight, win
        // This is the index of the horse that finishes last, so the straight bet below is sure to
        // lose the whole bankroll.
        int last = race.finishOrder[race.horseCount - 1];
        for (int i = 0; i < last; i++) {
            keys(DOWN);
        }
        keys(FIRE, SOFT_RIGHT);
        // Holding UP for 3.5 seconds would take the stake past 500, and the assertions show it is
        // held at the bankroll. One more UP press also leaves it at 500.
        p.hold(UP, 3500);
        assertEquals("the stake stops at the bankroll", 500, number(screen(BETTING), "betAmount"));
        keys(UP);
        assertEquals(500, number(screen(BETTING), "betAmount"));
        keys(FIRE);
        assertEquals(0, state().points);
        p.press(SOFT_LEFT).await(HUB, 3000);
        hubItem(5);
        p.await(RACE_MENU, 3000);
        keys(RIGHT, FIRE); // skip to the result
        // Up to 12 FIRE presses, 300 ms apart, step through the result screens until the hub
        // returns.
        for (int i = 0; i < 12 && p.screen() != HUB; i++) {
            keys(FIRE);
            pause(300);
        }
        p.await(HUB, 20000);
        assertEquals("broke: only leaving is offered", 8, number(screen(HUB), "phase"));
        keys(FIRE);
        p.await(MAIN, 5000);
        assertFalse("the lost game is not kept", BreedersCupBetting.getInstance2().recordStore.hasRecord(1));
    }

    @Test
    public void t02_job08_aPaidTipCostsItsPriceAndTellsOfThePreRunRace() {
        choose(Messages.questStrings[23]);
        choose(Messages.questStrings[6]);
        p.await(LOADING, 5000);
        // This is set while LOADING is shown, before the hub appears, so the tips for this game
        // are priced from the 20000 bankroll.
        state().points = 20000; // a bankroll won before: dearer tips
        p.await(HUB, 20000);
        TipEngine tips = state().raceStore;
        // While the current race's tip is complete, hubItem(6) moves to another race, for at most
        // 6 tries. The assertion after the loop fails if none is found.
        for (int i = 0; i < 6 && tips.complete; i++) { // a free tip: try the next race
            hubItem(6);
            keys(DOWN, FIRE);
            p.await(LOADING, 5000).await(HUB, 20000);
        }
        assertFalse(tips.complete);
        hubItem(0);
        assertEquals(11, number(screen(HUB), "phase"));
        keys(FIRE);
        assertEquals("the price is asked", 12, number(screen(HUB), "phase"));
        // The price is read before paying so that the drop in points can be checked exactly.
        int price = tips.delay, points = state().points;
        keys(LEFT, FIRE); // pay
        assertEquals(points - price, state().points);
        assertEquals(11, number(screen(HUB), "phase"));
        assertTrue(banner(), paidTips(state().currentCard).contains(banner()));
        keys(FIRE);
    }

    /** The texts the dearer tips can give for the race as it will be run. */
    private static List<String> paidTips(Race race) {
        List<String> tips = new ArrayList<String>();
        String six = "";
        for (int i = 0; i < 6; i++) {
            // Places 0 to 3 are followed by ", ", place 4 by generalStrings[31], and place 5 by
            // nothing, giving "A, B, C, D" + generalStrings[31] + "F".
            six += name(race, i) + (i == 5 ? "" : i == 4 ? Messages.generalStrings[31] : ", ");
        }
        tips.add(Messages.getString(20, 17, six, null, null));
        for (int i = 0; i < 3; i++) {
            // There is one tip per top-three horse, each filled with the length of that horse's
            // trimmed name.
            tips.add(Messages.getString(20, 12, "" + name(race, i).length(), null, null));
        }
        // Message 14 with "2" is used when the winner's first horse code is above 10, and message
        // 15 with "1" otherwise.
        boolean two = race.horseCodes[race.finishOrder[0]][0] > 10;
        tips.add(Messages.getString(20, two ? 14 : 15, two ? "2" : "1", null, null));
        // The +2 turns both zero-based finish indices into one-based numbers. For example, indices
        // 3 and 0 give "5", which fills both markers.
        String sum = "" + (race.finishOrder[0] + race.finishOrder[1] + 2);
        tips.add(Messages.getString(20, 10, sum, sum, null));
        return tips;
    }

    private static String name(Race race, int place) {
        // appendRankName writes the name into the shared BreedersCupUtils.textBuffer at width 11.
        // The name is then read back from that buffer and trimmed.
        BreedersCupUtils.appendRankName(HorseData.baseOf(race.horseIds[race.finishOrder[place]]), 11);
        return BreedersCupUtils.textBuffer.toString().trim();
    }
}
