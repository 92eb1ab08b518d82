package wc.list.urlchecker;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** JSON payload of a bulk lookup request. */
@Getter
@ToString
@AllArgsConstructor
public class BulkRequest {
    private final String serial;
    /**
     * Serialized under the name "url" even though it holds a list. Both fields are set only
     * through the constructor.
     */
    private final List<String> url;
}
