package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Appends each record's payload, as a line, to the file of the sink.
 */
public class DefaultRecordHandler implements RecordHandler {

    private final ImportContext importContext;

    public DefaultRecordHandler(ImportContext importContext) {
        this.importContext = importContext;
    }

    @Override
    public void handleRecord(WriterOutput sink, String topic, String payload, String consumerTag) throws IOException {
        Files.writeString(Paths.get(sink.getPath()), payload + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
