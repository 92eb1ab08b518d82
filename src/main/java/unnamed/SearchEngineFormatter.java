/*
 * Makes the first character upper case and the rest lower case, using Locale.ROOT so the result
 * does not depend on the server's locale; null or empty gives "".
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Shows a search engine's name capitalised: "GOOGLE" is "Google".
 */
public class SearchEngineFormatter implements Function<String, String> {

    @Override
    public String apply(String engine) {
        return engine == null || engine.isEmpty() ? "" : engine.substring(0, 1).toUpperCase(Locale.ROOT) + engine.substring(1).toLowerCase(Locale.ROOT);
    }
}
