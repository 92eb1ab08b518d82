/*
 * Connects log sources to syslog. start builds one instance per source with a syslog setting,
 * registers its parser on the source's ports and adds the instance to the product's record broker
 * as a listener; stop unregisters the parsers and shuts the broker down. Parsed records come into
 * accept(LogRecord, String) and go to the adapter, which is given process as its record handler;
 * process stamps them with the source's uid and filters them onto the broker, and
 * accept(HttpRequest2) passes the source's own records to its record listener. The static list of
 * started instances is shared by start and stop under the class lock.
 */
package unnamed;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.utils.xml.xmlLogfiles;

/**
 * The live records of a log source that names syslog ports ("syslog" in logfiles.json): a parser of
 * its configuration, registered on those ports, makes the source's hit records, open transactions
 * of the source, in its zone; those that pass the import's filters go to the product's record
 * broker. As a listener of that broker it hands the source's records to the source's record
 * listener (a MetricGenerator on its metric index); the broker also hands them to the product's
 * real-time monitor.
 */
public final class SyslogSource implements RecordConsumer, RecordProcessor, RecordListener {

    private static final String CLASS_NAME = "SyslogSource";
    /**
     * Instances made by start, kept so stop can unregister their parsers. The list is only touched
     * inside the static synchronized start and stop.
     */
    private static final List<SyslogSource> STARTED = new ArrayList<>();

    /**
     * The log source's uid. process stamps each hit with it, and accept(HttpRequest2) keeps only
     * records whose source id equals it.
     */
    private final String uid;
    private final RecordPopulatorGroup filter;
    private final RecordBroker broker;
    private final AdapterContext adapter;
    private final ExpiringRecordListener index;
    private final SyslogParser parser;

    private SyslogSource(xmlLogfiles source, LogfileConfiguration configuration, RecordBroker broker) {
        this.uid = source.uidGet();
        this.broker = broker;
        this.index = MetricServerConfig.getRecordListener(uid);
        // The source's zone falls back on its customer's defaults. The same zone is used for the
        // filters, the adapter's time range and the record handlers.
        ZoneId zone = source.getTimezoneId(MetricServerConfig.getCustomerSettings(source.getKey()).getDefaults());
        // The importer gets the master configuration and an import context holding only the
        // source's key and zone, so that it can build the source's filters from its syslog
        // setting.
        LogfileImporter importer = new LogfileImporter();
        importer.setCfsConfig(cfsCfgMaster.instance);
        importer.setImportContext(new ImportContext(null, new ImportSettings(null, source.getKey(), zone)));
        this.filter = importer.createFilter(source.syslogGet(), uid);
        // The adapter's time range runs from LocalDateTime.MIN to LocalDateTime.MAX in the zone,
        // and process is given to the adapter as its record handler.
        this.adapter = new AdapterContext(new AdapterContext.TimeRange(LocalDateTime.MIN.atZone(zone), LocalDateTime.MAX.atZone(zone), zone),
                Map.of(), this::process, new SourceControl());
        // A record configuration gets a RecordParser that passes each message, with its sender, to
        // every handler made from the configurations; this instance is the handlers' only
        // consumer. Any other configuration gets a LogfileParser that reports to accept and reject
        // here.
        if (configuration instanceof RecordLogfileConfiguration records) {
            RecordConfigurations configs = records.getRecordConfigurations();
            Collection<RecordHandler> handlers = RecordConsumerFactory.createConsumers(configs, zone, List.of(this), source.getEnabledDataTypes(),
                    source.getDisabledFields(), RecordConsumerFactory.DEFAULT_MODE);
            this.parser = RecordParser.builder().name(configs::nameGet).handler((sender, text) -> handlers.forEach(h -> h.handle(sender, text)))
                    .fieldMapping(RecordConsumerFactory.createFieldMapping(configs)).build();
        } else {
            LogfileParser logfileParser = new LogfileParser(configuration);
            logfileParser.setConsumer(this);
            this.parser = logfileParser;
        }
    }

    /**
     * Registers the parser of each log source that names syslog ports on those ports, its records
     * going to the product's record broker; a port that cannot be opened is logged.
     */
    public static synchronized void start(ProductType product) {
        RecordBroker broker = MetricServerConfig.getRecordBroker(product);
        for (xmlLogfiles source : MetricServerConfig.getLogfilesConfig(product).getXmlLogfiles()) {
            LogfileConfiguration configuration = LogfileConfigurationRegistry.getInstance().getConfiguration(source.typeOfProxyGet());
            // A source with no syslog setting, or whose type has no registered configuration, is
            // left out and never added to STARTED.
            if (null == source.syslogGet() || null == configuration) continue;
            SyslogSource live = new SyslogSource(source, configuration, broker);
            // The instance joins the broker's listeners and STARTED before any port is registered,
            // so stop still unregisters its parser even when every port fails to open.
            broker.getListeners().addListener(live);
            STARTED.add(live);
            for (SyslogSettings.Port port : SyslogSettings.ports(cfsCfgMaster.instance, source.syslogGet())) {
                // A port that fails is logged, and the loop goes on with the source's other ports.
                try {
                    MetricServerConfig.getSyslogManager(product).register(port.server(), port.port(), port.tls(), false, live.parser,
                            SyslogRegistration.Purpose.LOG_SOURCE);
                } catch (IOException e) {
                    AppLogger.getInstance().error(CLASS_NAME, "start", String.format("ERROR: Unable to receive syslog of %s on %s:%d. %s",
                            source.aliasGet(), port.server(), port.port(), e));
                }
            }
        }
    }

    /**
     * Unregisters the parsers and shuts the product's record broker down, which writes the open
     * transactions as it closes the sources' record listeners.
     */
    public static synchronized void stop(ProductType product) {
        for (SyslogSource live : STARTED) {
            try {
                // A failure here is logged and the loop goes on, so the remaining parsers are
                // still unregistered.
                MetricServerConfig.getSyslogManager(product).unregister(live.parser, SyslogRegistration.Purpose.LOG_SOURCE);
            } catch (IOException e) {
                AppLogger.getInstance().error(CLASS_NAME, "stop", "ERROR: Unable to close a syslog port. " + e);
            }
        }
        // Clearing the list lets a later start begin with no leftover instances.
        STARTED.clear();
        // The broker is shut down only after every parser has been unregistered.
        MetricServerConfig.shutdownRecordBroker(product);
    }

    @Override
    public void accept(LogRecord record, String sender) {
        adapter.accept(record, sender);
    }

    /**
     * A message that gives no record is left out.
     */
    @Override
    public void reject(String message) {
    }

    /**
     * Makes the record an open transaction of the source, and enqueues it when the filters keep it.
     */
    @Override
    public void process(HttpRequest2 record) {
        // The record is rebuilt under the source's uid, keeping its timestamp and fields.
        HttpRequest2 hit = new HttpRequest2(record.getTimestamp(), uid, true, record.getFields());
        // When populate returns false, the hit is dropped and never reaches the broker.
        if (filter.populate(hit)) broker.enqueue(hit);
    }

    /**
     * Hands the source's records to its record listener.
     */
    @Override
    public void accept(HttpRequest2 record) {
        // Records whose source id differs from uid are ignored, so the listener sees only this
        // source's records.
        if (uid.equals(record.getSource().getId())) index.accept(record);
    }

    @Override
    public void close() {
        // Closing this instance closes its record listener and nothing else.
        index.close();
    }
}
