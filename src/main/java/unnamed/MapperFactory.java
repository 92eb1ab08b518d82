/*
 * Each call returns a new Jackson ObjectMapper, so configuring one caller's mapper never affects
 * another's. The mapper knows java.time types and uses the given zone for java.util.Date and
 * Calendar values.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Makes the JSON mappers of the settings and of the metric documents: java.time values are
 * written as ISO-8601 text, and dates read are put into the zone given.
 */
public final class MapperFactory {

    private MapperFactory() {
    }

    public static ObjectMapper createMapper(ZoneId zone) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        // Without this, JavaTimeModule writes java.time values as numbers or arrays instead of
        // ISO-8601 text.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.setTimeZone(TimeZone.getTimeZone(zone));
        return mapper;
    }
}
