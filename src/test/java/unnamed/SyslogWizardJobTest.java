package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

import wc.utils.jobqueue.jobQueue;

class SyslogWizardJobTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void findsTheConfigurationOfFortiGateAndOfPlainSyslogLinesAndNoneForOthers() throws Exception {
        jobQueue.getInstance().start();
        assertEquals(List.of("fortigate"), matches(i -> i % 2 == 0
                ? String.format("<189>date=2026-12-15 time=10:00:%02d type=\"utm\" subtype=\"webfilter\" sessionid=%d srcip=10.0.0.5 "
                        + "srcport=51001 dstport=443 service=\"HTTPS\" hostname=\"www.example.com\" url=\"https://www.example.com/\" "
                        + "catdesc=\"News\" action=\"passthrough\"", i % 60, i)
                : String.format("<189>date=2026-12-15 time=10:00:%02d type=\"traffic\" subtype=\"forward\" sessionid=%d srcip=10.0.0.5 "
                        + "srcport=51001 action=\"close\" rcvdbyte=4100", i % 60, i - 1)));
        assertEquals(List.of("text"), matches(i -> "<14>Dec 15 10:00:00 proxy1 access: 2026-12-15 10:00:00 10.0.0.7 alice GET "
                + "http://news.example.com/" + i + " 200 5120"));
        assertEquals(List.of(), matches(i -> "<14>Dec 15 10:00:00 host1 cron: session " + i + " opened"));
    }

    /**
     * Runs the job through the job queue while lines go to its UDP port; the port is free again
     * once the job is done.
     */
    private static List<String> matches(IntFunction<String> line) throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
            port = probe.getLocalPort();
        }
        SyslogWizardJob job = new SyslogWizardJob(new SyslogSettings.Server(LOOPBACK.getHostAddress(), SyslogSettings.Protocol.UDP), port,
                false, false);
        job.setMaxRecords(2);
        job.setTimeoutMillis(1000);
        AtomicBoolean sending = new AtomicBoolean(true);
        Thread sender = new Thread(() -> {
            try (DatagramSocket out = new DatagramSocket()) {
                for (int i = 0; sending.get(); i++) {
                    byte[] message = line.apply(i).getBytes(StandardCharsets.UTF_8);
                    out.send(new DatagramPacket(message, message.length, LOOPBACK, port));
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sender.start();
        jobQueue.getInstance().enqueue(job, false);
        for (int wait = 0; wait < 300 && !job.isSuccessful(); wait++) Thread.sleep(100);
        sending.set(false);
        sender.join();
        assertEquals(List.of(true, 100, 3), List.of(job.isSuccessful(), job.getProgress(), job.getAnalyzedCount()));
        new DatagramSocket(port, LOOPBACK).close();
        return job.getMatches().stream().map(c -> c.getConfiguration().configNameGet()).toList();
    }
}
