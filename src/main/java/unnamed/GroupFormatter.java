/*
 * Replaces a value with its group name when the report constants find a group id for it, and
 * otherwise returns the value unchanged.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Function;

public class GroupFormatter implements Function<String,String> {
    public static final String formatterName = "ReportGroupFormatter";
    private final ReportConstants groupLookup;

    public GroupFormatter(ReportConstants lookup) {
        groupLookup = lookup;
    }

    public String apply(String inputValue) {
        Optional<String> groupId = this.groupLookup.findGroupId(inputValue);
        return groupId.isPresent() ? this.groupLookup.getGroupName(groupId.get()) : inputValue;
    }
}
