package unnamed;

import java.text.ParseException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.FortigateWebRecord;

/**
 * Pairs web records with the traffic record of the same session key, and emits each stored record
 * with only the bytes received since it was stored.
 */
public class FortigateWebRecordGenerator implements RecordGenerator {
    private static final String LOG_SOURCE = "FortiGateWebRecordGenerator";
    private static final String FINAL_STATS_FORMAT =
            "Final Stats:\n" +
                    "\tMax Session Size: %d\n" +
                    "\tTraffic End: %d\n" +
                    "\tPacket End: %d\n" +
                    "\tUrl End: %d\n" +
                    "\tSkip Packet: %d\n" +
                    "\tMissed Session Data: %d\n" +
                    "\tMore Traffic Data: %d\n" +
                    "\tMissing Web Data: %d";

    /** Map to keep track of all sessions */
    private final Map<String, FortigateWebRecord> sessions = new HashMap<>();

    /** Set to keep track of closed sessions */
    private final HashSet<String> closedSessions = new HashSet<>();

    /** last datetime, used to compare datetime from sessions with last record data to close it out */
    private ZonedDateTime lastDatetime;

    /** counter of generated records, used to decide when to flush the sessions map */
    private int packetCount = 0;

    /**
     * Peak size of the sessions map. It is used only in the final stats log.
     */
    private int maxSessionSize = 0;

    /** Function to remap string value read from logs into another value */
    private final Function<String, String> stringMapper;

    /** Function to clean and parse date value */
    private final Function<String, Optional<ZonedDateTime>> dateParser;

    /** parse result field into a result value */
    private final Function<String, BaseToken.ResultType> resultParser;

    /** function to map protocol value as read from logs -- no validation takes place */
    public Function<String, String> protocolMapper;

    private boolean keepUnmatched = false;

    private long trafficEndCount = 0L;
    private long packetEndCount = 0L;
    private long urlEndCount = 0L;
    private long skipPacketCount = 0L;
    private long missedSessionCount = 0L;
    private long moreTrafficCount = 0L;
    private long missingWebCount = 0L;

    /**
     * Sessions whose last datetime is older than this timeout, compared with the latest record, are flushed.
     * The timeout is adjusted live based on the session map size:
     * if over 100k sessions, timeout is decreased by 15 mins to a minimum of 15 minutes;
     * if below 50k sessions, timeout is increased by 15 mins to a max of 90 minutes.
     */
    private volatile int sessionTimeoutMins = 90;

    /**
     * Default constructor, set the function mappers to be able to parse fields differently on this specific
     * implementation of record
     * @param stringMapper mapper to remap strings
     * @param dateParser pre-parser for dates
     * @param resultParser parser to convert result into result value
     * @param protocolMapper mapper for protocol values
     * @param showPartial return unmatched records directly instead of storing them as sessions
     */
    public FortigateWebRecordGenerator(Function<String, String> stringMapper,
                                       Function<String, Optional<ZonedDateTime>> dateParser,
                                       Function<String, BaseToken.ResultType> resultParser,
                                       Function<String, String> protocolMapper,
                                       boolean showPartial) {
        this.stringMapper = stringMapper;
        this.dateParser = dateParser;
        this.resultParser = resultParser;
        this.protocolMapper = protocolMapper;
        keepUnmatched = showPartial;
    }

    /**
     * generates a web record from the given params
     * @param params
     * @return
     * @throws ParseException
     * @throws IllegalArgumentException
     */
    @Override
    public RecordInfo generate(Map<String, String> params) throws ParseException, IllegalArgumentException {
        // Counts generate calls since the last timed flush; getPartialRecords flushes only once
        // this reaches 2000.
        packetCount++;
        maxSessionSize = Math.max(maxSessionSize, sessions.size());
        FortigateWebRecord r = new FortigateWebRecord();

        // set the basic fields
        RecordUtils.populate(r, params, stringMapper, dateParser);

        String category = params.get( BaseToken.TokenName.CATEGORY.key() );
        r.setCategory( category );

        String portStr = params.get( BaseToken.TokenName.SRCPORT.key() );
        if ( null != portStr && !portStr.isEmpty() ) {
            // Only values starting with a digit are parsed; any other value leaves the source port
            // unset.
            char first = portStr.charAt(0);

            if ( first >= '0' && first <= '9' )
                r.setSourceport( Integer.parseInt( portStr ) );

        }

        r.setProtocol( protocolMapper.apply( params.get( BaseToken.TokenName.PROTOCOL.key() ) ) );

        String url = params.get(BaseToken.TokenName.URL.key());
        if ( null != url ) {
            String lowerUrl = url.toLowerCase( Locale.getDefault() );
            if ( lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://") )
                r.setUrl(url);
            else if( params.containsKey( BaseToken.TokenName.PORT.key() ) )
                r.setUrl(RecordUtils.DEFAULT_SCHEMES.getOrDefault( params.get( BaseToken.TokenName.PORT.key() ), "https://" ) + url);
            else if ( params.containsKey( BaseToken.TokenName.PROTOCOL.key() ) )
                r.setUrl( r.getProtocol() + "://" + url );
        }

        String resultCode = params.get(BaseToken.TokenName.RESULTCODE.key());
        r.setResultcode(resultCode);
        r.setResult( resultParser.apply(resultCode) );

        // domain is read from the hostname token
        r.setDomain(params.get("hostname"));

        Long rcvd = RecordUtils.parseBytes( params.get( BaseToken.TokenName.BYTES.key() ) );
        if ( null != rcvd )
            r.setRcvdbytes( rcvd );

        // Timeouts run on log time: the latest record's datetime is the clock that sessions are
        // aged against.
        lastDatetime = r.getDatetime();

        return matchRecord(r);
    }

    /**
     * match a record against a previously one stored in the sessions map.
     * A traffic record closes the session; a web record with the same url and received bytes is skipped,
     * otherwise the stored record is released with the received bytes difference and replaced by the current one.
     * @param rec record to match against a stored session
     * @return the released record or null
     */
    private RecordInfo matchRecord(FortigateWebRecord rec) {
        RecordInfo result = null;

        String sessionId = String.format("%s-%s-%d", rec.getSessionid(), rec.getIpAddress(), rec.getSourceport());

        // A null type compares false, so the record is handled as a web record.
        boolean isTraffic = "traffic".equalsIgnoreCase(rec.getType());         // check if the type is traffic

        FortigateWebRecord existRecord = sessions.get(sessionId);

        if (null != existRecord) {  // existing session
            // traffic records mark the end of the session
            if (isTraffic) {
                // The emitted record carries the byte delta, e.g. stored 1000 and traffic 5000
                // gives 4000. Both counts must be set.
                existRecord.setRcvdbytes( rec.getRcvdbytes() - existRecord.getRcvdbytes() );
                sessions.remove(sessionId); // session over; stop tracking it
                // A closed key is never reopened: later records with it are only counted. The set
                // is cleared only on final close.
                closedSessions.add(sessionId);
                result = existRecord;
                trafficEndCount += 1;
            } else {
                // Comparison ignores case. A stored record without a URL always counts as a new
                // URL.
                if (null != existRecord.getUrl() && existRecord.getUrl().equalsIgnoreCase(rec.getUrl())) {
                    // Same URL and same byte count is a repeat, so it is dropped and the stored
                    // record stays as the baseline.
                    if (existRecord.getRcvdbytes().longValue() == rec.getRcvdbytes().longValue()) { // nothing new received
                        skipPacketCount += 1;
                    } else {    // update received bytes with current and set stored session record to current
                        existRecord.setRcvdbytes( rec.getRcvdbytes() - existRecord.getRcvdbytes() );
                        // The current record becomes the baseline for the next delta, and the
                        // earlier one is released.
                        sessions.put(sessionId, rec);
                        packetEndCount += 1;
                        result = existRecord;
                    }
                } else {    // NEW URL:
                    existRecord.setRcvdbytes( rec.getRcvdbytes() - existRecord.getRcvdbytes() ); // set record from this URL
                    sessions.put(sessionId, rec);
                    result = existRecord;
                    urlEndCount += 1;
                }
            }
        } else {    // no match
            if (closedSessions.contains(sessionId)) {    // session already closed
                if (!isTraffic) missedSessionCount += 1;
                else {
                    moreTrafficCount += 1;
                }
            } else { // store the record as a new session unless it is traffic
                if (isTraffic) {
                    missingWebCount += 1; // traffic records of sessions that never had a web record are not stored
                } else {
                    // Unmatched records are never stored, so every later web record with this key
                    // is also returned directly.
                    if (keepUnmatched) return rec;
                    else sessions.put(sessionId, rec);
                }
            }
        }

        return result;
    }

    /**
     * returns all records in the map on final close, otherwise every 2000 records
     * flushes the sessions that exceeded the session timeout
     * @return collection containing the flushed records
     */
    @Override
    public Collection<RecordInfo> getPartialRecords(boolean finalClose) {
        if (finalClose) {
            if (AppLogger.getInstance().isLogEnabled()) {
                AppLogger.getInstance().log(LOG_SOURCE, "getPartialRecords", String.format(FINAL_STATS_FORMAT,
                        maxSessionSize, trafficEndCount, packetEndCount, urlEndCount, skipPacketCount,
                        missedSessionCount, moreTrafficCount, missingWebCount));
            }

            // Open sessions are returned as stored, without any byte delta.
            List<RecordInfo> finalRecords = sessions.values().stream()
                    .map(r -> (RecordInfo) r)
                    .collect(Collectors.toList());

            sessions.clear();
            // Clearing both collections lets the generator start over with no memory of earlier
            // keys.
            closedSessions.clear();

            if (AppLogger.getInstance().isLogEnabled())
                AppLogger.getInstance().log(LOG_SOURCE, "getPartialRecords", String.format("Final records size: %d", finalRecords.size()));

            return finalRecords;

        } else if (packetCount >= 2000) {
            // Reached only after at least 2000 generate calls since the last flush; calls in
            // between return an empty list.
            HashSet<String> sessionIds = new HashSet<>();

            // toMinutes truncates, so with a 90 minute timeout a session idle 90m59s stays and one
            // idle 91m is flushed. Keys are collected here and removed afterwards, since removing
            // from the map while streaming it would fail.
            List<RecordInfo> partials = sessions.entrySet().stream()
                    .filter( e -> ( Duration.between( e.getValue().getDatetime(), lastDatetime ).toMinutes() > sessionTimeoutMins ) )
                    .map( e -> { sessionIds.add(e.getKey()); return (RecordInfo) e.getValue(); } )
                    .collect(Collectors.toList());

            sessionIds.forEach(sessions::remove);
            // Flushed keys are marked closed, so late records with them are not stored as new
            // sessions.
            closedSessions.addAll(sessionIds);

            if (AppLogger.getInstance().isLogEnabled())
                AppLogger.getInstance().log(LOG_SOURCE, "getPartialRecords", String.format("Removed %d sessions. Sessions map size: %d", sessionIds.size(), sessions.size()));

            packetCount = 0; // reset the counter
            // Runs after removal, so the timeout follows the size of the sessions that remain.
            throttleSession();
            return partials;
        }

        // The shared empty list is immutable; callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * Moves the timeout by one 15 minute step per flush, keeping it between 15 and 90. Between 50k
     * and 100k sessions it stays unchanged.
     */
    private void throttleSession() {
        int sessionsSize = sessions.size();
        if ( sessionsSize > 100000 && sessionTimeoutMins > 15 ) {
            sessionTimeoutMins -= 15;
            if (AppLogger.getInstance().isLogEnabled())
                AppLogger.getInstance().log(LOG_SOURCE, "throttleSession", String.format("Session timeout decreased to %d mins. Session map size: %d", sessionTimeoutMins, sessionsSize));
        } else if ( sessionsSize < 50000 && sessionTimeoutMins < 90 ) {
            sessionTimeoutMins += 15;
            if (AppLogger.getInstance().isLogEnabled())
                AppLogger.getInstance().log(LOG_SOURCE, "throttleSession", String.format("Session timeout increased to %d mins. Session map size: %d", sessionTimeoutMins, sessionsSize));
        }
    }
}
