package com.ralvidor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on MicroEmulator's headless device, started as the README starts it (its own class
 * loader, the built classes and resources, the app properties), driven by the keys a player
 * presses. Works from the test's side ({@link #start()}) and from inside the game's class loader
 * ({@link #game()}, for tests run by {@link InGame}).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Context ids (GameProgress.getContext). */
    public static final int MAIN = 613618837, LOADING = -1237284816, LOFT = -1935915471, MAP = 2107385360,
            HUB = 2107385376, PADDOCK = 2107385385, BETTING = 2107385395, RACE_MENU = 2107389475, RACE = 1241033552,
            RESULTS = 766879475, PAYOUT = 766879465, FINALE = 910193493;

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with an empty record store and waits for its main menu. */
    public static Phone start() {
        return launch().await(MAIN, 30000).awaitMainMenu();
    }

    /** Waits until the main menu, entered, asks its first question (sound on or off). */
    public Phone awaitMainMenu() {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(50)) {
            if (((Number) get("com.ralvidor.battle.context.MenuScreen3", "menuState")).intValue() == 8) {
                return this;
            }
        }
        throw new AssertionError("the main menu asked nothing");
    }

    /** Starts the game with an empty record store, as soon as the MIDlet shows something. */
    public static Phone launch() {
        final String[] args = {"--appclasspath", "target/classes", "--propertiesjad", "src/main/resources/app.jad",
                "--resizableDevice", "360", "320", "--rms", "memory", "com.ralvidor.breederscup.BreedersCupBetting"};
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(args);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause(20)) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null) {
                return new Phone(m);
            }
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** The running game, for code loaded by the game's own class loader. */
    public static Phone game() {
        return new Phone((MIDlet) new Phone(null).call("com.ralvidor.maglet.GameMidlet", "getInstance"));
    }

    /** Presses and releases keys on the device, giving the game a few ticks to answer each. */
    public Phone press(int... keys) {
        for (int key : keys) {
            hold(key, 80);
        }
        return this;
    }

    /** Holds a key down for a while, then lets it go. */
    public Phone hold(int key, long millis) {
        try {
            // the device's own bridge (loaded beside javax.microedition), also from inside the game
            ClassLoader host = MIDlet.class.getClassLoader();
            Object access = Class.forName("org.microemu.MIDletBridge", true, host)
                    .getMethod("getMIDletAccess", MIDlet.class).invoke(null, midlet);
            Object display = Class.forName("org.microemu.MIDletAccess", true, host)
                    .getMethod("getDisplayAccess").invoke(access);
            Class<?> displayType = Class.forName("org.microemu.DisplayAccess", true, host);
            displayType.getMethod("keyPressed", int.class).invoke(display, key);
            pause(millis);
            displayType.getMethod("keyReleased", int.class).invoke(display, key);
            pause(250);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /** The id of the screen ContextManager shows. */
    public int screen() {
        return ((Integer) call("com.ralvidor.gamecontext.ContextManager", "getCurrentIndex")).intValue();
    }

    /** Waits until the given screen shows, pressing nothing. */
    public Phone await(int screenId, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; pause(50)) {
            if (screen() == screenId) {
                pause(300);
                return this;
            }
        }
        throw new AssertionError("screen " + screenId + " did not show; the game shows " + screen());
    }

    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet == null ? Phone.class.getClassLoader() : midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object or, with a class name, a static field. */
    public Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof String ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of an object or, with a class name, a static field. */
    public void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof String ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of an object or, with a class name, a static method, matching it by name and argument count. */
    public Object call(Object owner, String name, Object... args) {
        try {
            Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    }
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game state the game has made (GameProgress.instance); null before it exists. */
    public Object progress() {
        return get("com.ralvidor.breederscup.GameProgress", "instance");
    }

    public void stop() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // the MIDlet is gone already
        }
        MIDletBridge.setCurrentMIDlet(null);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
