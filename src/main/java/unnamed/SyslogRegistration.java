package unnamed;

/**
 * A parser registered on a syslog port, and what for.
 */
public record SyslogRegistration(SyslogParser parser, Purpose purpose) {

    public enum Purpose { CONFIG_ATTEMPT }
}
