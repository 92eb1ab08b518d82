package unnamed;

/**
 * <p>
 * This class represents a query that deletes an index.
 * </p>
 */
public class DeleteIndexQuery implements MetricQuery {
  private static final String QUERY_NAME = "DeleteIndexQuery";
  private final String indexName;

  /**
   * Constructs a metric query that places index information in the HTTP Request URI.
   *
   * @param indexName The name of the index to be deleted.
   */
  public DeleteIndexQuery(final String indexName) {
    this.indexName = indexName;
  }

  @Override
  public String getBody()
      throws QueryException {
    // The body is empty because the path alone names the index to delete.
    return "";
  }

  @Override
  public String getPath() {
    // The path is only the index name, which is where the index to delete is named.
    return this.indexName;
  }

  @Override
  public String getHttpMethod() {
    return "DELETE";
  }
}
