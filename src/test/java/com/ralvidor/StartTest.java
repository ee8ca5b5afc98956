/*
 * Launches the game and samples its screen every 5 ms for up to 30 seconds, until the main menu
 * appears. It records each distinct screen in order, times the splash from its first sample to the
 * next screen, and tracks the widest loading bar against its maximum. It then checks that the main
 * menu has six non-blank items and that LEFT and RIGHT move the selection.
 */
package com.ralvidor;

import static com.ralvidor.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: launch shows the publisher logo, the splash, a filling loading bar, then the main menu. */
public class StartTest {
    /**
     * INTRO stands for any moment when the midlet's screenManager field is set, whatever the
     * screen reports.
     */
    private static final int SPLASH = 910198832, INTRO = 1;

    @Test
    public void job01_launchShowsLogoSplashLoadingThenAMainMenuThatMoves() {
        Phone p = Phone.launch();
        try {
            List<Integer> shown = new ArrayList<Integer>();
            int widest = 0, barWidth = 0;
            long splashFrom = 0, splashFor = 0;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && p.screen() != MAIN; pause(5)) {
                int now = p.get(p.midlet, "screenManager") != null ? INTRO : p.screen();
                // A value of -1 is not recorded. A screen is added only when it differs from the
                // last entry, so a screen seen over many samples appears once.
                if (now != -1 && (shown.isEmpty() || shown.get(shown.size() - 1) != now)) {
                    shown.add(now);
                    if (now == SPLASH) {
                        splashFrom = System.currentTimeMillis();
                    } else if (splashFrom > 0 && splashFor == 0) {
                        splashFor = System.currentTimeMillis() - splashFrom;
                    }
                }
                if (now == LOADING) {
                    Object loading = p.call(p.progress(), "getContext", LOADING);
                    // The full bar is barWidthMax less 2, and the widest bar seen must reach 90%
                    // of it; for example, 180 of 200.
                    barWidth = (Integer) p.get(loading, "barWidthMax") - 2;
                    widest = Math.max(widest, (Integer) p.call(loading, "computeBarWidth"));
                }
            }
            // The main menu ends the loop before it is recorded, so it is appended here.
            shown.add(p.screen());
            assertEquals("publisher logo, splash, loading, main menu", "[" + INTRO + ", " + SPLASH + ", " + LOADING + ", " + MAIN + "]",
                    shown.toString());
            assertTrue("the splash shows for two seconds, not " + splashFor + " ms", splashFor >= 1900);
            assertTrue("the loading bar fills: widest " + widest + " of " + barWidth, barWidth > 0 && widest >= barWidth * 9 / 10);
            assertTrue((Boolean) p.call("com.ralvidor.bc.payout.GameDataLoader", "isDone"));

            p = p.await(MAIN, 5000).awaitMainMenu();
            Object menu = p.get(p.call(p.progress(), "getContext", MAIN), "menu");
            p.press(FIRE); // first run: sound off
            String[] items = (String[]) p.get(menu, "items");
            assertEquals(6, items.length); // Play, Options, Records, Help, About, Exit
            for (String item : items) {
                assertTrue(item != null && item.trim().length() > 0);
            }
            assertEquals(0, p.get(menu, "selected"));
            // Two RIGHT presses move the selection from 0 to 2, and LEFT brings it back to 1.
            p.press(RIGHT, RIGHT);
            assertEquals(2, p.get(menu, "selected"));
            p.press(LEFT);
            assertEquals(1, p.get(menu, "selected"));
        } finally {
            // Runs even when an assertion fails, so no launched game is left running.
            p.stop();
        }
    }
}
