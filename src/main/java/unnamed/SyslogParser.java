/*
 * Defines the callback that a syslog port hands each received message to, along with the sender's
 * address. It also has a helper that strips a syslog header so a parser can work on the text
 * alone.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the messages that a syslog port receives, each with its sender's address.
 */
public interface SyslogParser {

    /**
     * A syslog header: the priority, then an RFC 5424 header (version, time, host, application,
     * process, message id, structured data) or an RFC 3164 one (time, host, tag), if any.
     */
    Pattern HEADER = Pattern.compile("<\\d{1,3}>(?:1 \\S+ \\S+ \\S+ \\S+ \\S+ (?:-|(?:\\[(?:[^\\]\\\\]|\\\\.)*\\])+) ?"
            + "|[A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\S+ [^\\s:]+: ?)?");

    void receive(String sender, String message);

    /**
     * @return the message's text after its syslog header, or null when it has no header
     */
    static String content(String message) {
        Matcher header = HEADER.matcher(message);
        // lookingAt anchors the header at the start but not at the end. Everything after the
        // priority is optional, so "<13>hello" yields "hello". A message that does not begin with
        // < and one to three digits and > yields null.
        return header.lookingAt() ? message.substring(header.end()) : null;
    }
}
