package wc.list.urlchecker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Single match entry embedded in a {@link LookupResponse}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class MatchEntry {
    private String domain;
    private String doc;
    /**
     * Stays 0 when absent; unknown fields are ignored.
     */
    private int rank;
}
