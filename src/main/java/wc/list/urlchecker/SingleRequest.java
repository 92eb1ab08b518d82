/*
 * Lombok adds a constructor taking url then serial, in field order, plus getters and toString,
 * with no setters.
 */
package wc.list.urlchecker;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** JSON payload of a single lookup request. */
@Getter
@ToString
@AllArgsConstructor
public class SingleRequest {
    private final String url;
    private final String serial;
}
