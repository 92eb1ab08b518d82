/*
 * Configures, starts, stops and reads real-time monitor sessions that live in the monitor returned
 * by MetricServerConfig for an ident. setCompleteConfiguration creates a session, wraps its id in
 * an instance and applies each setting present in the request JSON through the setters, then
 * starts it. Every instance method looks the session up again by the stored id, so an instance
 * holds no session state beyond that id. retrieve() turns the session's records and error into a
 * JSON reply. The setters and start/stop return a fixed success JSON.
 */
package wc.jetty.jal.cloud;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequest2;
import unnamed.MetricServerConfig;
import unnamed.ParseUtil;
import unnamed.ProductType;
import unnamed.UserInfo;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class WebRealTimeMonitor extends AbstractCloudBase {

    /**
     * 12-hour clock with an AM/PM marker and no year, e.g. "Mar 5, 02:07:09 PM".
     */
    private static final DateTimeFormatter RTM_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, hh:mm:ss a");

    /**
     * Id of the session every instance method forwards to; it is never changed after construction.
     */
    private String rtmSession;

    /**
     * The monitor is chosen by the product type derived from the ident's serial number, and
     * queryBySource, when present, is passed to newSession; the new session's id is returned.
     */
    public static String newRTMSession(String ident, Optional<String> queryBySource) {
        return MetricServerConfig.getRealTimeMonitor(ProductType.fromSerialNumber(ident)).newSession(queryBySource);
    }

    /**
     * Produces {"gaidata":{"groups":[{"uid":…,"name":…}],"users":[]}}, with exactly one group, the
     * default group, and no users.
     */
    public static String getDefaultScreenData() throws JSONException {
        JSONObject jo = new JSONObject();
        JSONObject gaidata = new JSONObject();
        JSONArray groups = new JSONArray();
        JSONArray users = new JSONArray();

        JSONObject group = new JSONObject();
        group.put("uid", UserInfo.getDefaultGroupId());
        group.put("name", UserInfo.getDefaultGroupName());
        groups.put(group);

        gaidata.put("groups", groups);
        gaidata.put("users", users);
        jo.put("gaidata", gaidata);

        return jo.toString();
    }

    /**
     * The session must exist before any setter runs, because each setter fetches it by id, and
     * start() comes last so that it runs with every setting already applied. Only keys present in
     * the request are applied, except "blockedonly", which is always set and defaults to false.
     */
    public static String setCompleteConfiguration(String ident, String json) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject params = new JSONObject(json);
        Optional<String> queryBySource = Optional.empty();

        // A given source is resolved to a log source by its alias. queryBySource holds that log
        // source's id only when one is found, and stays empty otherwise.
        if(params.has("source")) {
            // The alias is looked up in the ProductType.DEFAULT log configuration whatever the
            // ident is; getLogfile may give null, hence ofNullable.
            Optional<xmlLogfiles> sourceRecord = Optional.ofNullable(MetricServerConfig.getLogfilesConfig(ProductType.DEFAULT).getLogfile(params.getString("source")));
            queryBySource = Optional.ofNullable(sourceRecord.isPresent()?sourceRecord.get().uidGet():null);
        }

        String sessionId = WebRealTimeMonitor.newRTMSession(ident,queryBySource);

        WebRealTimeMonitor rtm = new WebRealTimeMonitor(ident,sessionId);
        // The raw source parameter is used only when no record was found. On a server that is not
        // a cloud server it is replaced by "LOCAL". An absent source or "all" in any case leaves the
        // source unset.
        if(!queryBySource.isPresent()) {
            if(!cfsCfgMaster.instance.isCloud()) {
                rtm.setSource("LOCAL");
            } else {
                if(!"all".equalsIgnoreCase(params.optString("source","all"))) {
                    rtm.setSource(params.getString("source"));
                }
            }
        }
        // setGroupsAndIds and setCategories parse the whole request JSON again and pick out their
        // own keys.
        if(params.has("ids") || params.has("groups")) {
            rtm.setGroupsAndIds(json);
        }
        if(params.has("maxresults")) {
            rtm.setMaxResults(params.getString("maxresults"));
        }
        if(params.has("challengerequests")) {
            rtm.setAuthenticationChallengeRequests(params.getBoolean("challengerequests"));
        }
        if(params.has("authtype")) {
            rtm.setShowAuthenticationType(params.getBoolean("authtype"));
        }
        if(params.has("wrapurls")) {
            rtm.setWrapUrls(params.getBoolean("wrapurls"));
        }
        if(params.has("updatefrequency")) {
            rtm.setUpdateFrequency(params.getString("updatefrequency"));
        }
        if(params.has("allcategories") || params.has("categories")) {
            rtm.setCategories(json);
        }
        rtm.setShowOnlyBlocked(params.optBoolean("blockedonly",false));

        // The resolved id was already passed to newRTMSession; it is also set as the source here,
        // after the other settings.
        if(queryBySource.isPresent()) {
            rtm.setSource(queryBySource.get());
        }
        // "success" is the string "true" here, while the other replies use the boolean true.
        response.put("rtmsession",sessionId);
        response.put("success","true");

        // The reply is built before start() runs, and start()'s own reply is discarded.
        rtm.start();

        return response.toString();
    }

    /**
     * No session is created here; rtmSession must be an id that the monitor already knows, such as
     * one from newRTMSession.
     */
    public WebRealTimeMonitor(String ident, String rtmSession) {
        super(ident);
        this.rtmSession = rtmSession;
    }

    public String start() {
        MetricServerConfig.getRealTimeMonitor(getIdent()).start(this.rtmSession);
        return "{\"success\":true}";
    }

    public String stop() {
        MetricServerConfig.getRealTimeMonitor(getIdent()).stop(this.rtmSession);
        return "{\"success\":true}";
    }

    /**
     * Returns records newest first. For a hybrid session without its link, no records are
     * returned and the hybrid-link error is set. A non-empty session error then replaces it.
     * "success" is set only when there is no error.
     */
    public String retrieve() throws JSONException {
        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        if(MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).isHybrid() && !MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).isHybridLinkUp()) {
            jo.put("error", "Hybrid link is not available at this time");
        } else {
            // When this is true, each record's id gets its uid appended, as shown below.
            boolean showUIDAlways = MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).isShowAuthenticationType();
            List <HttpRequest2> records = MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).getRecords();
            // Descending by timestamp, so the latest request comes first. The list returned by
            // getRecords() is sorted in place.
            Collections.sort(records, (r1,r2) -> r2.getTimestamp().compareTo(r1.getTimestamp()));
            for (HttpRequest2 r : records) {
                JSONObject hr = new JSONObject();
                hr.put("ip", r.getFields().get("ip"));
                // With showUIDAlways the uid is appended in parentheses, e.g. "user" becomes "user(42)".
                hr.put("id", r.getFields().get("user") + (showUIDAlways ? "(" + r.getFields().get("uid") + ")" : ""));
                hr.put("datetime", r.getTimestamp().format(RTM_DATE_FORMAT));
                hr.put("categoryname", r.getFields().get("category"));
                hr.put("appsite", r.getFields().get("appsite"));
                hr.put("url", r.getFields().get("url"));
                // linktext carries the same value as url.
                hr.put("linktext", r.getFields().get("url"));
                // content takes precedence, so such a record is "content" even if it was blocked.
                if(Boolean.TRUE.equals(r.getFields().get("content"))) {
                    hr.put("status","content");
                } else {
                    // Only an exact, case-sensitive "BLOCKED" counts as blocked; any other or
                    // missing result is reported as "allowed".
                    hr.put("status", "BLOCKED".equals(r.getFields().get("result"))?"blocked":"allowed");
                }
                ja.put(hr);
            }
        }
        jo.put("records", ja);
        jo.put("rtmsession",this.rtmSession);
        if(!MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).getError().isEmpty()) {
            jo.put("error",MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).getError());
        }
        if(!jo.has("error")) {
            jo.put("success", true);
        }
        return jo.toString();
    }

    /**
     * ids are split on "|" and groups on ",", so {"ids":"a|b","groups":"3,x"} yields ids [a, b]
     * and group entries "3" and "x", each passed to ParseUtil.parseLong with -1L as its first
     * argument. String.split drops trailing empty entries, so "a|b|" still gives [a, b].
     */
    public String setGroupsAndIds(String json) throws JSONException {
        List <Long> groups = new ArrayList <>();
        List <String> ids = new ArrayList <>();
        JSONObject joParam = new JSONObject(json);

        if(joParam.has("ids")) {
            String [] idArray = joParam.getString("ids").split("\\|");
            ids.addAll(Arrays.asList(idArray));
        }

        if(joParam.has("groups")) {
            String [] groupArray = joParam.getString("groups").split(",");
            for (String s : groupArray) {
                groups.add(ParseUtil.parseLong(-1L, s));
            }
        }
        // Both filter lists are replaced on every call, so a request with only "ids" also sets the
        // groups to an empty list.
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).getFilter().setGroups(groups);
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).getFilter().setIds(ids);
        return "{\"success\":true}";
    }

    public String setCategories(String json) throws JSONException {
        JSONObject joParam = new JSONObject(json);

        // A true allcategories and an explicit list can both apply; setAllCategories() runs first.
        if(joParam.has("allcategories") && joParam.getBoolean("allcategories")) {
            // Runs only when allcategories is present and true; a false value is ignored rather
            // than undoing an earlier setting.
            MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setAllCategories();
        }
        if(joParam.has("categories")) {
            // Each array element is read with getString before the list is handed to the session.
            List cats = new ArrayList();
            JSONArray jaCats = joParam.getJSONArray("categories");
            for(int i = 0;i<jaCats.length();i++) {
                cats.add(jaCats.getString(i));
            }
            MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setCategories(cats);
        }
        return "{\"success\":true}";
    }

    public String setMaxResults(String maxResults) {
        // 50 is passed to ParseUtil.parseInt along with the raw text.
        int maxRet = ParseUtil.parseInt(50, maxResults);
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setMaxResults(maxRet);
        return "{\"success\":true}";
    }

    public String setAuthenticationChallengeRequests(boolean showChallengeRequests) {
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setChallengeRequests(showChallengeRequests);
        return "{\"success\":true}";
    }

    public String setShowAuthenticationType(boolean showAuthenticated) {
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setShowAuthenticationType(showAuthenticated);
        return "{\"success\":true}";
    }

    public String setWrapUrls(boolean wrapUrls) {
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setWrapUrls(wrapUrls);
        return "{\"success\":true}";
    }

    public String setSource(String source) {
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setSource(source);
        return "{\"success\":true}";
    }

    public String setUpdateFrequency(String updateFrequency) {
        // 5 is passed to ParseUtil.parseInt along with the raw text, and the int is stored as the
        // session's update frequency.
        int ufSeconds = ParseUtil.parseInt(5, updateFrequency);
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setUpdateFrequency(ufSeconds);
        return "{\"success\":true}";
    }

    public String setShowOnlyBlocked(boolean showOnlyBlocked) {
        MetricServerConfig.getRealTimeMonitor(getIdent()).getSession(this.rtmSession).setShowOnlyBlocked(showOnlyBlocked);
        return "{\"success\":true}";
    }
}
