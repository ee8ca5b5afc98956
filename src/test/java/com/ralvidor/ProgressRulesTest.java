/*
 * Checks the game's scoring and storage rules on game objects directly, without key presses: the
 * bankroll limits and best results in GameProgress and SaveManager, the tier tables behind
 * getTierIndex, AchievementTracker unlocks, counters, value and record round trip, the settings
 * and progress records, and RecordStore's handling of record gaps. The tests that use the one game
 * from state() set the fields they rely on (fresh, points, autoSave) before acting. The tracker
 * and store tests build new objects instead.
 */
package com.ralvidor;

import static com.ralvidor.Play.state;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.breederscup.AchievementTracker;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.SaveManager;
import com.ralvidor.io.DataStream;
import com.ralvidor.io.RecordStore;

/** The bankroll and ranks, achievements, and saving records 0 to 2 (in the game's classes). */
@RunWith(InGame.class)
public class ProgressRulesTest {

    @Test
    public void theBankrollStaysBetween0And99999999AndOnlyGainsRaiseTheBestResults() {
        GameProgress game = state();
        game.fresh = false;
        // With fresh false, gains feed the cup-day best (getBestScore). Resetting SaveManager
        // first keeps results from earlier tests out of the comparison.
        SaveManager.reset();
        game.points = 100;
        // A loss larger than the bankroll floors at 0 instead of going negative: 100 - 250 gives
        // 0, not -150.
        game.addPoints(-250);
        assertEquals(0, game.points);
        game.addPoints(1234);
        assertEquals(1234, game.points);
        assertEquals(1234, SaveManager.getBestScore());
        // Losing 34 takes the bankroll to 1200, but the best stays at 1234, so the best only moves
        // on gains.
        game.addPoints(-34);
        assertEquals(1200, game.points);
        assertEquals("a loss leaves the best result", 1234, SaveManager.getBestScore());
        // Adding 99999999 to 1200 would give 100001199. The bankroll is expected to clamp at the
        // 99999999 ceiling, which also becomes the cup-day best.
        game.addPoints(99999999L);
        assertEquals(99999999, game.points);
        // Switching fresh to true sends gains to the career best, getBestLevel: 10 + 5000 = 5010.
        // The cup-day best keeps its 99999999.
        game.fresh = true;
        game.points = 10;
        game.addPoints(5000);
        assertEquals("a career's best is its own", 5010, SaveManager.getBestLevel());
        assertEquals(99999999, SaveManager.getBestScore());
        // Clearing memory and loading again checks that both bests come back from storage.
        SaveManager.reset();
        assertTrue(SaveManager.load());
        assertEquals("the best results are in record 0", 5010, SaveManager.getBestLevel());
        assertEquals(99999999, SaveManager.getBestScore());
    }

    @Test
    public void theRankIsTheHighestTierTheBankrollReaches() {
        GameProgress game = state();
        // Each row pairs a bankroll with its expected cup-day tier, with values on both sides of
        // each threshold. For example, 1999 stays in tier 0 and 2000 reaches tier 1, while 500000
        // and the 99999999 ceiling both give tier 4.
        int[][] cup = {{0, 0}, {1999, 0}, {2000, 1}, {9999, 1}, {10000, 2}, {49999, 2}, {50000, 3}, {500000, 4}, {99999999, 4}};
        for (int[] row : cup) {
            assertEquals("cup day, " + row[0], row[1], game.getTierIndex(row[0], false));
        }
        // With career true the thresholds differ: 50000 is only tier 1 here, where it was tier 3
        // on a cup day, and 999999 stays in tier 2 until 1000000.
        int[][] career = {{49999, 0}, {50000, 1}, {100000, 2}, {999999, 2}, {1000000, 3}, {10000000, 4}};
        for (int[] row : career) {
            assertEquals("career, " + row[0], row[1], game.getTierIndex(row[0], true));
        }
    }

    @Test
    public void achievementsUnlockOnceEachAtTheTierTheLoftHasReached() {
        AchievementTracker loft = new AchievementTracker();
        // With every tier at 0, even a sum of 50 unlocks nothing.
        loft.updateTiers(0, 0, 50);
        assertEquals("nothing bought yet: no painting to unlock", 0, loft.unlockCount);
        // Once tierC is 1, the two calls together count exactly one unlock, setting reachedA[1]
        // and dirtyD.
        loft.tierC = 1;
        loft.updateTiers(1, 0, 50); // a won place ticket
        loft.updateTiers(2, 0, 50);
        assertEquals(1, loft.unlockCount);
        assertTrue(loft.reachedA[1] && loft.dirtyD);

        // Raising tierB to 2 lets a won wheel, event 3 with argument 1, set awardedD[2] and mark
        // dirtyB.
        loft.tierB = 2;
        loft.updateTiers(3, 1, 50); // a won wheel
        assertTrue(loft.awardedD[2] && loft.dirtyB);
        // With tierA at 2, the stake goal waits for a sum of 10000. A sum of 9999 leaves
        // reachedE[2] unset, and 10000 sets it along with dirtyC, which brings unlockCount to 3.
        loft.tierA = 2;
        loft.updateTiers(0, 0, 9999);
        assertFalse("a stake goal needs its sum", loft.reachedE[2]);
        loft.updateTiers(0, 0, 10000);
        assertTrue(loft.reachedE[2] && loft.dirtyC);
        assertEquals(3, loft.unlockCount);

        // Nine calls leave one step to go, so remainingText reads "1" and nothing is awarded yet.
        // The tenth call sets awardedC[0] and dirtyF.
        for (int i = 1; i < 10; i++) {
            loft.updateCounters(1);
        }
        assertEquals("one more to go", "1", loft.remainingText((byte) 0));
        assertFalse(loft.awardedC[0]);
        loft.updateCounters(1);
        assertTrue(loft.awardedC[0] && loft.dirtyF);
        assertEquals(4, loft.unlockCount);
        // A further call with argument 0 adds no unlock here.
        loft.updateCounters(0);
        assertEquals(4, loft.unlockCount);
    }

    @Test
    public void theLoftsValueAndRankFollowItsTiers() {
        AchievementTracker loft = new AchievementTracker();
        // A new tracker is worth 0 and sits at level 0.
        assertEquals(0, loft.totalScore());
        assertEquals(0, loft.tierLevel());
        loft.tierE = 2;
        loft.tierD = 1;
        assertEquals(100 + 3000, loft.totalScore());
        assertEquals(2, loft.tierLevel());
        loft.tierA = 5;
        loft.tierB = 5;
        loft.tierC = 5;
        loft.tierD = 4;
        loft.tierE = 5;
        // At these tiers the value is the sum of five parts, 569000. totalSteps counts 5 + 5 + 5 +
        // 4 + 5 = 24 steps across the five tiers.
        assertEquals(20000 + 25000 + 20000 + 500000 + 4000, loft.totalScore());
        assertEquals(5, loft.tierLevel());
        assertEquals(24, loft.totalSteps());
    }

    @Test
    public void settingsReadBackFromRecord2AndAMissingSavedGameLoadsNothing() {
        GameProgress game = state();
        // autoSave is static, so it is not reset by loading. Writing false and then setting true
        // before loadSettings shows that the false came back from record 2.
        GameProgress.autoSave = false;
        assertTrue(game.saveSettings());
        GameProgress.autoSave = true;
        assertTrue(game.loadSettings());
        assertFalse(GameProgress.autoSave);
        // Puts autoSave back for the later tests that share this game.
        GameProgress.autoSave = true;

        // ensureRecord leaves record 1 present but empty (see the last test), which loadProgress
        // must treat as no saved game, leaving points at 777.
        com.ralvidor.breederscup.BreedersCupBetting.getInstance2().recordStore.ensureRecord(1);
        game.points = 777;
        assertFalse("no saved game, nothing loaded", game.loadProgress());
        assertEquals(777, game.points);
    }

    @Test
    public void anAchievementRecordReadsBackAsWritten() {
        AchievementTracker loft = new AchievementTracker();
        // Mixed state, including seven updateCounters(3) steps, so the round trip covers tiers,
        // reached flags, the unlock count, a dirty flag and a counter.
        loft.tierA = 1;
        loft.tierD = 2;
        loft.reachedE[3] = true;
        loft.unlockCount = 2;
        loft.dirtyF = true;
        for (int i = 0; i < 7; i++) {
            loft.updateCounters(3); // toward the second race-gear item
        }
        byte[] bytes = new byte[128];
        DataStream out = new DataStream();
        out.setBuffer(bytes, 0, bytes.length);
        loft.write(out);
        AchievementTracker copy = new AchievementTracker();
        DataStream in = new DataStream();
        // The reader is limited to the bytes the write produced.
        in.setBuffer(bytes, 0, out.bytesWritten);
        copy.read(in);
        assertNull(in.error);
        assertEquals(1, copy.tierA);
        assertEquals(2, copy.tierD);
        assertTrue(copy.reachedE[3]);
        assertEquals(2, copy.unlockCount);
        assertTrue(copy.dirtyF);
        // Seven steps left "3" to go, and the copy reports the same, so the counter's progress
        // survives read.
        assertEquals("3", copy.remainingText((byte) 2));
    }

    @Test
    public void aRecordStoreFillsGapsWithEmptyRecordsThatReadAsAbsent() throws Exception {
        RecordStore store = new RecordStore("/rules");
        assertFalse(store.hasRecord(0));
        assertEquals("no store yet: nothing read", 0, store.readRecord(0, new byte[8], 0));
        // Writing record 2 first creates records 0 and 1 as empty entries, and hasRecord reports
        // empty entries as absent.
        store.writeRecord(2, new byte[] {7, 8, 9}, 0, 3);
        assertFalse(store.hasRecord(0));
        assertFalse(store.hasRecord(1));
        assertTrue(store.hasRecord(2));
        byte[] read = new byte[8];
        // readRecord copies into the buffer starting at the given offset and returns the length: 3
        // bytes placed at offset 1 put the 9 at index 3.
        assertEquals(3, store.readRecord(2, read, 1));
        assertEquals(9, read[3]);
        // Writing the empty record 0 makes it present without disturbing record 2.
        store.writeRecord(0, new byte[] {5}, 0, 1);
        assertTrue(store.hasRecord(0));
        assertTrue(store.hasRecord(2));
        // ensureRecord on an existing record returns true and empties it, so afterward the record
        // reads as absent and yields 0 bytes.
        assertTrue(store.ensureRecord(2));
        assertFalse("emptied", store.hasRecord(2));
        assertEquals(0, store.readRecord(2, read, 0));
    }
}
