/*
 * Runs one logfile import job: it checks the job's logfile data, picks a parsing configuration by
 * the logfile's proxy type, and streams records through a per-import filter chain toward the
 * metric server. importLogfile is the entry point and needs setCfsConfig, setImportContext and
 * setProgressMonitor called first. It stores the logfile data and configuration in fields that the
 * two parse methods then read. Each parse path brackets its work with beginImport and endImport on
 * the logfile data. On success it asks the metric server to acknowledge the record count and
 * queues session analysis; on an unsuccessful run it queues delete jobs for the partial data.
 * Thrown failures go to handleImportFailure, which reports them and can email the administrator.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

/**
 * Imports a single logfile into the metric server and queues the follow-up jobs.
 */

public class LogfileImporter {
   /**
    * Logger name passed with every AppLogger and logging call in this class, so all of its
    * messages group under one name whichever method writes them.
    */
   private static final String LOGGER_NAME = "queryLogsMetricImportLogfileConfiguration";

   /**
    * Server configuration supplied by setCfsConfig. createFilter reads import limits and the
    * include and exclude connect filters from it, and handleImportFailure reads the server name
    * and email switches, so it must be set before importLogfile runs.
    */
   private cfsCfgMaster cfsConfig;
   /**
    * Set by importLogfile from the import job and read by both parse methods, deletePartialImport
    * and handleImportFailure, so those methods depend on importLogfile having run first.
    */
   private LogfileData  logfileData;

   /**
    * Chosen by importLogfile from the registry by the logfile's proxy type; its runtime class
    * decides the parse path: record configurations, database source or plain file.
    */
   private LogfileConfiguration logfileConfiguration;

   /**
    * Supplies the job (logfile data, owner) and the user settings used throughout: customer key,
    * user, zones, date format, locale, charset and record options.
    */
   private ImportContext importContext;

   /**
    * Receives status and progress codes, answers whether the job was cancelled or succeeded, and
    * exposes the job status that collects result properties and the source's control object.
    */
   private ImportProgressMonitor progressMonitor;

   /**
    * Creates an empty importer; the three setters below must be called before importLogfile, which
    * dereferences the progress monitor and the import context before anything else.
    */
   public LogfileImporter() {
   }    // End of LogfileImporter() ...

   public void setCfsConfig(cfsCfgMaster cfsCfg) {
      cfsConfig = cfsCfg;
   } // end of setCfsConfig() ...

   public void setImportContext(ImportContext importContext) {
      this.importContext = importContext;
   } // end of setImportContext() ...

   public void setProgressMonitor(ImportProgressMonitor jobProgressMonitor) {
      progressMonitor = jobProgressMonitor;
   } // end of setProgressMonitor() ...

   public boolean importLogfile() {
      String method = "rawLogsToXml";

      // Taken before any validation, so the elapsed time reported on success also covers
      // configuration lookup, parsing and the follow-up steps of the parse method.
      Instant importStart = Instant.now();

      // Status and progress codes are passed through as given; progress is advanced at fixed
      // points (2, 3, 5) while the job is validated, before parsing starts.
      progressMonitor.setStatus(1, new String[0]);
      progressMonitor.setProgress(2);

      logfileData = importContext.getJob().getLogfileData();

      // A job without logfile data fails at once, before any import state is touched; the caller
      // only sees false.
      if (logfileData == null) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(LOGGER_NAME, method, "ERROR:utilLogfileData object is NULL.");
         } // end of if ...

         return false;
      } // end of if ...

      // An empty time range is rejected: with start and stop both 1000 nothing could fall inside
      // the range, so the method returns false before a configuration is even looked up.
      if (logfileData.getImportStart() == logfileData.getImportStop()) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(LOGGER_NAME, method, "ERROR:utilLogfileData object has the import start=stop.");
         } // end of if ...

         return false;
      } // end of if ...

      // The configuration is found by the proxy type that the data manager reports for this
      // logfile; a type with no registered configuration yields null and the import fails below.
      logfileConfiguration = LogfileConfigurationRegistry.getInstance().getConfiguration(cfsCfgMaster.xmgr.getTypeOfProxyByUid(logfileData));

      if (logfileConfiguration == null) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(LOGGER_NAME, method, "ERROR:utilLogfileData object has no LogfileConfiguration object (" +
                                                 cfsCfgMaster.xmgr.getTypeOfProxyByUid(logfileData) + ").");
         } // end of if ...

         return false;
      } // end of if ...

      if (AppLogger.getInstance().isInfoEnabled()) {
         AppLogger.getInstance().info(LOGGER_NAME, method, "LogfileConfiguration: " + logfileConfiguration.configNameGet());
      } // end of if ...

      // This only ever switches synchronous mode off; when the logfile is flagged synchronous the
      // configuration keeps whatever setting it already had.
      if (!cfsCfgMaster.xmgr.getSynchronousFlag(logfileData)) {
         logfileConfiguration.synchronous(false);
      } // end of if ...

      progressMonitor.setProgress(3);

      // ------------------------------------------------------------
      // Get the file size
      // ------------------------------------------------------------
      long totalBytes = logfileData.getTotalBytes();

      progressMonitor.setProgress(5);

      if (AppLogger.getInstance().isInfoEnabled()) {
         AppLogger.getInstance().info(LOGGER_NAME, method, "Total Raw Bytes For Import-> " + totalBytes);
      } // end of if ...

      // A size of zero or less ends the import with false, so for example a 0-byte logfile is
      // never parsed and no delete jobs are queued for it.
      if (totalBytes <= 0) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(LOGGER_NAME, method, "ERROR: No data in file.");
         } // end of if ...

         return false;
      } // end of if ...
      else {
         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOGGER_NAME, method, "Total Bytes(" + totalBytes + ")");
         } // end of if ...
      } // end of else ...

      // Used only for the log line below; the parse methods read the file name from the logfile
      // data again themselves.
      String currentLogFile = logfileData.getFileName();

      if (AppLogger.getInstance().isInfoEnabled()) {
         AppLogger.getInstance().info(LOGGER_NAME, method, "currentLogFile(" + currentLogFile + ")");
      } // end of if ...

      try {
         // Both parse methods catch what is thrown inside their own try blocks and return false,
         // so this catch mainly sees exceptions from the bookkeeping that follows a successful
         // parse.
         boolean success = false;

         // Record-based configurations go to the capture-and-processor path with their record
         // configurations; every other configuration, database ones included, goes to
         // parseSingleLogfileConfiguration.
         if (logfileConfiguration instanceof RecordLogfileConfiguration) {
            success = parseSingleRecordConfiguration(((RecordLogfileConfiguration) logfileConfiguration).getRecordConfigurations());
         } else {
            success = parseSingleLogfileConfiguration();
         }

         // Imported times are recorded only when parsing succeeded and the job was not cancelled
         // meanwhile; a cancel that arrives after a successful parse still takes the else branch
         // and aborts the import.
         if (success && !progressMonitor.isCancelled()) {
            // The user name, the import range and the current time are stored; a false result is
            // only logged, and the import still counts as successful.
            if (!cfsCfgMaster.xmgr.setImportedTimes(logfileData, importContext.getSettings().getUser().getName(), logfileData.getImportStart(), logfileData
                        .getImportStop(), TimeUtils.now())) {
               if (AppLogger.getInstance().isErrorEnabled()) {
                  AppLogger.getInstance().error(LOGGER_NAME, method, "ERROR:the import data manager was unable to set the imported times for(" +
                                  logfileData.getFileName() +
                                  ")");
               }
            } // end of if ...

            // These job status properties carry the file name and the import start, stop and
            // imported date as strings for whoever reads the finished job.
            progressMonitor.getJobStatus().setProperty("logfile", logfileData.getFileName());

            progressMonitor.getJobStatus().setProperty("importStartTime", "" + logfileData.getImportStartTime());
            progressMonitor.getJobStatus().setProperty("importStopTime", "" + logfileData.getImportStopTime());
            progressMonitor.getJobStatus().setProperty("dateImported", "" + logfileData.getDateImported());

            cfsCfgMaster.xmgr.putConfiguredData();

            if (AppLogger.getInstance().isDebugEnabled()) {
               AppLogger.getInstance().debug(LOGGER_NAME, method, "the import data manager set the imported times for(" + logfileData.getFileName() +
                                                    ")");
            }

            // Measured from importStart at the top of the method, so it includes the configuration
            // checks, the parse and the parse method's acknowledgement and session job steps.
            Duration elapsed = Duration.between(importStart, Instant.now());

            if (AppLogger.getInstance().isInfoEnabled()) {
               AppLogger.getInstance().info(LOGGER_NAME, method, "log(" + logfileData.getFileName() + "),imported in " +
                                                    elapsed);
            } // end of if ...

            // The same elapsed time is reported as an import event under the job's owner, in
            // addition to the log lines.
            ErrorReporter.getInstance().info(importContext.getJob().getOwner(),
                                                ErrorReporter.EventSeverity.IMPORT,
                                                "log(" + logfileData.getFileName() + "),imported in " +
                                                elapsed);

            if (AppLogger.getInstance().isInfoEnabled()) {
               AppLogger.getInstance().info(LOGGER_NAME, method, "->Total Time Importing Data:ms(" + elapsed + "),clock(" +
                                                    elapsed + "),bytes(" + totalBytes + ")");
            } // end of if ...
         } else {
            // Reached on an unsuccessful parse or a cancellation; only cancellation is logged and
            // reported as a warning, but both cases abort the import on the logfile data.
            if (progressMonitor.isCancelled()) {
               if (AppLogger.getInstance().isInfoEnabled()) {
                  AppLogger.getInstance().info(LOGGER_NAME, method, "Cancelling:lets exiting gracefully for(" +
                                                       logfileData.getFileName() + ")");
               }

               ErrorReporter.getInstance().warning(importContext.getJob().getOwner(),
                                   ErrorReporter.EventSeverity.IMPORT,
                                   "cancelled import of log(" + logfileData.getFileName() + ")");
            }

            // Runs for failure and cancel alike; after an unsuccessful run that did not throw, the
            // parse method has already queued delete jobs for the partial data before this abort.
            logfileData.abortImport();
         }

         return success;
      } // end of try ...
      catch (Exception e) {
         // Reports and, when configured, emails the failure, then falls through to the final
         // return false.
         handleImportFailure(e);
      }

      return false;
   } // End of importLogfile() ...

   /**
    * Reports the failure to the job owner, logs the exception and builds an administrator message
    * that is always logged and only emailed when import failure email is enabled; each caller
    * returns false after it.
    */
   private void handleImportFailure(Throwable e) {
      final String method = "handleImportFailure";

      ErrorReporter.getInstance().error(importContext.getJob().getOwner(),
                                          ErrorReporter.EventSeverity.IMPORT,
                                          "log(" + logfileData.getFileName() + ") failed to be imported" + e);

      if (AppLogger.getInstance().isErrorEnabled()) {
         AppLogger.getInstance().exception(LOGGER_NAME, method, e);
      } // end of if ...

      StringBuilder message = new StringBuilder();
      StringBuilder subject = new StringBuilder();

      // The server name prefixes the subject only when that option is on and the name differs from
      // the product name plus version; a server named edge-a gives "edge-a: " followed by the
      // display name and " : Import Data Error".
      if (cfsConfig.emailServerNameGet() && !cfsConfig.getServerName().equals(cfsCfgMaster.productInfo.getProductName() + " " + cfsCfgMaster.productInfo.getVersion())) {
         subject.append(cfsConfig.getServerName());
         subject.append(": ");
      }

      subject.append(cfsCfgMaster.productInfo.getDisplayName());
      subject.append(" : Import Data Error");

      // The body names the logfile by its source name rather than its file name and includes the
      // exception's toString text as the reason.
      message.append("\n");
      message.append("The Import Data Process failed for logfile: ");
      message.append(logfileData.getSourceName());
      message.append(".");
      message.append("\n");
      message.append("Reason: ");
      message.append(e.toString());
      message.append(". (Exact reason unknown.)");
      message.append("\n");
      message.append("Solution: ");
      message.append("Verify your Import Data and Logfile Storage devices are running properly.");
      message.append("\n");

      // The full message is logged at info level whether or not email is enabled.
      if (AppLogger.getInstance().isInfoEnabled()) {
         AppLogger.getInstance().info(LOGGER_NAME, method, message.toString());
      }

      // ------------------------------------------------------------
      // Now check the configuration to see if we send email
      // ------------------------------------------------------------
      if (cfsConfig.isImportFailureEmailEnabled()) {
         // Only the mail client's send exception is caught, and it is logged together with the
         // message; any other exception thrown by the send escapes this method.
         try {
            MailSender.send(ServerSettings.current
                  .emailAddressAdministratorToGet(), subject.toString(), message.toString());
         } // end of try ...
         catch (MailClient.SendException sendMailException) {
            if (AppLogger.getInstance().isErrorEnabled()) {
               AppLogger.getInstance().error(LOGGER_NAME, method, "ERROR:email to customer failed. errorMsg(" +
                                                    message.toString() + "). " +
                                                    sendMailException);
            }
         } // end of catch ...
      } // end of if ...
   }

   /**
    * Builds the per-import filter chain. Filters are added in this order, with the connect filters
    * added last as one nested chain. A syslog log source's live records (SyslogSource) pass it too.
    */
   RecordPopulatorGroup createFilter(final String logFileName, final String tenant) {
      // DISABLED_CATEGORIES is read for the customer as JSON array text, with an empty array "[]"
      // as the default when nothing is stored.
      JSONArray disabledCatJsonArray = new JSONArray(MetricServerConfig
                                                                                   .getString(importContext.getSettings().getCustomerKey(),
                                                                                      MetricServerConfig.ConfigScope
                                                                                            .CUSTOMER_DATA,
                                                                                      "DISABLED_CATEGORIES",
                                                                                      "[]"));

      // A set, so repeated ids collapse: "[4,9,4]" yields {4, 9}; a non-numeric entry makes getInt
      // throw, and that exception leaves createFilter.
      Collection<Integer> disabledAppCategories = new HashSet<Integer>();

      for (int i = 0; i < disabledCatJsonArray.length(); i++) {
         disabledAppCategories.add(disabledCatJsonArray.getInt(i));
      }

      // The limits are wrapped below as Optional values, empty when a bound is not set, so the
      // limit filter can tell an absent bound from a configured one.
      ImportLimits importLimits =
               cfsConfig.getImportLimits();

      // Callers treat a false result from populate as a dropped record. The source and identity
      // fields get the file name and tenant, the limit filter is told whether this is a cloud or
      // hosted install, the category map is fetched twice (lookup and disabled filters), and the
      // excludes file is resolved under the product's "db" folder.
      return RecordPopulatorGroup.builder().addPopulator(new BaseFieldFilter())
                      .addPopulator(new FieldValueFilter("source", logFileName))
                      .addPopulator(new FieldValueFilter("identity", tenant))
                      .addPopulator(new ContextFieldFilter(importContext.getSettings().getDateFormat(),
                                  importContext.getSettings().getLocale(),
                                  importContext.getSettings().getCharset()))
                      .addPopulator(new RecordLimitFilter(cfsCfgMaster.instance.isCloud() ||
                                                                              cfsCfgMaster.productInfo.isHosted())
                               .setLowerLimit(Optional.ofNullable(importLimits.hasLowerLimit() ? importLimits.getLowerLimit() : null))
                               .setUpperLimit(Optional.ofNullable(importLimits.hasUpperLimit() ? importLimits.getUpperLimit() : null)))
                      .addPopulator(new NormalizingFilter())
                      .addPopulator(new CategoryLookupFilter(MetricServerConfig.getCategories(importContext.getSettings().getCustomerKey()))).addPopulator(new CleanupFilter())
                      .addPopulator(new DisabledCategoryFilter(importContext.getSettings().getUser(),
                                   disabledAppCategories, MetricServerConfig.getCategories(importContext.getSettings().getCustomerKey())))
                      .addPopulator(new CustomerFilter(importContext.getSettings().getCustomerKey()))
                      .addPopulator(new ExcludesFileFilter(Paths.get(utilProductPaths.createMyFilesPath("db")).resolve("excludes.txt"),
                                                            false))
                      .addPopulator(ConnectFilterChain.builder()
                               .add(new EmptyConnectFilter())
                               .add(new MatchConnectFilter("exact", (key, value) -> ExactMatcher.getInstance().apply(key, value)))
                               .add(new MatchConnectFilter("wild", (key, value) -> WildcardMatcher.getInstance().apply(key, value)))
                               .add(new PreConnectFilter())
                               .add(new PostConnectFilter())
                               .add(cfsConfig.getIncludeConnectFilter())
                               .add(cfsConfig.getExcludeConnectFilter())
                               .build())
                      .build();
   }

   /**
    * Parses a database- or file-backed logfile through a record source and sends accepted records
    * to the session detector. Needs importLogfile to have set logfileData and
    * logfileConfiguration. Returns false on an unsuccessful run, after queuing delete jobs, or on
    * any throw, after reporting it.
    */
   public boolean parseSingleLogfileConfiguration() {
      final String method = "parseSingleLogfileConfiguration";
      Instant parseStart = Instant.now();
      String logfileName = logfileData.getFileName();
      // Import range bounds in epoch milliseconds; they frame the adapter time range and, on
      // success, the session analysis range.
      long startTime = logfileData.getImportStart();
      long stopTime = logfileData.getImportStop();

      int importCount = 0;
      boolean success = false;

      // Every Throwable in here is reported through handleImportFailure and turned into false, and
      // the finally ends the import on the logfile data in every case.
      try {
         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOGGER_NAME, method, "Log(" + logfileName + ")," +
                                                 "Start(" + TimeUtils.format(startTime) + "),Stop(" + TimeUtils
                                                       .format(stopTime) + ")");
         } // end of if ...

         // Paired with endImport in the outer finally, so the import is ended on success, on an
         // unsuccessful run and on thrown errors alike.
         logfileData.beginImport();

         RecordSource recordSource;
         // Database configurations read records from the logfile's database source, opened by its
         // source name; all others parse the file itself using the charset detected from its
         // content.
         if (logfileConfiguration instanceof DatabaseConfiguration) {
            DatabaseRecordCapture recordCapture = logfileData
                  .databaseSource
                  .open(Optional.of(logfileData.getSourceName()));

            recordSource = new DatabaseRecordSource(recordCapture, logfileConfiguration);
         } else {
            ParserContext pcontext = new ParserContext(new File(logfileName),
                                                       FileUtils
                                                             .detectCharset(logfileName));

            recordSource = RecordSources.create(logfileConfiguration,
                                                                               pcontext);
         }

         // In the cloud the tenant comes from the customer key, otherwise from the logfile's
         // customer id; it is used as the identity filter value, for the session detector and for
         // session analysis.
         String tenant = cfsCfgMaster.instance.isCloud() ? importContext.getSettings()
                                                                                      .getCustomerKey().getTenant() : logfileData
               .getCustomerId();

         // A new filter group per call; resetAll in the finally below clears it once the run ends,
         // whether or not it threw.
         RecordPopulatorGroup recordFilter = createFilter(logfileName, tenant);

         recordSource.setProgressListener(new ProgressListener(progressMonitor, progressMonitor
               .getJobStatus()));

         // Keyed by the logfile uid and tenant; its record sink receives each record the filter
         // accepts, in the callback below.
         SessionDetector sessionDetector =
                  new SessionDetector(logfileData.getUid(), tenant,
                                              MetricServerConfig
                                                    .getMetricServer(importContext.getSettings().getCustomerKey()));

         recordSource.setSessionDetector(sessionDetector);

         // Held in atomics so the callback lambda can update them; recordCount is later the number
         // of records the metric server is asked to acknowledge.
         AtomicLong recordCount = new AtomicLong(0);
         AtomicInteger droppedCount = new AtomicInteger(0);
         // The import bounds are placed in the system default zone and the user's zone is passed
         // alongside; each record handed to the callback is filtered, then either sent to the
         // session detector and counted, or counted as dropped.
         AdapterContext adapterContext = new AdapterContext(
                                                       new AdapterContext.TimeRange(Instant
                                                                          .ofEpochMilli(startTime)
                                                                          .atZone(ZoneId.systemDefault()),
                                                                  Instant
                                                                        .ofEpochMilli(stopTime).atZone(ZoneId
                                                                                                             .systemDefault()),
                                                                  importContext.getSettings().getZoneId()),
                                                       importContext.getSettings().getRecordOptions(),
                                                       rec -> {
                                                          if (recordFilter.populate(rec)) {
                                                             sessionDetector.getRecordSink()
                                                                            .add(rec);
                                                             recordCount
                                                                   .incrementAndGet();
                                                          } else {
                                                             droppedCount.incrementAndGet();
                                                          }
                                                       },
                                                       recordSource.getControl());
         recordSource.setAdapterContext(adapterContext);

         // Status code 9 carries only the last path element, e.g. "/data/logs/proxy.log" gives
         // "proxy.log".
         progressMonitor
               .setStatus(9, new String[]{Paths
                        .get(logfileName)
                        .getFileName()
                        .toString()});
         // The job status gets the source's control object before run() starts, so the running job
         // can be controlled through it.
         progressMonitor
               .getJobStatus()
               .controlSet(recordSource.getControl());

         try {
            recordSource.run();
            // Success is decided by the progress monitor after the run, not by a result from run()
            // itself.
            success = progressMonitor.isSuccessful();
         } catch (RecordSourceException e) {
            throw e;
         } finally {
            // The adapter context is finished and the filters reset even when run() throws; the
            // logged counts then show accepted and dropped records, e.g. 980 and 20 if 1000
            // records reached the callback.
            adapterContext.finish();
            if (AppLogger.getInstance().isInfoEnabled()) {
               AppLogger
                     .getInstance()
                     .info(LOGGER_NAME, method,
                                                        String.format("Number of valid metric server records: %d, invalid metric server records: %d",
                                                                      recordCount.get(),
                                                                      droppedCount.get()));
            }
            recordFilter.resetAll();
         }

         // On success the import is reported, the metric server is asked to acknowledge
         // recordCount records for this file, and session analysis is queued for the import range
         // in the user's zone.
         if (success) {
            Duration elapsed = Duration.between(parseStart, Instant.now());

            ErrorReporter.getInstance().info(importContext.getJob().getOwner(),
                                                ErrorReporter.EventSeverity.IMPORT,
                                                "log(" + logfileData
                                                      .getFileName() + "),sent to metric server in " + elapsed);

            ImportAcknowledger ack = new ImportAcknowledger(MetricServerConfig.getMetricServer(importContext.getSettings().getCustomerKey()), logfileName, recordCount.get());
            // The timeout handler only reports an error under "system"; it leaves success
            // unchanged.
            ack.onTimeout(() -> {
               ErrorReporter.getInstance().error("system", ErrorReporter.EventSeverity.IMPORT,
                                                   String
                                                         .format("Timed out waiting for %s import of %d records to be processed by metric server.",
                                                                 logfileName, recordCount.get()));
               return null;
            });
            // Called before queuing session analysis, so that job is only queued once call()
            // returns.
            ack.call();

            queueSessionAnalyzerJob(tenant,
                                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTime), importContext
                                          .getSettings().getZoneId()),
                                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(stopTime), importContext
                                          .getSettings().getZoneId()));
         } else {
            // A run judged unsuccessful without throwing has the data it already sent removed by
            // delete jobs.
            deletePartialImport();
         }
      } // end of try ...
      catch (Throwable e) {
         // Failures from the acknowledgement, session queuing or deletePartialImport land here too
         // and turn the result into false.
         handleImportFailure(e);
         return false;
      } // end of catch () ...
      finally {
         // Runs after the catch has reported any failure, so endImport follows
         // handleImportFailure.
         logfileData.endImport();
      }

      return success;
   } // End of parseSingleLogfileConfiguration() ...

   /**
    * Parses a logfile described by record configurations: a file capture feeds one or more
    * parsers, which pass records through the configured processors and last a sink that filters
    * them and forwards them to the customer's record listener. Same preconditions, result and
    * follow-up steps as parseSingleLogfileConfiguration.
    */
   public boolean parseSingleRecordConfiguration(RecordConfigurations configs) {
      final String method = "parseSingleRecordConfiguration";
      Instant parseStart = Instant.now();
      String logfileName = logfileData.getFileName();
      long startTime = logfileData.getImportStart();
      long stopTime = logfileData.getImportStop();

      int importCount = 0;
      boolean success = false;

      // Fetched before the try, so an exception here skips beginImport and endImport and reaches
      // the caller's catch instead of this method's.
      ExpiringRecordListener recordListener =
               MetricServerConfig.getRecordListener(importContext.getSettings().getCustomerKey());

      try {
         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOGGER_NAME, method, "Log(" + logfileName + ")," +
                                                 "Start(" + TimeUtils.format(startTime) + "),Stop(" + TimeUtils
                                                       .format(stopTime) + ")");
         } // end of if ...

         logfileData.beginImport();

         // The enabled data types, disabled fields and timezone all come from the customer's
         // logfile settings and are handed to RecordParsers.create below.
         Collection<String> enabledDataTypes =
                  cfsCfgMaster.xmgr
                        .getXmlLogfiles(logfileData.getCustomerId())
                        .getEnabledDataTypes();

         Collection<String> disabledFields =
                  cfsCfgMaster.xmgr
                        .getXmlLogfiles(logfileData.getCustomerId())
                        .getDisabledFields();

         // getTimezoneId is given the customer's default settings from the metric server
         // configuration.
         ZoneId timezone = cfsCfgMaster.xmgr
               .getXmlLogfiles(logfileData.getCustomerId())
               .getTimezoneId(MetricServerConfig
                                    .getCustomerSettings(importContext.getSettings().getCustomerKey()).getDefaults());

         String tenant = cfsCfgMaster.instance.isCloud() ? importContext.getSettings()
                                                                                      .getCustomerKey().getTenant() : logfileData
               .getCustomerId();

         // The capture is built on the file path and the tenant, and the capture source drives
         // reading.
         FileRecordCapture recordCapture = new FileRecordCapture(Paths.get(logfileName),
                                                                                   tenant);
         CaptureRecordSource recordSource = new CaptureRecordSource(recordCapture);

         RecordPopulatorGroup recordFilter = createFilter(logfileName, tenant);

         //! a one second margin before and after the import range
         RecordAdapter.Limits adapterLimits =
                  new RecordAdapter.Limits(Instant
                                           .ofEpochMilli(startTime)
                                           .minusSeconds(1)
                                           .atZone(importContext.getSettings().getZoneId()),
                                           Instant
                                                 .ofEpochMilli(stopTime)
                                                 .plusSeconds(1)
                                                 .atZone(importContext.getSettings().getZoneId()),
                                           importContext.getSettings().getZoneId());

         // Adapters run in list order. Configured processors come first, each wrapped with the
         // time limits, and the sink, within the same limits, is appended last.
         List<RecordProcessor>    adapters;

         adapters = new ArrayList<>();

         // Configured SinkAdapter instances are dropped so the only sink is the one appended
         // below; each remaining processor is wrapped with the limits, source control and record
         // options, so [A, Sink, B] becomes [wrapped A, wrapped B, wrapped own sink].
         MetricServerConfig
               .getRecordProcessors(importContext.getSettings().getCustomerKey())
               .stream()
               .filter(p -> !(p instanceof SinkAdapter))
               .map(p -> new RecordAdapter(adapterLimits,
                                                                           p,
                                                                           recordSource.getSourceControl(),
                                                                           importContext.getSettings().getRecordOptions()))
               .forEachOrdered(adapters::add);

         // Held in atomics so the sink lambda can update them; recordCount is the figure later
         // sent for acknowledgement.
         AtomicLong recordCount = new AtomicLong(0);
         AtomicInteger droppedCount = new AtomicInteger(0);
         // Accepted records go to the customer's record listener and are counted, rejected ones
         // only raise droppedCount; the widened limits turn an import from 10:00:00 to 12:00:00
         // into 09:59:59 to 12:00:01.
         adapters.add(new RecordAdapter(adapterLimits, new SinkAdapter(rec -> {
            if (recordFilter.populate(rec)) {
               recordListener.accept(rec);
               recordCount.incrementAndGet();
            } else {
               droppedCount.incrementAndGet();
            }
         },
                                                                           ServerSettings.current.getSinkOptions()),
                                         recordSource.getSourceControl(), importContext.getSettings().getRecordOptions()));

         // The configurations, timezone, adapter list and field settings go to
         // RecordParsers.create, which returns a collection of parsers.
         Collection<RecordParser> parsers = RecordParsers
               .create(configs, timezone, adapters, enabledDataTypes, disabledFields,
                                                              RecordParsers.DEFAULT_OPTIONS);

         // With exactly one parser it is used directly; otherwise a lambda passes each call's
         // arguments to every parser, and with no parsers it does nothing.
         recordSource.setParser(parsers.size() == 1 ?
                        parsers
                              .iterator()
                              .next() :
                        (r, p) -> parsers
                              .stream()
                              .forEach(parser -> parser
                                    .parse(r, p)));

         ProgressObserver po = new ProgressObserver(progressMonitor,
                                                                                      progressMonitor
                                                                                            .getJobStatus());

         // The observer reports progress to the monitor and, after reading, decides success
         // through isComplete.
         recordSource.setProgressObserver(po);

         progressMonitor
               .setStatus(9, new String[]{Paths
                        .get(logfileName)
                        .getFileName()
                        .toString()});
         // The job status receives the source control before reading starts, so the job can act on
         // the source while it reads.
         progressMonitor
               .getJobStatus()
               .sourceControlSet(recordSource.getSourceControl());

         try {
            // Reading runs first and then finish is called on each parser in order; only after
            // both does the observer judge completion.
            recordSource.read();

            parsers
                  .stream()
                  .forEachOrdered(RecordParser::finish);

            success = po.isComplete();
         } catch (IOException | RecordParseException e) {
            throw e;
         } finally {
            // Adapter shutdown, the indexer flush and the filter reset run whether reading
            // succeeded or threw, and in that order, so adapters are shut down before the indexer
            // is flushed.
            adapters.stream().forEachOrdered(RecordProcessor::shutdown);

            MetricServerConfig
                  .getIndexer(importContext.getSettings().getCustomerKey())
                  .flush();

            recordFilter.resetAll();
         }

         // Same follow-up as the other parse path: report, acknowledgement of recordCount records,
         // then session analysis; an unsuccessful run queues deletion of the partial data.
         if (success) {
            Duration elapsed = Duration.between(parseStart, Instant.now());

            ErrorReporter.getInstance().info(importContext.getJob().getOwner(),
                                                ErrorReporter.EventSeverity.IMPORT,
                                                "log(" + logfileData
                                                      .getFileName() + "),sent to metric server in " + elapsed);

            ImportAcknowledger ack = new ImportAcknowledger(MetricServerConfig.getMetricServer(importContext.getSettings().getCustomerKey()), logfileName, recordCount.get());
            ack.onTimeout(() -> {
               ErrorReporter.getInstance().error("system", ErrorReporter.EventSeverity.IMPORT,
                                                   String
                                                         .format("Timed out waiting for %s import of %d records to be processed by metric server.",
                                                                 logfileName, recordCount.get()));
               return null;
            });
            ack.call();

            queueSessionAnalyzerJob(tenant,
                                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTime), importContext
                                          .getSettings().getZoneId()),
                                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(stopTime), importContext
                                          .getSettings().getZoneId()));
         } else {
            deletePartialImport();
         }
      } // end of try ...
      catch (Throwable e) {
         // Anything thrown inside the try, including from parser finish, acknowledgement or
         // deletePartialImport, is reported and turned into false.
         handleImportFailure(e);
         return false;
      } // end of catch () ...
      finally {
         // Runs after the catch, so the import is ended on the logfile data even when
         // handleImportFailure was called.
         logfileData.endImport();
      }

      return success;
   } // End of parseSingleRecordConfiguration() ...

   /**
    * Removes data an unsuccessful import already sent: waits, flushes the customer's indexer, then
    * queues a delete job per known metric index and a verifier job for this logfile.
    */
   private void deletePartialImport() {
      final String method = "deletePartialImport";

      if (logging.getInstance().pminReady()) {
         logging.getInstance().pmin(LOGGER_NAME, method,
                                      "Waiting for metric server to flush before deleting partial import data.");
      }

      // The pause gives the metric server time to flush before anything is deleted, as the log
      // messages around it state; it blocks the calling thread for the whole delay.
      ThreadUtils.sleep(30000L);

      if (logging.getInstance().pminReady()) {
         logging.getInstance().pmin(LOGGER_NAME, method,
                                      "Wait complete!");
      }

      // The flush runs after the wait and before any delete job is queued.
      MetricServerConfig
            .getIndexer(importContext.getSettings()
                       .getCustomerKey())
            .flush();

      // A customer without logfile settings gets no delete jobs or verifier at all.
      xmlLogfiles xlf =
               cfsCfgMaster.xmgr.getXmlLogfiles(logfileData
                                                                                               .getCustomerId());

      if (xlf != null) {
         // The customer's metric server host and the tenant from the settings' key; every delete
         // job is built with both.
         final String tenantBase = MetricServerConfig.getMetricServer(xlf
               .getKey()).getServer();
         final String tenant     = xlf
               .getKey()
               .getTenant();
         // The primary index is passed as is, even when empty, while the other three indexes only
         // get a job when present.
         Optional<String> primaryIndex    = xlf.getBaseMetricIndex();
         Optional<String> connectionIndex = xlf.getBaseConnectionMetricIndex();
         Optional<String> paloAltoIndex   = xlf.getBasePaloAltoMetricIndex();
         Optional<String> fortiGateIndex  = xlf.getBaseFortiGateMetricIndex();

         String   product   = importContext.getJob().getOwner();
         // Only the primary delete job can update saved searches, and only when this settings flag
         // is set; the optional-index jobs pass false.
         boolean  isLastJob = xlf.isO365();
         int      jobId;
         ImportDeleteJob defaultIdxJob;
         ImportDeleteJob cxnIdxJob;
         ImportDeleteJob paloAltoIdxJob;
         ImportDeleteJob fortiGateIdxJob;

         List<ImportDeleteJob> deleteJobs = new ArrayList<>();

         defaultIdxJob = createImportDeleteJob(logfileData, product,
                                                                                             tenantBase, tenant,
                                                                                             primaryIndex, isLastJob);

         // Delete jobs are queued with false, unlike the verifier below, which is queued with
         // true.
         jobId = jobQueue.getInstance().enqueue(defaultIdxJob, false);

         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOGGER_NAME, method,
                                         "Job Queue status for adding delete job(" + jobId + ")");
         }

         deleteJobs.add(defaultIdxJob);

         if (connectionIndex.isPresent()) {
            cxnIdxJob = createImportDeleteJob(logfileData, product,
                                                                                            tenantBase, tenant,
                                                                                            connectionIndex, false);

            jobId = jobQueue.getInstance().enqueue(cxnIdxJob, false);

            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(LOGGER_NAME, method,
                                            "Job Queue status for adding delete connection job(" + jobId + ")");
            }

            deleteJobs.add(cxnIdxJob);
         } // end of if () ...

         if (paloAltoIndex.isPresent()) {
            paloAltoIdxJob = createImportDeleteJob(logfileData, product,
                                                                                                 tenantBase, tenant,
                                                                                                 paloAltoIndex, false);

            jobId = jobQueue.getInstance().enqueue(paloAltoIdxJob, false);

            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(LOGGER_NAME, method,
                                            "Job Queue status for adding delete palo alto job(" + jobId + ")");
            }

            deleteJobs.add(paloAltoIdxJob);
         } // end of if () ...

         if (fortiGateIndex.isPresent()) {
            fortiGateIdxJob = createImportDeleteJob(logfileData, product,
                                                                                                tenantBase, tenant,
                                                                                                fortiGateIndex, false);

            jobId = jobQueue.getInstance().enqueue(fortiGateIdxJob, false);

            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(LOGGER_NAME, method,
                                            "Job Queue status for adding delete FortiGate job(" + jobId + ")");
            }

            deleteJobs.add(fortiGateIdxJob);
         } // end of if () ...

         // Built with the customer's metric server and a one-element set holding this logfile's
         // file name, and queued after every delete job.
         jobId = jobQueue.getInstance()
                 .enqueue(new DeleteVerifierJob(
                         MetricServerConfig
                                 .getMetricServer(xlf
                                             .getKey()),
                         Set.of(logfileData.getFileName())), true);

         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOGGER_NAME, method,
                                         "Job Queue status for adding delete verifier (" + jobId + ")");
         }
      } // end of if () ...
   } // end of deletePartialImport() ...

   /**
    * Builds one delete job for the given index; the logfileData parameter shadows the field, and
    * every caller passes the field itself.
    */
   private ImportDeleteJob createImportDeleteJob(LogfileData logfileData,
                                                                   String                     product,
                                                                   String                     host,
                                                                   String                     tenant,
                                                                   Optional<String>                 index,
                                                                   boolean                    updateSavedSearch) {
      final String method = "createImportDeleteJob(utilLogfileData)";

      ImportDeleteJob         retval;

      // The job carries the current server settings, host, tenant, index and saved-search flag;
      // the description names the logfile and the owner is the import job's owner.
      retval = new ImportDeleteJob(JobNames.getImportDeleteJobName(),
                                                              1,
                                                              logfileData,
                                                              ServerSettings.current,
                                                              host,
                                                              tenant,
                                                              index,
                                                              updateSavedSearch);

      retval.setDescription("Removing Import data for logfile " + logfileData.getFileName());
      retval.setOwner(product);

      return retval;
   }    // End of createImportDeleteJob() ...

   /**
    * Queues or extends session analysis for a tenant's import range; returns -1 when auto import
    * is off, 0 when a queued job was extended, otherwise the new job's queue id.
    */
   private int queueSessionAnalyzerJob(String tenant, ZonedDateTime importStart, ZonedDateTime importStop) {
      final String method = "queueSessionAnalyzerJob";

      // Boolean.parseBoolean is true only for "true" in any letter case, so with the property
      // unset analysis runs, while "false", "no" or "0" all turn it off.
      if (!Boolean.parseBoolean(System.getProperty("wc.sessions.autoimport", "true"))) {
         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOGGER_NAME, method, "Auto session import disabled!");
         }

         return -1;
      }

      int jobId;

      // -------------------------------------------------------------------------------------------------------------------------------------------
      // Check to see if there is a session analyzer job in the job queue
      // -------------------------------------------------------------------------------------------------------------------------------------------
      QueueSearchResult existingJobs =
               jobQueue.getInstance().searchQueue(JobPredicates
                                                                                                  .descriptionEquals("Session Analyzer"),
                                                                                            true);

      // The first queued job described as "Session Analyzer" gets this range added instead of a
      // new job being queued, so repeated imports share one analysis job.
      if (existingJobs.hasMatches()) {
         SessionAnalyzerJob existingJob =
                  (SessionAnalyzerJob) existingJobs
                        .getMatches()
                        .iterator()
                        .next();

         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOGGER_NAME, method, "Found existing job: " + existingJob);
         }

         existingJob.addImportRange(tenant, importStart, importStop);
         jobId = 0;
      } else {
         // let's grab the sessions adapter config. In the cloud it is the customer's. Otherwise it
         // is the server's own, where the web UI saves it and the nightly run reads it.
         String json = MetricServerConfig
               .getConfigValue(cfsCfgMaster.instance.isCloud() ? importContext.getSettings()
                             .getCustomerKey() : ProductType.DEFAULT, MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                                "KV_SESSIONS_CONFIG");
         // Stays null when no configuration is stored or it fails to parse; the new job is then
         // built with a null configuration.
         SessionTrackerConfiguration config = null;

         if (json != null) {
            // The mapper is created from the customer's default settings before the stored JSON is
            // read into the tracker configuration.
            ObjectMapper mapper =
                     JsonMappers
                           .create(MetricServerConfig
                                          .getCustomerSettings(importContext.getSettings().getCustomerKey()).getDefaults());

            try {
               config = mapper.readValue(json,
                                                       SessionTrackerConfiguration
                                                             .class);
            } // end of try ...
            catch (IOException e) {
               if (AppLogger.getInstance().isErrorEnabled()) {
                  AppLogger
                        .getInstance()
                        .error(LOGGER_NAME, method,
                                           String
                                                 .format("ERROR: Unable to load custom tracker config. %s",
                                                         e));
               }
            }
         }

         SessionAnalyzerJob job =
                  new SessionAnalyzerJob(importContext.getSettings().getCustomerKey(),
                                                config);

         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOGGER_NAME, method, "New job: " + job);
         }

         // The range is added before the job is queued, so it enters the queue with its first
         // range already present.
         job.addImportRange(tenant, importStart, importStop);

         jobId = jobQueue.getInstance()
                       .enqueue(job, false);
      }

      return jobId;
   }
}
