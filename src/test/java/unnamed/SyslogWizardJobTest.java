/*
 * Runs SyslogWizardJob through the job queue to find which log configuration fits lines sent to a
 * syslog port over UDP or TCP. matches() starts a sender thread that resends the sample lines each
 * time the job switches configuration, waits for the job to succeed and returns the names of the
 * configurations that matched. The TCP test first starts listeners from the wc.syslog properties,
 * checks that the port still accepts connections after the job, and then that it refuses them
 * after the manager is stopped.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;

class SyslogWizardJobTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * One plain syslog line with a timestamp, client address, user, method, URL, status and size,
     * which should match only the "text" configuration.
     */
    private static final List<String> PLAIN = List.of("<14>Dec 15 10:00:00 proxy1 access: 2026-12-15 10:00:00 10.0.0.7 alice GET "
            + "http://news.example.com/ 200 5120");

    /**
     * Lets the same driver send lines either as UDP datagrams or as lines on a TCP stream.
     */
    private interface Sender {
        void send(String line) throws Exception;
    }

    @Test
    void findsTheConfigurationOfFortiGateAndOfPlainSyslogLinesAndNoneForOthers() throws Exception {
        try (DatagramSocket out = new DatagramSocket()) {
            int port = freePort();
            Sender udp = line -> out.send(new DatagramPacket(line.getBytes(StandardCharsets.UTF_8), line.getBytes(StandardCharsets.UTF_8).length, LOOPBACK, port));
            // Two key=value lines, a web-filter entry and a traffic entry sharing sessionid 7,
            // together match exactly one configuration.
            assertEquals(List.of("fortigate"), matches(SyslogSettings.Protocol.UDP, port, false, udp, List.of(
                    "<189>date=2026-12-15 time=10:00:00 type=\"utm\" subtype=\"webfilter\" sessionid=7 srcip=10.0.0.5 srcport=51001 "
                            + "dstport=443 service=\"HTTPS\" hostname=\"www.example.com\" url=\"https://www.example.com/\" catdesc=\"News\" "
                            + "action=\"passthrough\"",
                    "<189>date=2026-12-15 time=10:00:01 type=\"traffic\" subtype=\"forward\" sessionid=7 srcip=10.0.0.5 srcport=51001 "
                            + "action=\"close\" rcvdbyte=4100")));
            // Binding the port succeeds only if the job has released it; otherwise the constructor
            // throws and the test fails.
            new DatagramSocket(port, LOOPBACK).close();
            assertEquals(List.of("text"), matches(SyslogSettings.Protocol.UDP, port, false, udp, PLAIN));
            // A cron line matches no configuration, giving an empty list.
            assertEquals(List.of(), matches(SyslogSettings.Protocol.UDP, port, false, udp, List.of("<14>Dec 15 10:00:00 host1 cron: session 1")));
            new DatagramSocket(port, LOOPBACK).close();
        }
    }

    @Test
    void aTcpPortOfTheSettingsTakesLinesAndStaysOpenAfterTheJobUntilStop() throws Exception {
        int port = freePort();
        // Read by SyslogSettings.ports, so both are set before the manager starts and cleared in
        // finally.
        System.setProperty("wc.syslog.address", LOOPBACK.getHostAddress());
        System.setProperty("wc.syslog.ports", "tcp:" + port);
        try {
            MetricServerConfig.getSyslogManager(ProductType.SYSLOG).start(SyslogSettings.ports(cfsCfgMaster.instance));
            try (Socket connection = new Socket(LOOPBACK, port); Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                // persistent is true, so the job uses the port the manager already listens on
                // instead of binding it itself.
                assertEquals(List.of("text"), matches(SyslogSettings.Protocol.TCP, port, true, line -> {
                    out.write(line + "\n");
                    out.flush();
                }, PLAIN));
            }
            // The port still accepts a connection after the job has finished.
            new Socket(LOOPBACK, port).close();
        } finally {
            MetricServerConfig.getSyslogManager(ProductType.SYSLOG).stop();
            System.clearProperty("wc.syslog.address");
            System.clearProperty("wc.syslog.ports");
        }
        // A closed port refuses connections once the thread accepting on it has let it go.
        boolean refused = false;
        for (int i = 0; i < 50 && !refused; i++) {
            try (Socket late = new Socket(LOOPBACK, port)) {
                Thread.sleep(100);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
    }

    /**
     * Asks for a UDP port that is free on loopback; the TCP test uses the same number.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Runs the job through the job queue and sends the lines to its port once as it starts and once
     * in each configuration's window.
     */
    private static List<String> matches(SyslogSettings.Protocol protocol, int port, boolean persistent, Sender sender, List<String> lines)
            throws Exception {
        // Starts the queue before enqueueing, so the job runs.
        jobQueue.getInstance().start();
        SyslogWizardJob job = new SyslogWizardJob(new SyslogSettings.Server(LOOPBACK.getHostAddress(), protocol), port, false, persistent);
        AtomicBoolean sending = new AtomicBoolean(true);
        // The lines are resent each time getCurrentConfiguration changes, after a 100 ms pause so
        // the job is listening; sent starts as null, so the first pass always sends.
        Thread senderThread = new Thread(() -> {
            try {
                for (Optional<?> sent = null; sending.get(); Thread.sleep(10)) {
                    if (job.getCurrentConfiguration().equals(sent)) continue;
                    sent = job.getCurrentConfiguration();
                    Thread.sleep(100);
                    for (String line : lines) sender.send(line);
                }
            } catch (Exception e) {
                // Rethrown unchecked because Runnable cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        senderThread.start();
        jobQueue.getInstance().enqueue(job, false);
        // Waits up to about 30 seconds; sending stops only after that, so no configuration window
        // goes without lines.
        for (int wait = 0; wait < 300 && !job.isSuccessful(); wait++) Thread.sleep(100);
        sending.set(false);
        senderThread.join();
        // Success, progress at 100 and an analyzed count of 3 are required before the matches are
        // trusted.
        assertEquals(List.of(true, 100, 3), List.of(job.isSuccessful(), job.getProgress(), job.getAnalyzedCount()));
        return job.getMatches().stream().map(c -> c.getConfiguration().configNameGet()).toList();
    }
}
