/*
 * Plays the cup day through the phone driver one step at a time. The test methods share a single
 * running game and rely on name order, so each one starts on the screen the previous one left. It
 * opens the hub, visits its items, reads the field and paddock, places straight and boxed exotic
 * bets, watches a race to its result and payout, skips ahead in the race list, and leaves through
 * the finale to the main menu. Screen state is read by field name and checked against the game's
 * own Race, HandDescriptor and PayoutCalculator results.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static com.ralvidor.Play.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.payout.HandDescriptor;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.PayoutCalculator;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.breederscup.Layout;

/**
 * The cup day, played with keys from the main menu, one job after another (methods run in name
 * order on one game): jobs 3, 7, 9 to 13 and 15 to 18.
 */
@RunWith(InGame.class)
public class RaceDayTest {
    /**
     * The one driver for the shared game; every key press and wait goes through it.
     */
    private static final Phone p = Play.phone;

    /**
     * The card the game has selected now; it changes once a later race is picked, which is why the
     * static race field keeps the watched one.
     */
    private static Race card() {
        return state().currentCard;
    }

    /**
     * Phase 0 is the plain hub; other values name the panel a hub item opened.
     */
    private static int hubPhase() {
        return number(screen(HUB), "phase");
    }

    /**
     * The betting screen's step, for example 8 after choosing a win bet and 11 once the stake can
     * be set.
     */
    private static int betState() {
        return number(screen(BETTING), "state");
    }

    @Test
    public void t01_job03_theCupDayOpensTheHubOnItsRaceCard() {
        soundAndTutorialOff();
        cupDay();
        assertEquals(HUB, p.screen());
        assertFalse(state().fresh);
        assertTrue("the cup day is the schedule's last day", RaceSession.isComplete());
        Race[] cards = state().getCards();
        // The number of cards comes from the schedule entry for the current week counter and the
        // selected race.
        assertEquals(ScheduleIndex.getEntry(RaceSession.getCounter(), state().selectedRace), cards.length);
        assertSame(cards[0], card());
        assertTrue(card().horseCount > 0);
        assertEquals(0, hubPhase());
    }

    @Test
    public void t02_job07_hubItemsOpenTheirScreensAndTheBankrollShows() {
        // The band covers 12 pixels from the footer's text baseline. Drawing it with two different
        // bankrolls shows that the bankroll is drawn there, and going back to 500 must restore the
        // same pixels.
        int top = Layout.footY + Layout.textBaselineY, bottom = top + 12;
        int[] cash = frame(top, bottom);
        state().points = 98765;
        assertFalse("the bankroll is drawn", java.util.Arrays.equals(cash, frame(top, bottom)));
        state().points = 500;
        assertArrayEquals(cash, frame(top, bottom));
        // Hub items 3, 4 and 5 open their own screens, and SOFT_LEFT returns to the hub each time.
        int[][] items = {{3, BETTING}, {4, PADDOCK}, {5, RACE_MENU}};
        for (int[] item : items) {
            hubItem(item[0]);
            p.await(item[1], 3000);
            p.press(SOFT_LEFT).await(HUB, 3000);
        }
        // These items stay on the hub and show a panel instead. Each pair gives the item and the
        // phase it sets, for example item 9 sets phase 3, and SOFT_LEFT takes the phase back to 0.
        int[][] panels = {{1, 1}, {9, 3}, {6, 2}, {0, 11}, {2, 7}};
        for (int[] panel : panels) {
            hubItem(panel[0]);
            assertEquals("hub item " + panel[0], panel[1], hubPhase());
            p.press(SOFT_LEFT);
            settle();
            assertEquals(0, hubPhase());
        }
        assertEquals(HUB, p.screen());
    }

    @Test
    public void t03_job09_theFieldListsEveryRunnerWithItsOdds() {
        hubItem(1);
        assertSame(card(), state().stats.parentItem);
        assertEquals(card().horseCount, number(state().stats.list, "itemCount"));
        for (int i = 0; i < card().horseCount; i++) {
            // Every horse code must be two runs of digits joined by a hyphen.
            assertTrue(card().horseCode(i), card().horseCode(i).matches("\\d+-\\d+"));
        }
        // Two DOWN presses move the selection from 0 to 2. SOFT_LEFT then closes the panel, which
        // the next method expects.
        p.press(DOWN, DOWN);
        assertEquals(2, state().stats.list.selectedIndex);
        p.press(SOFT_LEFT);
        settle();
    }

    @Test
    public void t04_job10_thePaddockDescribesEachHorseAndKeepsAMark() {
        hubItem(4);
        p.await(PADDOCK, 3000);
        Object paddock = screen(PADDOCK);
        assertEquals(0, number(paddock, "trackIndex"));
        // Moving to the next horse sets trackIndex to 1, and the banner must show that horse's
        // description in the paddock's current detailed mode.
        keys(LEFT, FIRE); // next horse
        assertEquals(1, number(paddock, "trackIndex"));
        assertEquals("the cursor is back on the horse's text", HorseData.describe(card(), 1, (Boolean) field(paddock, "detailed")), banner());
        assertEquals("the text is seven lines", 7, number(paddock, "maxOffset"));
        // Each FIRE pages three lines further, so textOffset goes to 3 and then 6, while
        // paddockState stays 0.
        for (int shown = 3; shown <= 6; shown += 3) {
            keys(FIRE);
            assertEquals("FIRE pages the horse's text", shown, number(paddock, "textOffset"));
            assertEquals(0, number(paddock, "paddockState"));
        }
        keys(FIRE, LEFT, FIRE, FIRE, RIGHT, FIRE); // the choice: mark it twice over, then leave the text
        // flags holds a mark count per horse index, here 2 for horse 1.
        assertEquals(2, card().flags[1]);
        assertEquals(0, number(paddock, "paddockState"));
        // LEFT, LEFT, FIRE opens the stats as state 1. The mark must outlive leaving the paddock.
        keys(LEFT, LEFT, FIRE); // the stats
        assertEquals(1, number(paddock, "paddockState"));
        keys(SOFT_LEFT);
        p.press(SOFT_LEFT).await(HUB, 3000);
        assertEquals("the mark is kept", 2, card().flags[1]);
    }

    @Test
    public void t05_job11_straightBetsAreRecordedWithTheirCostAndPayout() {
        hubItem(3);
        p.await(BETTING, 3000);
        Object betting = screen(BETTING);
        keys(FIRE); // straight
        keys(FIRE); // win
        assertEquals(8, betState());
        // DOWN picks horse index 1, FIRE confirms it, and SOFT_RIGHT moves on to the stake at
        // state 11.
        keys(DOWN, FIRE, SOFT_RIGHT); // horse 2
        assertEquals(11, betState());
        // Holding UP for 400 ms repeats the raise, so the stake ends above 2.
        p.hold(UP, 400);
        int stake = number(betting, "betAmount");
        assertTrue(stake > 2);
        // A single-horse win bet pays one amount whatever the rest of the finish, so the high and
        // low previews must both equal calculatePayout for horse index 1 with bet type 0.
        long pays = PayoutCalculator.calculatePayout(card().horseCodes, new int[] {1}, 0, stake);
        assertEquals(pays, ((Number) field(betting, "highPayout")).longValue());
        assertEquals(pays, ((Number) field(betting, "lowPayout")).longValue());
        // Placing the bet gives one group of type 0 whose units and amount equal the stake, holds
        // horse index 1, and takes the stake from the 500 bankroll.
        keys(FIRE);
        HandDescriptor slip = card().recorder;
        assertEquals(1, slip.getGroupCount());
        assertEquals(0, slip.getType(0));
        assertEquals(stake, slip.getUnits(0));
        assertEquals(stake, slip.getGroupAmount(0));
        int[] horses = new int[14];
        assertEquals(1, slip.fillHorses(0, 0, horses));
        assertEquals(1, horses[0]);
        assertEquals(500 - stake, state().points);
        keys(FIRE); // straight again
        // Three RIGHT presses reach the combined win, place and show. On horse index 2 this costs
        // 3 units.
        keys(RIGHT, RIGHT, RIGHT);
        keys(FIRE); // win, place and show on one horse
        keys(DOWN, DOWN, FIRE, SOFT_RIGHT);
        assertEquals(3, number(betting, "unitCost"));
        long top = ((Number) field(betting, "highPayout")).longValue();
        // One FIRE adds three groups, of types 0, 1 and 2, each worth 2, on horse index 2. The
        // group count goes from 1 to 4 and the bankroll falls by 6 more.
        keys(FIRE);
        assertEquals(4, slip.getGroupCount());
        // wins puts horse index 2 first. Breakdown entries 1 to 3 are the three new rows, and
        // their sum must match the box's highest preview.
        int[] wins = {2, 0, 1, 3};
        long[] due = PayoutCalculator.calculateBreakdownPayouts(slip, card().horseCodes, wins);
        assertEquals("the box previews what its rows pay when its horse wins", due[1] + due[2] + due[3], top);
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(kind, slip.getType(1 + kind));
            assertEquals(2, slip.getGroupAmount(1 + kind));
            slip.fillHorses(1 + kind, 0, horses);
            assertEquals(2, horses[0]);
        }
        assertEquals(500 - stake - 6, state().points);
    }

    @Test
    public void t06_job12_anExoticBetCostsItsCombinationsTimesTheStake() {
        Object betting = screen(BETTING);
        // From the straight options the cursor moves two right to the trifecta and one more to
        // boxed, reaching bet state 6.
        keys(RIGHT, RIGHT, FIRE); // trifecta
        keys(RIGHT, FIRE); // boxed
        assertEquals(6, betState());
        keys(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, SOFT_RIGHT); // horses 1 to 4
        assertEquals(11, betState());
        // Four horses boxed over three places give 4 × 3 × 2 = 24 combinations.
        assertEquals("4 horses boxed in 3 places", 24, number(betting, "unitCost"));
        int points = state().points;
        // With 2 units the group amount is 24 × 2 = 48, which is taken from the bankroll. The
        // group records type 4 and variant 8.
        keys(FIRE);
        HandDescriptor slip = card().recorder;
        int last = slip.getGroupCount() - 1;
        assertEquals(4, slip.getType(last));
        assertEquals(8, slip.getVariant(last));
        assertEquals(2, slip.getUnits(last));
        assertEquals(48, slip.getGroupAmount(last));
        assertEquals(points - 48, state().points);
    }

    @Test
    public void t07_job13_theRaceCardListsTheTicketsOfTheRace() {
        keys(RIGHT, RIGHT, FIRE); // from the trifecta to the race card
        // The race card shows as betting state 3, holding the current card as its data.
        assertEquals(3, betState());
        assertSame(card(), field(screen(BETTING), "raceData"));
        keys(SOFT_LEFT);
        p.press(SOFT_LEFT).await(HUB, 3000);
        // Hub item 9 shows the same card as phase 3, with its help visible. The slip holds five
        // groups by now: the win bet, the three rows and the trifecta box.
        hubItem(9);
        assertEquals(3, hubPhase());
        assertTrue((Boolean) field(screen(HUB), "helpVisible"));
        assertSame(card(), field(screen(HUB), "previousLevel"));
        assertEquals(5, card().recorder.getGroupCount());
        // Swapping in an empty HandDescriptor must change the pixels of the first ticket row,
        // which shows the card draws the tickets. The real slip is put back before leaving.
        int top = Layout.entryY, bottom = top + Layout.ticketHeight;
        int[] drawn = frame(top, bottom);
        HandDescriptor slip = card().recorder;
        card().recorder = new HandDescriptor(card());
        assertFalse("the card draws the tickets", java.util.Arrays.equals(drawn, frame(top, bottom)));
        card().recorder = slip;
        keys(SOFT_LEFT);
    }

    private static Race race;

    @Test
    public void t08_job15_theRaceMenuOptionsLeadWhereTheySay() {
        // Kept for the race, result and payout checks, since picking a later race changes card().
        race = card();
        hubItem(5);
        p.await(RACE_MENU, 3000);
        Object menu = screen(RACE_MENU);
        keys(LEFT, FIRE); // race info: the race card
        assertEquals(1, number(menu, "menuState"));
        keys(SOFT_LEFT, LEFT, LEFT, LEFT, FIRE); // the field
        assertEquals(2, number(menu, "menuState"));
        // Watching the finish sets changed and opens the race screen with its clock at or past
        // finishTime, so the run is joined near its end.
        keys(SOFT_LEFT, RIGHT, FIRE); // watch the finish
        assertTrue("joined near the finish", state().changed);
        p.await(RACE, 5000);
        assertTrue("the race clock starts at the finish", number(screen(RACE), "raceTime") >= race.finishTime);
        assertTrue(race.finishTime > 0);
    }

    @Test
    public void t09_job16_theFieldRunsToAFinishAndThePauseMenuSpeedsItUp() {
        Object screen = screen(RACE);
        // The panel is centred when twice its left edge plus its width equals the screen width,
        // within one pixel for odd widths.
        assertEquals("the photo-finish panel is centred", Layout.screenWidth,
                2 * number(screen, "pfLeft") + number(screen, "pfWidth"), 1);
        p.press(FIRE); // pause menu
        assertTrue((Boolean) field(screen, "paused"));
        // LEFT then FIRE picks the four-times speed, which shows as speedScale 1024.
        p.press(LEFT, FIRE); // four times faster
        assertEquals(1024, number(screen, "speedScale"));
        p.await(RESULTS, 60000);
        assertTrue(race.isFinished());
        // finished marks each horse index as it appears in finishOrder, so a repeat fails; every
        // placed horse must also have a positive time.
        boolean[] finished = new boolean[race.horseCount];
        for (int i = 0; i < race.horseCount; i++) {
            assertFalse("each horse finishes once", finished[race.finishOrder[i]]);
            finished[race.finishOrder[i]] = true;
            assertTrue(race.finishTimes[race.finishOrder[i]] > 0);
        }
    }

    @Test
    public void t10_job17_theResultShowsTheOrderAndTheOfficialPayouts() {
        Object results = screen(RESULTS);
        assertSame(card(), state().stats.parentItem);
        assertTrue("the field lists the finish", (Boolean) field(state().stats, "showIndex"));
        // calculatePayouts gives the official table for the card, and the results screen must hold
        // exactly that table.
        long[] official = PayoutCalculator.calculatePayouts(card(), card().horseCodes);
        assertArrayEquals(official, (long[]) field(results, "payouts"));
        for (long payout : official) {
            assertTrue(payout >= 210 && payout % 10 == 0);
        }
        int rowStake = Integer.parseInt(com.ralvidor.lang.Messages.itemStrings[8].substring(1)); // "$N" before each exotic
        // Rows 6 to 8 of the table go with bet types 3 to 5. A $2 ticket pays 2 / rowStake of a
        // row, divided by 100; for example, a row of 2000 with rowStake 2 gives 20.
        for (int r = 0; r < 3; r++) {
            assertEquals("a $2 ticket pays 2 / " + rowStake + " times the row", 2 * official[6 + r] / rowStake / 100,
                    PayoutCalculator.calculatePayout(card().horseCodes, card().finishOrder, 3 + r, 2));
        }
        // FIRE steps through the result pages, at most six times, until the payout screen opens.
        for (int i = 0; i < 6 && p.screen() == RESULTS; i++) {
            keys(FIRE);
        }
        assertEquals("tickets lead to their payout", PAYOUT, p.screen());
    }

    @Test
    public void t11_job18_winningTicketsPayWhatThePayoutRulesSay() {
        int before = state().points;
        // The breakdown is computed from the watched race's slip and finish before the payout
        // screen pays out. Its last entry is the total the bankroll should gain.
        long[] due = PayoutCalculator.calculateBreakdownPayouts(race.recorder, race.horseCodes, race.finishOrder);
        for (int i = 0; i < 6 && p.screen() == PAYOUT; i++) {
            keys(FIRE);
            pause(500);
        }
        p.await(HUB, 10000);
        assertEquals(before + due[due.length - 1], state().points);
        int[] horses = new int[14];
        race.recorder.fillHorses(0, 0, horses);
        // Group 0 is the win bet from t05, so it pays exactly when its horse finished first.
        assertEquals("the win ticket pays only on the winner", horses[0] == race.finishOrder[0], due[0] > 0);
    }

    @Test
    public void t12_job14_pickingALaterRaceFromTheListSkipsTheOnesBefore() {
        int from = state().currentIndex;
        // Item 6 opens the race list as phase 2, with the current race's ready message in the
        // banner.
        hubItem(6);
        assertEquals(2, hubPhase());
        assertTrue(banner().contains(com.ralvidor.lang.Messages.generalStrings[27])); // the current race is ready
        // Two DOWN presses and FIRE pick the race two places on. The game loads and returns to the
        // hub on that card, with the two races before it marked finished.
        keys(DOWN, DOWN, FIRE);
        p.await(LOADING, 5000).await(HUB, 20000);
        assertEquals(from + 2, state().currentIndex);
        Race[] cards = state().getCards();
        assertSame(cards[from + 2], card());
        assertTrue(cards[from].finished && cards[from + 1].finished);
        assertFalse(card().finished);
    }

    @Test
    public void t13_job27_leavingTheCupDayEndsIt() {
        // Item 2 asks to leave as phase 7; LEFT and FIRE answer yes.
        hubItem(2);
        assertEquals(7, hubPhase());
        keys(LEFT, FIRE); // yes
        p.await(FINALE, 5000);
    }

    @Test
    public void t14_job20_theFinaleShowsWinningsAndPlaceThenTheMainMenu() {
        settle();
        keys(FIRE);
        // The place shown is the cup-day tier of the final bankroll, which selects
        // tutorialStrings[6 + tier].
        int place = state().getTierIndex(state().points, false);
        String text = banner();
        assertTrue(text, text.contains(com.ralvidor.lang.Messages.tutorialStrings[6 + place]));
        // Only the digits are compared, so the bankroll is found however it is formatted.
        assertTrue(text, text.replaceAll("[^0-9]", "").contains("" + state().points));
        keys(FIRE);
        p.await(MAIN, 5000);
        // After the finale record 1 is gone, so the finished day cannot be continued.
        assertFalse("the finished day is not kept", com.ralvidor.breederscup.BreedersCupBetting.getInstance2().recordStore.hasRecord(1));
    }
}
