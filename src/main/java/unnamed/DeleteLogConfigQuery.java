package unnamed;

/**
 * <p>
 * This class represents a DELETE query with an empty path and body.
 * </p>
 */
public class DeleteLogConfigQuery implements MetricQuery {
  private static final String QUERY_NAME = "DeleteLogConfigQuery";

  public DeleteLogConfigQuery() {
  }

  @Override
  public String getBody()
      throws QueryException {
    return "";
  }

  @Override
  public String getPath() {
    // The path and body are both empty, so the request targets the base path.
    return "";
  }

  @Override
  public String getHttpMethod() {
    return "DELETE";
  }
}
