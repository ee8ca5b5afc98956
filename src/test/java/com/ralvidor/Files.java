package com.ralvidor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

/**
 * Gives the running game another version of one of its files (or none), through the device's
 * resource loader, for tests run inside the game ({@link InGame}).
 */
final class Files extends ClassLoader {
    private final String name;
    private final byte[] content;

    private Files(ClassLoader real, String name, byte[] content) {
        super(real);
        this.name = name;
        this.content = content;
    }

    @Override
    public InputStream getResourceAsStream(String resource) {
        if (resource.equals(name)) {
            return content == null ? null : new ByteArrayInputStream(content);
        }
        return getParent().getResourceAsStream(resource);
    }

    private static Field loader() throws Exception {
        return Class.forName("org.microemu.app.util.MIDletResourceLoader", true, MIDlet.class.getClassLoader())
                .getField("classLoader");
    }

    /** From now on the game reads this content (null: no file) for the file (a name like "/gameData"). */
    static void replace(String file, byte[] content) {
        try {
            restore();
            loader().set(null, new Files((ClassLoader) loader().get(null), file.substring(1), content));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The game's own files again. */
    static void restore() {
        try {
            Object now = loader().get(null);
            if (now instanceof Files) {
                loader().set(null, ((Files) now).getParent());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The game's own version of a file. */
    static byte[] read(String file) {
        try {
            InputStream in = ((ClassLoader) loader().get(null)).getResourceAsStream(file.substring(1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
