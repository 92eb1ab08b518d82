package unnamed;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Formats a URL using the delegate function (preserving normal functionality),
 * except every 10th URL is replaced with a static non-clickable string
 * indicating it's an evaluation version.
 */
public class EvaluationNoticeFormatter
	implements Function<String,String>
{
	public static final String decoratorName = "ReportEvaluationURLDecorator";
	
	private final Function<String,String> delegate;
	private final AtomicInteger applyCount = new AtomicInteger(0);
	
	private static final int noticeInterval = 10;
	private static final String evaluationNotice = 
		"<b>Sample Report - For Evaluation Purposes Only - Non-Licensed Version</b>";
	
	public EvaluationNoticeFormatter(Function<String,String> delegate) { this.delegate = delegate; }
	
	@Override
	public String apply(String s)
	{
		// The counter is shared across threads, so every 10th call overall (10th, 20th, ...)
		// returns the notice and skips the delegate for that value.
		return (applyCount.incrementAndGet() % noticeInterval == 0) ? evaluationNotice : delegate.apply(s);
	}
	
	

}
