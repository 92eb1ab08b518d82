/*
 * Immutable except for its listener list, and built through InitContextFactory because the
 * constructor is package-private. Services read the directory, serial and encryption flag, and
 * they may register serial listeners.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * What a list service is started with: the data directory, the serial number and whether its
 * files are encrypted. Made by {@link InitContextFactory}.
 */
public final class InitContext {
    private final String directory;
    private final String serial;
    private final boolean encrypted;
    /**
     * Copy-on-write, so listeners can be added from any thread while other threads iterate over
     * the list.
     */
    private final List<BiConsumer<RunMode, String>> serialListeners = new CopyOnWriteArrayList<>();

    /**
     * Any argument may be null or false when the factory was not given a value for it.
     */
    InitContext(final String directory, final String serial, final boolean encrypted) {
        this.directory = directory;
        this.serial = serial;
        this.encrypted = encrypted;
    }

    /**
     * @return the data directory, which holds the list archive data.war and the services' files
     */
    public String getDirectory() {
        return directory;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Registers a listener for later changes of the serial number.
     */
    public void addSerialListener(final BiConsumer<RunMode, String> listener) {
        serialListeners.add(listener);
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * A context never asks for a fresh database: the services reopen the one they find.
     */
    public boolean isNewDatabase() {
        return false;
    }

    /**
     * A context never asks for the database to be deleted on reset: it is kept for the next start.
     */
    public boolean isDeleteOnReset() {
        return false;
    }
}
