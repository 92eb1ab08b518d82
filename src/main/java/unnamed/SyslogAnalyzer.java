/*
 * An implementation tries logfile configurations against live syslog. It reports the configuration
 * it is trying, how many it has tried out of how many, and the collectors of the configurations
 * that produced records.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;

import wc.reporter.parser.LogfileConfiguration;

/**
 * Finds the logfile configurations that make records of live syslog traffic.
 */
public interface SyslogAnalyzer {

    /**
     * @return the collectors of the configurations that gave records
     */
    Collection<RecordCollector> getMatches();

    Optional<LogfileConfiguration> getCurrentConfiguration();

    int getAnalyzedCount();

    int getConfigCount();

    void cancelJob();
}
