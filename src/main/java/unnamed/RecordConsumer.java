/*
 * Receives a parser's output for each syslog message, either a record with its sender or the
 * message that produced none.
 */
package unnamed;

import wc.reporter.parser.LogRecord;

/**
 * Takes what a syslog parser makes of each message: a record, with the message's sender, or the
 * message that gave none.
 */
public interface RecordConsumer {

    void accept(LogRecord record, String source);

    void reject(String message);
}
