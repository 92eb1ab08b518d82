/*
 * Holds the settings a ListDownloadMetricUpdater reads: how far back to look, pool size, time
 * zone, metric server connection, plugin source, optional progress listener and the factory for
 * app result consumers. The Builder's build() copies its fields into a new object, folds host,
 * port and index into a fresh MetricServerConfiguration and wraps the listener in an Optional. The
 * config itself has no setters.
 */
package unnamed;

import java.time.Duration;
import java.time.ZoneId;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import wc.utils.list.pluginCfgData;

public class ListDownloadMetricUpdaterConfig {
  /**
   * The updater subtracts this as whole days via toDays(), so any part of a day is dropped.
   */
  private Duration backdate;

  /**
   * Size of the updater's fixed thread pool.
   */
  private int threadCount;

  private ZoneId zone;
  private MetricServerConfiguration clientConfig;
  private PluginSource pluginSource;
  private Optional<CancellationToken> progressListener = Optional.empty();
  /**
   * Called with the number of apps to update; the returned consumer is shared by all app updates.
   */
  private Function<Integer, Consumer<MetricCategorizationUpdater.UpdateResults>> consumerFactory;

  /**
   * @return the zone
   */
  public ZoneId getZone() {
    return zone;
  }

  public Duration getBackdate() {
    return backdate;
  }

  public int getThreadCount() {
    return threadCount;
  }

  public Function<Integer, Consumer<MetricCategorizationUpdater.UpdateResults>> getConsumerFactory() {
    return consumerFactory;
  }

  private void validate() {
  }

  public void prepare() {

  }

  public Optional<CancellationToken> getProgressListener() {
    return progressListener;
  }

  public MetricServerConfiguration getClientConfig() {
    return this.clientConfig;
  }

  /**
   * @return the list file name of the first plugin configuration
   */
  public String getListFilename() {
    // Only the first plugin entry is read; an empty collection makes next() throw
    // NoSuchElementException.
    return ((pluginCfgData) pluginSource.getPluginData().iterator().next()).listFilenameGet();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private static final String BUILDER_LABEL = "ListDownloadMetricUpdaterConfigState::ListDownloadMetricUpdaterConfigStateBuilder";
    /**
     * Read from a system property when the Builder is created, default one day, and the thread
     * count below works the same way; a non-numeric value makes parseInt throw
     * NumberFormatException there.
     */
    private Duration backdate =  Duration.ofDays(Integer.parseInt(System.getProperty("wc.reporter.list.backdateupdate.days", "1")));
    private int threads = Integer.parseInt(System.getProperty("wc.reporter.list.backdateupdate.threads", "10"));
    /**
     * No default: zone stays null unless setZone() is called.
     */
    private ZoneId zone;
    private PluginSource pluginSource;

    private int port = 9200;
    private String host = "127.0.0.1";
    private String indexPattern = "wc-*/";
    private CancellationToken progressListener;
    private Function<Integer, Consumer<MetricCategorizationUpdater.UpdateResults>> consumerFactory;

    private Builder() {
      super();
    }

    public Builder setBackdate(Duration backdate) {
      this.backdate = backdate;
      return this;
    }

    public Builder setThreads(int threads) {
      this.threads = threads;
      return this;
    }

    public Builder setZone(ZoneId zone) {
      this.zone = zone;
      return this;
    }

    public Builder setPluginSource(PluginSource src) {
      this.pluginSource = src;
      return this;
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setHost(String host) {
      this.host = host;
      return this;
    }

    public Builder setIndexPattern(String index) {
      this.indexPattern = index;
      return this;
    }

    public Builder setProgressListener(CancellationToken listener) {
      this.progressListener = listener;
      return this;
    }

    /**
     * Copies the three values out; build() makes its own MetricServerConfiguration from them
     * rather than keeping this one.
     */
    public Builder applyClientConfig(MetricServerConfiguration config) {
      this.indexPattern = config.getIndex();
      this.host = config.getServer();
      this.port = config.getPort();
      return this;
    }

    public Builder setConsumerFactory(Function<Integer, Consumer<MetricCategorizationUpdater.UpdateResults>> factory) {
      this.consumerFactory = factory;
      return this;
    }

    public ListDownloadMetricUpdaterConfig build() {
      ListDownloadMetricUpdaterConfig config = new ListDownloadMetricUpdaterConfig();
      config.zone = zone;
      config.threadCount = threads;
      config.backdate = backdate; 
      MetricServerConfiguration clientConfig = new MetricServerConfiguration();
      clientConfig.setIndex(indexPattern);
      if(indexPattern.endsWith("/")) {
        clientConfig.setIndex(indexPattern.substring(0,indexPattern.length()-1));
      }else {
        clientConfig.setIndex(indexPattern);  
      }
      clientConfig.setPort(port);
      clientConfig.setServer(host);
      config.clientConfig = clientConfig;
      config.progressListener = Optional.ofNullable(progressListener);
      config.pluginSource = this.pluginSource;
      config.consumerFactory = consumerFactory;
      config.validate();
      return config;
    }

  }

}
