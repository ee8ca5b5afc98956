/*
 * Checks the betting rules as the game's own classes apply them: odds drawn by
 * PayoutCalculator.generateDraw, the official payouts of a race, what a bet slip (HandDescriptor)
 * pays for a fixed finish, the day caps from PayoutTable, ticket counts from
 * HandDescriptor.costOf, and a slip's save and load through DataStream. Most tests build a slip on
 * a Race carrying the fixed ODDS, record bets through bet(), and price them against FINISH with
 * paid(). RaceSession.markComplete comes first where no venue cap should apply.
 */
package com.ralvidor;

import static com.ralvidor.Play.state;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.payout.HandDescriptor;
import com.ralvidor.bc.payout.PayoutCalculator;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;

/** The odds and payouts of each bet type and entry style, and the bet slip's costs (in the game's classes). */
@RunWith(InGame.class)
public class PayoutRulesTest {
    private static final int STRAIGHT = 0, WHEEL = 1, BOX = 2;
    /** Odds n/d of six horses; they finish in number order. */
    private static final int[][] ODDS = {{5, 2}, {3, 1}, {4, 5}, {10, 1}, {20, 1}, {7, 2}};
    private static final int[] FINISH = {0, 1, 2, 3, 4, 5};

    /**
     * markComplete comes before the Race is built so no venue cap limits this slip; the race's
     * recorder is the slip, and setting horseCodes gives it the fixed ODDS.
     */
    private static HandDescriptor slip() {
        RaceSession.markComplete(); // the cup day: no venue limit
        Race race = new Race();
        race.horseCodes = ODDS;
        return race.recorder;
    }

    /**
     * Each leg's count is its length, and the cost recorded is the stake times the orders costOf
     * counts: stake 5 on a trifecta box of three horses covers 6 orders and costs 30.
     */
    private static void bet(HandDescriptor slip, int stake, int type, int style, int[]... legs) {
        int[] counts = new int[legs.length];
        for (int i = 0; i < legs.length; i++) {
            counts[i] = legs[i].length;
        }
        slip.record(stake, stake * HandDescriptor.costOf(type, style, legs, counts), type, style, legs, counts);
    }

    /**
     * One payout per recorded bet, in recording order, then their total: seven bets give eight
     * values.
     */
    private static long[] paid(HandDescriptor slip) {
        return PayoutCalculator.calculateBreakdownPayouts(slip, ODDS, FINISH);
    }

    @Test
    public void oddsComeFromThePriceGroupsAndTheFieldTotals115To135Percent() {
        RaceSession.markComplete();
        state().fresh = false;
        Race race = new Race(ScheduleIndex.getSubEntry(RaceSession.getCounter(), 0, 0));
        java.util.List<String> prices = java.util.Arrays.asList("2/5", "3/5", "4/5", "1/1", "6/5", "7/5", "3/2", "9/5",
                "2/1", "5/2", "3/1", "7/2", "4/1", "9/2", "20/1", "30/1", "40/1", "50/1", "60/1", "70/1", "80/1");
        for (int draw = 0; draw < 20; draw++) {
            int[][] odds = PayoutCalculator.generateDraw(race);
            assertEquals(race.horseCount, odds.length);
            int total = 0;
            for (int[] price : odds) {
                String text = price[0] + "/" + price[1];
                assertTrue(text, prices.contains(text) || (price[1] == 1 && price[0] >= 5 && price[0] <= 18));
                // In 16.16 fixed point this is 100·d/(n+d), truncated: for 5/2, (5<<16)/2 =
                // 163840, plus 65536 is 229376, and 6553600/229376 gives 28 percent.
                total += 6553600 / ((price[0] << 16) / price[1] + 65536); // win chance in percent
            }
            assertTrue("field total " + total, total >= 115 && total <= 135);
        }
    }

    @Test
    public void officialPayoutsForTwoDollarsFollowTheOddsWithTheStakePlus5PercentAtLeast() {
        RaceSession.markComplete();
        Race race = new Race();
        race.finishOrder = FINISH;
        long[] official = PayoutCalculator.calculatePayouts(race, ODDS);
        // in cents: win, place, show of the winner (5-2); place, show of the second (3-1); show of the
        // third (4-5); a return below $2.10 is raised to it, rounded up to the dollar
        assertEquals(700, official[0]);
        assertEquals(350, official[1]);
        assertEquals(300, official[2]);
        assertEquals(400, official[3]);
        assertEquals(300, official[4]);
        assertEquals(300, official[5]);
        assertEquals("exacta", 1400, official[6]);
        race.finishOrder = null;
        assertNull("no finish, no payouts", PayoutCalculator.calculatePayouts(race, ODDS));
    }

    @Test
    public void winPlaceAndShowPayOnlyOnTheirPlacesWithTheStakeBackAtLeast() {
        HandDescriptor slip = slip();
        bet(slip, 10, 0, STRAIGHT, new int[] {0}); // win on the winner, 5-2
        bet(slip, 10, 0, STRAIGHT, new int[] {1});
        bet(slip, 10, 1, STRAIGHT, new int[] {1}); // place on the second, 3-1
        bet(slip, 10, 1, STRAIGHT, new int[] {2});
        bet(slip, 10, 2, STRAIGHT, new int[] {2}); // show on the third, 4-5: the floor
        bet(slip, 10, 2, STRAIGHT, new int[] {3});
        bet(slip, 10, 0, STRAIGHT, new int[] {3, 0, 4}); // win on three horses, one of them wins
        long[] paid = paid(slip);
        // Win at 5-2 pays 10 + 10·5/2 = 35; show at 4-5 falls to the floor, 10 plus 5 percent is
        // 10.5, rounded up to 11; the three-horse win pays 35, as a single win of 10 on the
        // winner; the last value is the total.
        assertArrayEquals(new long[] {35, 0, 20, 0, 11, 0, 35, 35 + 20 + 11 + 35}, paid);
    }

    @Test
    public void exoticsPayOnlyWhenTheFinishMatchesInEveryEntryStyle() {
        HandDescriptor slip = slip();
        bet(slip, 2, 3, STRAIGHT, new int[] {0, 1}); // exacta 1-2
        bet(slip, 2, 3, STRAIGHT, new int[] {1, 0}); // 2-1
        bet(slip, 2, 3, BOX, new int[] {1, 0}); // boxed: either order
        bet(slip, 2, 3, BOX, new int[] {0, 2, 5});
        bet(slip, 2, 3, WHEEL, new int[] {0}, new int[] {2, 1, 4}); // 1 over 2, 3, 5
        bet(slip, 2, 3, WHEEL, new int[] {1}, new int[] {0, 2});
        bet(slip, 2, 4, STRAIGHT, new int[] {0, 1, 2}); // trifecta
        bet(slip, 2, 4, BOX, new int[] {2, 3, 1, 0});
        bet(slip, 2, 4, WHEEL, new int[] {0, 1}, new int[] {0, 1}, new int[] {2, 5});
        bet(slip, 2, 4, BOX, new int[] {0, 1, 3});
        bet(slip, 2, 5, STRAIGHT, new int[] {0, 1, 2, 3}); // superfecta
        bet(slip, 2, 5, BOX, new int[] {3, 2, 1, 0, 5});
        bet(slip, 2, 5, WHEEL, new int[] {0}, new int[] {1}, new int[] {2}, new int[] {3, 4});
        bet(slip, 2, 5, STRAIGHT, new int[] {0, 1, 3, 2});
        long[] paid = paid(slip);
        // Every bet stakes 2, so any style covering the finish pays the same for its type; the
        // zeros are the 2-1 straight, the box without horse 1, the wheel putting 1 first, the
        // trifecta box without horse 2 and the superfecta in the wrong order.
        long exacta = paid[0], trifecta = paid[6], superfecta = paid[10];
        assertEquals(28, exacta);
        assertTrue(trifecta > exacta && superfecta > trifecta);
        assertArrayEquals(new long[] {exacta, 0, exacta, 0, exacta, 0, trifecta, trifecta, trifecta, 0, superfecta,
                superfecta, superfecta, 0}, java.util.Arrays.copyOf(paid, 14));
    }

    @Test
    public void duringTheSeasonAVenuesClassLimitsWhatADayPays() {
        // Counter 3 makes a season day, where state().dateKey picks the venue and the cap is
        // payouts[getValue(venue, 1) - 1].
        RaceSession.setCounter(3);
        for (int venue = 0; venue <= 13; venue++) { // the map needs 14 venues at least
            state().dateKey = venue;
            int limit = PayoutTable.payouts[PayoutTable.getValue(venue, 1) - 1];
            // The type 5 call with 100000 on the order 4,3,5,2 must come out at exactly that cap,
            // while the stake-10 win still gives 35 at every venue.
            assertEquals(limit, PayoutCalculator.calculatePayout(ODDS, new int[] {4, 3, 5, 2}, 5, 100000));
            assertEquals(35, PayoutCalculator.calculatePayout(ODDS, FINISH, 0, 10));
        }
        RaceSession.markComplete();
        assertEquals("the cup day pays up to 99,999,999", 99999999L, PayoutCalculator.calculatePayout(ODDS, new int[] {4, 3, 5, 2}, 5, 100000));
    }

    @Test
    public void aSelectionCostsOneStakePerOrderItCovers() {
        assertEquals("win on three horses", 3, cost(0, STRAIGHT, new int[] {4, 1, 2}));
        assertEquals("straight exacta", 1, cost(3, STRAIGHT, new int[] {4, 1}));
        assertEquals("straight superfecta", 1, cost(5, STRAIGHT, new int[] {4, 1, 2, 3}));
        // A box of k horses on an n-place bet covers k·(k-1)·… for n factors: 3·2 = 6, 4·3·2 = 24,
        // 5·4·3·2 = 120, and none when k is less than n.
        assertEquals("exacta box of 3", 6, cost(3, BOX, new int[] {4, 1, 2}));
        assertEquals("trifecta box of 4", 24, cost(4, BOX, new int[] {4, 1, 2, 0}));
        assertEquals("superfecta box of 5", 120, cost(5, BOX, new int[] {4, 1, 2, 0, 5}));
        assertEquals("superfecta box of 3: none", 0, cost(5, BOX, new int[] {4, 1, 2}));
        assertEquals("exacta wheel 1 over 3", 3, cost(3, WHEEL, new int[] {0}, new int[] {1, 2, 3}));
        // Wheel orders never repeat a horse: {0,1} over {0,1,2} gives 0-1, 0-2, 1-0 and 1-2; the
        // trifecta wheel below gives 0-1-2, 0-1-3, 0-2-1 and 0-2-3.
        assertEquals("no horse twice", 4, cost(3, WHEEL, new int[] {0, 1}, new int[] {0, 1, 2}));
        assertEquals("trifecta wheel", 4, cost(4, WHEEL, new int[] {0}, new int[] {1, 2}, new int[] {1, 2, 3}));
    }

    @Test
    public void theSlipKeepsItsTicketsTheirRangeAndSurvivesASaveAndLoad() {
        HandDescriptor slip = slip();
        bet(slip, 3, 0, STRAIGHT, new int[] {2, 4}); // win on the favourite and the long shot
        bet(slip, 5, 4, BOX, new int[] {0, 1, 2});
        // One group per bet() but eight tickets: two win tickets at stake 3 cost 6 and six box
        // orders at stake 5 cost 30.
        assertEquals(2, slip.getGroupCount());
        assertEquals(2 + 6, slip.getTicketCount());
        assertEquals(6 + 30, slip.totalCost);
        assertEquals(8, slip.getVariant(1));
        int[][] range = slip.buildTable(0, STRAIGHT, new int[][] {{2, 4}}, new int[] {2});
        assertEquals("pays most if the long shot wins", 4, range[0][0]);
        assertEquals(2, range[1][0]);

        com.ralvidor.io.DataStream out = new com.ralvidor.io.DataStream();
        byte[] bytes = new byte[256];
        out.setBuffer(bytes, 0, bytes.length);
        assertTrue(slip.save(out));
        // The copy holds a different bet before loading, so equal payouts and cost show load
        // replaces its contents; load reads only the bytesWritten bytes saved.
        HandDescriptor copy = slip();
        bet(copy, 9, 1, STRAIGHT, new int[] {1});
        com.ralvidor.io.DataStream in = new com.ralvidor.io.DataStream();
        in.setBuffer(bytes, 0, out.bytesWritten);
        assertTrue(copy.load(in));
        assertArrayEquals(paid(slip), paid(copy));
        assertEquals(slip.totalCost, copy.totalCost);
        copy.release();
        assertEquals(0, copy.getGroupCount());
        assertEquals(0, copy.totalCost);
    }

    /**
     * Same counts as bet(), but returns the orders per unit stake and records nothing.
     */
    private static int cost(int type, int style, int[]... legs) {
        int[] counts = new int[legs.length];
        for (int i = 0; i < legs.length; i++) {
            counts[i] = legs[i].length;
        }
        return HandDescriptor.costOf(type, style, legs, counts);
    }
}
