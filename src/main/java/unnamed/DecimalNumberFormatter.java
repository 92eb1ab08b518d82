package unnamed;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Function;

/**
 * Formats the number as a decimal number.
 * Example: 1234567 -> 1,234,567
 * 
 * Can accept either decimal or integral input.
 * 
 *
 */
public class DecimalNumberFormatter
	implements Function<String, String>
{
	public static final String formatterName = "ReportDecimalNumberFormatter";
	private final Locale locale;
	
	public DecimalNumberFormatter(Locale locale)
	{
		this.locale = locale;
	}

	@Override
	public String apply(String value)
	{
		// The value keeps its fraction, so "1234.9" shows as "1,234.9" in English. Null or empty
		// input gives "".
		return value != null && !value.isEmpty()
			? NumberFormat.getInstance(locale)
			  .format(Double.valueOf(value))
			: "";
	}

}
