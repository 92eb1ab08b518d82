/*
 * performJob builds a new LogfileImporter with the shared cfsCfgMaster configuration, an
 * ImportContext holding this job and its settings, and an ImportProgressMonitor that reports into
 * this job, then returns the importer's result. While it runs, the import can record facts with
 * setProperty and register a SourceControl whose stop becomes the cancellation handler. The
 * description names the file, so queue searches such as JobPredicates.descriptionEquals can find
 * the job.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wc.cf.server.cfsCfgMaster;

/**
 * The queue job that imports one log file or database log source with a LogfileImporter. Its
 * properties tell what was imported; cancelling it stops the record source.
 */
public class ImportJob extends CancellationToken {

    private final LogfileData logfileData;
    private final ImportSettings settings;
    /**
     * A ConcurrentHashMap, so writers and readers on different threads need no locking; it rejects
     * null names and values.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public ImportJob(LogfileData logfileData, ImportSettings settings) {
        super("Import Data", 0);
        this.logfileData = logfileData;
        this.settings = settings;
        setDescription("Importing logfile " + logfileData.getFileName());
    }

    @Override
    public boolean performJob() {
        LogfileImporter importer = new LogfileImporter();
        importer.setCfsConfig(cfsCfgMaster.instance);
        importer.setImportContext(new ImportContext(this, settings));
        importer.setProgressMonitor(new ImportProgressMonitor(this));
        return importer.importLogfile();
    }

    public LogfileData getLogfileData() {
        return logfileData;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void controlSet(SourceControl control) {
        // Cancelling the job then calls stop on this control.
        setCancellationHandler(control::stop);
    }

    public void sourceControlSet(SourceControl control) {
        // Does the same as controlSet.
        controlSet(control);
    }
}
