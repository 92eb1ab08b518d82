package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;

class SyslogWizardJobTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final IntFunction<String> PLAIN = i -> "<14>Dec 15 10:00:00 proxy1 access: 2026-12-15 10:00:00 10.0.0.7 alice GET "
            + "http://news.example.com/" + i + " 200 5120";

    private interface Sender {
        void send(String line) throws Exception;
    }

    @Test
    void findsTheConfigurationOfFortiGateAndOfPlainSyslogLinesAndNoneForOthers() throws Exception {
        try (DatagramSocket out = new DatagramSocket()) {
            int port = freePort();
            Sender udp = line -> out.send(new DatagramPacket(line.getBytes(StandardCharsets.UTF_8), line.getBytes(StandardCharsets.UTF_8).length, LOOPBACK, port));
            assertEquals(List.of("fortigate"), matches(SyslogSettings.Protocol.UDP, port, false, udp, i -> i % 2 == 0
                    ? String.format("<189>date=2026-12-15 time=10:00:%02d type=\"utm\" subtype=\"webfilter\" sessionid=%d srcip=10.0.0.5 "
                            + "srcport=51001 dstport=443 service=\"HTTPS\" hostname=\"www.example.com\" url=\"https://www.example.com/\" "
                            + "catdesc=\"News\" action=\"passthrough\"", i % 60, i)
                    : String.format("<189>date=2026-12-15 time=10:00:%02d type=\"traffic\" subtype=\"forward\" sessionid=%d srcip=10.0.0.5 "
                            + "srcport=51001 action=\"close\" rcvdbyte=4100", i % 60, i - 1)));
            new DatagramSocket(port, LOOPBACK).close();
            assertEquals(List.of("text"), matches(SyslogSettings.Protocol.UDP, port, false, udp, PLAIN));
            assertEquals(List.of(), matches(SyslogSettings.Protocol.UDP, port, false, udp, i -> "<14>Dec 15 10:00:00 host1 cron: session " + i));
            new DatagramSocket(port, LOOPBACK).close();
        }
    }

    @Test
    void aTcpPortOfTheSettingsTakesLinesAndStaysOpenAfterTheJobUntilStop() throws Exception {
        int port = freePort();
        System.setProperty("wc.syslog.address", LOOPBACK.getHostAddress());
        System.setProperty("wc.syslog.ports", "tcp:" + port);
        try {
            MetricServerConfig.getSyslogManager(ProductType.SYSLOG).start(SyslogSettings.ports(cfsCfgMaster.instance));
            try (Socket connection = new Socket(LOOPBACK, port); Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                assertEquals(List.of("text"), matches(SyslogSettings.Protocol.TCP, port, true, line -> {
                    out.write(line + "\n");
                    out.flush();
                }, PLAIN));
            }
            new Socket(LOOPBACK, port).close();
        } finally {
            MetricServerConfig.getSyslogManager(ProductType.SYSLOG).stop();
            System.clearProperty("wc.syslog.address");
            System.clearProperty("wc.syslog.ports");
        }
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, port));
    }

    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Runs the job through the job queue while lines go to its port.
     */
    private static List<String> matches(SyslogSettings.Protocol protocol, int port, boolean persistent, Sender sender, IntFunction<String> line)
            throws Exception {
        jobQueue.getInstance().start();
        SyslogWizardJob job = new SyslogWizardJob(new SyslogSettings.Server(LOOPBACK.getHostAddress(), protocol), port, false, persistent);
        job.setMaxRecords(2);
        job.setTimeoutMillis(1000);
        AtomicBoolean sending = new AtomicBoolean(true);
        Thread lines = new Thread(() -> {
            try {
                for (int i = 0; sending.get(); i++) {
                    sender.send(line.apply(i));
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        lines.start();
        jobQueue.getInstance().enqueue(job, false);
        for (int wait = 0; wait < 300 && !job.isSuccessful(); wait++) Thread.sleep(100);
        sending.set(false);
        lines.join();
        assertEquals(List.of(true, 100, 3), List.of(job.isSuccessful(), job.getProgress(), job.getAnalyzedCount()));
        return job.getMatches().stream().map(c -> c.getConfiguration().configNameGet()).toList();
    }
}
