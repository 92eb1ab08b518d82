/*
 * Bundles the running ImportJob with its ImportSettings, so the LogfileImporter gets both through
 * one setter; both references are fixed at construction.
 */
package unnamed;

/**
 * The import job being run and the settings it is run with.
 */
public class ImportContext {

    private final ImportJob job;
    private final ImportSettings settings;

    public ImportContext(ImportJob job, ImportSettings settings) {
        this.job = job;
        this.settings = settings;
    }

    public ImportJob getJob() {
        return job;
    }

    public ImportSettings getSettings() {
        return settings;
    }
}
