/*
 * Reads, stores and runs the session-tracker configuration that is kept as JSON text under
 * KV_SESSIONS_CONFIG in the customer-data scope. A Jackson mapper built from the company's server
 * configuration both parses that text into SessionTrackerConfiguration and writes it back.
 * runSessionTracker queues a SessionAnalyzerJob for a date range, using the stored configuration.
 * Each method catches any exception and reports it as "error" and "trace" in the JSON reply
 * instead of throwing.
 */
package wc.jetty.jal.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.MapperFactory;
import unnamed.MetricServerConfig;
import unnamed.ProductType;
import unnamed.SessionAnalyzerJob;

import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.jobqueue.jobQueue;

public class WebSessions extends AbstractCloudBase {

    private static final String CURRENT_CLASS_NAME = "WebSessions";

    private final String currentUser;

    private final ObjectMapper mapper;

    public WebSessions(String ident, String currentUser) {
        super(ident);
        this.currentUser = currentUser;
        this.mapper = MapperFactory.createMapper(MetricServerConfig.getCompanyConfig(getIdent()).getServerConfiguration());
    }

    /**
     * "config" is JSON text placed as a string value, not a nested object. When nothing is stored,
     * it is the serialized form of a default-constructed configuration.
     */
    public String getSessionConfigs() {
        JSONObject jo = new JSONObject();
        try {
            String sessionConfig = MetricServerConfig.getConfigValue(getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
            if(null == sessionConfig) {
                sessionConfig = mapper.writeValueAsString(new SessionTrackerConfiguration());
            }
            jo.put("config", sessionConfig);
            jo.put("success", true);
        } catch(Exception e) {
            jo.put("error","ERROR: Unable to get session configurations. "+e);
            jo.put("trace", AppLogger.getStackTrace(e));
        }
        return jo.toString();
    }

    /**
     * What is stored is the mapper's re-serialization of the parsed object, not the raw input. On
     * failure, the rejected input is echoed back under "config".
     */
    public String setSessionConfigs(String sessionJson) {
        JSONObject jo = new JSONObject();
        try {
            SessionTrackerConfiguration tracker = mapper.readValue(sessionJson, SessionTrackerConfiguration.class);
            MetricServerConfig.setString(getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA,"KV_SESSIONS_CONFIG", mapper.writeValueAsString(tracker));
            jo.put("success", true);

        } catch(Exception e) {
            jo.put("error","ERROR: Unable to store session configuration." + e);
            jo.put("config", sessionJson);
            jo.put("trace",AppLogger.getStackTrace(e));
        }
        return jo.toString();
    }

    public String runSessionTracker(String params) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject joParams = new JSONObject(params);
            String src;
            // For ProductType.DEFAULT the source comes from "logconfig" and is empty if absent.
            // Otherwise it is the ident's own serial number.
            if(getIdent().getSerialNumber().equalsIgnoreCase(ProductType.DEFAULT.getSerialNumber())) {
                src = joParams.optString("logconfig");
            } else {
                src = getIdent().getSerialNumber();
            }

            ZoneId tz = MetricServerConfig.getCompanyConfig(getIdent()).getServerConfiguration();
            // The range runs from 00:00:00 on the start date to 23:59:59 on the stop date in zone
            // tz; when start equals stop, it covers exactly that one day.
            ZonedDateTime startDate = LocalDate.parse(joParams.getString("start"),DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay().atZone(tz);
            ZonedDateTime stopDate = LocalDate.parse(joParams.getString("stop"),DateTimeFormatter.ISO_LOCAL_DATE).plusDays(1).atStartOfDay(tz).minusSeconds(1);

            // retrieve the stored configuration, if any
            String sessionConfig = MetricServerConfig.getConfigValue(getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
            SessionTrackerConfiguration config = null;
            // When no configuration is stored, the job receives null rather than a default
            // configuration.
            if(null != sessionConfig) {
                config = mapper.readValue(sessionConfig,SessionTrackerConfiguration.class);
            }
            SessionAnalyzerJob saj = new SessionAnalyzerJob(getIdent(),config);
            saj.setUsername(this.currentUser);
            saj.addImportRange(src,startDate,stopDate);
            int jobid = jobQueue.getInstance().enqueue(saj,true);
            if(AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME,"runSessionTracker","Queued up ("+jobid+") session analyzer job " + saj);
            }
            // enqueue returning -1 is treated as the job not being queued; any other id counts as
            // success.
            if(jobid != -1) {
                jo.put("success", true);
            } else {
                jo.put("error","ERROR: Unable to queue job.");
            }

        } catch(Exception e) {
            jo.put("error","ERROR: Unable to kick off Session Analyzer. " + e);
            jo.put("trace", AppLogger.getStackTrace(e));
        }

        return jo.toString();
    }

}
