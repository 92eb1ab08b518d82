/*
 * Turns text log lines into LogRecords using a LogfileConfiguration's regex tokens and composite
 * tokens. Lines come either from a file or as pushed syslog messages. For files,
 * readAndParseSingle checks that there is a context and a readable file, opens a reader on the
 * first call and reads one line. It then extracts tokens, joins composites, and refuses the line
 * unless every non-keyword token was found. For syslog, receive does the same on each message's
 * content and hands the record, or the raw message, to the consumer from setConsumer, which must
 * be set before the first message.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Collection;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Parses a text log with a LogfileConfiguration, one record a line; readLine throws
 * ReadLineException at the end of the file, and a LogParseException without a line when the file
 * cannot be read. As a syslog parser it parses each message's text
 * (after its syslog header) as a line, and hands the record, or the message that gives none, to
 * its consumer.
 */
public class LogfileParser implements SyslogParser {

    protected final LogfileConfiguration configuration;
    protected final ParserContext context;
    /**
     * Set once the reader is open; the fields are protected so subclasses can replace prepare and
     * readLine.
     */
    protected boolean prepared = false;
    private BufferedReader reader;
    private RecordConsumer consumer;

    public LogfileParser(LogfileConfiguration configuration) {
        // Without a context, readAndParseSingle fails in verifyReader; receive still works and
        // passes a null context to RecordFactory.
        this(configuration, null);
    }

    public LogfileParser(LogfileConfiguration configuration, ParserContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * Must run before verifyFile, which dereferences context.
     */
    protected void verifyReader() throws LogParseException {
        if (null == context)
            throw new LogParseException("No log file to read", null);
    }

    protected void verifyFile() throws LogParseException {
        if (!context.getFile().canRead())
            throw new LogParseException("Cannot read log file " + context.getFile(), null);
    }

    protected void prepare() throws LogParseException {
        try {
            // If opening fails, prepared stays false, so the next call tries to open the file
            // again.
            reader = Files.newBufferedReader(context.getFile().toPath(), context.getCharset());
        } catch (IOException e) {
            throw new LogParseException(e);
        }
        prepared = true;
    }

    /**
     * @throws ReadLineException at the end of the file; a read error is a LogParseException with
     *         no line, which fails the import
     */
    protected String readLine() throws LogParseException {
        try {
            String line = reader.readLine();
            if (null == line) {
                // This is the only place the reader is closed. prepared stays true, so a later
                // call reads from the closed reader.
                reader.close();
                throw new ReadLineException("End of log file " + context.getFile());
            }
            return line;
        } catch (IOException e) {
            throw new LogParseException(e);
        }
    }

    /**
     * The values of the tokens found in the line; with oneTokenPerLine only the first found.
     */
    protected Map<String, String> parseTokens(String source, Collection<LogfileConfiguration.Token> tokens,
                                              Collection<LogfileConfiguration.CompositeToken> compositeTokens,
                                              boolean oneTokenPerLine, boolean applyComposites) {
        Map<String, String> row = new HashMap<>();
        for (LogfileConfiguration.Token t : tokens) {
            Matcher m = t.patternGet().matcher(source);
            if (m.find() && null != m.group(m.groupCount() > 0 ? 1 : 0)) {
                row.put(t.nameGet(), m.group(m.groupCount() > 0 ? 1 : 0));
                // Stops at the first token found, in the collection's order; both callers here
                // pass false.
                if (oneTokenPerLine) break;
            }
        }
        if (applyComposites) applyCompositeTokens(row, compositeTokens);
        return row;
    }

    /**
     * Sets each composite token whose parts are all in the row.
     */
    protected void applyCompositeTokens(Map<String, String> row, Collection<LogfileConfiguration.CompositeToken> compositeTokens) {
        for (LogfileConfiguration.CompositeToken ct : compositeTokens) {
            StringJoiner value = new StringJoiner(" ");
            for (String part : ct.tokenNamesGet()) {
                String found = null;
                // A part such as "user|ip" lists alternatives, split on the literal bar, and the
                // first one present in the row is used.
                for (String option : part.split("\\|"))
                    if (null == found) found = row.get(option);
                // One missing part drops the whole composite. For example, parts date and time
                // with only date=d1 found set nothing, while date=d1 and time=t1 give "d1 t1".
                if (null == found) { value = null; break; }
                value.add(found);
            }
            // A composite overwrites a line token of the same name.
            if (null != value) row.put(ct.nameGet(), value.toString());
        }
    }

    /**
     * A row is complete when it holds every token of the configuration but the keyword tokens.
     */
    protected boolean isComplete(Map<String, String> row) {
        // Tokens with a keyword expression are optional, and composite tokens are not checked at
        // all.
        for (LogfileConfiguration.Token t : configuration.tokensGet())
            if (null == t.keywordExpressionGet() && !row.containsKey(t.nameGet())) return false;
        return true;
    }

    public LogRecord readAndParseSingle() throws LogParseException {
        verifyReader();
        verifyFile();
        if (!prepared) prepare();

        String source = readLine();
        Map<String, String> row = parseTokens(source, configuration.tokensGet(), configuration.compositeTokensGet(), false, true);
        if (!isComplete(row))
            throw new LogParseException("Line does not hold all tokens", source);
        return RecordFactory.createRecord(configuration, row, context);
    }

    public void setConsumer(RecordConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void receive(String sender, String message) {
        // When content gives null, meaning no syslog header was recognized, the whole message is
        // parsed.
        String content = SyslogParser.content(message);
        Map<String, String> row = parseTokens(null == content ? message : content, configuration.tokensGet(),
                configuration.compositeTokensGet(), false, true);
        // Throws NullPointerException if no consumer was set; a rejected message goes back whole,
        // header included.
        if (isComplete(row)) consumer.accept(RecordFactory.createRecord(configuration, row, context), sender);
        else consumer.reject(message);
    }
}
