/*
 * Turns an hour given as digits into a 12-hour label, for example "15" becomes "3 PM" in the
 * default locale's form; any other text is returned unchanged.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class HourFormatter implements Function<String, String> {

    public static final String formatterName = "ReportHourFormatter";

    private final DateTimeFormatter hourFormatter = DateTimeFormatter.ofPattern("h a");
    private final Predicate<String> digitsOnly = Pattern.compile("[0-9]+").asMatchPredicate();

    @Override
    public String apply(final String s) {

        if(digitsOnly.test(s)) {
            // An hour above 23 makes withHour throw DateTimeException, and the current date only
            // fills the fields the pattern ignores.
            return LocalDateTime.now().withHour(Integer.parseInt(s)).format(hourFormatter);
        }

        return s;
    }

}
