/*
 * Drives the main menu of one running game, started by InGame, as a player would: Play.choose and
 * Phone.press send keys, and each step is checked against static fields of the game's classes
 * (MenuScreen3.menuState, SoundController.volume, GameProgress.autoSave) or against what
 * SaveManager reads back from the record store. The four tests share that game, so each one must
 * end back on the main menu, state 0, for the next to start there. job28 ends the MIDlet, so it
 * relies on sorting last by name.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static com.ralvidor.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.battle.context.MenuScreen3;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.SaveManager;
import com.ralvidor.lang.Messages;
import com.ralvidor.ralvidorSound.SoundPlayer;

/** Jobs 23, 24, 25 and 28 (exit): the main menu's own pages, on one game, in name order. */
@RunWith(InGame.class)
public class MainMenuTest {
    /**
     * Play.phone is the game found through its own class loader, so keys pressed here and by
     * Play's helpers reach the same device.
     */
    private static final Phone p = Play.phone;

    @Test
    public void job23_optionsTakeEffectAndTheTutorialSwitchIsSavedInRecord2() {
        // A fresh record store opens on the sound question (Phone.awaitMainMenu waits for state
        // 8); FIRE takes its first answer, which must leave state 0 and volume 0.
        p.press(FIRE); // first run: sound off
        assertEquals(0, MenuScreen3.menuState);
        assertEquals(0, SoundController.volume);

        choose(Messages.questStrings[2]);
        choose(Messages.questStrings[11]);
        choose(Messages.questStrings[13]); // sound on
        assertEquals(3, SoundController.volume);
        assertTrue(SoundPlayer.isEnabled());

        assertTrue(GameProgress.autoSave);
        choose(Messages.questStrings[4]);
        choose(Messages.questStrings[12]); // tutorial off
        assertFalse(GameProgress.autoSave);
        // Putting true back before loadSettings means the false read afterwards can only come from
        // record 2, not from what the menu left in memory.
        GameProgress.autoSave = true;
        assertTrue(state().loadSettings());
        assertFalse("record 2 keeps the tutorial switch", GameProgress.autoSave);

        choose(Messages.questStrings[11]);
        choose(Messages.questStrings[12]); // sound off again
        assertEquals(0, SoundController.volume);

        // A score of 4321 is stored first so the reset has something to clear; a best score of 0
        // after reloading shows record 0 was wiped.
        state().fresh = false;
        state().points = 4321;
        SaveManager.updateFrom(state());
        choose(Messages.questStrings[18]);
        choose(Messages.generalStrings[1]); // reset records: yes
        assertEquals(2, MenuScreen3.menuState);
        SaveManager.load();
        assertEquals("record 0 was reset", 0, SaveManager.getBestScore());
        p.press(SOFT_LEFT);
        assertEquals(0, MenuScreen3.menuState);
    }

    @Test
    public void job24_recordsShowWhatRecord0Holds() {
        // One update not fresh (7654) and one fresh (3210) put two different numbers in record 0,
        // so values[1] and values[3] can be told apart on the page.
        state().fresh = false;
        state().points = 7654;
        SaveManager.updateFrom(state());
        state().fresh = true;
        state().points = 3210;
        SaveManager.updateFrom(state());
        SaveManager.reset(); // forget them here: the page must read record 0

        choose(Messages.questStrings[24]);
        choose(Messages.questStrings[25]);
        assertEquals(16, MenuScreen3.menuState);
        // Everything but digits is stripped from the page's lines so only the numbers are
        // compared.
        String[] values = (String[]) field(field(screen(MAIN), "messageBox"), "values");
        assertEquals("7654", values[1].replaceAll("[^0-9]", ""));
        assertEquals("3210", values[3].replaceAll("[^0-9]", ""));
        p.press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(0, MenuScreen3.menuState);
    }

    @Test
    public void job25_helpPagesGlossaryControlsAndAboutShowTheirText() {
        choose(Messages.questStrings[17]);
        choose(Messages.questStrings[8]);
        assertEquals(12, MenuScreen3.menuState);
        assertTrue(page().startsWith(Messages.statusStrings[15]) && page().contains(Messages.statusStrings[17]));
        p.press(SOFT_LEFT);

        choose(Messages.questStrings[9]);
        assertEquals(13, MenuScreen3.menuState);
        // DOWN moves to the second glossary term and FIRE opens it, state 14, whose title and text
        // must be spellStrings 2 and 3.
        p.press(DOWN, FIRE); // the second term
        assertEquals(14, MenuScreen3.menuState);
        assertEquals(Messages.spellStrings[3], page());
        assertEquals(Messages.spellStrings[2], field(field(screen(MAIN), "messageBox"), "title"));
        p.press(SOFT_LEFT, SOFT_LEFT);

        choose(Messages.questStrings[10]);
        assertEquals(11, MenuScreen3.menuState);
        assertTrue(page().length() > 0);
        p.press(SOFT_LEFT, SOFT_LEFT);

        choose(Messages.questStrings[5]);
        assertEquals(9, MenuScreen3.menuState);
        // The version comes from the running MIDlet's app properties, which Phone.launch loads
        // from app.jad.
        assertTrue("About shows the version: " + page(), page().contains(BreedersCupBetting.getInstance2().getAppProperty("MIDlet-Version")));
        p.press(SOFT_RIGHT); // nothing to buy
        assertEquals(9, MenuScreen3.menuState);
        p.press(SOFT_LEFT);
        assertEquals(0, MenuScreen3.menuState);
    }

    @Test
    public void job28_exitConfirmsShowsTheLogoAndEndsTheMidletWithNoPurchase() {
        choose(Messages.generalStrings[9]);
        assertEquals(18, MenuScreen3.menuState);
        assertEquals(Arrays.asList(Messages.generalStrings[5], Messages.generalStrings[4]), Arrays.asList(((MenuScreen3) screen(MAIN)).menu.items));
        choose(Messages.generalStrings[4]);
        assertEquals("the demo's last word", 19, MenuScreen3.menuState);
        p.press(SOFT_RIGHT);
        assertEquals("no buy address, no purchase", 19, MenuScreen3.menuState);
        p.press(SOFT_LEFT);
        assertEquals(20, MenuScreen3.menuState);
        // Destroying the MIDlet finishes after the key press, so the loop polls its destroyed
        // field every 50 ms for about 5 seconds, stopping as soon as it is true.
        for (int i = 0; i < 100 && !(Boolean) p.get(p.midlet, "destroyed"); i++) {
            pause(50);
        }
        assertTrue("the MIDlet ended", (Boolean) p.get(p.midlet, "destroyed"));
        assertNull(field("com.ralvidor.maglet.GameMidlet", "platformUrl"));
    }
}
