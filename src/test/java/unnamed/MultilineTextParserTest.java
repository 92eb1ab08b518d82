/*
 * Checks that the multiline parser groups lines by their leading numeric id into one record each.
 * Each line is classified by a regex to decide which tokens to extract from it, and composite
 * tokens and result-code mappings are applied. Skipped, incomplete and exhausted input each raise
 * a different exception. A second test checks how RegexSlice cuts a token group's text out of a
 * line.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parser.LogfileConfiguration.Token;
import wc.reporter.parsers.configuration.tokens.GroupedTokens;

class MultilineTextParserTest {

    @Test
    void assemblesRecordsByIdAndRaisesSkippedAndIncompleteRecords(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("proxy.log");
        // Ids 1 and 2 interleave, and id 3 has no URL line.
        Files.write(log, List.of(
                "1 START 2026-12-15 10:00:00 user=alice",
                "2 START 2026-12-15 10:00:01",
                "1 URL http://a.example/",
                "1 END TCP_MISS",
                "2 URL http://b.example/",
                "2 END DROPPED",
                "3 START 2026-12-15 10:00:02",
                "3 END TCP_MISS"));
        // Each regex classifies a line as start, url or end, and the Tokens below name those kinds
        // in their last argument.
        Map<String, String> lineIds = new LinkedHashMap<>();
        lineIds.put("start", ".* START .*");
        lineIds.put("url", ".* URL .*");
        lineIds.put("end", ".* END .*");
        // user names no line kind, yet the first assertion expects it taken from id 1's START
        // line; datetime joins date and time with a space, and DROPPED maps to SKIP.
        LogfileConfiguration config = new LogfileConfiguration("multi", List.of(
                new Token("date", "START (\\S+)", null, "start"),
                new Token("time", "START \\S+ (\\S+)", null, "start"),
                new Token("url", "URL (\\S+)", null, "url"),
                new Token("resultcode", "END (\\S+)", null, "end"),
                new Token("user", null, "user=(\\w+)", null)),
                List.of(new LogfileConfiguration.CompositeToken("datetime", List.of("date", "time"))),
                Map.of("DROPPED", LogRecord.Result.SKIP),
                new LogfileConfiguration.MultiLineConfig(lineIds, new Token("id", "^(\\d+) ", null, null), ".* END .*", false));
        MultilineTextParser parser = new MultilineTextParser(config, new ParserContext(log.toFile(), StandardCharsets.UTF_8));

        // Record 1 is returned at its END line although record 2 started before it, and TCP_MISS,
        // absent from the result map, yields ALLOWED.
        LogRecord record = parser.readAndParseSingle();
        assertEquals(Map.of("id", "1", "date", "2026-12-15", "time", "10:00:00", "datetime", "2026-12-15 10:00:00",
                "user", "alice", "url", "http://a.example/", "resultcode", "TCP_MISS"), record.getTokens());
        assertEquals(LogRecord.Result.ALLOWED, record.getResult());

        // Record 2 ends with DROPPED, which the map turns into a skip reported by exception
        // instead of a record.
        SkippedResultException skipped = assertThrows(SkippedResultException.class, parser::readAndParseSingle);
        assertEquals("Skipped result code DROPPED", skipped.getMessage());
        // Id 3 ends without a URL line, and the exception is expected to carry that END line as
        // its source.
        LogParseException incomplete = assertThrows(LogParseException.class, parser::readAndParseSingle);
        assertEquals("3 END TCP_MISS", incomplete.getSource());
        // With every line consumed, the next read fails with ReadLineException.
        assertThrows(ReadLineException.class, parser::readAndParseSingle);
        // A missing file is expected to fail on the first read, not in the constructor.
        assertThrows(LogParseException.class, () -> new MultilineTextParser(config,
                new ParserContext(new File(dir.toFile(), "missing.log"), StandardCharsets.UTF_8)).readAndParseSingle());
    }

    @Test
    void slicesTheTextOfATokenGroup() {
        String line = "12:00 [alice] GET";
        // "12:00 " takes indices 0 to 5, so 6 to 13 covers "[alice]"; with the '[' group and true
        // the opening bracket is dropped, giving "alice]", while the plain slice keeps it.
        assertEquals("alice]", new RegexSlice(new GroupedTokens('['), true, 6, 13).extractText(line).getText());
        assertEquals("[alice]", new RegexSlice(6, 13).extractText(line).getText());
    }
}
