/*
 * A checked exception carrying a message and its underlying cause.
 */
package unnamed;

/**
 * A saved configuration could not be read.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
