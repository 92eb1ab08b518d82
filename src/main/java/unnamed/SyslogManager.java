/*
 * Listeners are keyed by server and port. start opens persistent ones from the settings. register
 * adds a parser and purpose to a port's listener, opening the port on first use. unregister
 * removes the pair from every port and closes non-persistent ports left with no registrations.
 * Each listener reads on daemon threads and passes every non-blank line to all its registrations.
 * Every change to the map is synchronized on the manager.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Receives syslog on ports of this machine and hands each message, with its sender's address, to
 * the parsers registered on the port, one message at a time each. A message is a line of a UDP
 * datagram or of a TCP connection; with TLS the JVM's default SSL server socket factory serves the
 * port (its key store is set by javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword). A port
 * listens from its first registration until its last is unregistered, unless it is persistent,
 * as the ports of the settings are: those listen from start() to stop().
 */
public class SyslogManager {

    private static final String CLASS_NAME = "SyslogManager";

    /**
     * The key is the Server's string form, a colon and the port; it decides whether a registration
     * reuses an open socket.
     */
    private final Map<String, Listener> listeners = new HashMap<>();

    /**
     * Listens on the ports that the settings name; a port that cannot be opened is logged.
     */
    public synchronized void start(Collection<SyslogSettings.Port> ports) {
        for (SyslogSettings.Port port : ports) {
            try {
                // A port already opened by register becomes persistent here too.
                listener(port.server(), port.port(), port.tls(), true);
                AppLogger.getInstance().info(CLASS_NAME, "start", String.format("Receiving syslog on %s:%d", port.server(), port.port()));
            } catch (IOException e) {
                AppLogger.getInstance().error(CLASS_NAME, "start", String.format("ERROR: Unable to receive syslog on %s:%d. %s",
                        port.server(), port.port(), e));
            }
        }
    }

    public synchronized void register(SyslogSettings.Server server, int port, boolean tls, boolean persistent, SyslogParser parser,
                                      SyslogRegistration.Purpose purpose) throws IOException {
        // When the Listener constructor throws (for example, the port is in use), nothing has been
        // put in the map, so a failed open leaves no entry.
        listener(server, port, tls, persistent).registrations.add(new SyslogRegistration(parser, purpose));
    }

    public synchronized void unregister(SyslogParser parser, SyslogRegistration.Purpose purpose) throws IOException {
        // A fresh registration is matched through equals, and List.remove drops only its first
        // match. A parser registered twice with the same purpose on one port needs two calls.
        SyslogRegistration registration = new SyslogRegistration(parser, purpose);
        for (Iterator<Listener> it = listeners.values().iterator(); it.hasNext(); ) {
            Listener listener = it.next();
            // Removal goes through the iterator to avoid a ConcurrentModificationException. A
            // persistent port stays open even with no registrations.
            if (listener.registrations.remove(registration) && listener.registrations.isEmpty() && !listener.persistent) {
                it.remove();
                listener.close();
            }
        }
    }

    /**
     * Closes every port.
     */
    public synchronized void stop() {
        for (Listener listener : listeners.values()) {
            try {
                // A close failure is logged and the loop goes on, so the other ports still close.
                listener.close();
            } catch (IOException e) {
                AppLogger.getInstance().error(CLASS_NAME, "stop", "ERROR: Unable to close a syslog port. " + e);
            }
        }
        // Drops persistent ports and all registrations as well; later register calls open their
        // ports again.
        listeners.clear();
    }

    private Listener listener(SyslogSettings.Server server, int port, boolean tls, boolean persistent) throws IOException {
        Listener listener = listeners.get(server + ":" + port);
        if (null == listener) {
            // Server protocol UDP opens a datagram socket and anything else a TCP server socket;
            // tls matters only for TCP.
            listener = new Listener(new InetSocketAddress(server.address(), port), SyslogSettings.Protocol.UDP == server.protocol(), tls);
            listeners.put(server + ":" + port, listener);
        }
        // The OR means persistence never reverts: after one persistent call, unregister no longer
        // closes the port.
        listener.persistent |= persistent;
        return listener;
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static final class Listener {

        /**
         * Copy-on-write lets receive threads work through a snapshot while register and unregister
         * change the list.
         */
        private final List<SyslogRegistration> registrations = new CopyOnWriteArrayList<>();
        /**
         * Concurrent, because the accept loop and connection threads add and remove sockets while
         * close() walks the set.
         */
        private final Set<Closeable> sockets = ConcurrentHashMap.newKeySet();
        /**
         * Read and written only by the manager's methods, all under its lock.
         */
        private boolean persistent;

        Listener(InetSocketAddress address, boolean udp, boolean tls) throws IOException {
            if (udp) {
                DatagramSocket socket = new DatagramSocket(address);
                sockets.add(socket);
                start(address, () -> {
                    // 65536 bytes hold the largest UDP payload. The one buffer is reused, which
                    // works because each datagram is decoded before the next receive.
                    byte[] buffer = new byte[65536];
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String sender = packet.getAddress().getHostAddress();
                        // One datagram may hold several lines, and each is dispatched on its own.
                        // The sender is the IP address as text, not a host name.
                        new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).lines().forEach(line -> dispatch(sender, line));
                    }
                });
            } else {
                ServerSocket server = tls ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
                // setReuseAddress must come before bind to take effect, which is why the socket is
                // created unbound.
                server.setReuseAddress(true);
                server.bind(address);
                sockets.add(server);
                start(address, () -> {
                    while (true) {
                        Socket connection = server.accept();
                        sockets.add(connection);
                        // Each accepted connection reads on a daemon thread of its own, which ends
                        // when the peer closes or the socket fails.
                        start(address, () -> {
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                                String line;
                                // readLine ends a line at \n, \r or \r\n, and still returns a last
                                // line that has no terminator at end of stream.
                                while (null != (line = in.readLine()))
                                    dispatch(connection.getInetAddress().getHostAddress(), line);
                            } finally {
                                // Removed before closing, so the set holds only live connections.
                                sockets.remove(connection);
                                connection.close();
                            }
                        });
                    }
                });
            }
        }

        /**
         * Runs the loop on a thread of its own, until its socket fails or is closed.
         */
        private void start(InetSocketAddress address, Loop loop) {
            Thread thread = new Thread(() -> {
                try {
                    loop.run();
                } catch (IOException e) {
                    // close() empties sockets, so an exception caused by closing the port is
                    // normally not logged; any other ending is logged only at debug level.
                    if (!sockets.isEmpty() && AppLogger.getInstance().isDebugEnabled())
                        AppLogger.getInstance().debug(CLASS_NAME, "receive", String.format("Syslog on %s ended. %s", address, e));
                }
            }, "syslog " + address);
            // Daemon threads do not keep the JVM running after the rest of the program ends.
            thread.setDaemon(true);
            thread.start();
        }

        private void dispatch(String sender, String message) {
            if (message.isBlank()) return;
            for (SyslogRegistration registration : registrations) {
                try {
                    // Locking on the parser means a parser on several ports or connections gets
                    // one message at a time; a slow parser holds up that socket's thread.
                    synchronized (registration.parser()) {
                        registration.parser().receive(sender, message);
                    }
                } catch (RuntimeException e) {
                    AppLogger.getInstance().error(CLASS_NAME, "receive", String.format("ERROR: %s failed on a message from %s. %s",
                            registration.parser(), sender, e));
                }
            }
        }

        void close() throws IOException {
            // Closing a server or datagram socket makes its blocked accept or receive throw, which
            // ends that thread; closing a connection ends its reader the same way.
            for (Closeable socket : sockets) socket.close();
            sockets.clear();
        }
    }
}
