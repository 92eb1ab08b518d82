/*
 * Defines the contract for parsers that take lines one at a time, and a builder that makes a
 * SyslogParser for messages that are pushed to it instead. parse is called once for each line,
 * together with that line's capture. finish does nothing by default and is meant for handing on
 * whatever a parser still holds at the end. The builder copies its settings into locals when build
 * runs, so changing the builder afterwards does not affect a parser that is already built.
 */
package unnamed;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Parses the records of a captured log, one line at a time; finish hands on what it still holds.
 */
public interface RecordParser {

    void parse(String line, FileRecordCapture capture);

    default void finish() {
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a syslog parser that hands each message holding a key of the field mapping, without its
     * syslog header, with its sender to the handler. A strict one drops the messages without a
     * syslog header; the others take them whole.
     */
    final class Builder {

        private Supplier<String> name = () -> "";
        private boolean strict;
        private RecordHandler handler;
        private Map<String, String> fieldMapping = Map.of();

        public Builder name(Supplier<String> name) {
            this.name = name;
            return this;
        }

        public Builder strict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder handler(RecordHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder fieldMapping(Map<String, String> fieldMapping) {
            this.fieldMapping = fieldMapping;
            return this;
        }

        public SyslogParser build() {
            Supplier<String> name = this.name;
            boolean strict = this.strict;
            RecordHandler handler = this.handler;
            Map<String, String> fieldMapping = this.fieldMapping;
            return new SyslogParser() {
                @Override
                public void receive(String sender, String message) {
                    // content is null when the message has no syslog header; a strict parser then
                    // returns early, and any other parser checks the whole message.
                    String content = SyslogParser.content(message);
                    if (null == content && strict) return;
                    String text = null == content ? message : content;
                    if (fieldMapping.keySet().stream().anyMatch(key -> text.contains(key + "=")))
                        handler.handle(sender, text);
                }

                @Override
                public String toString() {
                    // The supplier is read on every call, so the name shown always reflects its
                    // current value.
                    return name.get();
                }
            };
        }
    }
}
