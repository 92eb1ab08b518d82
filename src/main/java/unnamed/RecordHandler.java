package unnamed;

import java.io.IOException;

/**
 * Provides a single method to handle a record.
 */
public interface RecordHandler {
   /**
    * Called once per record with its topic, payload and consumer tag; may throw IOException. Unless
    * overridden, it handles the payload as the topic's text.
    */
   default void handleRecord(WriterOutput sink, String topic, String payload, final String consumerTag) throws IOException {
      handle(topic, payload);
   }

   /**
    * Handles one text (a line or message) from its source (a file's path, a sender).
    */
   void handle(String source, String text);
}
