/*
 * Each call builds a new ObjectMapper. JavaTimeModule adds java.time support, the given zone
 * becomes the mapper's time zone for date handling, and unknown JSON properties are ignored
 * instead of failing the read.
 */
package unnamed;

import java.time.ZoneId;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Object mappers that read java.time values in a customer's zone and skip unknown properties.
 */
public final class JsonMappers {

    private JsonMappers() {
    }

    public static ObjectMapper create(ZoneId zone) {
        return new ObjectMapper().registerModule(new JavaTimeModule()).setTimeZone(TimeZone.getTimeZone(zone))
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
