/*
 * Groups audit search hits into per-user sessions for one application, fed page by page through
 * accept between start and stop. Each hit joins the user's open session (the one whose duration is
 * still null). If the gap since that session's last hit exceeds the inactivity limit, the session
 * is closed, dropped when too short or too thin, and a new one may be opened. Special hits never
 * open a session or move its stop time, and those flagged as visits are collected as overrides.
 * Stop saves the repeated-URL list and closes every session still open.
 */
package wc.reporter.metric.processors;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.elasticsearch.search.SearchHit;

import unnamed.RepeatUrlsList;
import unnamed.SessionTrackerState;

/**
 * Application session tracking.
 */
public class ApplicationSessionTracker implements IAuditSearchResponseParser
{
	/**
	 * Characters replaced by sanitizeFileName: backslash, slash, colon, star, question mark,
	 * double quote, angle brackets and pipe.
	 */
	private static final String ILLEGAL_FILENAME_CHARS = "[\\\\/:*?\"<>|]";

	/**
	 * Records a special hit whose source has visit set to true. Identity is the hit's id and index
	 * only, so reason does not affect equality and the set keeps one record per hit.
	 */
	public static class VisitOverrideRecord
	{
		
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 29 * hash + Objects.hashCode(this.recordId);
			hash = 29 * hash + Objects.hashCode(this.index);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final VisitOverrideRecord other = (VisitOverrideRecord) obj;
			if (!Objects.equals(this.recordId, other.recordId)) {
				return false;
			}
			return Objects.equals(this.index, other.index);
		}

		@Override
		public String toString() {
			return "VisitOverrideRecord{" + "recordId=" + recordId + ", index=" + index + ", reason=" + reason + '}';
		}
		private final String recordId;
		private final String index;
		private final String reason;

		public VisitOverrideRecord(String recordId, String index, String reason) {
			this.recordId = recordId;
			this.index = index;
			this.reason = reason;
		}

		public String getRecordId() {
			return recordId;
		}

		public String getIndex() {
			return index;
		}

		public String getReason() {
			return reason;
		}
	}

	/**
	 * One user's session, where docId and index point at the hit that opened it. Fields marked
	 * JsonIgnore are left out of Jackson output, and numberOfHits is written as "hits".
	 */
	public static class ApplicationSession
	{

		@JsonIgnore private String docId;
		@JsonIgnore private String index;
		@JsonIgnore private String app;
		@JsonIgnore private String user;
		private ZonedDateTime start;
		private ZonedDateTime stop;
		private Duration duration;
		@JsonProperty("hits") private int numberOfHits;
		
		/**
		 * Length of the current run of hits repeating url; it is reset to 0 when the URL changes.
		 */
		@JsonIgnore private int identicalUrlCounter;
		@JsonIgnore private String url;	
		
		public void setDocId( String docId ) 					{ this.docId = docId; }
		public void setIndex( String index ) 					{ this.index = index; }
		public void setApp( String app ) 						{ this.app = app; }
		public void setUser( String user ) 						{ this.user = user; }
		public void setStart( ZonedDateTime start ) 			{ this.start = start; }
		public void setStop( ZonedDateTime stop ) 				{ this.stop = stop; }
		public void setDuration( Duration duration ) 			{ this.duration = duration; }
		public void setNumberOfHits( int numberOfHits ) 		{ this.numberOfHits = numberOfHits; }
		
		public String getDocId() { return docId; }
		public String getIndex() { return index; }
		public String getApp() { return app; }
		public String getUser() { return user; }
		public ZonedDateTime getStart() { return start; }
		public ZonedDateTime getStop() { return stop; }
		public Duration getDuration() { return duration; }
		public int getNumberOfHits() { return numberOfHits; }
		
		@Override
		public String toString()
		{
			// Needs start and stop to be set. Duration prints hours unpadded, so 3,723,000 ms
			// shows as 1:02:03.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM d, yyyy, hh:mm:ss a");
			return "Session{" + 
				"app='" + app + '\'' + 
				", user='" + user + '\'' + 
				", start=" + start.format(formatter) +
				", stop=" + stop.format(formatter) +
				", duration=" + ((duration != null) ? DurationFormatUtils.formatDuration(duration.toMillis(), "H:mm:ss") : "null") +
				", docId='" + docId + '\'' + 
				", index='" + index + '\'' + 
			'}';
		}
	}
	
	/**
	 * Keyed by user name and kept in name order by the TreeMap; each list holds the user's closed
	 * sessions plus the open one that accept extends.
	 */
	private final Map<String, List<ApplicationSession>> sessionsByUser = new TreeMap<>();
	private final Set<VisitOverrideRecord> visitOverrides = new HashSet<>();

	private final String appName;
	/**
	 * Read once in the constructor. A gap above inactivityMinutes closes a session, and a closed
	 * session survives only with at least minimumSessionMinutes of length and minimumHits counted
	 * hits.
	 */
	private final int inactivityMinutes;
	private final int minimumSessionMinutes;
	private final int minimumHits;
	private final int maximumRepeatUrl;
	
	private final ZoneId zoneId;
	private final Predicate<String> urlMatcher;
	private final Predicate<String> customUrlMatcher;
	private final Supplier<Boolean> cancelledCheck;
	private final RepeatUrlsList repeatUrlTracker;
	
	private long pollCount = 0;
	private enum HitKind 
	{
		NONE, URL, POLL, MEDIA , CUSTOM_URL;
		public boolean isSpecialHit()
		{
			return this != HitKind.NONE;
		}
	}

	public ApplicationSessionTracker( String appName , SessionTrackerState config )
	{
		this.appName = appName;
		this.inactivityMinutes = config.getConfiguration().getSessionInactivityInMinutes();
		this.minimumSessionMinutes = config.getConfiguration().getMinimumSessionDurationInMinutes();
		this.minimumHits = config.getConfiguration().getMinimumNumberOfHitsInSession();
		this.maximumRepeatUrl = config.getConfiguration().getMaximumRepetitiveUrl();
		
		this.urlMatcher = config.getHitMatcher();
		this.customUrlMatcher = config.getPolicyMatcher();
		
		// Repeated URLs are kept in a file named after the app under the sessions path, so app
		// "a/b" gives file "a_b".
		this.repeatUrlTracker = new RepeatUrlsList( Paths.get( config.getSessionsPath(), sanitizeFileName(appName) ).toString() );

		// Preloading happens only when the system property is "true" in any letter case.
		if( Boolean.parseBoolean( System.getProperty( "wc.sessions.repeaturls.preload", "false" ) ) )
		{
			this.repeatUrlTracker.load();
		}
		
		// Hit timestamps are converted into this zone in accept.
		this.zoneId = config.getStartTime().getZone();

		// The session is looked up again on each check, so a cancel made after construction is
		// still seen at the end of each accept call.
		if( config.getSession().isPresent() )
		{
			this.cancelledCheck = () -> config.getSession().get().isCancelled();
		}
		else
		{
			this.cancelledCheck = () -> false;
		}
	}


	/**
	 * Strip illegal characters
	 */
	private static String sanitizeFileName( String fileName )
	{
		return fileName.replaceAll(ILLEGAL_FILENAME_CHARS, "_");
	}

	/**
	 * Adds a session to its user's sessions and marks it as open.
	 * @param session
	 */
	public void addSession( ApplicationSession session )
	{
		// A null duration marks the session open. The list is put back into the map because
		// getOrDefault alone would not store a new one.
		session.duration = null;
		List<ApplicationSession> userSessions = sessionsByUser.getOrDefault( session.user , new ArrayList<>());
		sessionsByUser.put( session.user, userSessions );
		userSessions.add( session );
	}
	
	/**
	 * The first match decides the kind: hit matcher, then policy matcher, then known repeated URL,
	 * then multimedia category. The first three need a domain field, and url falls back to the
	 * domain when absent.
	 */
	private HitKind classifyHit( Map<String,Object> source )
	{
		Object domain = source.get( "domain" );
		if( domain != null )
		{
			String url = source.getOrDefault( "url", domain).toString();
			if( urlMatcher.test( url ))
			{
				return HitKind.URL;
			}
			if( customUrlMatcher.test( url ))
			{
				return HitKind.CUSTOM_URL;
			}
			
			if( repeatUrlTracker.test( url ))
			{
				pollCount++;
				return HitKind.POLL;
			}
		}
		
		Object cat = source.get( "supplementalcategory" );
		if( cat != null )
		{
			if( "multimedia".equalsIgnoreCase( cat.toString() ))
			{
				return HitKind.MEDIA;
			}
		}
		return HitKind.NONE;
	}

	@Override
	public void start() { /* nop */ }

	/**
	 * Processes one page of hits and returns false once cancelled; the check runs only after the
	 * whole page, so a cancel never stops mid-page.
	 */
	@Override
	public boolean accept( SearchHit[] hits ) 
	{
		for( int i=0; i< hits.length; i++ )
		{
			SearchHit sh = hits[i];
			Map<String,Object> source = sh.getSourceAsMap();
			String user = source.get( "user" ).toString();
			List<ApplicationSession> userSessions = sessionsByUser.getOrDefault( user , new ArrayList<>());
			sessionsByUser.put( user, userSessions );
			// Only a session with a null duration is open; closed ones hold a computed duration.
			Optional<ApplicationSession> sessionOpt = userSessions.stream().filter( e -> e.duration == null  ).findAny();
			// Instant.parse needs an ISO-8601 instant. datetime is the hit's real instant, so it is
			// converted into zoneId: 10:00Z becomes 05:00 in New York, the same instant.
			ZonedDateTime hitTimestamp = ZonedDateTime.ofInstant(Instant.parse(source.get( "datetime" ).toString()), zoneId );
			HitKind hitKind = classifyHit( source );
			// The import writes user, datetime, url and visit on every hit.
			if( hitKind.isSpecialHit() && Boolean.parseBoolean( source.get( "visit" ).toString() ))
			{
				visitOverrides.add( new VisitOverrideRecord( hits[i].getId(), hits[i].getIndex() ,hitKind.name()) );
			}
			String thisUrl = source.get( "url" ).toString();
			// With no open session, a normal hit opens one whose start and stop are both its own
			// timestamp.
			if( !sessionOpt.isPresent() )
			{
				if( !hitKind.isSpecialHit() ) // special hits don't start a session
				{
					ApplicationSession thisSession = new ApplicationSession();
					thisSession.docId = sh.getId();
					thisSession.index = sh.getIndex();
					thisSession.app = appName;
					thisSession.user = user;
					thisSession.start = hitTimestamp;
					thisSession.stop = hitTimestamp;
					thisSession.numberOfHits = 1;
					thisSession.identicalUrlCounter = 0;
					thisSession.url = thisUrl;
					userSessions.add(thisSession);
				}
			}
			else
			{
				ApplicationSession thisSession = sessionOpt.get();
				// toMinutes truncates, so with inactivityMinutes 10 a gap of 10 min 59 s counts as
				// 10 and does not close the session.
				long diffMinutes = Duration.between( thisSession.stop, hitTimestamp ).toMinutes();
				if( diffMinutes > inactivityMinutes )
				{
					thisSession.duration = Duration.between( thisSession.start, thisSession.stop );
					// Hits in the current repeat run don't count toward minimumHits: 25 hits
					// ending in a run of 10 repeats give 15, below the default 20, so the session
					// is removed from the user's list.
					if( (thisSession.duration.toMinutes() < minimumSessionMinutes) || (thisSession.numberOfHits-thisSession.identicalUrlCounter) < minimumHits )
					{
						sessionsByUser.get(user).remove(thisSession);
					}
					
					// The hit that closed a session opens the next one unless it is special, in
					// which case the user is left with no open session.
					if( !hitKind.isSpecialHit() ) // special hits don't start a session
					{
						ApplicationSession newSession = new ApplicationSession();
						newSession.docId = sh.getId();
						newSession.index = sh.getIndex();
						newSession.app = appName;
						newSession.user = user;
						newSession.start = hitTimestamp;
						newSession.stop = hitTimestamp;
						newSession.numberOfHits = 1;
						newSession.identicalUrlCounter = 0;
						newSession.url = thisUrl;
						
						userSessions.add(newSession);
					}
				}
				else
				{
					boolean repeatUrl = thisSession.url!= null && thisSession.url.equalsIgnoreCase( thisUrl );
					
					// Special hits and repeats are counted but don't move stop, so they never
					// lengthen the session.
					if( !hitKind.isSpecialHit() && !repeatUrl )
					{
						thisSession.stop = hitTimestamp;
					}
					
					thisSession.numberOfHits++;
					
					if( repeatUrl )
					{
						// Post-increment compares the old count: with maximumRepeatUrl 15 the URL
						// is first added on the 17th consecutive repeat and again on every repeat
						// after that.
						if( thisSession.identicalUrlCounter++ > maximumRepeatUrl )
						{
							repeatUrlTracker.add( thisUrl );
						}
					}
					else
					{
						// A new URL starts a fresh repeat run.
						thisSession.url = source.get( "url" ).toString();
						thisSession.identicalUrlCounter = 0;
					}
				}
			}
		}
		
		return !cancelledCheck.get();
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, List<ApplicationSession>> getSessionsByUser() {
		return sessionsByUser;
	}

	public Set<VisitOverrideRecord> getVisitOverrides() {
		return visitOverrides;
	}

	/**
	 * Saves repeated URLs first, then gives each still-open session its start-to-stop duration
	 * without applying the minimum filters.
	 */
	@Override
	public void stop() 
	{
		this.repeatUrlTracker.save();
		//calculate durations for incomplete sessions
      
		sessionsByUser.values().stream()											// get user's sessions
		.flatMap( u -> u.stream() )       										// for each user
		.filter( s -> s.duration == null )        								// that's not an ended session
		.forEach( s -> s.duration = Duration.between( s.start, s.stop ) ); 		// set current duration
	}
}
