/*
 * Gives the current time in the product's customer-data setting "timeZone", reading the setting on
 * every call so that a change applies at once.
 */
package unnamed;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * A product's schedule settings: its time zone, the setting "timeZone" (the server's by default).
 */
public class ScheduleSettings {

    private final ProductType product;

    public ScheduleSettings(ProductType product) {
        this.product = product;
    }

    public ZonedDateTime getCurrentTime() {
        // ZoneId.of throws a DateTimeException for an id it cannot parse, and that reaches the
        // caller.
        return ZonedDateTime.now(ZoneId.of(MetricServerConfig.getString(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "timeZone", ZoneId.systemDefault().getId())));
    }
}
