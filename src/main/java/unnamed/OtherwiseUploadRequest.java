/*
 * Describes a POST of one OtherwiseEntryData to /api/list/otherwise/upload, with a Jackson-built
 * body and a reply typed as OtherwiseUploadResult. The class is abstract, so users subclass it, as
 * OtherwiseUploadTask does with onResponse.
 */
package unnamed;

import com.wc.utils.serialization.JacksonJSONSerialization;

import wc.list.otherwise.OtherwiseEntryData;

public abstract class OtherwiseUploadRequest extends ApiRequest<OtherwiseUploadResult> {

  private final OtherwiseEntryData entryData;

  public OtherwiseUploadRequest(final OtherwiseEntryData entryData) {
    super(OtherwiseUploadResult.class);
    this.entryData = entryData;
  }

  @Override
  public ApiEndpoint.HttpMethod method() {
    return ApiEndpoint.HttpMethod.POST;
  }

  @Override
  public String body() {
    final JacksonJSONSerialization<OtherwiseEntryData> marshaller =
      new JacksonJSONSerialization<>(OtherwiseEntryData.class);
    return marshaller.toJSON(entryData).toString();
  }

  @Override
  public String path() {
    return "/api/list/otherwise/upload";
  }

}
