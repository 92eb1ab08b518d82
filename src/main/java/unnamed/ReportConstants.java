/*
 * Reads group and throttle data through MetricServerConfig in the product's CUSTOMER_DATA scope.
 * Each call builds its key from the id and reads the setting anew; nothing is cached here.
 */
package unnamed;

import java.util.Optional;

import unnamed.MetricServerConfig.ConfigScope;

/**
 * A customer's user and group data for reports and filtering, kept in its settings: "group.&lt;id&gt;"
 * is a group's name and "group.&lt;id&gt;.parent" the id of the group it lies in.
 */
public class ReportConstants {

    private final ProductType product;

    /**
     * @param product the customer whose data it is (ServiceRegistry.reportData)
     */
    public ReportConstants(ProductType product) {
        this.product = product;
    }

    /**
     * @return the user's throttle in kilobits per second (setting "USERTHROTTLE.&lt;user&gt;"), or
     *         -1 when the user is not throttled
     */
    public long getUserThrottle(String user) {
        return MetricServerConfig.getInt(product, ConfigScope.CUSTOMER_DATA, "USERTHROTTLE." + user, -1);
    }

    /**
     * @return the value itself when it is the id of a group
     */
    public Optional<String> findGroupId(String value) {
        // A value counts as an id when "group.<value>" has any setting at all, whatever that
        // setting holds.
        return value != null && group(value, "") != null ? Optional.of(value) : Optional.empty();
    }

    public String getGroupName(String id) {
        return group(id, "");
    }

    /**
     * @return the names of the group's parents and its own, from the top, joined by "/"
     */
    public String getGroupPath(long id) {
        // The path is built recursively: group 3 with parent "1", where group 1 has no parent,
        // gives the name of group 1, then "/", then the name of group 3. A missing name along the
        // chain shows as "null". A parent that is not a number throws NumberFormatException. A
        // cycle of parents recurses until the stack overflows.
        String parent = group(Long.toString(id), ".parent");
        String name = getGroupName(Long.toString(id));
        return parent == null || parent.isBlank() ? name : getGroupPath(Long.parseLong(parent.trim())) + "/" + name;
    }

    private String group(String id, String suffix) {
        return MetricServerConfig.getConfigValue(product, ConfigScope.CUSTOMER_DATA, "group." + id + suffix);
    }
}
