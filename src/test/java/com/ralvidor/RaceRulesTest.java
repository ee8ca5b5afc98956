/*
 * Drives Race objects directly, without screens, to check a scheduled field, its run to a finish,
 * a race with no horses, and saving and loading a race with a ticket. scheduled sets the week
 * counter and the game's fresh and selectedRace before building the race from ScheduleIndex, so
 * each race is built against that schedule position. run then steps the race until isFinished. The
 * last test saves every scheduled race into the space a game's save buffer leaves after its
 * progress and lists every one that overflows.
 */
package com.ralvidor;

import static com.ralvidor.Play.state;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.payout.HandDescriptor;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.bc.payout.RaceSession;
import com.ralvidor.io.DataStream;

/** Race results: a scheduled race's field, its run to a finish, and its saved record (in the game's classes). */
@RunWith(InGame.class)
public class RaceRulesTest {

    private static Race scheduled(int week, int race) {
        RaceSession.setCounter(week);
        state().fresh = true;
        state().selectedRace = 0;
        return new Race(ScheduleIndex.getSubEntry(week, 0, race));
    }

    private static void run(Race race) {
        // Every step of an unfinished race must return true. The bound of 10000 steps keeps a race
        // that never finishes from looping forever.
        for (int i = 0; i < 10000 && !race.isFinished(); i++) {
            assertTrue(race.step());
        }
    }

    @Test
    public void aRaceRunsToOneFinishOrderedByTimeForEachOfItsHorses() {
        // Weeks 0, 13, 26 and 39 sample the 42-week schedule.
        for (int week = 0; week < 42; week += 13) {
            Race race = scheduled(week, 0);
            // A field holds 6 to 14 horses, and the set catches any repeated id.
            assertTrue(race.horseCount >= 6 && race.horseCount <= 14);
            java.util.Set<Integer> field = new java.util.HashSet<Integer>();
            for (int id : race.horseIds) {
                assertTrue("each horse once", field.add(id));
            }
            run(race);
            // State 3 is the finished state. finishOrder must place every horse once, each
            // strictly later than the one before it.
            assertEquals(3, race.state);
            java.util.Set<Integer> placed = new java.util.HashSet<Integer>();
            for (int i = 0; i < race.horseCount; i++) {
                assertTrue(placed.add(race.finishOrder[i]));
                if (i > 0) {
                    assertTrue("no two at one time", race.finishTimes[race.finishOrder[i - 1]] < race.finishTimes[race.finishOrder[i]]);
                }
            }
            assertEquals(race.horseCount, placed.size());
            assertTrue("the leader's split is logged", race.finishTime > 0);
            // Stepping a finished race again still returns true and leaves it in state 3.
            assertTrue(race.step());
            assertEquals("a finished race stays finished", 3, race.state);
        }
    }

    @Test
    public void aRaceWithoutHorsesIsOverAtOnce() {
        Race race = new Race();
        // With no horses, the first step returns false and puts the race in state 4, which also
        // counts as finished.
        assertFalse(race.step());
        assertEquals(4, race.state);
        assertTrue(race.isFinished());
    }

    @Test
    public void aSavedRaceLoadsBackWithItsFieldOddsResultAndTickets() {
        Race race = scheduled(5, 1);
        run(race);
        // One recorded group on the winner, a mark of 3 on horse 2 and the finished flag give
        // every saved part some data. The group's totalCost must come back as 4.
        race.recorder.record(4, 4, 0, 0, new int[][] {{race.finishOrder[0]}}, new int[] {1});
        race.flags[2] = 3;
        race.finished = true;
        byte[] bytes = new byte[100000];
        DataStream out = new DataStream();
        out.setBuffer(bytes, 0, bytes.length);
        assertTrue(race.save(out));
        assertNull(out.error);

        Race copy = new Race();
        DataStream in = new DataStream();
        // The reader sees only the bytes the save produced.
        in.setBuffer(bytes, 0, out.bytesWritten);
        assertTrue(copy.load(in));
        assertNull(in.error);
        assertEquals(race.raceId, copy.raceId);
        assertEquals(race.state, copy.state);
        assertArrayEquals(race.horseIds, copy.horseIds);
        assertArrayEquals(race.finishOrder, copy.finishOrder);
        assertArrayEquals(race.finishTimes, copy.finishTimes);
        assertArrayEquals(race.flags, copy.flags);
        assertEquals(race.gradeLevel, copy.gradeLevel);
        assertTrue(copy.finished);
        // Codes are compared horse by horse to show the odds come back as well.
        for (int i = 0; i < race.horseCount; i++) {
            assertEquals(race.horseCode(i), copy.horseCode(i));
        }
        HandDescriptor slip = copy.recorder;
        assertEquals(1, slip.getGroupCount());
        assertEquals(4, slip.totalCost);
    }

    @Test
    public void everyScheduledRaceFitsTheSaveBufferOfAGameInProgress() {
        int room = com.ralvidor.breederscup.BreedersCupBetting.getInstance2().saveData.length - 200; // less the progress
        StringBuilder lost = new StringBuilder();
        // Every race of every week is run to its finish and saved into a buffer of that size.
        for (int week = 0; week < 42; week++) {
            for (int i = 0; i < ScheduleIndex.getEntry(week, 0); i++) {
                Race race = scheduled(week, i);
                run(race);
                DataStream out = new DataStream();
                out.setBuffer(new byte[room], 0, room);
                race.save(out);
                // A failed save shows as out.error. The race is noted with Race.savedEventCount
                // and the loop goes on, so every overflow is listed at once.
                if (out.error != null) {
                    lost.append(" week ").append(week).append(" race ").append(i).append(": ").append(Race.savedEventCount).append(" events;");
                }
            }
        }
        assertEquals("races whose saved game would not be written:", "", lost.toString());
    }
}
