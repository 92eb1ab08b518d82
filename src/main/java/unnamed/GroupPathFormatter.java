/*
 * Turns a value into its group path through the report constants, or returns it unchanged when no
 * group id is found.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Function;

public class GroupPathFormatter implements Function<String, String> {

    public static final String formatterName = "ReportGroupPathFormatter";

    private final ReportConstants groupLookup;

    public GroupPathFormatter(ReportConstants lookup) {
        groupLookup = lookup;
    }

    @Override
    public String apply(String s) {
        Optional<String> groupId = groupLookup.findGroupId(s);

        // The found id is parsed as a long, so a non-numeric id throws NumberFormatException.
        return groupId.isPresent() ? groupLookup.getGroupPath(Long.parseLong(groupId.get())) : s;
    }

}
