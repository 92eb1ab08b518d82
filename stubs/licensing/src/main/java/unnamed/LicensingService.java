/*
 * Every caller shares one instance and one License, so getInstance().getLicense() always returns
 * the same object; a user count of zero or less never counts as exceeded.
 */
package unnamed;

import java.util.Date;
import java.util.Set;

/**
 * Stand-in for the licensing service. No licence can be had here: the licence is never valid
 * and licenses no users. It takes no key and has no setting that changes this.
 */
public final class LicensingService {

    private static final LicensingService INSTANCE = new LicensingService();

    private final License license = new License();

    private LicensingService() {
    }

    public static LicensingService getInstance() {
        return INSTANCE;
    }

    public License getLicense() {
        return license;
    }

    public static final class License {

        private License() {
        }

        public boolean isValid() {
            return false;
        }

        /**
         * @return true when that many users are more than the licence allows
         */
        public boolean isExceeded(int users) {
            return users > 0;
        }

        /**
         * Tells the administrator that users went past the licence (here: the log).
         *
         * @return true when the notice was given
         */
        public boolean notifyExceeded(Set<String> monitored, Set<String> excluded, Date lastAccess, String setting) {
            AppLogger.getInstance().warning("License", "notifyExceeded", "Licensed users exceeded: " + monitored.size()
                    + " users counted, not filtered: " + excluded + " (last notice " + lastAccess + ", " + setting + ")");
            return true;
        }
    }
}
