/*
 * Reads the configured log sources from logfiles.json in the db folder. Every lookup reparses the
 * whole file, because nothing is cached, so a change to the file shows on the next call. Lookups
 * scan linearly, and the first source that matches wins. setImportedTimes reads the list, changes
 * one source and rewrites the whole array.
 */
package wc.utils.xml;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.LogfileData;
import wc.utils.utilProductPaths;

/**
 * The configured log sources, kept as a JSON array in &lt;myfiles&gt;/db/logfiles.json.
 */
public class xmlLogfilesManager {

    private static final String CLASS_NAME = "xmlLogfilesManager";

    /**
     * A missing file gives an empty list, and so does an unreadable or malformed one, after it is
     * reported. Either way, callers get an immutable list.
     */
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

    /**
     * @return the log source of that id, or null
     */
    public xmlLogfiles getXmlLogfiles(String uid) {
        // A null uid throws NullPointerException. When sources share a uid, the first one is
        // returned.
        return getXmlLogfiles().stream().filter(l -> uid.equals(l.uidGet())).findFirst().orElse(null);
    }

    /**
     * @return the log source of that alias, or null
     */
    public xmlLogfiles getLogfile(String alias) {
        return getXmlLogfiles().stream().filter(l -> alias.equals(l.aliasGet())).findFirst().orElse(null);
    }

    /**
     * @return the proxy type of the file's log source, or null
     */
    public String getTypeOfProxyByUid(LogfileData data) {
        xmlLogfiles source = getXmlLogfiles(data.getUid());
        return null == source ? null : source.typeOfProxyGet();
    }

    public boolean getSynchronousFlag(LogfileData data) {
        xmlLogfiles source = getXmlLogfiles(data.getUid());
        // A file whose source is not configured is treated as synchronous, the same as the field
        // default.
        return null == source || source.isSynchronous();
    }

    /**
     * Stores the range imported from the file, by whom and when, with its log source.
     *
     * @return false when the log source is not configured or cannot be saved
     */
    public synchronized boolean setImportedTimes(LogfileData data, String user, long start, long stop, long now) {
        List<xmlLogfiles> sources = getXmlLogfiles();
        Path file = Paths.get(utilProductPaths.createDbPath("logfiles.json"));
        // The date is set on the file data before the search, so it changes even when false is
        // returned.
        data.setDateImported(now);
        for (xmlLogfiles source : sources) {
            if (data.getUid().equals(source.uidGet())) {
                source.setImportedTimes(user, start, stop, now);
                try {
                    // The whole list is written back, so every source keeps its values, including
                    // their other imported times. A write failure is reported, and the loop goes
                    // on to any later source with the same uid.
                    new ObjectMapper().writeValue(file.toFile(), sources);
                    return true;
                } catch (IOException e) {
                    ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                            String.format("ERROR: Unable to save log sources to %s. %s", file, e));
                }
            }
        }
        return false;
    }

    /**
     * Each change is saved when it is made; nothing is left to save.
     */
    public void putConfiguredData() {
    }
}
