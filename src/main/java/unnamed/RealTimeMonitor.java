/*
 * Keeps live-record sessions for a monitor UI. A caller creates a session, configures its Filter
 * and settings, then starts it. Each record delivered to accept is offered to every session, and a
 * running session keeps the newest matching records, up to maxResults. Session settings are
 * volatile and may change while records arrive; the record deque is guarded by each session's
 * lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The real-time monitor of a product: its sessions each keep the newest live records that pass
 * their filters, while they run. It receives the records as a listener of the record delivery
 * (RecordBroker).
 */
public class RealTimeMonitor implements RecordListener {

    /**
     * A concurrent map lets sessions be added while accept iterates; no method of this class
     * removes a session.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * @return the id of a new session, limited to the source's records when one is given
     */
    public String newSession(Optional<String> source) {
        // A random UUID, so ids cannot be guessed from earlier ones.
        String id = UUID.randomUUID().toString();
        Session session = new Session();
        // An empty Optional becomes a null source, which lets records from any source through.
        session.setSource(source.orElse(null));
        // A new session is not running, so it keeps nothing until start is called with its id.
        sessions.put(id, session);
        return id;
    }

    public void start(String id) {
        // With an unknown id this sets the flag on a throwaway session and has no other effect; it
        // throws nothing.
        getSession(id).running = true;
    }

    public void stop(String id) {
        getSession(id).running = false;
    }

    /**
     * @return the session; an unknown id gives a stopped session that reports the error
     */
    public Session getSession(String id) {
        Session session = sessions.get(id);
        // The replacement session is not stored, so each call with an unknown id gives a fresh one
        // with the same error text.
        if (session == null) {
            session = new Session();
            session.error = "No real-time monitor session " + id;
        }
        return session;
    }

    @Override
    public void accept(HttpRequest2 record) {
        // Every session sees every record; offer does the filtering.
        sessions.values().forEach(session -> session.offer(record));
    }

    /**
     * One monitor session: its filters, display settings and the records kept.
     */
    public static final class Session {
        /**
         * Oldest at the head, newest at the tail; guarded by the session's lock through the
         * synchronized offer, getRecords and setMaxResults.
         */
        private final Deque<HttpRequest2> records = new LinkedList<>();
        private final Filter filter = new Filter();
        private volatile boolean running;
        private volatile String error = "";
        private volatile List<String> categories;
        /**
         * Default cap on the records kept.
         */
        private volatile int maxResults = 50;
        private volatile boolean challengeRequests;
        private volatile boolean showAuthenticationType;
        private volatile boolean wrapUrls;
        private volatile String source;
        /**
         * Default of 5 seconds.
         */
        private volatile int updateFrequency = 5;
        private volatile boolean showOnlyBlocked;

        /**
         * @return true for a session on a hybrid site's records: none, as this server has no
         *         hybrid link
         */
        public boolean isHybrid() {
            // Always false.
            return false;
        }

        public boolean isHybridLinkUp() {
            return false;
        }

        /**
         * @return true when a user is shown with the uid they authenticated as
         */
        public boolean isShowAuthenticationType() {
            return showAuthenticationType;
        }

        /**
         * @return a copy of the records kept, oldest first
         */
        public synchronized List<HttpRequest2> getRecords() {
            // The copy lets the caller iterate while offers keep changing the deque.
            return new ArrayList<>(records);
        }

        public String getError() {
            return error;
        }

        public Filter getFilter() {
            return filter;
        }

        /**
         * Every category passes.
         */
        public void setAllCategories() {
            // Null turns off the category test in offer.
            categories = null;
        }

        /**
         * Only these categories (by name) pass.
         */
        public void setCategories(List<String> categories) {
            this.categories = categories;
        }

        /**
         * Records are trimmed only in offer, so lowering the cap from 50 to 10 still shows 50
         * records until the next accepted record trims them to 10.
         */
        public synchronized void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }

        /**
         * @param challengeRequests true: the proxy's authentication challenges (result code 407)
         *                          are kept too
         */
        public void setChallengeRequests(boolean challengeRequests) {
            this.challengeRequests = challengeRequests;
        }

        public void setShowAuthenticationType(boolean showAuthenticationType) {
            this.showAuthenticationType = showAuthenticationType;
        }

        public void setWrapUrls(boolean wrapUrls) {
            this.wrapUrls = wrapUrls;
        }

        /**
         * @param source the log source whose records pass; null or "LOCAL" for every record this
         *               server receives
         */
        public void setSource(String source) {
            this.source = source;
        }

        /**
         * @param updateFrequency how often, in seconds, the web UI asks for the records
         */
        public void setUpdateFrequency(int updateFrequency) {
            this.updateFrequency = updateFrequency;
        }

        public void setShowOnlyBlocked(boolean showOnlyBlocked) {
            this.showOnlyBlocked = showOnlyBlocked;
        }

        /**
         * A record is kept only if the session runs, the source matches ("LOCAL" or null match
         * any), the category is listed, the record is blocked when only blocked records are shown,
         * its code is not 407 unless challenges are wanted, and the user passes the Filter.
         */
        private synchronized void offer(HttpRequest2 record) {
            Map<String, Object> fields = record.getFields();
            // Fields are compared as text through String.valueOf, so a resultcode of 407 stored as
            // a number also matches "407", and a missing category or user becomes "null".
            if (!running || (source != null && !"LOCAL".equals(source) && !source.equals(record.getSource().getId()))
                    || (categories != null && !categories.contains(String.valueOf(fields.get("category"))))
                    || (showOnlyBlocked && !"BLOCKED".equals(fields.get("result")))
                    || (!challengeRequests && "407".equals(String.valueOf(fields.get("resultcode"))))
                    || !filter.accepts(String.valueOf(fields.get("user")))) {
                return;
            }
            // The newest record goes to the tail; removing from the head then drops the oldest, so
            // with a cap of 50 the 51st record pushes out the first. A cap of 0 or less empties
            // the deque.
            records.addLast(record);
            while (records.size() > maxResults) {
                records.removeFirst();
            }
        }
    }

    /**
     * The users whose records pass: those named, and every user when the default group is chosen
     * or nobody is named.
     */
    public static final class Filter {
        /**
         * Both lists start empty, so every user passes until one is set.
         */
        private volatile List<Long> groups = List.of();
        private volatile List<String> ids = List.of();

        public void setGroups(List<Long> groups) {
            this.groups = groups;
        }

        public void setIds(List<String> ids) {
            this.ids = ids;
        }

        private boolean accepts(String user) {
            // Groups other than the default group let no one through by themselves; only ids name
            // users, and the default group in groups opens the filter to everyone.
            return (groups.isEmpty() && ids.isEmpty()) || groups.contains(UserInfo.getDefaultGroupId()) || ids.contains(user);
        }
    }
}
