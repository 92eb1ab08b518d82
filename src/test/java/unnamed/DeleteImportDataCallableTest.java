/*
 * Checks that the callable that deletes import data removes only the listed domain's documents
 * from before the cutoff, with its subdomains included. It also checks that a failed connection
 * comes back in the result text rather than as an exception.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeleteImportDataCallableTest {

    @Test
    void deletesTheDomainsDataBeforeTheCutoffAndReportsErrorsAsText() throws Exception {
        ZonedDateTime cutoff = ZonedDateTime.of(2024, 5, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        // Of the four documents, the first is the domain a day before the cutoff, the second a
        // subdomain an hour before, the third the domain at the cutoff itself, and the fourth
        // another domain.
        try (MetricTestIndex index = new MetricTestIndex("b2",
                doc("domain", "example.test", "datetime", cutoff.minusDays(1).toString()),
                doc("domain", "www.example.test", "datetime", cutoff.minusHours(1).toString()),
                doc("domain", "example.test", "datetime", cutoff.toString()),
                doc("domain", "other.test", "datetime", cutoff.minusDays(1).toString()))) {

            String result = new DeleteImportDataCallable(index.config(index.name + "/"), "wc-test-b2", cutoff, List.of("example.test")).call();

            assertTrue(result.contains("deleted=2"), result);
            // Only the first two are deleted. The document at the cutoff survives, so the test is
            // strictly "before", and the keys left are "2" and "3".
            assertEquals(List.of("2", "3"), index.documents().keySet().stream().sorted().toList());

            MetricServerConfiguration down = index.config(index.name);
            // Port 1 refuses the connection. The error is expected inside the returned string, not
            // thrown.
            down.setPort(1);
            assertTrue(new DeleteImportDataCallable(down, "wc-test-b2", cutoff, List.of("example.test")).call().contains("Connection refused"));
        }
    }
}
