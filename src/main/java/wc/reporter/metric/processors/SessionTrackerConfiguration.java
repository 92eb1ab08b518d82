/*
 * Holds the settings for session tracking, with defaults set by the constructor and exposed
 * through getter and setter pairs. The tracker constructor reads the inactivity, minimum duration,
 * minimum hits and maximum repeat values through getters of these names. The list getters and
 * setters pass the list objects themselves, so a change made through either side shows in the
 * configuration.
 */
package wc.reporter.metric.processors;

import java.util.ArrayList;
import java.util.List;

public class SessionTrackerConfiguration 
{
	private int sessionInactivityInMinutes;
	private int minimumSessionDurationInMinutes;
	private int minimumNumberOfHitsInSession;
	private int maximumSessionDurationInHours;
	private int maximumRepetitiveUrl;
	private int numberOfThreads;
	private boolean knownBrowserRequired;
	private List<String> hitDomains = new ArrayList<>();
	private List<String> excludedDomains = new ArrayList< String >();
	private List<String> excludedCategories = new ArrayList< String >();
	private List<String> excludedUsers = new ArrayList< String >();
	
	/**
	 * As the session tracker applies them, these defaults close a session after more than 10 idle
	 * minutes and keep it only with at least 1 minute and 20 counted hits. A URL repeated more
	 * than 15 times in a run is added to the repeated list.
	 */
	public SessionTrackerConfiguration(  ) 
	{
		sessionInactivityInMinutes = 10;
		minimumSessionDurationInMinutes = 1;
		minimumNumberOfHitsInSession = 20;
		maximumSessionDurationInHours = 8;
		maximumRepetitiveUrl = 15;
		numberOfThreads = 5;
		knownBrowserRequired = true;
		// Default user and category entries are stored as plain strings; this class does no
		// matching on them.
		excludedUsers.add("*.$");
		excludedUsers.add("bypassed");
		excludedCategories.add( "Advertisements/Tracking Sites" );
		excludedCategories.add( "System/Application Updates" );
	}

	public int getSessionInactivityInMinutes() {
		return sessionInactivityInMinutes;
	}

	public void setSessionInactivityInMinutes(int sessionInactivityInMinutes) {
		this.sessionInactivityInMinutes = sessionInactivityInMinutes;
	}

	public int getMinimumSessionDurationInMinutes() {
		return minimumSessionDurationInMinutes;
	}

	public void setMinimumSessionDurationInMinutes(int minimumSessionDurationInMinutes) {
		this.minimumSessionDurationInMinutes = minimumSessionDurationInMinutes;
	}

	public int getMinimumNumberOfHitsInSession() {
		return minimumNumberOfHitsInSession;
	}

	public void setMinimumNumberOfHitsInSession(int minimumNumberOfHitsInSession) {
		this.minimumNumberOfHitsInSession = minimumNumberOfHitsInSession;
	}

	public int getMaximumSessionDurationInHours() {
		return maximumSessionDurationInHours;
	}

	public void setMaximumSessionDurationInHours(int maximumSessionDurationInHours) {
		this.maximumSessionDurationInHours = maximumSessionDurationInHours;
	}

	public int getMaximumRepetitiveUrl() {
		return maximumRepetitiveUrl;
	}

	public void setMaximumRepetitiveUrl(int maximumRepetitiveUrl) {
		this.maximumRepetitiveUrl = maximumRepetitiveUrl;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public void setNumberOfThreads(int numberOfThreads) 
	{
		this.numberOfThreads = numberOfThreads;
	}

	public boolean isKnownBrowserRequired() {
		return knownBrowserRequired;
	}

	public void setKnownBrowserRequired(boolean knownBrowserRequired) {
		this.knownBrowserRequired = knownBrowserRequired;
	}


	/**
	 * get the list of categories to be excluded from sessions.
	 * @return
	 */
	public List<String> getExcludedCategories() {
		// Returns the stored list itself, so adding to it changes this configuration.
		return excludedCategories;
	}

	/**
	 * Set the list of excluded categories.
	 * @param excludedCategories
	 */
	public void setExcludedCategories(List<String> excludedCategories) {
		// Keeps the passed list without copying; after a null argument the getter returns null and
		// toString prints "null".
		this.excludedCategories = excludedCategories;
	}

	/**
	 * Get the list of excluded users or user Distinguished Names. 
	 * @return
	 */
	public List< String > getExcludedUsers() {
		return excludedUsers;
	}
	/**
	 * Set the list of excluded users or user Distinguished Names. 
	 * @param excludedUsers
	 */
	public void setExcludedUsers(List<String> excludedUsers) {
		this.excludedUsers = excludedUsers;
	}

	public List<String> getHitDomains() {
		return hitDomains;
	}

	public void setHitDomains(List<String> domains) {
		this.hitDomains = domains;
	}

	public List<String> getExcludedDomains() {
		return excludedDomains;
	}

	public void setExcludedDomains(List<String> excludedDomains) {
		this.excludedDomains = excludedDomains;
	}

	/**
	 * Lists print through their own toString, so the default excludedCategories appear as one
	 * bracketed, comma-separated entry.
	 */
	@Override
	public String toString() {
		return "SessionTrackerConfiguration{" + 
			"sessionInactivityInMinutes=" + sessionInactivityInMinutes + 
			", minimumSessionDurationInMinutes=" + minimumSessionDurationInMinutes + 
			", minimumNumberOfHitsInSession=" + minimumNumberOfHitsInSession + 
			", maximumSessionDurationInHours=" + maximumSessionDurationInHours + 
			", maximumRepetitiveUrl=" + maximumRepetitiveUrl + 
			", numberOfThreads=" + numberOfThreads + 
			", knownBrowserRequired=" + knownBrowserRequired + 
			", hitDomains=" + hitDomains + 
			", excludedDomains=" + excludedDomains + 
			", excludedCategories=" + excludedCategories + 
			", excludedUsers=" + excludedUsers + 
		'}';
	}
	
	
}
