/*
 * Holds an import's user, customer key and zone as passed in, with fixed defaults for the rest;
 * Lombok generates a getter for each field.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

/**
 * The settings of one import: the user who asked for it, the customer whose data it is, and the
 * date format, locale, character set and zone of its records.
 */
@Getter
public class ImportSettings {

    private final UserAccount user;
    private final ProductType customerKey;
    private final ZoneId zoneId;
    private final String dateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Taken from the JVM default when the settings are created, so a later change of the default
     * does not reach settings that already exist.
     */
    private final Locale locale = Locale.getDefault();
    private final Charset charset = StandardCharsets.UTF_8;
    /**
     * Map.of() is empty and immutable, so no record options can be added.
     */
    private final Map<String, String> recordOptions = Map.of();

    public ImportSettings(UserAccount user, ProductType customerKey, ZoneId zoneId) {
        this.user = user;
        this.customerKey = customerKey;
        this.zoneId = zoneId;
    }
}
