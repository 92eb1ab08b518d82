package wc.utils.xml;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import unnamed.ErrorReporter;
import wc.utils.utilProductPaths;

/**
 * The configured log sources, kept as a JSON array in &lt;myfiles&gt;/db/logfiles.json.
 */
public class xmlLogfilesManager {

    private static final String CLASS_NAME = "xmlLogfilesManager";

    public List<xmlLogfiles> getXmlLogfiles() {
        Path file = Paths.get(utilProductPaths.createDbPath("logfiles.json"));
        try {
            return Files.exists(file) ? new ObjectMapper().readValue(file.toFile(), new TypeReference<List<xmlLogfiles>>() { })
                    : List.of();
        } catch (IOException e) {
            ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                    String.format("ERROR: Unable to read log sources from %s. %s", file, e));
            return List.of();
        }
    }
}
