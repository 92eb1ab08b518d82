/*
 * Collects the messages pushed to receive, ignoring the sender, and getMessages returns a snapshot
 * copy. Both methods lock the instance, so threads that receive and threads that read never
 * interleave.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the first messages that a syslog port receives, up to a number.
 */
public class SampleCollector implements SyslogParser {

    private final int max;
    private final List<String> messages = new ArrayList<>();

    public SampleCollector(int max) {
        this.max = max;
    }

    @Override
    public synchronized void receive(String sender, String message) {
        if (messages.size() < max) messages.add(message);
    }

    public synchronized Collection<String> getMessages() {
        return List.copyOf(messages);
    }
}
