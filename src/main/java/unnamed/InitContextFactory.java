/*
 * A fluent builder: builder makes a new instance, each with method sets one value and returns the
 * same instance, and build copies the current values into a new InitContext. Values that were
 * never set stay null or false.
 */
package unnamed;

/**
 * Builds the {@link InitContext} a list service is started with.
 */
public final class InitContextFactory {
    private String dataDir;
    private String serial;
    private boolean encryption;

    private InitContextFactory() {
    }

    public static InitContextFactory builder() {
        return new InitContextFactory();
    }

    public InitContextFactory withSerial(final String serial) {
        this.serial = serial;
        return this;
    }

    public InitContextFactory withEncryption(final boolean encryption) {
        this.encryption = encryption;
        return this;
    }

    public InitContextFactory withDataDir(final String dataDir) {
        this.dataDir = dataDir;
        return this;
    }

    /**
     * The factory can be reused, and a later build sees any values changed since the last one.
     */
    public InitContext build() {
        return new InitContext(dataDir, serial, encryption);
    }
}
