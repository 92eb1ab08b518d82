/*
 * Adapts a Consumer to RecordProcessor by passing each record straight to it. The options map
 * given to the constructor is not stored.
 */
package unnamed;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The last record processor: hands each record to its consumer.
 */
public class SinkAdapter implements RecordProcessor {

    private final Consumer<HttpRequest2> sink;

    public SinkAdapter(Consumer<HttpRequest2> sink, Map<String, String> sinkOptions) {
        this.sink = sink;
    }

    @Override
    public void process(HttpRequest2 record) {
        sink.accept(record);
    }
}
