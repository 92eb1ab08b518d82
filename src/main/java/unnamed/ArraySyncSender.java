/*
 * Logs one INFO line for each secondary given and sends nothing; an empty list logs nothing.
 */
package unnamed;

import java.util.List;

/**
 * Stand-in for the sync that tells the server array's secondaries to reload the list
 * customizations. This server has no array (see wc.utils.array.array), so there is no one to
 * send to; a secondary given is only logged.
 */
public class ArraySyncSender {

    public void send(List<String> secondaries) {
        for (String secondary : secondaries) {
            // Lines appear only when INFO is enabled, since info goes through AppLogger.write.
            AppLogger.getInstance().info("ArraySyncSender", "send", "No array link to the secondary " + secondary);
        }
    }
}
