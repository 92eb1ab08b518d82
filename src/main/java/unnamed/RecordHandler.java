package unnamed;

import java.io.IOException;

/**
 * Provides a single method to handle a record.
 */
public interface RecordHandler {
   /**
    * Called once per record with its topic, payload and consumer tag; may throw IOException.
    */
   void handleRecord(WriterOutput sink, String topic, String payload, final String consumerTag) throws IOException;
}
