/*
 * Keeps one manager per product for the life of the process. A manager reads its schedules from
 * the product's JSON file on every call, and rewrites the file when a run is marked. getSchedules
 * and save both lock the manager. The file is always read again before saving, so fields and
 * entries that this class does not model survive.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.cf.server.cfsJobRequestData;
import wc.utils.utilProductPaths;

/**
 * A product's report schedules, read anew from &lt;myfiles&gt;/db/schedules/&lt;serial&gt;.json
 * ("default" for the server itself) at each look-up, a list of
 * {"id":1,"name":"Daily","enabled":true,"report":"Top Domains by Hits","output":"domains.pdf",
 * "time":"06:00","days":["MONDAY"],"lastRun":"2026-01-05T06:00Z"} ("days" and "lastRun" may be
 * left out). An entry that cannot be read is skipped alone. A schedule's last run is saved into
 * its entry of the file, which keeps the rest, when its job is queued.
 */
public class ScheduleManager {

    private static final String CLASS_NAME = "ScheduleManager";
    /**
     * One manager per product; computeIfAbsent makes threads share the same instance, so that
     * instance's locks cover the product's file.
     */
    private static final Map<ProductType, ScheduleManager> MANAGERS = new ConcurrentHashMap<>();

    private final ProductType product;
    private final Path file;

    private ScheduleManager(ProductType product) {
        this.product = product;
        file = Paths.get(utilProductPaths.createDbPath("schedules"),
                (product.getSerialNumber().isEmpty() ? "default" : product.getSerialNumber()) + ".json");
    }

    static ScheduleManager forProduct(ProductType product) {
        return MANAGERS.computeIfAbsent(product, ScheduleManager::new);
    }

    public synchronized List<ScheduleEntry> getSchedules() {
        List<ScheduleEntry> schedules = new ArrayList<>();
        JSONArray list;
        try {
            // A missing file gives an empty list. A file that cannot be read, or JSON that is not
            // an array, is logged and also gives an empty list.
            list = read();
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().error(CLASS_NAME, "load", "Unable to read the schedules in " + file + ". " + e);
            return schedules;
        }
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject entry = list.getJSONObject(i);
                // Days start empty, which ReportSchedule treats as every day. DayOfWeek.valueOf is
                // case-sensitive, so "Monday" throws and only that entry is skipped.
                EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                JSONArray dayNames = entry.optJSONArray("days", new JSONArray());
                for (int d = 0; d < dayNames.length(); d++) {
                    days.add(DayOfWeek.valueOf(dayNames.getString(d)));
                }
                // A missing or empty lastRun means the schedule has never run, so it is due at its
                // first planned time.
                String lastRun = entry.optString("lastRun", "");
                // "time" must be an ISO local time such as "06:00". id, name, time, report and
                // output are required, and enabled defaults to true.
                schedules.add(new ScheduleEntry(new ReportSchedule(entry.getInt("id"), entry.getString("name"),
                        LocalTime.parse(entry.getString("time")), days, lastRun.isEmpty() ? null : ZonedDateTime.parse(lastRun)),
                        entry.optBoolean("enabled", true), entry.getString("report"), entry.getString("output")));
            } catch (RuntimeException e) {
                AppLogger.getInstance().error(CLASS_NAME, "load", "Skipping schedule " + i + " in " + file + ". " + e);
            }
        }
        return schedules;
    }

    private JSONArray read() throws IOException {
        return Files.exists(file) ? new JSONArray(Files.readString(file, StandardCharsets.UTF_8)) : new JSONArray();
    }

    /**
     * @param markRun whether the schedule's last run is set to now and saved, so that it is not
     *        due again until its next time
     * @return the job that runs the schedule's report into its output
     */
    public cfsJobRequestData createJobRequest(ScheduleEntry entry, boolean markRun) {
        if (markRun) {
            // The time comes from the product's schedule settings rather than the system clock. It
            // is set on the schedule in memory before saving, so it changes even if the save
            // fails.
            entry.getSchedule().setLastRun(MetricServerConfig.getScheduleSettings(product).getCurrentTime());
            save(entry.getSchedule());
        }
        // The job carries the product and the report title, with the output resolved under the
        // reports folder in myfiles.
        return new cfsJobRequestData(product, entry.getReportTitle(),
                Paths.get(utilProductPaths.createMyFilesPath("reports"), entry.getOutput()).toString());
    }

    /**
     * Sets the schedule's last run in the entries of the file with its id, keeping all the file
     * holds.
     */
    private synchronized void save(ReportSchedule schedule) {
        try {
            JSONArray list = read();
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // Entries are matched by id, and every entry with that id gets the time. An entry
                // without an id is read as -1.
                if (entry != null && entry.optInt("id", -1) == schedule.getId()) {
                    // The time is stored in ZonedDateTime's text form, which ZonedDateTime.parse
                    // in getSchedules reads back.
                    entry.put("lastRun", schedule.getLastRun().toString());
                }
            }
            // The whole array is rewritten with a two-space indent. If the file did not exist, an
            // empty array is written and no lastRun is kept.
            Files.writeString(file, list.toString(2), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // A failure here is only logged, so createJobRequest still returns the job.
            AppLogger.getInstance().error(CLASS_NAME, "save", "Unable to save the schedules in " + file + ". " + e);
        }
    }
}
