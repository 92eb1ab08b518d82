/*
 * Builds a table from formatter names to formatter functions using the query options, report
 * constants, locale, config and two lookup functions, and then resolves names against that table.
 * configure must run before apply can return anything but the fallback. Each configure call
 * rebuilds the whole table, so every formatter reflects the locale and settings of the latest
 * call. Some entries share one instance: the anonymous username formatter can sit under two names,
 * and the URL entry reuses one of the three URL formatters.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Registry of available Formatter objects.
 *
 */
public class FormatterRegistry
	implements Function<String,Function<String,String>>
{
	
	/**
	 * A plain HashMap, so name lookup is case-sensitive, and a later put with the same key
	 * overwrites the earlier formatter.
	 */
	private final Map<String,Function<String,String>> formatters = new HashMap<>();
	/**
	 * Returned by apply for any name not in the map, which means every name before configure has
	 * run.
	 */
	private final Function<String,String> fallbackFormatter = new NoFormatter(); //No Format
	
	
	
	public void configure
		(
			ReportQueryOptions settings,
			ReportConstants constants,
			Locale locale, 
			ReportConfig config,
			Function<String,String> appsiteLookup,
			Function<String,String> categoryNameLookup
		)
	{
		// Clearing first drops the previous call's entries, so no formatter built with an older
		// locale or older settings survives a reconfigure.
		formatters.clear();
	
		// One instance serves the anonymous entry and, when usernames are hidden, the username
		// entry too, so both names give the same mapping.
		final AnonymousUsernameFormatter anonymousUsernameFormatter = new AnonymousUsernameFormatter();
		formatters.put("ReportAnonymousUsernameFormatter", anonymousUsernameFormatter);
		
		
		//If settings say hide username/user, replace with a consistent anonymizing name
		formatters.put("ReportUsernameFormatter",
					settings.isAnonymousUsernames()
						? anonymousUsernameFormatter
						: new UsernameFormatter(constants)
					);
		
		formatters.put(GroupFormatter.formatterName, new GroupFormatter(constants));
		formatters.put(GroupPathFormatter.formatterName, new GroupPathFormatter(constants));
		formatters.put("ReportWrapURLFormatter", new WrapURLFormatter(true, config.getUrlOptions())); //For word wrap
		formatters.put("ReportSingleURLFormatter", new SingleURLFormatter(true, config.getUrlOptions()));
		formatters.put("ReportAppsiteFormatter", new PassThroughFormatter(config.getUrlOptions(), appsiteLookup));
		formatters.put("ReportTextURLFormatter", new TextURLFormatter());
		//if formatURL is equal to wrap then use wrap formatter
		//else if formatURL is equal to text then use text formatter
		//else use single-line formatter
		final Function<String,String> referredFormatter = 
			ReportQueryOptions.isWrapFormat(settings.getUrlFormat())	? formatters.get("ReportWrapURLFormatter") :
			ReportQueryOptions.isTextFormat(settings.getUrlFormat())	? formatters.get("ReportTextURLFormatter") :
									formatters.get("ReportSingleURLFormatter");
			
		// This entry must be put after the three URL formatters so that the get calls above find
		// them. With an evaluation config, every tenth call through this entry returns the notice
		// instead. For example, with the text format and evaluation on, the entry wraps the
		// TextURLFormatter instance.
		formatters.put
			(
				"ReportURLFormatter", 
				config.isEvaluation()
					? new EvaluationNoticeFormatter(referredFormatter)
					: referredFormatter
			);
				
		formatters.put("ReportBlockedFormatter", new BlockedFormatter());
		formatters.put("ReportByteFormatter", new ByteFormatter(locale));
		formatters.put(KiloByteFormatter.formatterName, new KiloByteFormatter(locale));
		formatters.put("ReportClassificationFormatter", new ClassificationFormatter());
		formatters.put("ReportLocalizedClassificationFormatter", new LocalizedClassificationFormatter(locale));
		formatters.put(DecimalNumberFormatter.formatterName, new DecimalNumberFormatter(locale));
		formatters.put("ReportCountFormatter", new CountFormatter(locale));
		formatters.put("ReportDateFormatter", new DateFormatter(locale));
		formatters.put(HitVisitFormatter.formatterName, new HitVisitFormatter());
		formatters.put("ReportNonZeroElapsedTimeFormatter", new NonZeroElapsedTimeFormatter());
		formatters.put("ReportElapsedTimeFormatter", new ElapsedTimeFormatter());
		formatters.put("ReportPercentageFormatter", new PercentageFormatter());
		formatters.put("ReportPercentageChartFormatter", new PercentageChartFormatter());
		formatters.put(HourFormatter.formatterName, new HourFormatter());
		formatters.put("ReportSpaceFormatter", new SpaceFormatter());
		formatters.put("ReportNoFormatter", new NoFormatter());
		formatters.put("ReportSearchEngineFormatter", new SearchEngineFormatter());
		formatters.put("ReportSearchTermsFormatter", new SearchTermsFormatter());
		
		// The category entry and its hover variant both receive categoryNameLookup, and the hover
		// variant also hands it to its parent.
		formatters.put
			(
				LocalizedCategoryFormatter.formatterName,
				new LocalizedCategoryFormatter(locale, categoryNameLookup)
			);
		
		formatters.put
			(
				LocalizedCategoryWithDescriptionHoverFormatter.formatterName,
				new LocalizedCategoryWithDescriptionHoverFormatter(locale, categoryNameLookup)
			);
	}
	

	@Override
	public Function<String,String> apply(String formatterName)
	{
		// Unknown names never give null: apply("Missing") returns the fallback, so callers can
		// apply the result directly.
		return formatters.getOrDefault(formatterName, fallbackFormatter);
	}

}
