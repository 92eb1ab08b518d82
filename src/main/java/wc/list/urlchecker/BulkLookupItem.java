package wc.list.urlchecker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/** Per-URL result inside a bulk response. */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BulkLookupItem {
    /**
     * Unknown JSON fields are ignored during deserialization.
     */
    private String url;
    private String domain;
    private List<MatchEntry> matches;
    private String source;
    /**
     * The wire name is lookup_ms. The field stays 0 when absent.
     */
    @JsonProperty("lookup_ms")
    private double lookupMs;
    private String error;

    /** True when this item carries a non-empty error. */
    public boolean hasError() {
        return error != null && !error.isEmpty();
    }
}
