/*
 * Drives the web record generator with parameter maps shaped like parsed log lines of type utm and
 * traffic. The generator holds a utm line per session id and releases a record when a later line
 * for that session changes the picture, and getPartialRecords(true) hands back the records still
 * held at the end. Each test gets a new generator, because JUnit creates a new test instance per
 * method.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.FortigateWebRecord;

class FortigateWebRecordGeneratorTest {

    /**
     * Only "blocked" maps to BLOCKED, so every other result code, passthrough included, gives
     * ALLOWED. The final function lower-cases a string and passes null through.
     */
    private final FortigateWebRecordGenerator generator = new FortigateWebRecordGenerator(s -> s,
            s -> Optional.ofNullable(s).map(ZonedDateTime::parse),
            s -> "blocked".equals(s) ? BaseToken.ResultType.BLOCKED : BaseToken.ResultType.ALLOWED,
            s -> null == s ? null : s.toLowerCase(), false);

    /**
     * Every line starts with the same date, address and source port 5000. The extra pairs are
     * applied afterwards, so a pair can override any of these keys.
     */
    private static Map<String, String> line(String type, String session, String... pairs) {
        Map<String, String> params = new HashMap<>(Map.of("type", type, "datetime", "2026-12-15T10:00:00Z",
                "ip", "10.0.0.1", "sessionid", session, "srcport", "5000"));
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return params;
    }

    @Test
    void pairsAWebLineWithItsTrafficLineAndFlushesOpenSessionsAtTheEnd() throws Exception {
        // The utm line is held and yields null. Port 443 is expected to give the https scheme to a
        // URL that has none.
        assertNull(generator.generate(line("utm", "100", "url", "www.example.com/a", "port", "443",
                "resultcode", "passthrough", "hostname", "www.example.com", "bytes", "1000")));
        // The traffic line for session 100 releases the held record. The expected 4000 received
        // bytes are the traffic line's 5000 less the 1000 already on the utm line.
        FortigateWebRecord web = (FortigateWebRecord) generator.generate(line("traffic", "100", "bytes", "5000"));
        assertEquals("https://www.example.com/a", web.getUrl());
        assertEquals(4000L, web.getRcvdbytes());
        assertEquals("www.example.com", web.getDomain());
        assertEquals(BaseToken.ResultType.ALLOWED, web.getResult());
        // Once a session has been paired, a further utm line for it is held again rather than
        // released.
        assertNull(generator.generate(line("utm", "100", "url", "www.example.com/b", "bytes", "10")));

        // Empty byte and port strings are expected to read as zero, and protocol HTTP is expected
        // to give the http scheme.
        assertNull(generator.generate(line("utm", "101", "url", "www.example.org/", "protocol", "HTTP",
                "resultcode", "blocked", "bytes", "", "srcport", "")));
        List<RecordInfo> open = List.copyOf(generator.getPartialRecords(true));
        assertEquals(1, open.size());
        FortigateWebRecord partial = (FortigateWebRecord) open.get(0);
        assertEquals("http://www.example.org/", partial.getUrl());
        assertEquals(0L, partial.getRcvdbytes());
        assertEquals(0, partial.getSourceport());
        assertEquals(BaseToken.ResultType.BLOCKED, partial.getResult());
    }

    @Test
    void releasesTheStoredRecordOnANewUrlOrNewBytesAndDropsRepeats() throws Exception {
        // The first line for session 7 is stored. The second line differs only in case and is
        // dropped as a repeat. The same URL with 150 bytes releases a record for the 50-byte
        // growth over 100. A new URL with 400 bytes releases the stored a.test record with 250
        // bytes, which is 400 less 150.
        generator.generate(line("utm", "7", "url", "http://a.test/", "bytes", "100"));
        assertNull(generator.generate(line("utm", "7", "url", "HTTP://A.TEST/", "bytes", "100")));
        assertEquals(50L, ((FortigateWebRecord) generator.generate(line("utm", "7", "url", "http://a.test/", "bytes", "150"))).getRcvdbytes());
        FortigateWebRecord released = (FortigateWebRecord) generator.generate(line("utm", "7", "url", "http://b.test/", "bytes", "400"));
        assertEquals("http://a.test/", released.getUrl());
        assertEquals(250L, released.getRcvdbytes());
    }
}
