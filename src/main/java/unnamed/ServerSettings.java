/*
 * Shared through the single instance current. The administrator's address is read from
 * cfsCfgMaster on each call, "" when unset. The sink options are always an empty immutable map, so
 * callers must not change it.
 */
package unnamed;

import java.util.Map;

import wc.cf.server.cfsCfgMaster;

/**
 * The server's own settings that imports use: the administrator's mail address (master setting
 * wc.mail.admin) and the options of the record sink.
 */
public final class ServerSettings {

    public static final ServerSettings current = new ServerSettings();

    private ServerSettings() {
    }

    public String emailAddressAdministratorToGet() {
        return cfsCfgMaster.instance.getProperty("wc.mail.admin", "");
    }

    public Map<String, String> getSinkOptions() {
        return Map.of();
    }
}
