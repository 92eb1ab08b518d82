/*
 * Base for subclasses that build search queries from JSON templates. The constructor sets the
 * time-range parameters, subclasses add their own, and buildQuery calls loadTemplate, which fills
 * each placeholder. Every parameter must be set before loadTemplate runs.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search query built from a template: the class path resource "/templates/&lt;name&gt;.json",
 * in which each "{{parameter}}" is replaced by that parameter's value. The parameters "start" and
 * "end" hold the time range.
 */
public abstract class QueryTemplate {

    /**
     * \w+ allows only letters, digits and underscores, so "{{ start }}" with spaces does not match
     * and stays in the output unchanged.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{\\{(\\w+)}}");

    protected final Map<String, String> parameters = new HashMap<>();
    protected int defaultSize = 10;

    protected QueryTemplate(ZonedDateTime start, ZonedDateTime end) {
        // ISO_OFFSET_DATE_TIME writes the offset but no zone id, so zones with the same offset
        // give the same text.
        parameters.put("start", start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        parameters.put("end", end.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    public abstract String buildQuery() throws QueryException;

    /**
     * @throws IOException              when the template cannot be read
     * @throws IllegalArgumentException when a parameter of the template has no value
     */
    protected String loadTemplate(String name) throws IOException {
        String text;
        // The leading slash makes the path absolute from the class path root; try-with-resources
        // closes the stream after reading.
        try (InputStream in = QueryTemplate.class.getResourceAsStream("/templates/" + name + ".json")) {
            // getResourceAsStream returns null for a missing resource, which becomes a
            // FileNotFoundException naming the template.
            if (in == null) {
                throw new FileNotFoundException("No query template " + name);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher matcher = PARAMETER.matcher(text);
        StringBuilder query = new StringBuilder();
        while (matcher.find()) {
            String value = parameters.get(matcher.group(1));
            // A placeholder without a value fails the whole build; nothing partly substituted is
            // returned.
            if (value == null) {
                throw new IllegalArgumentException("No value for template parameter " + matcher.group(1));
            }
            // quoteReplacement makes '$' and '\' in a value literal, where appendReplacement would
            // otherwise read them as group references.
            matcher.appendReplacement(query, Matcher.quoteReplacement(value));
        }
        // appendTail copies the text after the last placeholder; a template with no placeholders
        // comes back unchanged.
        return matcher.appendTail(query).toString();
    }
}
