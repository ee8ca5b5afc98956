package com.ralvidor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on MicroEmulator's headless device, started as the README starts it (its own class
 * loader, the built classes and resources, the app properties), driven by the keys a player
 * presses. Game state is read through the MIDlet's class loader.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with an empty record store and waits for the splash to hand over to the game's screens. */
    public static Phone start() {
        final String[] args = {"--appclasspath", "target/classes", "--propertiesjad", "src/main/resources/app.jad",
                "--resizableDevice", "360", "480", "--rms", "memory", "com.ralvidor.breederscup.BreedersCupBetting"};
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(args);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause(50)) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            MIDletAccess access = m == null ? null : MIDletBridge.getMIDletAccess(m);
            if (access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null) {
                return new Phone(m);
            }
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Presses and releases a key, then gives the game a few ticks to answer. */
    public Phone press(int... keys) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            pause(80);
            display.keyReleased(key);
            pause(250);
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
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object or, with a class name, a static field. */
    public Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
            for (; ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof String ? null : owner);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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

    /** The game state, GameProgress.getInstance(). */
    public Object progress() {
        return call("com.ralvidor.breederscup.GameProgress", "getInstance");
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
