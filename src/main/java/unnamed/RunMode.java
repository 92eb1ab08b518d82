/*
 * A single-value enum; SERIAL is the only kind of change listeners receive.
 */
package unnamed;

/**
 * What a change reported to an {@link InitContext}'s serial listeners is about.
 */
public enum RunMode {
    SERIAL
}
