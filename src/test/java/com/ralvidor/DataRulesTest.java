/*
 * Checks GameConfig's rows, the string tables and the game and horse data loaders, each on its
 * normal files and on altered ones. Files.replace swaps a file's bytes, or removes the file with
 * null, until Files.restore. Every test with a replacement restores the files and reloads in
 * finally, so the tests after it see the normal data again. Loaders that run once per game are
 * restarted by resetting their state first. Methods run in name order, and z_ comes last because
 * it ends the game.
 */
package com.ralvidor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.bc.calendar.CalendarData;
import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.calendar.RaceTable;
import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.calendar.ScheduleTable;
import com.ralvidor.bc.payout.GameDataLoader;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.HorseDataLoader;
import com.ralvidor.bc.payout.HorseTable;
import com.ralvidor.lang.Messages;
import com.ralvidor.maglet.GameConfig;

/**
 * GameConfig's rows and the string and data loaders, with their error paths: a missing or short
 * file (in the game's classes, given other versions of its files). Methods run in name order; the
 * last one ends the game.
 */
@RunWith(InGame.class)
public class DataRulesTest {

    private static byte[] crlf(String rows) {
        // Rows are written with "\n" and sent as CRLF lines. No line end is added after the last
        // row, which the assertions below depend on.
        return rows.replace("\n", "\r\n").getBytes();
    }

    @Test
    public void a_gameConfigReadsTheRowsOfBoxalInf() {
        assertTrue(GameConfig.feature13Enabled);
        assertTrue(GameConfig.feature61Enabled);
        assertTrue(GameConfig.feature63Enabled);
        assertEquals(0, GameConfig.feature63Value);
        assertEquals(80, GameConfig.feature74Value);
        assertTrue(GameConfig.feature77Enabled && GameConfig.feature78Enabled && GameConfig.feature83Enabled);
        assertFalse("no custom key map", GameConfig.feature41Enabled);
        // The mask 30 keeps bits 1 to 4, so the assertion needs all four of those key flags set
        // and ignores the others.
        assertEquals(2 | 4 | 8 | 16, GameConfig.keyFlags & 30);
        assertTrue(GameConfig.invalidateEntireScreen);
        assertFalse(GameConfig.pausedMessage);

        // The rows test four cases: "12" is a row without a comma, 41 has seven values after its
        // key, 200 is a named setting, and the closing "63, 1" has no line end.
        Files.replace("/boxal.inf", crlf("12\n41, -21, -22, 52, 54, 50, 56, 53\n200, PAUSED_MESSAGE\n63, 1"));
        try {
            assertTrue(GameConfig.load());
            assertTrue("a row without a comma", GameConfig.feature12Enabled);
            assertTrue(GameConfig.feature41Enabled);
            // Counting the values after the key, -21 is value 1, -22 is value 2 and 53 is value 7.
            assertEquals(-22, GameConfig.feature41Value2);
            assertEquals(53, GameConfig.feature41Value7);
            assertTrue(GameConfig.pausedMessage);
            assertFalse("a row left out is off", GameConfig.feature61Enabled);
            assertFalse("a last line without its line end is not read", GameConfig.feature63Enabled);
            Files.replace("/boxal.inf", null);
            assertFalse("no file, no settings", GameConfig.load());
        } finally {
            Files.restore();
            // Reloading the restored file brings back the settings that the replacement turned
            // off, which the check on feature 61 below confirms.
            GameConfig.load();
        }
        assertTrue(GameConfig.feature61Enabled);
    }

    @Test
    public void b_stringTablesHoldTheirTextsAndFillTheirMarkers() {
        // 10 is the state of a finished load, and c_ below expects 11 after a failed one.
        assertEquals(10, Messages.loadState);
        for (String[] table : new String[][] {Messages.generalStrings, Messages.questStrings, Messages.loftStrings,
                Messages.optionStrings, Messages.spellStrings, Messages.helpStrings}) {
            assertNotNull(table[table.length - 1]);
        }
        assertEquals("the horse names, 11 letters each", 11 * Messages.stringCount, Messages.loadedText.length());
        String tip = Messages.getString(20, 10, "17", "17", null);
        assertFalse(tip, tip.contains("@@"));
        // Splitting with limit -1 keeps trailing empties, so the count of pieces minus 1 is the
        // number of "17"s, which must be 2.
        assertEquals(tip, 2, tip.split("17", -1).length - 1);
        // A single value fills only the first "@@", and the second marker stays as written.
        assertEquals("a 7 b @@", Messages.fillPlaceholders("a @@ b @@", "7"));
    }

    @Test
    public void c_aMissingOrShortStringFileFailsTheStringLoad() {
        try {
            Files.replace("/tut_strs", null);
            assertEquals(11, loadStrings());
            assertEquals(Messages.failedProgress, Messages.progress);
            byte[] strings = Files.read("/strings");
            // The string file is cut to half its bytes, so the load runs out of data before the
            // end.
            Files.replace("/strings", java.util.Arrays.copyOf(strings, strings.length / 2));
            assertEquals(11, loadStrings());
        } finally {
            Files.restore();
            // With the restored files, the reload must finish in state 10 again.
            assertEquals(10, loadStrings());
        }
    }

    private static int loadStrings() {
        synchronized (Play.gameLock()) {
            return reloadStrings();
        }
    }

    private static int reloadStrings() {
        // The state and table index are both reset so that the loader can run again.
        Messages.loadState = 0;
        Messages.tableIndex = 0; // the loader runs once a game; start it over
        // The loader runs in steps of loadStep(60) until isLoaded, capped at 1000 steps so a stuck
        // loader cannot loop forever.
        for (int i = 0; i < 1000 && !Messages.isLoaded(); i++) {
            Messages.loadStep(60);
        }
        return Messages.loadState;
    }

    @Test
    public void d_gameDataFillsItsTablesAndHoldsTheSchedulesWeeks() {
        assertTrue(GameDataLoader.isDone());
        int tables = CalendarData.data.length + PayoutTable.data.length + RaceTable.data.length + ScheduleTable.data.length
                + ScheduleIndex.data.length;
        // The expected file length is a 24-byte header plus the summed lengths of the five tables.
        assertEquals("a 24-byte header, then the tables", Files.read("/gameData").length, 24 + tables);
        for (int week = 0; week < 42; week++) {
            // Each of weeks 0 to 41 must list at least one race for entry 0.
            assertTrue("week " + week, ScheduleIndex.getEntry(week, 0) > 0);
        }
    }

    @Test
    public void e_horseDataLoadsEveryHorseOrFallsBackToGeneratedHorses() {
        byte[] file = Files.read("/horseData");
        // Byte 0 is skipped. Bytes 1 to 4 hold the profile count and bytes 5 to 8 the horse count,
        // both big-endian.
        int profiles = (file[1] & 255) << 24 | (file[2] & 255) << 16 | (file[3] & 255) << 8 | file[4] & 255;
        int horses = (file[5] & 255) << 24 | (file[6] & 255) << 16 | (file[7] & 255) << 8 | file[8] & 255;
        // Each profile takes 4 bytes and each horse 18. For example, 2 profiles and 3 horses give
        // 9 + 8 + 54 = 71 bytes.
        assertEquals(file.length, 9 + profiles * 4 + horses * 18);
        HorseDataLoader loader = loadHorses();
        assertEquals(loader.totalWork, loader.progress);
        assertEquals(profiles, HorseTable.horseCount);
        assertEquals(horses, HorseData.horseCount);

        // There are three broken inputs: no file, a file cut to 9 of each horse's 18 bytes, and a
        // five-byte file that ends inside the header.
        byte[][] broken = {null, java.util.Arrays.copyOf(file, 9 + profiles * 4 + horses * 9), {0, 0, 0, 0, 1}};
        try {
            for (byte[] version : broken) {
                Files.replace("/horseData", version);
                loadHorses();
                assertEquals("generated stat profiles", 200, HorseTable.horseCount);
                assertEquals("generated horses", 600, HorseData.horseCount);
            }
        } finally {
            Files.restore();
            loadHorses();
        }
    }

    private static HorseDataLoader loadHorses() {
        HorseDataLoader loader = new HorseDataLoader();
        // A new loader is driven through slices of loadSlice(60), capped at 1000 slices, and must
        // report done.
        for (int i = 0; i < 1000 && !loader.isDone(); i++) {
            loader.loadSlice(60);
        }
        assertTrue(loader.isDone());
        return loader;
    }

    @Test
    public void z_aMissingGameDataFileStopsTheGame() throws Exception {
        Phone p = Phone.game();
        Files.replace("/gameData", null);
        // The state field is private, so reflection resets it to 0 to run the loader again without
        // the file.
        java.lang.reflect.Field state = GameDataLoader.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, (byte) 0); // the loader runs once a game; start it over
        GameDataLoader.pump(60);
        assertFalse(GameDataLoader.isDone());
        // The loader stops with its progress at progressMax but never reports done.
        assertEquals(GameDataLoader.progressMax, GameDataLoader.progress);
        // The test polls up to 100 × 50 ms = 5 s for the MIDlet's destroyed flag.
        for (int i = 0; i < 100 && !(Boolean) p.get(p.midlet, "destroyed"); i++) {
            Phone.pause(50);
        }
        assertTrue("the game ends", (Boolean) p.get(p.midlet, "destroyed"));
    }
}
