/*
 * Each public method logs one info line for each secondary, under its own method name, and
 * returns. The json is not passed on, and an empty list logs nothing.
 */
package unnamed;

import java.util.List;

/**
 * Stand-in for the forwarding of the web UI's settings requests to the server array's secondaries
 * (see wc.utils.array.array). The array's link is not part of this project, so nothing is sent:
 * each secondary given is only logged.
 */
public class SecondaryForwarder {

    public void sendLogFileDeleteSettings(List<String> secondaries, String json) {
        send("sendLogFileDeleteSettings", secondaries);
    }

    public void sendLogFileDeleteJob(List<String> secondaries, String json) {
        send("sendLogFileDeleteJob", secondaries);
    }

    public void sendDashboardLimit(List<String> secondaries, String json) {
        send("sendDashboardLimit", secondaries);
    }

    /**
     * The method name becomes the log entry's method field, so each entry shows which request it
     * stands for.
     */
    private void send(String method, List<String> secondaries) {
        for (String secondary : secondaries) {
            AppLogger.getInstance().info("SecondaryForwarder", method, "No array link to the secondary " + secondary);
        }
    }
}
