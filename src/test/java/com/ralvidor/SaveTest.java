/*
 * Plays part of a cup day and checks that the game writes its three records as it goes. It then
 * checks that a demo start from the main menu offers no continue yet still restores the saved
 * progress from record 1, and that the demo's hub timer sends the player back to the main menu.
 * The methods share one game and run in name order. t01 keeps the bankroll and a ticket summary in
 * the static points and ticket fields, and t02 compares them after loading into a newly started
 * game.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static com.ralvidor.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ralvidor.battle.context.MenuScreen;
import com.ralvidor.battle.context.MenuScreen3;
import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.SaveManager;
import com.ralvidor.io.RecordStore;
import com.ralvidor.lang.Messages;
import com.ralvidor.maglet.MainCanvas;

/**
 * Jobs 26, 4 and 28 (demo limit): the automatic saves, no continue in the demo while record 1 reads back, and the demo's time
 * in the hub (methods run in name order on one game).
 */
@RunWith(InGame.class)
public class SaveTest {
    private static final Phone p = Play.phone;
    private static int points;
    private static int[] ticket;

    private static RecordStore records() {
        return BreedersCupBetting.getInstance2().recordStore;
    }

    @Test
    public void t01_job26_playingWritesRecords0To2() {
        soundAndTutorialOff();
        // Neither the best results nor the progress exist before the cup day starts.
        assertFalse(records().hasRecord(0) || records().hasRecord(1));
        cupDay();
        assertTrue("settings", records().hasRecord(2));
        assertTrue("best results", records().hasRecord(0));
        SaveManager.reset();
        assertTrue(SaveManager.load());
        // After reset and load, the starting bankroll of 500 reads back from record 0 as the best
        // so far.
        assertEquals("the cup day's bankroll is its best so far", 500, SaveManager.getBestScore());

        hubItem(4); // paddock: mark the first horse
        p.await(PADDOCK, 3000);
        keys(FIRE, FIRE, FIRE, LEFT, FIRE, RIGHT, FIRE, SOFT_LEFT); // page its text, then the choice
        p.await(HUB, 3000);
        hubItem(3); // bet: win on the first horse
        p.await(BETTING, 3000);
        // FIRE picks straight, win and the first horse, SOFT_RIGHT moves to the stake, and the
        // last FIRE places the bet, after which record 1 must exist.
        keys(FIRE, FIRE, FIRE, SOFT_RIGHT, FIRE);
        assertTrue("progress", records().hasRecord(1));
        points = state().points;
        // Holds the group count, the total cost and horse 0's mark: one group, a cost of 2 and one
        // mark.
        ticket = new int[] {state().currentCard.recorder.getGroupCount(), state().currentCard.recorder.totalCost,
                state().currentCard.flags[0]};
        assertEquals(Arrays.toString(new int[] {1, 2, 1}), Arrays.toString(ticket));
        p.press(SOFT_LEFT).await(HUB, 3000);
        p.press(SOFT_LEFT).await(MAIN, 3000);
    }

    @Test
    public void t02_job04_theDemoOffersNoContinueAndRecord1ReadsBack() {
        choose(Messages.questStrings[23]);
        assertEquals(15, MenuScreen3.menuState);
        assertFalse("demo mode: no continue", Arrays.asList(((MenuScreen3) screen(MAIN)).menu.items).contains(Messages.questStrings[7]));
        p.press(SOFT_LEFT);
        synchronized (gameLock()) {
            state().startGame(true); // another game in memory: what follows must come from record 1
            state().loadProgress();
        }
        p.await(HUB, 10000);
        assertFalse(state().fresh);
        assertEquals(points, state().points);
        assertEquals(Arrays.toString(ticket), Arrays.toString(new int[] {state().currentCard.recorder.getGroupCount(),
                state().currentCard.recorder.totalCost, state().currentCard.flags[0]}));
        assertEquals(15, state().retryCount);
    }

    @Test
    public void t03_job28_theDemosHubSendsThePlayerToTheMainMenuAfterItsTime() {
        int left = MenuScreen.timeLeft;
        pause(1000);
        assertTrue("the demo's clock runs in the hub", MenuScreen.timeLeft <= left - 500);
        MenuScreen.timeLeft = 800; // instead of waiting out the two minutes
        p.await(MAIN, 5000);
        // Once the time runs out, the buy prompt has been shown and the menu state is 19. With no
        // buy address set, neither buy option is enabled.
        assertTrue(MainCanvas.buyPromptShown);
        assertEquals("the demo's last word", 19, MenuScreen3.menuState);
        assertFalse("no buy address: nothing to buy", MainCanvas.menuBuyEnabled || MainCanvas.exitBuyEnabled);
        assertNull(MainCanvas.buyUrl);
    }
}
