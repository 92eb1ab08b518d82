/*
 * An immutable pair of the primary and secondary ports of the admin web interface, given at
 * construction.
 */
package unnamed;

/**
 * The ports of the server's admin web interface.
 */
public class InterfacePorts {

    private final int primaryPort;
    private final int secondaryPort;

    public InterfacePorts(int primaryPort, int secondaryPort) {
        this.primaryPort = primaryPort;
        this.secondaryPort = secondaryPort;
    }

    public int getPrimaryPort() {
        return primaryPort;
    }

    public int getSecondaryPort() {
        return secondaryPort;
    }
}
