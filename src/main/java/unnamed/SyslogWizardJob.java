/*
 * Tests each registered logfile configuration against syslog messages received on one server and
 * port, to find which configurations can parse them. performJob first registers a sample collector
 * and waits up to about five seconds for a first message. Then, for each configuration name, it
 * builds a parser that feeds a RecordCollector, registers that parser on the same port, waits up
 * to timeoutMillis for the collector's result, keeps the collector if it returned records, and
 * unregisters the parser. Status and progress are updated per configuration. cancelJob stops the
 * loop at the next configuration and fails the current wait at once. The getters expose results
 * and progress to other threads while the job runs.
 */
package unnamed;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;

public class SyslogWizardJob extends CancellationToken implements SyslogAnalyzer {

   private static final String JOB_NAME = "SyslogAnalyzerJob";
   private static final String DISPLAY_NAME = "Syslog Wizard Job";
   private static final int DEFAULT_PRIORITY = 1;

   private final SyslogSettings.Server server;
   private final int port;
   private final boolean tlsEnabled;
   private final boolean persistent;
   /**
    * Passed to each new RecordCollector. It is read once per configuration, so a change made
    * during the run affects only the collectors created afterwards.
    */
   private int maxRecords = 1000;
   /**
    * The wait per configuration, in milliseconds. A collector with no result in time is treated as
    * no match, and the timeout is logged as an error.
    */
   private int timeoutMillis = 500;
   /**
    * Holds the collectors that returned at least one record, in the order of configNames.
    */
   private final Collection<RecordCollector> matches = new ArrayList<>(10);
   /**
    * Volatile so that cancelJob and getCurrentConfiguration, called from other threads, see the
    * collector currently under test.
    */
   private volatile RecordCollector currentCollector;
   /**
    * Counts the configurations started, including one cut short by a timeout or a cancellation.
    */
   private final AtomicInteger analyzedCount = new AtomicInteger();
   /**
    * Read once at construction, so configurations registered later are not tested; getConfigCount
    * is the size of this set.
    */
   private final Set<String> configNames;

   public SyslogWizardJob(final SyslogSettings.Server server, final int port, final boolean tlsEnabled, final boolean persistent) {
      super(DISPLAY_NAME, 0);
      this.configNames = LogfileConfigurationRegistry.getInstance().getConfigurationNames();
      this.server = server;
      this.port = port;
      this.tlsEnabled = tlsEnabled;
      this.persistent = persistent;
   }

   public void setTimeoutMillis(final int timeoutMillis) {
      this.timeoutMillis = timeoutMillis;
   }

   /**
    * Failures are only logged, so the cleanup in the finally blocks never lets an IOException
    * escape; the name is used only in the log message.
    */
   private void unregisterParser(final String name, final SyslogParser parser) {
      final String METHOD_NAME = "unregisterParser";

      try {
         MetricServerConfig.getSyslogManager(ProductType.SYSLOG).unregister(parser, SyslogRegistration.Purpose.CONFIG_ATTEMPT);
      }
      catch(IOException e) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(JOB_NAME, METHOD_NAME, String.format("ERROR: Unable to unregister %s on syslog %s:%d. %s", name, this.server, this.port, e));
         }
      }
   }

   /**
    * Builds record handlers from the configuration's record configurations in the system default
    * time zone, with the collector as the only downstream processor. A single handler is used
    * directly. Several handlers are wrapped in one handler that passes each text to all of them in
    * turn. The resulting parser is named through the configuration's nameGet.
    */
   public SyslogParser createParser(final RecordCollector collector, final RecordLogfileConfiguration source) {
      final RecordConfigurations configs = source.getRecordConfigurations();
      final ArrayList<RecordProcessor> consumers = new ArrayList<>();

      consumers.add(collector);

      final Collection<? extends RecordHandler> intermediaries = RecordConsumerFactory.createConsumers(configs, ZoneId.systemDefault(), consumers, null, Collections.emptySet(), RecordConsumerFactory.DEFAULT_MODE);

      final RecordHandler consumer;

      if (intermediaries.size() == 1) {
         consumer = intermediaries.iterator().next();
      }
      else {
         consumer = (textSource, text) -> {
            intermediaries.stream().forEach(intermediary -> {
               intermediary.handle(textSource, text);
            });
         };
      }

      return RecordParser.builder().name(configs::nameGet).strict(false).handler(consumer).fieldMapping(RecordConsumerFactory.createFieldMapping(configs)).build();
   }

   /**
    * Configurations without record configurations use a LogfileParser that delivers straight to
    * the collector.
    */
   public SyslogParser createLogfileParser(final RecordCollector collector, final LogfileConfiguration configuration) {
      final LogfileParser parser = new LogfileParser(configuration);

      parser.setConsumer(collector);

      return parser;
   }

   @Override
   public boolean performJob() {
      final String METHOD_NAME = "performJob";
      // Stays registered for the whole loop and is removed only in the outer finally.
      final SampleCollector messageCollector = new SampleCollector(5);

      try {
         MetricServerConfig.getSyslogManager(ProductType.SYSLOG).register(this.server, this.port, this.tlsEnabled, this.persistent, messageCollector, SyslogRegistration.Purpose.CONFIG_ATTEMPT);

         //Wait 5 seconds for any startup problems and give the system a chance to complete load and start ingesting first messages before continuing.
         int count = 0;

         try {
            // count++<5 compares before incrementing, so the loop sleeps at most five times for
            // one second each and exits early once a message has arrived. An interruption just
            // ends the wait, and the checks go on.
            while (count++<5 && messageCollector.getMessages().isEmpty()) {
               if(AppLogger.getInstance().isDebugEnabled()) {
                  AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, String.format("Waiting on system to finish setting up and receiving first message %d", count));
               }
               Thread.sleep(1000);
            }
         }
         catch (InterruptedException e) {
            if(AppLogger.getInstance().isDebugEnabled()) {
               AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, String.format("Interrupted while waiting on system to finish setting up. %s", e));
            }
         }
         finally {
            if(AppLogger.getInstance().isDebugEnabled()) {
               AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, String.format("Checking log configurations now..."));
            }
         }

         for (String name : this.configNames) {
            // Cancellation is checked only between configurations; cancelJob ends the
            // configuration in progress by failing its collector.
            if (this.isCancelled()) {
               break;
            }

            // 1-based position, used for status and progress: the third configuration gives 3, as
            // in "3 of N".
            final int index = this.analyzedCount.incrementAndGet();
            final LogfileConfiguration configuration = LogfileConfigurationRegistry.getInstance().getConfiguration(name);

            SyslogParser parser = null;

            setStatus(String.format("Analyzing logfile configuration %d of %d : (%s)", index, this.getConfigCount(), name));

            if(AppLogger.getInstance().isDebugEnabled()) {
               AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, String.format("Currently analyzing logfile configuration %d of %d : %s ", index, this.getConfigCount(), name));
            }

            final RecordCollector collector = new RecordCollector(configuration, DEFAULT_PRIORITY, this.maxRecords);

            // Set before the parser is registered, so a cancelJob from here on fails this
            // collector's wait.
            this.currentCollector = collector;

            if (configuration instanceof RecordLogfileConfiguration) {
               //Some logfile configurations require a custom parser. This custom
               //parser will do the correct thing instead of using the generated parser.
               parser = this.createParser(collector, (RecordLogfileConfiguration)configuration);
            }
            else {
               parser = this.createLogfileParser(collector, configuration);
            }

            // An IOException from this registration goes to the outer catch and ends the whole
            // loop, not just this configuration.
            MetricServerConfig.getSyslogManager(ProductType.SYSLOG).register(this.server, this.port, this.tlsEnabled, this.persistent, parser, SyslogRegistration.Purpose.CONFIG_ATTEMPT);

            try {
               //Wait for the collector to finish
               final Collection<?> records = collector.getResult().get(this.timeoutMillis, TimeUnit.MILLISECONDS);

               // An empty result counts as no match.
               if (!records.isEmpty()) {
                  this.matches.add(collector);

                  if (AppLogger.getInstance().isDebugEnabled()) {
                     AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, String.format("Syslog matches logfile configuration (%s)", name));
                  }
               }
            }
            catch (TimeoutException | InterruptedException | ExecutionException e) {
               // A cancellation arrives here as an ExecutionException, because get wraps the
               // InterruptedException that cancelJob completes the future with; that is why it is
               // logged with its stack trace.
               if (AppLogger.getInstance().isErrorEnabled()) {
                  AppLogger.getInstance().error(JOB_NAME, METHOD_NAME, String.format("ERROR: Unable to find valid records for %s. Number of error records: %d. %s", configuration.configNameGet(), collector.getErrorCount(), e));

                  if (e instanceof ExecutionException) {
                     AppLogger.getInstance().logException(JOB_NAME, METHOD_NAME, e);
                  }
               }

            }
            finally {
               // Unregistering in finally, whether the configuration matched, timed out or failed,
               // means parsers from earlier configurations stop receiving messages before the next
               // one is registered.
               this.unregisterParser(configuration.configNameGet(), parser);
            }

            if (AppLogger.getInstance().isDebugEnabled()) {
               AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, String.format("Finished analyzing logfile configuration (%s)", name));
            }

            if (this.getConfigCount() > 0) {
               // Integer division rounds down: 7 of 20 configurations gives 700 / 20 = 35 percent.
               // The guard prevents a division by zero.
               this.setProgress((100 * index) / this.getConfigCount());
            }
         }
      }
      catch (IOException e) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(JOB_NAME, METHOD_NAME, String.format("ERROR:unable to configure syslog test server on %s:%d. %s", this.server, this.port, e));
            AppLogger.getInstance().logException(JOB_NAME, METHOD_NAME, e);
         }

      }
      finally {
         // The sample collector leaves the port also after a failed registration or an error in
         // the loop.
         this.unregisterParser("sample collector", messageCollector);
      }
      // Progress reaches 100 and true is returned even after a cancellation or an IOException, so
      // the return value does not signal whether the analysis succeeded.
      this.setProgress(100);

      return true;
    }

   public void setMaxRecords(final int maxRecords) {
      this.maxRecords = maxRecords;
   }

   @Override
   public Collection<RecordCollector> getMatches() {
      // A read-only view of the live list, so it reflects matches added after the call.
      return Collections.unmodifiableCollection(this.matches);
   }

   @Override
   public Optional<LogfileConfiguration> getCurrentConfiguration() {
      // Stays on the last configuration tested after the loop ends; it is empty only before the
      // first configuration starts.
      return this.currentCollector == null ? Optional.empty() : Optional.of(this.currentCollector.getConfiguration());
   }

   @Override
   public int getAnalyzedCount() {
      return this.analyzedCount.get();
   }

   @Override
   public int getConfigCount() {
      return this.configNames.size();
   }

   @Override
   public void cancelJob() {
      final String METHOD_NAME = "cancelJob";

      if(AppLogger.getInstance().isDebugEnabled()) {
         AppLogger.getInstance().debug(JOB_NAME, METHOD_NAME, "Cancelling SyslogAnalyzerJob...");
      }

      // After the cancelled flag is set, failing the current collector wakes the waiting get at
      // once instead of after timeoutMillis. If that collector has already completed,
      // completeExceptionally has no effect.
      super.cancelJob();

      if (this.currentCollector != null) {
         this.currentCollector.getResult().completeExceptionally(new InterruptedException("Job canceled"));
      }
   }

}
