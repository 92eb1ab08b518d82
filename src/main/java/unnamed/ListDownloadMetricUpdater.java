package unnamed;

import com.wc.reporter.metric.client.ReportClient;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.utils.war.warFileHandler;

/**
 * This class dedupes the list updates for a given index and date and then calls the MetricCategorizationUpdater to
 * update the metric server.
 */
public class ListDownloadMetricUpdater implements Runnable {
  /**
   * Logger Service Name.
   */
  private static final String LIST_UPDATER_NAME = "ListDownloadMetricUpdater";

  private final BiFunction<Integer, String, Void> progressCallback;
  private final Supplier<Boolean> cancelledSupplier;
  private final ListDownloadMetricUpdaterConfig config;

  /**
   * ReportClient connection.
   */
  private ReportClient reportClient;

  private final ExecutorService executor;
  /**
   * activeCount counts tasks currently running across all phases. maxThreads keeps the highest
   * value seen and is reported after shutdown.
   */
  private final AtomicLong activeCount = new AtomicLong(0l);
  private final AtomicLong maxThreads = new AtomicLong(0l);

  /**
   * Main constructor.
   * 
   * @param config config
   */
  public ListDownloadMetricUpdater(ListDownloadMetricUpdaterConfig config) {
    this.config = config;
    // The pool holds config.getThreadCount() virtual threads. newFixedThreadPool throws if the
    // count is not positive.
    executor = Executors.newFixedThreadPool(config.getThreadCount(), Thread.ofVirtual().factory());
    
    // With a listener, progress and cancellation come from it. Without one, progress is only
    // logged at info and the run is never seen as cancelled.
    if(config.getProgressListener().isPresent()) {
      progressCallback = (p, m) -> {
        config.getProgressListener().get().reportProgress(p, m);
        return null;
      };
      cancelledSupplier = () -> config.getProgressListener().get().isCancelled();
    }else {
      progressCallback = (p, m) -> {
        if (AppLogger.getInstance().isInfoEnabled()) {
          AppLogger.getInstance().info(LIST_UPDATER_NAME, "jobProgress", String.format("%d%% - %s", p, m));
        }
        return null;
      };
      cancelledSupplier = () -> false;
    }    
  }

  /**
   * Create the ReportClient if it's not already created.
   *
   * @return ReportClient
   * @throws IOException An error occurred
   */
  private ReportClient getReportClient() throws IOException {
    if (reportClient == null) {
      reportClient = ReportClient.builder().addMasterMetric(config.getClientConfig().getServer(), config.getClientConfig().getPort(), "http").setTimeout(600000).build();
    }

    return reportClient;
  }

  /**
   * Get the list update entries for the configured backdate from the list file.
   *
   * @return Collection Collection of entry objects.
   * @throws IOException An Error occurred
   */
  private Collection<JsonConfigView> loadEntries() throws IOException {
    // The report date is today in the configured zone minus whole days of backdate, so 1 day gives
    // yesterday and 36 hours also gives yesterday, because toDays() truncates. A null zone makes
    // LocalDate.now throw.
    LocalDate date = LocalDate.now(config.getZone()).minusDays(config.getBackdate().toDays());
    String path = config.getListFilename();
    
    // Map of tag objects by id, read from the tag file.
    HashMap<Integer, JSONObject> tags = new HashMap<>();
    // Each tag file line is a JSON array. Objects without an "id" are skipped, and a later object
    // with the same id replaces the earlier one.
    for(MetricLine l: new TagFileIterable(Paths.get(path))) {
          
      JSONArray list = new JSONArray(l.getValue());
      for(int i = 0; i <  list.length(); i++) {
        JSONObject obj = list.getJSONObject(i);
        if(obj.has("id")) {
          tags.put(obj.getInt("id"), obj);
        }
      }
    }
    
    /* First we need to construct our category properties object. First, we 
     * must find the one we need, out of the several that might be present.
     */
    warFileHandler warFile = null;
    Properties categoryNames = new Properties();
    try {
      
      warFile = new warFileHandler(path); 
      String catPropFileName = null;
      // When several list roots have the file, the last one listed wins.
      for(String root: warFile.listDirs("/Lists")) {
        // Keep the last category property file that exists
        String propFile = String.format("/Lists/%s/Data/props/STANDARD/props/propCategoryNamesReports%s.properties", root, "");
        if(warFile.fileExists(propFile)) {
          catPropFileName = propFile;
        }
      }
      
      // MIGHT be null.
      if(catPropFileName != null) {
        // If no root has the file, categoryNames stays empty and report names fall back to the raw category
        // names.
        categoryNames.load(warFile.openInputStream(catPropFileName));
        
      }
    }catch(IOException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LIST_UPDATER_NAME, "getListEntries", String.format("ERROR: Unable to lookup category props file. %s", e));
      }

      ErrorReporter.getInstance().reportError(LIST_UPDATER_NAME, ErrorReporter.EventSeverity.GENERAL, String.format("ERROR: Unable to lookup category props file. %s", e));
    }finally {
      if(warFile !=null) {
        warFile.close();
      }
    }
        
        
       // Now read the map of categories from the list file, and store the couple pieces of data from those
        // that we need       
    HashMap<Integer, JsonConfigView> cats = new HashMap<>();
    for(MetricLine l: new CsvFileReader(Paths.get(path))) {

        String[] tokens = l.getValue().split(",");
        // Only lines with exactly 9 comma-separated fields are used. A non-numeric field 1 or 2
        // throws out of loadEntries, because this loop has no catch.
        if(tokens.length != 9) {
          continue;
        }

        JSONObject jobj = new JSONObject();
        jobj.put("name", tokens[0]);
        // The properties are keyed by the raw category name. The value is trimmed, and the raw
        // name is used when there is no key.
        jobj.put("report.name", categoryNames.getOrDefault(tokens[0], tokens[0]).toString().trim());
        jobj.put("catindex", Integer.parseInt(tokens[1]));
        jobj.put("classification", Integer.parseInt(tokens[2]));
        jobj.put("visit", Boolean.valueOf(tokens[7]));
        jobj.put("auditable", Boolean.valueOf(tokens[8]));

        // This map is a simple map that provides a lookup for categories for each entry.
        cats.put(Integer.valueOf(tokens[1]), new JsonConfigView(jobj));
    }
   

    /*
     * Entries keyed by raw domain, in read order. Only the first entry for a raw domain is kept.
     */
    Map<String, JsonConfigView> entries = new LinkedHashMap<>();
    for(MetricLine l: new DatedLogReader(Paths.get(path), date)) {

      if(l == null) {
        continue;
      }
      try {

        String line = l.getValue();
        // The raw domain runs up to the first separator.
        int urlend = line.indexOf(Separators.FIELD_SEPARATOR);
        // A line with no separator gives indexOf -1, so substring throws. The catch below logs and
        // skips that line.
        String rawDomain = line.substring(0, urlend); 
                
        //rebuild the domain, and reduce the object back to the raw domainname.
        RequestFilter.FilterRule filter = RequestFilter.parse(rawDomain);
        String domainName = filter.getDomain();
        
        // Strip a leading '*.' and a trailing '*' from the domain, remembering which were present.
        boolean atStart = domainName.startsWith("*.");
        boolean atEnd = domainName.endsWith(".*");
        if(atStart) {
          domainName = domainName.substring(2);
        } 
        if(atEnd) {
          // Only the '*' is removed, so "example.com.*" becomes "example.com." and "*.example.com"
          // becomes "example.com".
          domainName = domainName.substring(0, domainName.length()-1);
        }
        
        
               
        Integer catid = null;
        Integer tagid = null;
        
        
        // The search starts after the first separator. "<domain>SEP12SEP7" gives category 12 and
        // tag 7, while "<domain>SEP12" gives only category 12.
        int catend = line.indexOf(Separators.FIELD_SEPARATOR, urlend+1);
        if(catend != -1) {
          // A second separator means a tag id follows the category id.
          catid =  Integer.valueOf(line.substring(urlend+1, catend));
          tagid = Integer.valueOf(line.substring(catend+1));
        }else {
          catid =  Integer.valueOf(line.substring(urlend+1));
        }
        
        JSONObject row = new JSONObject();
        
        // Now we can build our categorized results.
        row.put(AbstractListService.EntryField.CATEGORYINDEX.key(), catid);
        // An unknown category id leaves CATNAME unset, so groupEntries puts the entry in no
        // category map.
        JsonConfigView cat = cats.get(catid);
        if(cat != null) {
          row.put("CATNAME", cat.getString("report.name"));
        
        }
        
        // If we have tagid we also have a tag to use as well.
        if(tagid != null) {
          row.put(AbstractListService.EntryField.TAGINDEX.key(), tagid);
          JSONObject js = tags.get(tagid);
          if(js!= null && js.has("name")) {
            row.put("TAG", js.getString("name").trim());
          }
        }
        
        if(atStart && atEnd) {
          /*
           * If filter was * on both ends it is treated as a wildcard
           */
          row.put(AbstractListService.EntryField.MATCHTYPE.key(), DomainParser.MatchType.ANY.ordinal());
        }else if(atEnd) {
          /*
           * If the filter ONLY ends in '.*' (like 'example.com.*') then it's anything that starts w/ 'example.com'.
           */
          row.put(AbstractListService.EntryField.MATCHTYPE.key(), DomainParser.MatchType.STARTS_WITH.ordinal());
        }else if(atStart) {
          /*
           * Only starts with '*.', then we're looking at a subdomain ending at example.com
           */
          row.put(AbstractListService.EntryField.MATCHTYPE.key(), DomainParser.MatchType.ENDS_WITH.ordinal());

        } else {
          //Everything else we'll treat as a standard match.
          row.put(AbstractListService.EntryField.MATCHTYPE.key(), DomainParser.MatchType.EXACT.ordinal());

        }
        
       
        row.put(AbstractListService.EntryField.PATH.key(), filter.getPath());
        row.put(AbstractListService.EntryField.QUERY.key(), filter.getQuery());
        row.put(AbstractListService.EntryField.DOMAIN.key(), domainName);
        // The line key must parse as an int, otherwise the whole line is skipped by the catch
        // below.
        row.put(AbstractListService.EntryField.DATE.key(), Integer.parseInt(l.getKey()));
  
        
        // Write it out
        if(!entries.containsKey(rawDomain)) {
        	 entries.put(rawDomain, new JsonConfigView(row));
        }
        
      }catch(Throwable e) {
        // Any per-line failure, including a parse error, only logs and skips that line.
        if(AppLogger.getInstance().isErrorEnabled()) {
          AppLogger.getInstance().logException(LIST_UPDATER_NAME, "process", e );
        }
      }
    }
    
    // findSubDomains returns its own list, so entries can be changed while iterating it. Remove
    // then put moves each subdomain entry to the end of the insertion order.
    findSubDomains(entries.keySet()).stream().forEachOrdered((sub) -> {
    	JsonConfigView json = entries.remove(sub);
    	json.getData().put("sub", true);
    	entries.put(sub, json);
    });
    return entries.values();
  }

  /**
   * Finds entries that should be subdomain categorized
   * 
   * @param entryLines the raw domains
   * @return the raw domains that end with another, shorter domain of the collection
   */
  private Collection<String> findSubDomains(Collection<String> entryLines) {
    // Need to find which of our domains are subdomains
    Set<String> topDomains = entryLines.stream().map(l -> {
      return l.replaceAll("[*]", "");
    }).collect(Collectors.toSet());

    List<String> subDomains = new ArrayList<String>();

    for (String line : entryLines) {
      boolean isSub = topDomains.stream().filter(s -> {
        return line.endsWith(s);
      }).filter(req -> {
        // A line is not a subdomain of itself, since it must be longer than the match. One extra
        // character is required when the line starts with '*', so "*.example.com" (13) is not a
        // sub of its own ".example.com" (12 + 1). It is a sub of "example.com" (11 + 1).
        return (line.length() > req.length() + (line.startsWith("*") ? 1 : 0));
      }).findAny().isPresent();

      if (isSub) {
        subDomains.add(line);
      }
    }
    return subDomains;
  }

  /**
   * Groups the entry domains by category, sub domain category and tag.
   *
   * @param entries the entries
   * @param upperMap domains by category
   * @param subMap sub domains by category
   * @param appSites domains by tag
   */
  private void groupEntries(Collection<JsonConfigView> entries, Map<String, Set<String>> upperMap, Map<String, Set<String>> subMap,
      Map<String, Set<String>> appSites) {

    for (JsonConfigView entry : entries) {
      // Remove the trailing . that a trailing '.*' leaves on the domain
      String domain = entry.getString(AbstractListService.EntryField.DOMAIN.key()).replaceFirst("\\.$", "");
      String category = entry.getString("CATNAME");
      String tag = entry.getString("TAG");

    

      // An entry can land in both a category map and the tag map. TreeSet keeps each map's domains
      // sorted and without duplicates.
      if(null != category && !category.isEmpty()) {
        if(entry.getBoolean("sub")) {
          subMap.putIfAbsent(category, new TreeSet<String>());
          subMap.get(category).add(domain);
        }else {
          upperMap.putIfAbsent(category, new TreeSet<String>());
          upperMap.get(category).add(domain);
        }
        
      }
      
            
      if(null != tag && !tag.isEmpty()) {
        appSites.putIfAbsent(tag, new TreeSet<String>());
        appSites.get(tag).add(domain);
      }
    }
  }

  @Override
  public void run() {
    String methodName = "run";

    if (AppLogger.getInstance().isInfoEnabled()) {
      AppLogger.getInstance().info(LIST_UPDATER_NAME, methodName, String.format("Updating metric server with list updates from %d days ago", config.getBackdate().toDays()));
    }

    // Reporting connection
    progressCallback.apply(1, "Creating connection");
    // This builds a new client with a connect timeout on each run, replacing any client from
    // getReportClient(). 600000 ms is 10 minutes.
    this.reportClient = ReportClient.builder().addMasterMetric(config.getClientConfig().getServer(), config.getClientConfig().getPort(), "http").setTimeout(600000).setConnectTimeout(600000).build();
    try {

      progressCallback.apply(5, "Looking up list updates");

      // Get list file entries for the given date
      Collection<JsonConfigView> entries = loadEntries();

      // Put entries in a map based on category
      Map<String, Set<String>> categoryEntries = new TreeMap<String, Set<String>>();
      // Put entries in a map based on subcategory
      Map<String, Set<String>> subCategoryEntries = new TreeMap<String, Set<String>>();
      // Put entries in a map based on app
      Map<String, Set<String>> appEntries = new TreeMap<String, Set<String>>();
      groupEntries(entries, categoryEntries,subCategoryEntries, appEntries);
      
      if (AppLogger.getInstance().isInfoEnabled()) {
        categoryEntries.entrySet().stream().forEachOrdered((e) -> {
          AppLogger.getInstance().info(LIST_UPDATER_NAME, methodName, String.format("Updating category %s with %d entries. %s", e.getKey(), e.getValue().size(), e.getValue()));
        });
        
        subCategoryEntries.entrySet().stream().forEachOrdered((e) -> {
          AppLogger.getInstance().info(LIST_UPDATER_NAME, methodName, String.format("Updating category %s with %d sub domain entries. %s", e.getKey(), e.getValue().size(), e.getValue()));
        });
        
        appEntries.entrySet().stream().forEachOrdered((e) -> {
          AppLogger.getInstance().info(LIST_UPDATER_NAME, methodName, String.format("Updating app %s with %d entries. %s", e.getKey(), e.getValue().size(), e.getValue()));
        });
      }
      
      // Update each category with the update domains.
      CompletableFuture<Boolean> categoryDone = new CompletableFuture<Boolean>();
      // The counter starts at 1, so with 4 categories the progress goes 18, 27, 36, 45 inside the
      // 10–45 band.
      AtomicInteger done = new AtomicInteger(1);
      final int categoryTotal = categoryEntries.size();
      categoryEntries.entrySet().stream().forEachOrdered((e) -> {
        executor.execute(() -> {
          maxThreads.accumulateAndGet(activeCount.incrementAndGet(), Math::max);
          progressCallback.apply((int)( 10 + 35 *(double)done.getAndIncrement() / (double)categoryTotal), "Updating metric category data"); 
          
          try {
            MetricCategorizationUpdater updater = MetricCategorizationUpdater.builder()
                .addDomains(e.getValue())
                .putField("category", e.getKey())
                .setZone(config.getZone())
                .fromConfig(config.getClientConfig())
                .setResultConsumer(new MetricUpdateResultLogger("System"))
                .build();
            
            updater.run();
          }catch(Throwable e1) {
            if (AppLogger.getInstance().isErrorEnabled()) {
              AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, String.format("ERROR: Exception while updating metric server for category %s. %s", e.getKey(), e1));
              AppLogger.getInstance().logException(LIST_UPDATER_NAME, methodName, e1);
              
            }
            ErrorReporter.getInstance().reportError(LIST_UPDATER_NAME, ErrorReporter.EventSeverity.GENERAL, String.format("ERROR: Exception while updating metric server for category %s. %s",  e.getKey(), e1));
          }finally {
            activeCount.decrementAndGet();
            // done only exceeds the total once every task has taken a ticket. The future completes
            // when, at that point, no task is active.
            if(done.get() > categoryTotal && activeCount.get() == 0l) {
              categoryDone.complete(true);
            }
          }

        });
      });
      
      //This happens if the entries is empty.
      if(categoryEntries.isEmpty()) {
        progressCallback.apply(45, "Updating metric category data"); 
        categoryDone.complete(true);
      }
      try {
         // The wait is capped at 5 minutes. After a timeout, the unfinished category tasks keep
         // running in the pool beside the next phase.
         categoryDone.get(5, TimeUnit.MINUTES);
      }catch(TimeoutException e) {
        if (AppLogger.getInstance().isErrorEnabled()) {
          AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, String.format("ERROR: Timed out waiting for cat updates. Completed %d out of %d. ConcurrentCount %d. %s", done.get(), categoryTotal, activeCount.get(), e));
        }
      }
      
      // Update each sub category with the update domains.
      CompletableFuture<Boolean> subCategoryDone = new CompletableFuture<Boolean>();
      AtomicInteger subDone = new AtomicInteger(1);
      final int subCategoryTotal = subCategoryEntries.size();
      subCategoryEntries.entrySet().stream().forEachOrdered((e) -> {
        executor.execute(() -> {
          maxThreads.accumulateAndGet(activeCount.incrementAndGet(), Math::max);
          // The sub category band runs from 45 to 60, with the same counting as the category
          // phase.
          progressCallback.apply((int)(45 + 15 * (double)subDone.getAndIncrement() / (double)subCategoryTotal), "Updating metric sub category data"); 
          
          try {
            MetricCategorizationUpdater updater = MetricCategorizationUpdater.builder()
                .addDomains(e.getValue())
                .putField("category", e.getKey())
                .setZone(config.getZone())
                .fromConfig(config.getClientConfig())
                .setResultConsumer(new MetricUpdateResultLogger("System"))
                .build();
            
            updater.run();
          }catch(Throwable e1) {
            if (AppLogger.getInstance().isErrorEnabled()) {
              AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, String.format("ERROR: Exception while updating metric server for sub category %s. %s", e.getKey(), e1));
              AppLogger.getInstance().logException(LIST_UPDATER_NAME, methodName, e1);
            }
            
            ErrorReporter.getInstance().reportError(LIST_UPDATER_NAME, ErrorReporter.EventSeverity.GENERAL, String.format("ERROR: Exception while updating metric server for sub category %s. %s",  e.getKey(), e1));
          }finally {
            activeCount.decrementAndGet();
            if(subDone.get() > subCategoryTotal && activeCount.get() == 0l) {
              subCategoryDone.complete(true);
            }
          }

        });
      });
      
      //This happens if the entries is empty.
      if(subCategoryEntries.isEmpty()) {
        progressCallback.apply(50, "Updating metric sub category data"); 
        subCategoryDone.complete(true);
      }
      try {
        subCategoryDone.get(5, TimeUnit.MINUTES);
     }catch(TimeoutException e) {
       if (AppLogger.getInstance().isErrorEnabled()) {
         AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, String.format("ERROR: Timed out waiting for sub cat updates. Completed %d out of %d. ConcurrentCount %d. %s", subDone.get(), subCategoryTotal, activeCount.get(), e));
       }
     }
      
      
      final int appTotal = appEntries.size();
      AtomicInteger appsDone = new AtomicInteger(1);
      // Result consumer shared by all app updates, created for the number of apps.
      Consumer<MetricCategorizationUpdater.UpdateResults> consumer = config.getConsumerFactory().apply(appTotal) ;
      
      // Update each application with the update domains
      appEntries.entrySet().stream().forEachOrdered((e) -> {
        executor.execute(() -> {
          maxThreads.accumulateAndGet(activeCount.incrementAndGet(), Math::max);
          // The app band runs from 60 to 85. Apps have no completion future and are awaited only
          // by the pool shutdown below.
          progressCallback.apply((int)(60 + 25 * (double)appsDone.getAndIncrement() / (double)appTotal), "Updating metric app data"); 
          
          try {
            MetricCategorizationUpdater updater = MetricCategorizationUpdater.builder()
                .addDomains(e.getValue())
                .putField("appsite", e.getKey())
                .setZone(config.getZone())
                .fromConfig(config.getClientConfig())
                .setResultConsumer(consumer)
                .build();
            
            updater.run();
          }catch(Throwable e1) {
            if (AppLogger.getInstance().isErrorEnabled()) {
              AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, String.format("ERROR: Exception while updating metric server for app %s. %s", e.getKey(), e1));
              AppLogger.getInstance().logException(LIST_UPDATER_NAME, methodName, e1);
            }
            
            ErrorReporter.getInstance().reportError(LIST_UPDATER_NAME, ErrorReporter.EventSeverity.GENERAL, String.format("ERROR: Exception while updating metric server for app %s. %s",  e.getKey(), e1));
          }finally {
            activeCount.decrementAndGet();
          }

        });
      });
      
      try {
        Instant before = Instant.now();
        // The pool is shut down here, so it waits on the tasks still running from every phase.
        // After this, no further tasks can be queued on this instance.
        executor.shutdown();
        executor.awaitTermination(1l, TimeUnit.DAYS);
        Duration timeDelta = Duration.between(before, Instant.now());
        ErrorReporter.getInstance().reportInfo(LIST_UPDATER_NAME, ErrorReporter.EventSeverity.GENERAL, String.format("Time to complete active threads: %s. Max Threads: %d", timeDelta, maxThreads.get()));
      }catch(InterruptedException ex) {
        ErrorReporter.getInstance().reportError(LIST_UPDATER_NAME, ErrorReporter.EventSeverity.GENERAL, String.format("ERROR: While waiting for active threads to shutdown. %s", ex));
      }
      
      // Cancellation is checked only at this point, so every queued update runs even after a
      // cancel.
      if(!cancelledSupplier.get()) {
        progressCallback.apply(95, "Finishing up"); 
        if (AppLogger.getInstance().isInfoEnabled()) {
          AppLogger.getInstance().info(LIST_UPDATER_NAME, methodName, 
              String.format("Total number of records updated: %d", 0));
        }
      }


    } catch (Throwable e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, String.format("ERROR: Unable to update metric server data for %s. %s", config.getClientConfig().getIndex(), e));
        AppLogger.getInstance().logException(LIST_UPDATER_NAME, methodName,  e);
      }
    } finally {
      // Close the connection in case
      try {
        progressCallback.apply(98, "Closing connection"); 
        // reportClient is always set by the build before the try.
        reportClient.close();
      } catch (IOException e) {
        if (AppLogger.getInstance().isErrorEnabled()) {
          AppLogger.getInstance().error(LIST_UPDATER_NAME, methodName, 
              String.format("ERROR: While closing %s:%d. %s", config.getClientConfig().getServer(), config.getClientConfig().getPort(), e));
        }
      }
      
      // 100 is reported in every case, with a null message.
      progressCallback.apply(100, null); 
    }
  }
}
