/*
 * Serves as the pass-through cell formatter, changing only null, which becomes an empty string.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows the value as it is.
 */
public class NoFormatter implements Function<String, String> {

    @Override
    public String apply(String value) {
        return value == null ? "" : value;
    }
}
