/*
 * Describes one list API call for ApiClient, which sends body() to path() with method() and reads
 * a 2xx reply into resultType.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One call of the list API, run by {@link ApiClient}: the method, path and JSON body to send, and
 * the type that a successful reply is read into.
 */
public abstract class ApiRequest<T> {

  /**
   * Package-private so that ApiClient can read it when parsing the reply.
   */
  final Class<T> resultType;

  protected ApiRequest(final Class<T> resultType) {
    this.resultType = resultType;
  }

  public abstract ApiEndpoint.HttpMethod method();

  public abstract String body();

  public abstract String path();

  /**
   * Receives the outcome: the error reply (or an {"error": ...} object when the call failed) and
   * null, or null and the reply read as T (null when it could not be read).
   */
  public abstract void onResponse(JSONObject error, T result);
}
