/*
 * The three outcomes a list service reports after starting.
 */
package unnamed;

/**
 * The outcome of starting a list service: ready with its data, ready but waiting for data, or
 * failed.
 */
public enum InitResult {
    READY, READY_NEED_DATA, ERROR
}
