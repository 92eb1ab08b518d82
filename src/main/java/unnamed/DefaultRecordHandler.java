/*
 * Writes records out as text lines: handleRecord appends a record's payload to the file at the
 * sink's path, and handle appends text to a named file; each call opens, appends to and closes the
 * file itself.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Appends each record's payload, as a line, to the file of the sink; a text to the file at its path.
 */
public class DefaultRecordHandler implements RecordHandler {

    private final ImportContext importContext;

    public DefaultRecordHandler(ImportContext importContext) {
        this.importContext = importContext;
    }

    @Override
    public void handleRecord(WriterOutput sink, String topic, String payload, String consumerTag) throws IOException {
        // CREATE with APPEND makes a missing file and otherwise adds at its end; the line ends
        // with the platform separator and is encoded as UTF-8.
        Files.writeString(Paths.get(sink.getPath()), payload + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    public void handle(String path, String text) {
        try {
            Files.writeString(Paths.get(path), text + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // handle declares no checked exception, so a write failure leaves as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
