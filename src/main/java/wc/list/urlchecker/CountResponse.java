package wc.list.urlchecker;

import lombok.Data;

/** JSON response carrying a count. */
@Data
public class CountResponse {
    /**
     * Stays 0 when the field is absent from the JSON.
     */
    private long count;
}
