/*
 * Feeds a capture file to the parser one line at a time; the parser and the observer must be set
 * before read(), since read() calls both without null checks. Stopping through the SourceControl
 * ends the loop before the next line is read and reports a cancelled outcome.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a captured log file line by line into its parser, telling the observer the progress (by
 * bytes, each 1000 lines) and whether the file was read through (not when stopped).
 */
public class CaptureRecordSource {

    private final FileRecordCapture capture;
    private final SourceControl sourceControl = new SourceControl();
    private RecordParser parser;
    private ParserObserver observer;

    public CaptureRecordSource(FileRecordCapture capture) {
        this.capture = capture;
    }

    public SourceControl getSourceControl() {
        return sourceControl;
    }

    public void setParser(RecordParser parser) {
        this.parser = parser;
    }

    public void setProgressObserver(ParserObserver observer) {
        this.observer = observer;
    }

    public void read() throws IOException, RecordParseException {
        // At least 1, so an empty file does not divide by zero.
        double total = Math.max(1, Files.size(capture.getPath()));
        long bytes = 0;
        long lines = 0;
        try (BufferedReader reader = Files.newBufferedReader(capture.getPath(), FileUtils.detectCharset(capture.getPath().toString()))) {
            String line;
            while (!sourceControl.isStopped() && null != (line = reader.readLine())) {
                // Counts characters plus one for the line break, so the fraction is an estimate
                // for multibyte text or two-character line endings.
                bytes += line.length() + 1;
                parser.parse(line, capture);
                if (++lines % 1000 == 0) observer.parseProgress(new ParserObservation(bytes / total, lines));
            }
        }
        boolean parsed = !sourceControl.isStopped();
        observer.parseComplete(parsed, parsed ? ParserObserver.Outcome.COMPLETE : ParserObserver.Outcome.CANCELLED,
                new ParserObservation(bytes / total, lines));
    }
}
