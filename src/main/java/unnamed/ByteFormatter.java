/*
 * Formats a byte count column for reports in the given locale.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Shows a number of bytes in KB, MB, GB or TB (see {@link KiloByteFormatter}).
 */
public class ByteFormatter implements Function<String, String> {

    private final Locale locale;

    public ByteFormatter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(String bytes) {
        // Divides by 1024 so formatSize receives kilobytes: "2048" is passed as 2.0. A non-numeric
        // value throws NumberFormatException.
        return bytes == null || bytes.isEmpty() ? "" : KiloByteFormatter.formatSize(Double.parseDouble(bytes) / 1024, locale);
    }
}
