/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString over both fields.
 */
package wc.list.otherwise;

import lombok.Data;

/**
 * One entry of the "otherwise" list: a URL that the list does not categorise, sent with the
 * customer's serial.
 */
@Data
public class OtherwiseEntryData {
  private String serial;
  private String url;
}
