package unnamed;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import wc.reporter.metric.processors.SessionTrackerConfiguration;

/**
 * Simple container of internal state for a session tracker.  Implements a
 * dedicated {@link SessionTrackerStateBuilder} to make it easier to collect all the various
 * parts and elements needed to configure the class.
 */
public class SessionTrackerState {
    /**
     * Provides needed configuration.
     */
    private final SessionTrackerConfiguration configuration;

    /**
     * Indicates whether any plugin data has a list version newer than 9.
     */
    private boolean newListVersion = true;

    /**
     * Internal name of the site relevant to the session.
     */
    private String siteName;

    /**
     * The path component used for session names.
     */
    private String sessionsPath;

    /**
     * A predicate used to test a string for a hit match against the policies.
     */
    private Predicate<String> hitMatcher;

    /**
     * A predicate used to test a string for a policy match against the registered hit domains.
     */
    private Predicate<String> policyMatcher;

    /**
     * A time-stamp denoting the older bound of sessions to match.
     */
    private ZonedDateTime startTime;

    /**
     * A time-stamp denoting the newer bound of sessions to match.
     */
    private ZonedDateTime endTime;

    /**
     * Connection settings of the remote metric server.
     */
    private MetricServerConfiguration connectionSettings;

    /**
     * Provides access to the plugin and policy data.
     */
    private PluginSource policyStore;

    /**
     * Used to register and release hit domains.
     */
    private DomainHitCounter domainCounter;

    /**
     * Optional token for the session.
     */
    private Optional<CancellationToken> session = Optional.empty();

    /**
     * Identifies the hit domain ID when registered with {@link #domainCounter}.
     */
    private Optional<Integer> hitDomainId = Optional.empty();

    /**
     * Provides a list of domains to track for the session set by fiat.
     */
    private Collection<String> trackedDomains = new TreeSet<>();

    /**
     * Creates a new instance of the state source.  Uses the provided configuration to determine how to set the
     * internal state.
     *
     * @param configuration Configuration settings for this session tracker.
     */
    private SessionTrackerState(SessionTrackerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Checks the key elements of the state for presence and properly sets internal matchers and states based on the
     * provided configuration.
     */
    private void initialize() {
        // An empty plugin list gives false here, replacing the field's default of true. States
        // made with the public constructor never run this, so they keep true.
        newListVersion = policyStore.getPluginData().stream().anyMatch(d -> d.getListVersion() > 9);
        // The method reference calls getPolicies() once, now, and binds that object. A null policy
        // store therefore fails at build time. The policy matcher below instead looks up the
        // policies on every test.
        hitMatcher = policyStore.getPolicies()::isHitMatch;
        // Registration uses the configuration's hit domains, not the ones added through
        // addHitDomain(s), which go only into trackedDomains. A domain counter is required on this
        // branch, or this throws.
        if (configuration.getHitDomains() != null) {
            // Register first, so the reload and the matcher below both see a present ID.
            hitDomainId = Optional.of(domainCounter.registerHitDomains(configuration.getHitDomains()));
            policyStore.getPolicies().reloadPolicyEntries();
            // The ID is read on each test, so this must only be called after the ID is set.
            policyMatcher = s -> policyStore.getPolicies().isPolicyMatch(
                    s,
                    hitDomainId.get());
        } else {
            // Without configured hit domains, every policy test fails.
            policyMatcher = s -> false;
        }
    }

    /**
     * Releases the registered "hit" domains and reloads the policy entries.
     */
    public void refresh() {
        // Only states that registered hit domains release anything. The ID stays set after
        // release.
        if (hitDomainId.isPresent()) {
            domainCounter.releaseHitDomains(hitDomainId.get());
            policyStore.getPolicies().reloadPolicyEntries();
        }
    }

    // Accessors
    // ========================================================================

    public SessionTrackerConfiguration getConfiguration() { return configuration; }

    public String getSiteName() { return siteName; }

    public Predicate<String> getHitMatcher() { return hitMatcher; }

    public Predicate<String> getPolicyMatcher() { return policyMatcher; }

    public ZonedDateTime getStartTime() { return startTime; }

    public ZonedDateTime getEndTime() { return endTime; }

    public String getSessionsPath() { return sessionsPath; }

    public Optional<CancellationToken> getSession() { return session; }

    public MetricServerConfiguration getConnectionSettings() { return connectionSettings; }

    /**
     * Empty for states from the public constructor, and for built states whose configuration has
     * no hit domains.
     */
    public Optional<Integer> getHitDomainId() { return hitDomainId; }

    /**
     * Returns the state's own set, not a copy, so changes made by callers change this state.
     */
    public Collection<String> getTrackedDomains() { return trackedDomains; }

    /**
     * A built state with no plugin data reports false here.
     */
    public boolean isNewListVersion() { return newListVersion; }


    /**
     * Creates a new instance of the state source.  Does not set any default values, but assigns the parameters
     * provided.
     *
     * @param configuration Configuration settings for this session tracker.
     * @param startTime The early time bound for this session.
     * @param endTime The late time bound for this session.
     * @param connectionSettings Allows for control of port and address of the remote metric server.
     */
    public SessionTrackerState(SessionTrackerConfiguration configuration,
                               ZonedDateTime startTime, ZonedDateTime endTime,
                               MetricServerConfiguration connectionSettings) {
        // This path never calls initialize(). The matchers, policy store, counter, site name and
        // sessions path stay null, and no hit domains are registered.
        this.configuration = configuration;
        this.startTime = startTime;
        this.endTime = endTime;
        this.connectionSettings = connectionSettings;
    }

    /**
     * Use this method to build a well-formed {@link SessionTrackerState}.
     *
     * @return A new builder for the session state.
     */
    public static SessionTrackerStateBuilder builder() {
        return new SessionTrackerStateBuilder();
    }

    /**
     * Provides support for amassing configuration information for a {@link SessionTrackerState}.  Conforms to the
     * builder pattern.
     */
    public static class SessionTrackerStateBuilder {

        /**
         * Name of this builder type.
         */
        private static final String TYPE_NAME = "SessionTrackerConfigState::SessionTrackerConfigStateBuilder";

        // Core parameters
        // ====================================================================
        private SessionTrackerConfiguration configuration;

        private ZonedDateTime startTime;

        private ZonedDateTime endTime;

        private PluginSource policyStore;

        private DomainHitCounter domainCounter;

        // Optional parameters and their defaults
        // ====================================================================

        /**
         * Provides an internal name for the site being viewed.
         */
        private String siteName = "appsite";

        /**
         * Port of the remote metric server.
         */
        private int port = 9200;

        /**
         * Provides a list of domains to track for the session set by fiat.
         */
        private Set<String> hitDomains = new TreeSet<>();

        /**
         * Host address of the remote metric server.
         */
        private String host = "127.0.0.1";

        /**
         * Index prefix for the remote metric server.  A trailing {@code /} is removed when building.
         */
        private String pathPrefix = "wc-*/";

        /**
         * This value is used as the path component of session names.
         */
        private String sessionsPath = "sessions";

        /**
         * Optional token for the session.
         */
        private CancellationToken session;


        /**
         * Private, so instances come only from builder().
         */
        private SessionTrackerStateBuilder() {
        }

        /**
         * Set the configuration used for the new state instance.  If none is given, a new default
         * configuration is used.
         *
         * @param configuration The configuration that will be used to set the state.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setConfiguration(SessionTrackerConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        /**
         * Optional setting of the internal name of the site viewed.
         *
         * @param siteName The name that will be used to identify the session.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setSiteName(String siteName) {
            this.siteName = siteName;
            return this;
        }

        /**
         * Set the start time bound for the session.  No default is provided.
         *
         * @param startTime Some time marker.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setStartTime(ZonedDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Set the end time bound for the session.  No default is provided.
         *
         * @param endTime Some time marker.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setEndTime(ZonedDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Set the source for plugin and policy data.  Required, though no default
         * is provided.  Failure to provide this parameter will result in an exception during
         * {@link #build()}.
         *
         * @param policyStore The policy data source to use.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setPolicyStore(PluginSource policyStore) {
            this.policyStore = policyStore;
            return this;
        }

        /**
         * Set the domain counter used to register hit domains.  No default is provided.  Required if the
         * configuration lists hit domains.
         *
         * @param domainCounter The counter to use.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setDomainCounter(DomainHitCounter domainCounter) {
            this.domainCounter = domainCounter;
            return this;
        }

        /**
         * Provides a port number for the remote metric server.  Optional, with a default
         * value of {@code 9200}.
         *
         * @param port Port of the remote metric server.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setPort(int port) {
            this.port = port;
            return this;
        }

        /**
         * Provides a hostname for the remote metric server.  Optional, with a default
         * value of {@code 127.0.0.1}.
         *
         * @param host Host address of the remote metric server.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setHost(String host) {
            this.host = host;
            return this;
        }

        /**
         * Provides the index prefix for the remote metric server.  Optional.  A trailing {@code /}
         * character is removed when building.
         *
         * @param pathPrefix String used to identify the set of indices to evaluate.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setPathPrefix(String pathPrefix) {
            this.pathPrefix = pathPrefix;
            return this;
        }

        /**
         * Provides an optional token for the session.  No default value is provided.
         *
         * @param session Token for the session, may be {@code null}.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setSession(CancellationToken session) {
            this.session = session;
            return this;
        }

        /**
         * Provides an alternate path component for session names.
         * The default value is {@code sessions}.
         *
         * @param sessionsPath Path to be used when constructing a session name.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setSessionsPath(String sessionsPath) {
            this.sessionsPath = sessionsPath;
            return this;
        }

        /**
         * Used to configure the remote metric server.  Sets the path prefix, host and port from the
         * provided settings in one call.
         *
         * @param connectionSettings Values used to access the remote service.  The index is used as the
         *                           path prefix.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder setConnectionSettings(MetricServerConfiguration connectionSettings) {
            // This overwrites any earlier host, port or prefix. A later setHost, setPort or
            // setPathPrefix overwrites these in turn, so the last call wins. Only the three values
            // are kept, not the settings object.
            pathPrefix = connectionSettings.getIndex();
            host = connectionSettings.getServer();
            port = connectionSettings.getPort();
            return this;
        }

        /**
         * Adds a collection of hit domains to track.
         *
         * @param domains List to add to the internal trackedDomains collection.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder addHitDomains(Collection<String> domains) {
            // The TreeSet drops duplicates and keeps natural order. A null collection, or a null
            // element in it, throws.
            hitDomains.addAll(domains);
            return this;
        }

        /**
         * Adds a single hit domain to track.
         *
         * @param domain String to add to the internal trackedDomains collection.
         * @return The builder instance.
         */
        public SessionTrackerStateBuilder addHitDomain(String domain) {
            hitDomains.add(domain);
            return this;
        }

        /**
         * Create a new instance of the state container.  The various parameters supplied to the builder are used
         * to set the internal state of the result.
         *
         * @return A well-formed state instance.
         */
        public SessionTrackerState build() {
            // A null configuration is replaced by a default one, so the state never holds null.
            SessionTrackerState result = new SessionTrackerState(configuration != null ? configuration
                    : new SessionTrackerConfiguration());
            result.siteName = this.siteName;
            result.startTime = this.startTime;
            result.endTime = this.endTime;
            result.sessionsPath = this.sessionsPath;
            // A new settings object is made on each build, so built states never share it.
            MetricServerConfiguration c = new MetricServerConfiguration();
            c.setIndex(this.pathPrefix);
            if (pathPrefix.endsWith("/")) {
                c.setIndex(pathPrefix.substring(0, pathPrefix.length() - 1));
            } else {
                c.setIndex(pathPrefix);
            }
            c.setPort(this.port);
            c.setServer(this.host);
            result.connectionSettings = c;
            // A missing token becomes an empty Optional rather than null.
            result.session = Optional.ofNullable(this.session);
            result.policyStore = this.policyStore;
            result.domainCounter = this.domainCounter;
            // The domains are copied into the state's own set, so later additions to this builder
            // do not reach a built state. The builder's set is not cleared, though, so a reused
            // builder keeps the earlier domains.
            result.trackedDomains.addAll(hitDomains);
            // This must run last, because it reads the policy store, domain counter and
            // configuration assigned above.
            result.initialize();
            return result;
        }

    }
}
