/*
 * Holds the HTTP verbs an ApiRequest may name; only POST exists.
 */
package unnamed;

/**
 * An endpoint of the list API that {@link ApiClient} calls.
 */
public final class ApiEndpoint {

  public enum HttpMethod {
    POST
  }

  private ApiEndpoint() {
  }
}
