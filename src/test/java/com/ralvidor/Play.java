package com.ralvidor;

import static com.ralvidor.Phone.*;

import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.battle.context.MenuScreen3;
import com.ralvidor.battle.context.SplashMenu;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.lang.Messages;
import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.ui.Graphics2;

import javax.microedition.lcdui.Image;

/** A player's ways through the menus, for tests run inside the game ({@link InGame}). */
final class Play {
    static final Phone phone = Phone.game();

    private Play() {
    }

    static GameProgress state() {
        return GameProgress.getInstance();
    }

    static Object screen(int id) {
        return state().getContext(id);
    }

    /** The banner text of the race-day screens. */
    static String banner() {
        return new String((char[]) phone.get("com.ralvidor.battle.context.BetSlider", "textChars"));
    }

    /** The text of the main menu's message box. */
    static String page() {
        return new String((char[]) phone.get(phone.get(screen(MAIN), "messageBox"), "textChars"));
    }

    /** On the main menu: moves to the item and selects it. */
    static void choose(String item) {
        SplashMenu menu = ((MenuScreen3) screen(MAIN)).menu;
        int at = java.util.Arrays.asList(menu.items).indexOf(item);
        if (at < 0) {
            throw new AssertionError(item + " is not offered in " + java.util.Arrays.asList(menu.items));
        }
        while (menu.selected != at) {
            phone.press(menu.selected < at ? RIGHT : LEFT);
        }
        phone.press(FIRE);
    }

    /** From the first-run sound question: sound off, then the tutorial off in Options. */
    static void soundAndTutorialOff() {
        phone.press(FIRE);
        choose(Messages.questStrings[2]);
        choose(Messages.questStrings[4]);
        choose(Messages.questStrings[12]);
        phone.press(SOFT_LEFT);
    }

    /** From the main menu: Play › cup day, to its race-day hub. */
    static void cupDay() {
        choose(Messages.questStrings[23]);
        choose(Messages.questStrings[6]);
        phone.await(HUB, 20000);
    }

    /** From the main menu: Play › career, to the Loft. */
    static void career() {
        choose(Messages.questStrings[23]);
        choose(Messages.questStrings[1]);
        phone.await(LOFT, 20000);
    }

    /** In the hub: moves its cursor to the item (an id of the hub's menu) and selects it. */
    static void hubItem(int item) {
        Object hub = screen(HUB);
        for (int i = 0; i < 8 && ((int[]) phone.get(hub, "menuItems"))[(Integer) phone.get(hub, "menuCursor")] != item; i++) {
            phone.press(LEFT);
        }
        phone.press(FIRE);
        settle();
    }

    /** Presses keys one by one, each once the screen is at rest. */
    static void keys(int... keys) {
        for (int key : keys) {
            phone.press(key);
            settle();
        }
    }

    /** Waits for the sliding panels of the current screen to come to rest. */
    static void settle() {
        Object now = screen(phone.screen());
        for (int i = 0; i < 60 && now instanceof BetSlider && ((BetSlider) now).animating; i++) {
            pause(50);
        }
        pause(100);
    }

    /** Rows top (inclusive) to bottom (exclusive) of the current screen as the game draws it, drawn off screen. */
    static int[] frame(int top, int bottom) {
        GameMidlet game = (GameMidlet) phone.midlet;
        int width = game.getGameWidth();
        Image image = Image.createImage(width, game.getGameHeight());
        synchronized (gameLock()) {
            ContextManager.draw(new Graphics2(image.getGraphics()));
        }
        int[] pixels = new int[width * (bottom - top)];
        image.getRGB(pixels, 0, width, 0, top, width, bottom - top);
        return pixels;
    }

    /** The lock the game holds while it handles an event: test code that changes screens holds it too. */
    static Object gameLock() {
        return field("com.ralvidor.maglet.GameMidlet", "stateLock");
    }

    static Object field(Object owner, String name) {
        return phone.get(owner, name);
    }

    static int number(Object owner, String name) {
        return ((Number) phone.get(owner, name)).intValue();
    }
}
