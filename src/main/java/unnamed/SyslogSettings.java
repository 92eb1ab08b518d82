/*
 * Turns syslog port lists into Port values. ports(master) reads the master's own list, and
 * ports(master, list) parses any list in the same form. Every port of a list shares the one
 * configured listening address.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wc.cf.server.cfsCfgMaster;

/**
 * The syslog ports of this machine that the master settings name: wc.syslog.ports, a comma-separated
 * list of udp:PORT, tcp:PORT and tls:PORT (TCP with TLS), on the address wc.syslog.address
 * (default 0.0.0.0, every address).
 */
public final class SyslogSettings {

    public enum Protocol { UDP, TCP }

    /**
     * A syslog server of this machine: the address it listens on and its protocol.
     */
    public record Server(String address, Protocol protocol) {

        @Override
        public String toString() {
            return protocol.name().toLowerCase(Locale.ROOT) + "://" + address;
        }
    }

    public record Port(Server server, int port, boolean tls) {
    }

    private SyslogSettings() {
    }

    public static List<Port> ports(cfsCfgMaster master) {
        return ports(master, master.getProperty("wc.syslog.ports", ""));
    }

    /**
     * @param list ports in the form of wc.syslog.ports, such as a log source's
     */
    public static List<Port> ports(cfsCfgMaster master, String list) {
        // The address is read once per call and given to every port of the list.
        String address = master.getProperty("wc.syslog.address", "0.0.0.0");
        List<Port> ports = new ArrayList<>();
        for (String entry : list.split(",")) {
            // Each entry is trimmed and lower-cased, so " TCP:601" becomes tcp and 601. An entry
            // that does not split into exactly two parts is skipped; the lone empty entry of an
            // empty list is one such entry.
            String[] kind = entry.trim().toLowerCase(Locale.ROOT).split(":");
            // udp gives UDP, and any other kind, tls included, gives TCP, with the tls flag set
            // only for tls. So tls:6514 becomes a TCP server on port 6514 with TLS. A non-numeric
            // port throws NumberFormatException.
            if (kind.length == 2)
                ports.add(new Port(new Server(address, kind[0].equals("udp") ? Protocol.UDP : Protocol.TCP), Integer.parseInt(kind[1]),
                        kind[0].equals("tls")));
        }
        return ports;
    }
}
