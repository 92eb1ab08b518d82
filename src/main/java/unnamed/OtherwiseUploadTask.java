/*
 * Runs one upload as a Callable. It sends the entry through ApiClient with an anonymous request
 * whose onResponse fills a response object, then returns that object. Success is set only when no
 * error JSON with an error key arrived and a result was parsed.
 */
package unnamed;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import wc.list.otherwise.OtherwiseEntryData;

public class OtherwiseUploadTask implements Callable<OtherwiseUploadResponse>  {

  private final OtherwiseEntryData entryData;

  public OtherwiseUploadTask(final OtherwiseEntryData entryData) {
    this.entryData = entryData;
  }

  @Override
  public OtherwiseUploadResponse call() {
    // Fields start at their defaults, so if onResponse is never invoked the caller gets success
    // false and no message.
    final OtherwiseUploadResponse response = new OtherwiseUploadResponse();
    new ApiClient(new OtherwiseUploadRequest(entryData) {
      @Override
      public void onResponse(final JSONObject error, final OtherwiseUploadResult uploadResult) {
        // An error object without an error key is not treated as a failure; the outcome then
        // depends on uploadResult.
        if (error != null && error.has("error")) {
          response.setSuccess(false);
          response.setMessage(error.getString("error"));
        } else {
          if (uploadResult == null) {
            // Got a response that we didn't understand
            response.setSuccess(false);
            response.setMessage("ERROR: reading otherwise upload result payload.");
          } else {
            try {
              response.setSuccess(true);
              response.setResult(uploadResult);
            } catch (Throwable other) {
              response.setSuccess(false);
              response.setMessage(String.format("ERROR: Unable to process otherwise upload result.", other));
            }
          }
        }
      }
    }).run();
    return response;
  }

}
