/*
 * A name for a kind of event, which EventBroker puts into its thread name.
 */
package unnamed;

/**
 * The kind of event a broker carries, by name.
 */
@FunctionalInterface
public interface EventType {
    String name();
}
