/*
 * Holds one lookup reply as Jackson reads it, ignoring unknown properties, with accessors
 * generated by Lombok @Data.
 */
package wc.list.urlchecker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** JSON response of a single lookup. */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class LookupResponse {
    private String domain;
    /**
     * A reply that omits "matches" leaves this as an empty list rather than null.
     */
    private List<MatchEntry> matches = new ArrayList<>();
    private String source;
    @JsonProperty("lookup_ms")
    private double lookupMs;
}
