package unnamed;

/**
 * Encapsulates the methods needed to run a report and write the output to a
 * WriterOutput implementation.
 * 
 *
 */
public interface ReportGenerator
{
	/**
	 * Implementations write all report text through output rather than returning it.
	 */
	public void generate
		(
			final WriterOutput output,
		    final ReportQueryOptions options,
		    final ReportSession reportSession,
		    final QueryContext ctx
		);
}
