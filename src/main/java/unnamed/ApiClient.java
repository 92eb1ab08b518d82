/*
 * Sends one ApiRequest over java.net.http and reports exactly one outcome to its onResponse. A
 * transport failure or a non-2xx status arrives as an error JSON object, and a 2xx body arrives
 * parsed into the request's result type. A new HttpClient is made and closed for each call.
 */
package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONObject;

import com.wc.utils.serialization.JacksonJSONSerialization;

/**
 * Runs one {@link ApiRequest} against the list API, whose base URL is the system property
 * wc.api.url, and hands the outcome to the request's onResponse.
 */
public class ApiClient {

  /**
   * Trailing slashes are stripped so that the request's path is appended to the base as it is.
   */
  private final String baseUrl =
      System.getProperty("wc.api.url", "https://list.provider.example").replaceAll("/+$", "");

  private final ApiRequest<?> request;

  public ApiClient(final ApiRequest<?> request) {
    this.request = request;
  }

  /**
   * Sends the request and waits for the reply.
   */
  public void run() {
    answer(request);
  }

  /**
   * Generic so that the parsed result has the request's own type T when it is passed to
   * onResponse.
   */
  private <T> void answer(final ApiRequest<T> req) {
    final String text;
    final int status;
    try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
      final HttpResponse<String> resp = http.send(HttpRequest.newBuilder()
          .uri(URI.create(baseUrl + req.path()))
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .timeout(Duration.ofSeconds(30))
          .method(req.method().name(), HttpRequest.BodyPublishers.ofString(req.body()))
          .build(), HttpResponse.BodyHandlers.ofString());
      text = resp.body();
      status = resp.statusCode();
    } catch (Exception e) {
      req.onResponse(new JSONObject().put("error", String.format("ERROR: %s failed. %s", req.path(), e)), null);
      return;
    }
    // Integer division groups the statuses: 204 gives 2 and passes, 404 gives 4 and fails.
    if (status / 100 != 2) {
      JSONObject error;
      try {
        // A JSON error body is passed on as it is; any other body is wrapped together with the
        // path and the status.
        error = new JSONObject(text);
      } catch (Exception e) {
        error = new JSONObject().put("error", String.format("ERROR: %s failed - HTTP %d: %s", req.path(), status, text));
      }
      req.onResponse(error, null);
      return;
    }
    T result;
    try {
      result = new JacksonJSONSerialization<>(req.resultType).fromJSON(text);
    } catch (Exception e) {
      result = null;
    }
    req.onResponse(null, result);
  }
}
