package unnamed;

import java.io.IOException;
import java.time.ZonedDateTime;

/**
 * <h2>Dashboard Query</h2>
 * <p>
 * This class can be used by any portion of the application that may need to access dashboard boilerplate for creating specialized search queries to
 * analyze audit data.
 * </p>
 * Please refer to the details of the base class, QueryTemplate, for more details about how this class constructs the final query that will be sent to
 * the search cluster.
 */
public class VisualizationQuery extends QueryTemplate {
  /**
   * Name of the template that loadTemplate reads when the query is built.
   */
  private final String templateName;

  /**
   * Creates a visualization query that is built from the named template. The subfield size is set to the default size of the base class.
   *
   * @param templateName The name of the template that incorporates the specific search criteria for this type of visualization.
   * @param startTime    The starting date/time of the date/time range filter.
   * @param endTime      The ending date/time of the date/time range filter.
   */
  public VisualizationQuery(final String templateName, final ZonedDateTime startTime, final ZonedDateTime endTime) {
    // The base class receives the time range for the date filter.
    super(startTime, endTime);
    this.templateName = templateName;

    // Set the default subfield size. If a more specific value is needed, then update this value.
    this.parameters.put("subfieldsize", Integer.toString(this.defaultSize));
  }

  /**
   * Updates the primary field for the query.
   *
   * @param field The name of the primary field for this query.
   */
  public final void setField(final String field) {
    this.parameters.put("field", field);
  }

  /**
   * Updates the name of the field that segments each visual section.
   *
   * @param subfield The name of the field for into which the data will be segmented.
   */
  public void setSubfield(final String subfield) {
    this.parameters.put("subfield", subfield);
  }

  /**
   * This method is used to increase or decrease the number of subfields per row.
   *
   * @param subfieldSize The number of subfield entries per field entry.
   */
  public void setSubfieldSize(final int subfieldSize) {
    // This replaces the default subfield size set in the constructor.
    this.parameters.put("subfieldsize", Integer.toString(subfieldSize));
  }

  /**
   * A method used to shift the time intervals for the Histogram.
   *
   * @param interval The time interval between the buckets in the Histogram.
   */
  public void setInterval(final String interval) {
    this.parameters.put("interval", interval);
  }

  /**
   * Sets the format of the returned values.
   *
   * @param format The format of the returned values.
   */
  public void setFormat(final String format) {
    this.parameters.put("format", format);
  }

  /**
   * Returns a query string to be included with the elastic search query object.
   *
   * @return A query string to be included with the elastic search query object.
   */
  @Override
  public String buildQuery()
      throws QueryException {
    try {
      // Template load failures are wrapped in a QueryException that keeps the cause.
      return loadTemplate(this.templateName);
    } catch (IllegalArgumentException | IOException e) {
      throw new QueryException(String.format("Unable to load dashboard query template %s. %s", this.templateName, e), e);
    }


  }

}
