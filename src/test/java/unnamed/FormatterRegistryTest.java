/*
 * Checks that a configured FormatterRegistry hands back, for each formatter name, a function from
 * stored text to display text. The registry helper configures it with report options, the
 * session's constants and config, a locale, an application-name lookup and a category-name lookup.
 * The first test walks a table of inputs and expected outputs for every named formatter, including
 * an unknown name, and then counts the notice that takes the place of every tenth output of the
 * generic URL formatter. The second test calls the wrap, single and text URL formatters directly
 * with fixed URL options.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class FormatterRegistryTest {

    /**
     * Builds one registry for a locale. The application lookup knows only app1, and the category
     * lookup maps only "my category", returning any other name unchanged; that is why app2 and
     * Shopping come back as given.
     */
    private static FormatterRegistry registry(ReportQueryOptions options, Locale locale) {
        ReportSession session = new ReportSession(ProductType.fromSerialNumber("test-i11groups"), locale);
        FormatterRegistry registry = new FormatterRegistry();
        registry.configure(options, session.getConstants(), locale, session.getConfig(), Map.of("app1", "Webmail")::get,
                name -> name.equals("my category") ? "My Category" : name);
        return registry;
    }

    @Test
    void formattersGiveTheDisplayTextAndEveryTenthUrlIsTheEvaluationNotice() {
        ProductType product = ProductType.fromSerialNumber("test-i11groups");
        // Group 8 names group 7 as its parent, so the group path formatter is expected to join
        // their names into Sales/East. Group 99 has no entry and is expected to come back as its
        // number.
        MetricServerConfig.setString(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "group.7", "Sales");
        MetricServerConfig.setString(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "group.8", "East");
        MetricServerConfig.setString(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "group.8.parent", "7");
        ReportQueryOptions options = new ReportQueryOptions("any");
        // With anonymous user names on, users are numbered in order of first appearance. Applied
        // in the order of their array, alice becomes User 1, bob User 2, and alice again User 1,
        // so all three must go through the same registry.
        options.setAnonymousUsernames(true);
        FormatterRegistry en = registry(options, Locale.ENGLISH);

        // Each array holds input and expected output in turns. The map's iteration order is
        // unspecified, which is harmless because the only order-dependent pairs sit inside one
        // array. Worked values: 1572864 bytes is 1.5 times 1048576 and shows as 1.5 MB; 3725
        // seconds is 1 hour, 2 minutes, 5 seconds and shows as 1:02:05; an elapsed time of 0 is
        // blank for the non-zero formatter; 12.345 keeps one decimal place; "+" and %21 in search
        // terms decode to a space and "!".
        Map<String, String[]> cases = Map.ofEntries(
                Map.entry("ReportByteFormatter", new String[] {"1572864", "1.5 MB", "2048", "2 KB"}),
                Map.entry("ReportKiloByteFormatter", new String[] {"1024", "1024 KB"}),
                Map.entry("ReportHourFormatter", new String[] {"13", "1 PM", "12:30", "12:30"}),
                Map.entry("ReportCountFormatter", new String[] {"1234567", "1,234,567"}),
                Map.entry("ReportElapsedTimeFormatter", new String[] {"3725", "1:02:05"}),
                Map.entry("ReportNonZeroElapsedTimeFormatter", new String[] {"0", ""}),
                Map.entry("ReportPercentageFormatter", new String[] {"12.345", "12.3%"}),
                Map.entry("ReportGroupFormatter", new String[] {"7", "Sales", "99", "99"}),
                Map.entry("ReportGroupPathFormatter", new String[] {"8", "Sales/East"}),
                Map.entry("ReportUsernameFormatter", new String[] {"alice", "User 1", "bob", "User 2", "alice", "User 1"}),
                Map.entry("ReportLocalizedClassificationFormatter", new String[] {"2", "Unacceptable"}),
                Map.entry("ReportAppsiteFormatter", new String[] {"app1", "Webmail", "app2", "app2"}),
                Map.entry("ReportSearchTermsFormatter", new String[] {"cheap+flights%21", "cheap flights!"}),
                Map.entry("ReportLocalizedCategoryFormatter", new String[] {"Shopping", "Shopping", "my category", "My Category"}),
                Map.entry("ReportLocalizedCategoryWithDescriptionHoverFormatter",
                        new String[] {"Shopping", "<span style=\"cursor:help;\" title=\"Online shops and auctions\">Shopping</span>"}),
                Map.entry("NoSuchFormatter", new String[] {"<i>as is</i>", "<i>as is</i>"}));
        cases.forEach((name, pairs) -> {
            for (int i = 0; i < pairs.length; i += 2) {
                // The assertion message joins the formatter name and its input, so a failure
                // points to the exact pair.
                assertEquals(pairs[i + 1], en.apply(name).apply(pairs[i]), name + " " + pairs[i]);
            }
        });
        // A registry built for German is expected to localize the same category name.
        assertEquals("Einkaufen", registry(options, Locale.GERMAN).apply("ReportLocalizedCategoryFormatter").apply("Shopping"));

        List<String> urls = new ArrayList<>();
        Function<String, String> url = en.apply("ReportURLFormatter");
        // All twenty URLs go through one function instance, because the notice depends on how many
        // calls that instance has seen. The first output shows the http scheme added to a host
        // without one and the ampersand escaped in both href and text. The tenth and twentieth
        // outputs are the notice, which leaves eighteen links.
        for (int i = 1; i <= 20; i++) {
            urls.add(url.apply("site" + i + ".test/a?b=1&c=2"));
        }
        assertEquals("<a href=\"http://site1.test/a?b=1&amp;c=2\">site1.test/a?b=1&amp;c=2</a>", urls.get(0));
        assertEquals("<b>Sample Report - For Evaluation Purposes Only - Non-Licensed Version</b>", urls.get(9));
        assertEquals("<b>Sample Report - For Evaluation Purposes Only - Non-Licensed Version</b>", urls.get(19));
        assertEquals(18, urls.stream().filter(u -> u.startsWith("<a href")).count());
        assertEquals("site10.test", en.apply("ReportTextURLFormatter").apply("site10.test"), "named URL formatters carry no notice");
    }

    @Test
    void urlFormattersWrapCutAndLink() {
        ReportConfig.UrlOptions options = new ReportConfig.UrlOptions(12, 5);
        assertEquals("<a href=\"https://a.test/xyz\">https<br/>://a.<br/>test/<br/>xyz</a>",
                new WrapURLFormatter(true, options).apply("https://a.test/xyz"));
        assertEquals("<a href=\"http://www.example.test/x\">www.examp...</a>",
                new SingleURLFormatter(true, options).apply("www.example.test/x"));
        // With false, the cut text is returned without a link around it.
        assertEquals("www.examp...", new SingleURLFormatter(false, options).apply("www.example.test/x"));
        // The text formatter is expected only to escape markup characters.
        assertEquals("a&lt;b", new TextURLFormatter().apply("a<b"));
    }
}
