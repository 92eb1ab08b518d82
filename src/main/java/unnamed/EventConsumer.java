/*
 * The receiving side of a broker: consume is called for each event, then complete once at the end.
 */
package unnamed;

/**
 * Takes the events of a broker; complete is called when no more come.
 */
public interface EventConsumer<T> {
    void consume(T event);

    void complete();
}
