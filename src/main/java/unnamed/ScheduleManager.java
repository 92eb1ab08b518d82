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
 * A product's report schedules, read once from &lt;myfiles&gt;/db/schedules/&lt;serial&gt;.json
 * ("default" for the server itself), a list of
 * {"id":1,"name":"Daily","enabled":true,"report":"Top Domains by Hits","output":"domains.pdf",
 * "time":"06:00","days":["MONDAY"],"lastRun":"2026-01-05T06:00Z"} ("days" and "lastRun" may be
 * left out). A schedule's last run is saved there when its job is queued.
 */
public class ScheduleManager {

    private static final String CLASS_NAME = "ScheduleManager";
    private static final Map<ProductType, ScheduleManager> MANAGERS = new ConcurrentHashMap<>();

    private final ProductType product;
    private final Path file;
    private final List<ScheduleEntry> schedules = new ArrayList<>();

    private ScheduleManager(ProductType product) {
        this.product = product;
        file = Paths.get(utilProductPaths.createDbPath("schedules"),
                (product.getSerialNumber().isEmpty() ? "default" : product.getSerialNumber()) + ".json");
        try {
            JSONArray list = Files.exists(file) ? new JSONArray(Files.readString(file, StandardCharsets.UTF_8)) : new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                JSONArray dayNames = entry.optJSONArray("days", new JSONArray());
                for (int d = 0; d < dayNames.length(); d++) {
                    days.add(DayOfWeek.valueOf(dayNames.getString(d)));
                }
                String lastRun = entry.optString("lastRun", "");
                schedules.add(new ScheduleEntry(new ReportSchedule(entry.getInt("id"), entry.getString("name"),
                        LocalTime.parse(entry.getString("time")), days, lastRun.isEmpty() ? null : ZonedDateTime.parse(lastRun)),
                        entry.optBoolean("enabled", true), entry.getString("report"), entry.getString("output")));
            }
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().error(CLASS_NAME, "load", "Unable to read the schedules in " + file + ". " + e);
        }
    }

    static ScheduleManager forProduct(ProductType product) {
        return MANAGERS.computeIfAbsent(product, ScheduleManager::new);
    }

    public synchronized List<ScheduleEntry> getSchedules() {
        return new ArrayList<>(schedules);
    }

    /**
     * @param markRun whether the schedule's last run is set to now and saved, so that it is not
     *        due again until its next time
     * @return the job that runs the schedule's report into its output
     */
    public cfsJobRequestData createJobRequest(ScheduleEntry entry, boolean markRun) {
        if (markRun) {
            entry.getSchedule().setLastRun(MetricServerConfig.getScheduleSettings(product).getCurrentTime());
            save();
        }
        return new cfsJobRequestData(product, entry.getReportTitle(),
                Paths.get(utilProductPaths.createMyFilesPath("reports"), entry.getOutput()).toString());
    }

    private synchronized void save() {
        JSONArray list = new JSONArray();
        for (ScheduleEntry entry : schedules) {
            ReportSchedule schedule = entry.getSchedule();
            list.put(new JSONObject().put("id", schedule.getId()).put("name", schedule.getName())
                    .put("enabled", entry.isEnabled()).put("report", entry.getReportTitle()).put("output", entry.getOutput())
                    .put("time", schedule.getTime().toString()).put("days", schedule.getDays())
                    .put("lastRun", schedule.getLastRun() == null ? "" : schedule.getLastRun().toString()));
        }
        try {
            Files.writeString(file, list.toString(2), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLogger.getInstance().error(CLASS_NAME, "save", "Unable to save the schedules in " + file + ". " + e);
        }
    }
}
