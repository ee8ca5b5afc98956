/*
 * Plays a career through key presses on one game, with methods running in name order so each picks
 * up the screen the previous one left. The map helpers move focus with RIGHT presses and wait out
 * zoom tier 4 after each key. The tests check the starting bankroll, loft purchases, skipping a
 * week and travelling to a venue, and a winning bet that counts an unlock. They go on to the
 * unlock notices and a season finale that shows the place and medal texts for the final points.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static com.ralvidor.Play.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.breederscup.AchievementTracker;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.lang.Messages;

/** A career, played with keys (methods run in name order on one game): jobs 2, 5, 6, 21, 27 and 20. */
@RunWith(InGame.class)
public class CareerTest {
    private static final Phone p = Play.phone;

    private static Object map() {
        return screen(MAP);
    }

    /** Moves the map's focus (its menu, then its venues) forward until the test holds. */
    private static void mapTo(int menuItem) {
        // The focus counts as reached only when the menu is active and the item under menuIndex
        // equals menuItem. At most 8 presses are made, after which the test's assertions must
        // catch a miss.
        for (int i = 0; i < 8 && !((Boolean) field(map(), "menuActive")
                && ((int[]) field(map(), "menuItems"))[number(map(), "menuIndex")] == menuItem); i++) {
            mapKey(RIGHT);
        }
    }

    /** Moves the map's focus onto its first venue. */
    private static void mapVenue() {
        mapTo(2);
        // Focus leaves the menu after menu item 2. RIGHT is pressed again, up to 4 times, while
        // the menu is still active or no venue is selected yet.
        for (int i = 0; i < 4 && ((Boolean) field(map(), "menuActive") || number(map(), "selected") == 0); i++) {
            mapKey(RIGHT);
        }
    }

    private static void mapKey(int key) {
        p.press(key);
        // The wait runs up to 60 × 50 ms = 3 s while zoomTier stays at 4, so the next read of the
        // map sees a settled tier.
        for (int i = 0; i < 60 && number(map(), "zoomTier") == 4; i++) {
            pause(50);
        }
    }

    @Test
    public void t01_job02_aNewCareerOpensTheLoftWithTheStartingBankroll() {
        soundAndTutorialOff();
        career();
        assertTrue(state().fresh);
        assertEquals(500, state().points);
        assertEquals(0, RaceSession.getCounter());
        assertEquals(0, GameProgress.currentSession.totalSteps());
    }

    @Test
    public void t02_job05_theLoftSellsUnlockedItemsOnly() {
        Object loft = screen(LOFT);
        // The cursor starts on slot 1 here, so three RIGHT presses reach slot 4. cursorOrder maps
        // the cursor position to its slot number.
        keys(RIGHT, RIGHT, RIGHT); // slot 4: locked
        assertEquals(4, ((int[]) field(loft, "cursorOrder"))[number(loft, "cursor")]);
        keys(FIRE);
        assertEquals("a locked item only describes itself", 0, number(loft, "loftState"));
        assertEquals(500, state().points);
        // LEFT returns to slot 3. Buying there costs scoreSteps[0] and raises tierC to 1.
        keys(LEFT, FIRE); // slot 3: unlocked
        assertEquals(1, number(loft, "loftState"));
        keys(FIRE); // yes
        assertEquals(500 - AchievementTracker.scoreSteps[0], state().points);
        assertEquals(1, GameProgress.currentSession.tierC);
        keys(FIRE);
        assertEquals(0, number(loft, "loftState"));
    }

    @Test
    public void t03_job06_theMapSkipsAWeekShowsAVenuesRacesAndTravelsThere() {
        // LEFT, LEFT moves from slot 3, where the previous test left the cursor, to slot 1.
        keys(LEFT, LEFT, FIRE); // slot 1: go to the races
        p.await(MAP, 5000);
        mapKey(FIRE); // the week's greeting
        mapTo(1);
        // Skipping one week moves the counter from 0 to 1, which is why week 1 is looked up in
        // ScheduleIndex below.
        mapKey(FIRE); // skip this week
        assertEquals(1, RaceSession.getCounter());
        mapVenue();
        assertTrue(number(map(), "numPoints") > 1);
        int selectedRace = state().selectedRace;
        mapKey(FIRE);
        settle();
        assertEquals("venue info", 1, number(map(), "zoomTier"));
        assertEquals("it lists the day's races", ScheduleIndex.getEntry(1, selectedRace), number(state().loadingState, "entryCount"));
        mapKey(FIRE); // travel
        p.await(LOADING, 10000).await(HUB, 20000);
        assertEquals(selectedRace, state().selectedRace);
        // Travelling keeps the selected race and loads one card per entry that the venue view
        // listed.
        assertEquals(ScheduleIndex.getEntry(1, selectedRace), state().getCards().length);
    }

    @Test
    public void t04_job21_aWinningTicketCountsAnUnlock() {
        Race race = state().currentCard;
        hubItem(3);
        p.await(BETTING, 3000);
        keys(FIRE, RIGHT, RIGHT, FIRE); // straight, show
        // Pressing DOWN finishOrder[0] times puts the cursor on the eventual winner, so the show
        // bet must pay.
        for (int i = 0; i < race.finishOrder[0]; i++) {
            keys(DOWN);
        }
        keys(FIRE, SOFT_RIGHT, FIRE); // on the horse that wins
        p.press(SOFT_LEFT).await(HUB, 3000);
        hubItem(5);
        p.await(RACE_MENU, 3000);
        keys(RIGHT, FIRE); // skip to the result
        p.await(RESULTS, 5000);
        for (int i = 0; i < 12 && p.screen() != HUB; i++) {
            keys(FIRE);
            pause(300);
        }
        p.await(HUB, 20000);
        assertEquals(1, GameProgress.currentSession.unlockCount);
        assertTrue(GameProgress.currentSession.reachedA[1]);
    }

    @Test
    public void t05_job27_leavingTheDayGoesToNextWeekOnTheMap() {
        int week = RaceSession.getCounter();
        hubItem(2);
        // LEFT, FIRE answers yes to leaving the day.
        keys(LEFT, FIRE); // yes
        p.await(MAP, 5000);
        assertEquals(week + 1, RaceSession.getCounter());
    }

    @Test
    public void t06_job21_theMapAndTheLoftAnnounceTheUnlock() {
        // The map's banner must contain message 88 filled with the unlock count "1".
        assertTrue(banner(), banner().contains(Messages.getString(2, 88, "1", null, null).trim()));
        mapTo(0);
        mapKey(FIRE);
        p.await(LOFT, 5000);
        keys(RIGHT, RIGHT, FIRE); // slot 3's next item, unlocked by the win
        assertEquals(1, number(screen(LOFT), "loftState"));
        // RIGHT, FIRE answers no, so nothing is bought and the loft returns to state 0.
        keys(RIGHT, FIRE); // no
        assertEquals(0, number(screen(LOFT), "loftState"));
        // This moves the cursor back to slot 1, "go to the races", which the next test fires.
        keys(LEFT, LEFT);
    }

    @Test
    public void t07_job20_theSeasonsEndShowsWinningsPlaceAndMedal() {
        keys(FIRE); // go to the races
        p.await(MAP, 5000);
        mapKey(FIRE);
        mapTo(1);
        // Weeks are skipped until none remain, so the trip that follows is the season's last.
        while (RaceSession.remaining() > 0) {
            mapKey(FIRE);
        }
        mapVenue();
        mapKey(FIRE);
        settle();
        mapKey(FIRE);
        p.await(HUB, 30000);
        hubItem(2);
        keys(LEFT, FIRE);
        p.await(FINALE, 5000);
        settle();
        keys(FIRE);
        String text = banner();
        // The place index comes from the final points. It selects tutorialStrings[6 + place], and
        // the medal selects helpStrings[91 + tierLevel].
        int place = state().getTierIndex(state().points, true);
        assertTrue(text, text.contains(Messages.tutorialStrings[6 + place]));
        assertTrue(text, text.contains(Messages.helpStrings[91 + GameProgress.currentSession.tierLevel()]));
        keys(FIRE, FIRE);
        p.await(LOFT, 5000);
    }
}
