/*
 * Converts values of one class to a Jackson JSON tree and parses JSON text back into that class.
 * One ObjectMapper, configured once when the class loads, is shared by all instances, and a
 * configured mapper may be shared across threads. ApiClient uses it to read replies.
 */
package com.wc.utils.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns objects of one type into JSON and back with Jackson; unknown fields are skipped.
 */
public class JacksonJSONSerialization<T> {

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final Class<T> type;

  public JacksonJSONSerialization(final Class<T> type) {
    this.type = type;
  }

  /**
   * @return the JSON tree of the value; its toString() is the JSON text
   */
  public JsonNode toJSON(final T value) {
    return MAPPER.valueToTree(value);
  }

  public T fromJSON(final String json) throws Exception {
    return MAPPER.readValue(json, type);
  }
}
