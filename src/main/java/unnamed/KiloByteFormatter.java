package unnamed;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.function.Function;

/**
 * Formatter for converting kilobytes into TB/GB/MB/KB.
 * 
 */
public class KiloByteFormatter
	implements Function<String,String>
{
	
	public static final String formatterName = "ReportKiloByteFormatter";

	private final Locale locale;
	
	public KiloByteFormatter(Locale locale)
	{
		this.locale = locale;
	}

	@Override
	public String apply(String s)
	{
		// Empty input yields an empty string. Non-numeric input throws NumberFormatException.
		if (s.isEmpty())
			return "";
		return formatSize(Double.valueOf(s), locale);
	}
	
	/**
	 * Converts the input to a compact String of kilobytes.
	 * 
	 * @param kilobytes  The kilobytes
	 * @return  The compact String
	 */
	public static String formatSize(double kilobytes, Locale locale)
	{
		double kb = kilobytes;
		double mb = kb / 1024;
		double gb = mb / 1024;
		double tb = gb / 1024;
		
		String newVal;
		
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(locale);
		// At most two decimals, with no grouping. The decimal separator follows the locale.
		df.applyPattern("#.##");
		
		// Steps of 1024 with strict greater-than: exactly 1024 KB shows as "1024 KB", while 1536
		// KB gives "1.5 MB".
		if(tb > 1) {
			//Format for TB
			newVal = df.format(tb);
			newVal = newVal.concat(" TB");
		}
		else if(gb > 1) {
			//Format for GB
			newVal = df.format(gb);
			newVal = newVal.concat(" GB");
		}
		else if(mb > 1) {
			//Format for MB
			newVal = df.format(mb);
			newVal = newVal.concat(" MB");
		}
		else {
			//Format for KB
			newVal = df.format(kb);
			newVal = newVal.concat(" KB");
		}
	
		return newVal;
	}	

}
