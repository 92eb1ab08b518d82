/*
 * Resolves the host name on every call; when the local host cannot be resolved it returns
 * "localhost" instead of throwing.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This server's own host name.
 */
public final class ServerInfo {

    private ServerInfo() {
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
