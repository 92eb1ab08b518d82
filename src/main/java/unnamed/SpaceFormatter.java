/*
 * Null, empty or whitespace-only input becomes the numeric entity for a non-breaking space. Any
 * other value is returned unchanged and not escaped.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows an empty value as a non-breaking space, so that its cell keeps its place.
 */
public class SpaceFormatter implements Function<String, String> {

    @Override
    public String apply(String value) {
        return value == null || value.isBlank() ? "&#160;" : value;
    }
}
