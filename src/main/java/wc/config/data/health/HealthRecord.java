/*
 * Health log entry built through its Builder: each setter writes straight into the one
 * HealthRecord the builder holds, and build hands out that same object. Fields that are not set
 * stay null and print as "null" in toString, the only way shown to read them.
 */
package wc.config.data.health;

import java.time.Instant;

/**
 * One entry of the server's health log: what ran, how it ended, and its details.
 */
public final class HealthRecord {

    public enum Status { OK, WARNING, ERROR }

    /**
     * Taken when the builder is created, because the record is made in the builder's field
     * initializer and not at build.
     */
    private final Instant time = Instant.now();
    private String name;
    private String type;
    private Status status;
    private String message;
    private Object details;

    private HealthRecord() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "HealthRecord{time=" + time + ", name=" + name + ", type=" + type + ", status=" + status
                + ", message=" + message + ", details=" + details + '}';
    }

    public static final class Builder {

        private final HealthRecord record = new HealthRecord();

        public Builder setName(String name) {
            record.name = name;
            return this;
        }

        public Builder setType(String type) {
            record.type = type;
            return this;
        }

        public Builder setStatus(Status status) {
            record.status = status;
            return this;
        }

        public Builder setMessage(String message) {
            record.message = message;
            return this;
        }

        public Builder setDetails(Object details) {
            record.details = details;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called after build change the record
         * already handed out.
         */
        public HealthRecord build() {
            return record;
        }
    }
}
