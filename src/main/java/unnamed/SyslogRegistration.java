/*
 * Pairs a syslog parser with the reason it was registered on a port.
 */
package unnamed;

/**
 * A parser registered on a syslog port, and what for: a syslog wizard's attempt at a configuration,
 * or a log source's own parser (SyslogSource).
 */
public record SyslogRegistration(SyslogParser parser, Purpose purpose) {

    public enum Purpose { CONFIG_ATTEMPT, LOG_SOURCE }
}
