/*
 * Keeps one product's log-file-delete and dashboard-limit settings and manages the domain
 * exclusion list. The settings live in MetricServerConfig under the product's ident, scoped to
 * customer data. The static JSON entry points read a front-end request, build a DataManager for
 * its "customer", change local state, and then send the same raw request to the secondary machines
 * when the array has any. Exclusions are "TYPE=value" lines in a shared text file: domain
 * suggestions are filtered by them, and adding a domain also queues a DomainExclusionJob. The
 * nested LogFileDeleteTask runs the delete job daily for every customer that has it enabled.
 */
package wc.jetty.jal.cloud;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MetricServerConfig;
import unnamed.SecondaryForwarder;
import unnamed.HostValidator;
import unnamed.AppLogger;
import unnamed.ProductType;
import unnamed.DomainExclusionJob;
import unnamed.LogFileDeleteJob;
import unnamed.SearchQuery;
import unnamed.ScheduledTask;

import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * Currently contains the settings and behavior for the
 * log file delete scanner
 *
 */
public class DataManager extends AbstractCloudBase {

    /**
     * Class name passed to AppLogger so that debug messages can be traced back to this class.
     */
    private static final String CURRENT_CLASS_NAME = "DataManager";

    /**
     * Path of excludes.txt in the "db" files directory; it is built without the ident, and every
     * line in it has the form TYPE=value, such as DOMAIN=example.com.
     */
    private final Path importExclusionConfigFile;
    /**
     * User recorded on the jobs this instance queues; it is "" for read-only lookups and
     * "Scheduler" for the daily task.
     */
    private final String currentUsername;

    public DataManager(String ident, String currentUsername) {
        super(ident);
        this.importExclusionConfigFile = Paths.get(utilProductPaths.createMyFilesPath("db"), "excludes.txt");
        this.currentUsername = currentUsername;
    }

    /**
     * @return true if log file delete is enabled for this product, false otherwise
     */
    public boolean isLogFileDeleteEnabled() {
        // Defaults to false, so a product never given this setting is skipped by the daily task.
        return MetricServerConfig.getBoolean(this.getIdent(),
                MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_ENABLED",
                false);
    }

    /**
     * @param enable true if log file delete should be enabled,
     *               false otherwise
     */
    public void setLogFileDeleteEnabled(boolean enable) {
        MetricServerConfig.setBoolean(this.getIdent(),
                MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_ENABLED",
                enable);
    }

    /**
     * Takes in an ISO-8601 Period string, and
     * sets the log file data limit to that time
     * @throws DateTimeParseException thrown if the limit is not
     *         a valid ISO-8601 Period string
     */
    public void setLogFileDeleteLimit(String limit) throws DateTimeParseException {
        // Parsed only for validation, so that an invalid string throws before it is stored and the
        // old limit stays in place.
        Period.parse(limit);
        MetricServerConfig.setString(this.getIdent(),
                MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_LIMIT",
                limit);
    }

    /**
     * Returns the log file data limit as defined by the user
     */
    public String getLogFileDeleteLimit() {
        // The default "P2Y" is a period of two years.
        return MetricServerConfig.getString(this.getIdent(),
                MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_LIMIT",
                "P2Y");
    }

    /**
     * Takes in an ISO-8601 Period string, and
     * sets the dashboard time limit to that time
     * @throws DateTimeParseException thrown if the limit is not
     *         a valid ISO-8601 Period string
     */
    public void setDashboardTimeLimit(String limit) throws DateTimeParseException {
        // Same validation as the log file limit: an invalid period throws and nothing is stored.
        Period.parse(limit);
        MetricServerConfig.setString(this.getIdent(),
                MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "KV_REPORTING_DASHBOARD_TIME_LIMIT",
                limit);
    }

    /**
     * Returns the dashboard time limit as defined by the user
     */
    public String getDashboardTimeLimit() {
        // The default "P3M" is a period of three months.
        return MetricServerConfig.getString(this.getIdent(),
                MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "KV_REPORTING_DASHBOARD_TIME_LIMIT",
                "P3M");
    }

    /**
     * Creates and enqueues a LogFileDeleteJob that corresponds to the
     * product this Object contains
     * @return the resulting JSON String for the front-end
     */
    public String runDeleteJob(){
        JSONObject json = new JSONObject();
        try {
            // The stored string is parsed again here because config could hold a value that was
            // never validated; if parsing fails, the response has an "error" key and no "success".
            Period period = Period.parse(this.getLogFileDeleteLimit());

            // TODO: put in better queue messages, job info
            LogFileDeleteJob job = new LogFileDeleteJob(this.getIdent(), period);
            job.setUsername(this.currentUsername);
            // "queueStatus" holds whatever enqueue returns for the job.
            json.put("queueStatus", jobQueue.getInstance().enqueue(job, true));
            json.put("success", true);
        } catch (DateTimeParseException e) {
            // The getter is read again only so that the bad value can be quoted in the message.
            json.put("error", String.format("Unable to parse limit from \"%s\". %s", this.getLogFileDeleteLimit(), e));
        }
        return json.toString();
    }

    /**
     * Sets the log file delete settings, and forwards the request to the
     * other machine in the array if necessary
     *
     * @param json the json String inputted by the fron-end
     * @return the JSON String response for the front-end
     */
    public static String setLogFileDeleteSettings(String json) {
        JSONObject resultJson = new JSONObject();
        // A body that isn't valid JSON throws JSONException from here, out of the method; it is
        // not caught below.
        JSONObject jsonInput = new JSONObject(json);

        try {
            if (jsonInput.optString("customer", "").isEmpty()) {
                resultJson.put("error", "Customer not passed in");
            } else {
                DataManager dataManager = new DataManager(jsonInput.getString("customer"), jsonInput.optString("current_username"));

                // The limit is stored first: if it is missing ("") or invalid, the exception skips
                // the enabled flag and the forwarding, so nothing is half-applied.
                dataManager.setLogFileDeleteLimit(jsonInput.optString("limit", ""));
                dataManager.setLogFileDeleteEnabled(jsonInput.optBoolean("deloption", false));

                // The original request string is forwarded unchanged, so each secondary applies
                // the same customer, limit and flag.
                if (array.getInstance().hasSecondaries()) {
                    SecondaryForwarder sf = new SecondaryForwarder();
                    sf.sendLogFileDeleteSettings(array.getInstance().arraysCommGet(), json);
                }
                resultJson.put("success", true);
            }
        } catch (DateTimeParseException e) {
            // The message quotes the whole request, not only the limit.
            resultJson.put("error", String.format("Unable to parse limit from \"%s\". %s", json, e));
        }

        return resultJson.toString();
    }

    /**
     * Returns the log file delete settings for the current product
     * @param ident the product being referenced
     * @return the JSON String for the front-end
     */
    public static String getLogFileDeleteSettings(String ident) {
        // An empty username is enough here because this path only reads settings and queues no
        // job.
        DataManager dataManager = new DataManager(ident, "");
        JSONObject result = new JSONObject();

        // "deloption" is sent as the string "true" or "false", not as a JSON boolean.
        result.put("deloption", Boolean.toString(dataManager.isLogFileDeleteEnabled()));
        result.put("limit", dataManager.getLogFileDeleteLimit());
        result.put("success", true);

        return result.toString();
    }

    /**
     * Takes in a json String that includes a "customer" field, then
     * runs the given customer's log file delete job. This method
     * has the ability to send the request to the second machine in
     * the array if necessary
     *
     * @param json the json String inputted by the fron-end
     * @return the resulting JSON String for the front-end
     */
    public static String runLogFileDeleteJob(String json) {
        JSONObject jsonObj = new JSONObject(json);
        String result;

        if (jsonObj.optString("customer", "").isEmpty()) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("error", "Customer not passed in");
            result = resultJson.toString();
        } else {
            DataManager dataManager = new DataManager(jsonObj.getString("customer"), jsonObj.optString("current_username"));
            // The local result is returned whatever the secondaries do; they are sent the request
            // even when the local job failed to parse its limit.
            result = dataManager.runDeleteJob();
            if (array.getInstance().hasSecondaries()) {
                SecondaryForwarder sf = new SecondaryForwarder();
                sf.sendLogFileDeleteJob(array.getInstance().arraysCommGet(), json);
            }
        }
        return result;
    }

    /**
     * Sets the dasboard time limit setting, and forwards the request
     * to the secondary machines if necessary
     * @return the JSON String for the front-end
     */
    public static String setDashboardLimit(String json) {
        JSONObject resultJson = new JSONObject();
        JSONObject jsonInput = new JSONObject(json);

        try {
            if (jsonInput.optString("customer", "").isEmpty()) {
                resultJson.put("error", "Customer not passed in");
            } else {
                DataManager dataManager = new DataManager(jsonInput.getString("customer"), jsonInput.optString("current_username"));
                // A missing "limit" becomes "", which Period.parse rejects, so the request ends in
                // the catch below and is not forwarded.
                dataManager.setDashboardTimeLimit(jsonInput.optString("limit", ""));

                if (array.getInstance().hasSecondaries()) {
                    SecondaryForwarder sf = new SecondaryForwarder();
                    sf.sendDashboardLimit(array.getInstance().arraysCommGet(), json);
                }
                resultJson.put("success", true);
            }
        } catch (DateTimeParseException e) {
            resultJson.put("error", String.format("Unable to parse limit from \"%s\". %s", json, e));
        }

        return resultJson.toString();
    }

    /**
     * Returns the dashboard time limit of the given product
     * @return the JSON String for the front-end
     */
    public static String getDashboardLimit(String ident) {
        DataManager dataManager = new DataManager(ident, "");
        JSONObject result = new JSONObject();

        // Returns the stored period or "P3M"; unlike the setter, it does no parsing.
        result.put("limit", dataManager.getDashboardTimeLimit());
        result.put("success", true);

        return result.toString();
    }
    /**
     * Returns the list of suggestions from the search query matching
     * a domain, leaving out excluded domains
     *
     * @return returns the suggestions query in a json String
     * @throws Exception TODO: implement better error handling
     */
    public String getDomainSuggestions(String keyword) throws Exception {

        // Months to look back, from REPORTING_LOW_LIMIT (default 3) and capped at 12; a stored 18
        // gives 12.
        int reportingMonthsLimit = Math.min(12, MetricServerConfig.getInt(this.getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "REPORTING_LOW_LIMIT", 3));

        // "Now" is taken in the zone of the company's server configuration, so the range follows
        // that zone rather than the JVM's.
        ZonedDateTime now = ZonedDateTime.now(MetricServerConfig.getCompanyConfig(this.getIdent()).getServerConfiguration());
        ZonedDateTime queryStart = now.minusMonths(reportingMonthsLimit);

        //TODO: suggestions are hardcoded to stop at reasonable results
        //  might be good to have a configurable option

        String objectName = "";
        // The default product searches with an empty object name; any other product searches under
        // its own name.
        if (getIdent().equals(ProductType.DEFAULT)){
            objectName = "";
        } else {
            objectName = getIdent().getName();
        }


        // Fuzzy search on domain.keyword for "*keyword*", at most 10 hits, from queryStart to one
        // month past now; with the default 3 months, the window is about four months wide.
        // Excluded domains are passed to the search.
        var collection = new SearchQuery(objectName, "domain.keyword")
                .setLimit(10)
                .setRange(queryStart,
                        ZonedDateTime.now(MetricServerConfig.getCompanyConfig(this.getIdent()).getServerConfiguration()).plusMonths(1))
                .setExact(false)
                .setQuery("*" + keyword + "*")
                .setExcludes(this.getExclusionData("DOMAIN"))
                .call();

        JSONArray jsonArr = new JSONArray();
        // Only each hit's value goes into the JSON array, in the order the query returned them.
        collection.stream().forEachOrdered(e -> jsonArr.put(e.getValue()));
        return jsonArr.toString();
    }

    /**
     * Returns the sorted, de-duplicated values of every line that starts with type, with the type
     * and one separator character removed. For example, type "DOMAIN" gives offset 7, so
     * "DOMAIN=example.com" becomes "example.com". Blank lines don't match. If the file can't be
     * read, Files.readAllLines throws IOException, which reaches the caller.
     */
    public Set<String> getExclusionData(String type) throws IOException {
        TreeSet<String> excludes = new TreeSet<>();
        int offset = type.length()+1;
        Files.readAllLines(importExclusionConfigFile).stream()
                .filter(entry -> entry.startsWith(type))
                .map(entry -> entry.substring(offset))
                .forEach(excludes::add);
        return excludes;
    }

    /**
     * Builds a JSON object with sorted "domains", "ips", "logins" and "agents" arrays from the
     * exclusion file. If the file can't be read, it returns an "error" string in place of
     * throwing.
     */
    public String getExclusionData() {
        final String CURRENT_METHOD_NAME = "getExclusionData";
        JSONObject json = new JSONObject();
        try {
            TreeSet<String> domains = new TreeSet<>();
            TreeSet<String> agents = new TreeSet<>();
            TreeSet<String> ips = new TreeSet<>();
            TreeSet<String> logins = new TreeSet<>();

            Files.readAllLines(importExclusionConfigFile).stream()
                    .filter(line -> !line.isBlank())
                    .forEachOrdered(line -> {
                        // Splits on every "=", so a value that itself contains "=" gives more than
                        // two parts and the line is skipped.
                        String[] str = line.split("=");

                        // Malformed lines and unknown types are skipped; they are logged only when
                        // debug logging is on, so they are dropped silently otherwise.
                        if (str.length != 2){
                            if (AppLogger.getInstance().isDebugEnabled()){
                                AppLogger.getInstance().log(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                                        String.format("ERROR: Invalid exclude line \"%s\".", line));
                            }
                        } else {
                            switch (str[0]) {
                                case "DOMAIN" -> domains.add(str[1]);
                                case "IP" -> ips.add(str[1]);
                                case "LOGIN" -> logins.add(str[1]);
                                case "AGENT" -> agents.add(str[1]);
                                default -> {
                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().log(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                                                String.format("ERROR: Invalid exclusion type. %s", str[0]));
                                    }
                                }
                            }
                        }
                    });


            JSONArray domainArr = new JSONArray();
            JSONArray agentArr = new JSONArray();
            JSONArray ipArr = new JSONArray();
            JSONArray loginArr = new JSONArray();

            // TreeSet iteration keeps each array sorted and free of duplicates.
            domains.stream().forEachOrdered(domainArr::put);
            ips.stream().forEachOrdered(ipArr::put);
            logins.stream().forEachOrdered(loginArr::put);
            agents.stream().forEachOrdered(agentArr::put);

            json.put("domains", domainArr);
            json.put("ips", ipArr);
            json.put("logins", loginArr);
            json.put("agents", agentArr);
            json.put("success", true);
        } catch (IOException | JSONException e) {
            json.put("error", "ERROR: Unable to load excluded domains." + e);
        }
        return json.toString();
    }

    /**
     * The host must parse as an IP address, hostname or domain before anything is written;
     * otherwise only an error is returned.
     */
    public String addDomainExclusion(String host) throws JSONException{
        JSONObject json = new JSONObject();
        if (InetAddresses.isInetAddress(host) || HostValidator.isValidHostname(host) || HostValidator.isValidDomain(host)) {
            try {
                // A new line is written before each entry, which can leave blank lines; the
                // readers skip blank lines, and removeDomainExclusion drops empty ones. CREATE
                // makes the file on the first add.
                Files.write(this.importExclusionConfigFile, Arrays.asList("\nDOMAIN=" + host), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // The job is queued only after the file write succeeds; a failed write stops it
                // from being queued.
                jobQueue.getInstance().enqueue(new DomainExclusionJob(this.getIdent(), this.currentUsername, host), true);
                json.put("success", true);
            } catch (IOException e){
                json.put("error", "Unable to update config file. " + e);
                json.put("trace", AppLogger.getStackTrace(e));
            }
        } else {
            json.put("error", "Invalid entry. Not a valid IP or Hostname.");
        }
        return json.toString();
    }

    /**
     * Rewrites the exclusion file without the matching DOMAIN lines and without empty lines. Lines
     * of other types stay. An empty host removes every line that starts with "DOMAIN="; any other
     * host removes only exact matches, so "DOMAIN=example.com" doesn't remove
     * "DOMAIN=example.com.au".
     */
    public String removeDomainExclusion(String host) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            String pattern = "DOMAIN=" + host;

            Files.write(this.importExclusionConfigFile,
                    Files.readAllLines(this.importExclusionConfigFile)
                    .stream()
                    .filter(line -> host.isEmpty() ? !line.startsWith(pattern) : !line.equals(pattern))
                    .filter(line -> !line.isEmpty())
                    .toList(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            json.put("success", true);
        } catch (IOException e){
            json.put("error", "Unable to update config file. " + e);
            json.put("trace", AppLogger.getStackTrace(e));
        }
        return json.toString();
    }

    public String removeAllDomainExclusions() throws JSONException{
        // The empty host switches removeDomainExclusion to prefix matching, which clears every
        // domain entry.
        return this.removeDomainExclusion("");
    }

    /**
     * The log file delete scanner: once a day, at midnight, queues the LogFileDeleteJob of each
     * product whose log file delete is enabled, with its limit.
     */
    public static class LogFileDeleteTask extends ScheduledTask {

        @Override
        public String getName() {
            return "Log File Delete Timer Task";
        }

        @Override
        public Date getFirstDate() {
            // The first run time comes from nextRunAt(0), as defined by ScheduledTask.
            return nextRunAt(0);
        }

        @Override
        public long getRepeatDelay() {
            // 86,400,000 ms, so the task repeats once a day after its first run.
            return Duration.ofDays(1).toMillis();
        }

        @Override
        public void doTask() {
            // Each serial gets a fresh DataManager, so each customer's own enabled flag and limit
            // are read; the JSON that runDeleteJob returns is discarded here.
            for (String serial : MetricServerConfig.getCustomers().getSerialNumbers()) {
                DataManager dataManager = new DataManager(serial, "Scheduler");
                if (dataManager.isLogFileDeleteEnabled()) {
                    dataManager.runDeleteJob();
                }
            }
        }
    }

}
