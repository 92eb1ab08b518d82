package unnamed;

import java.util.Optional;

/**
 * A product's groups for its reports, kept in its settings: "group.&lt;id&gt;" is a group's name
 * and "group.&lt;id&gt;.parent" the id of the group it lies in.
 */
public class ReportConstants {

    private final ProductType product;

    public ReportConstants(ProductType product) {
        this.product = product;
    }

    /**
     * @return the value itself when it is the id of a group
     */
    public Optional<String> findGroupId(String value) {
        return value != null && group(value, "") != null ? Optional.of(value) : Optional.empty();
    }

    public String getGroupName(String id) {
        return group(id, "");
    }

    /**
     * @return the names of the group's parents and its own, from the top, joined by "/"
     */
    public String getGroupPath(long id) {
        String parent = group(Long.toString(id), ".parent");
        String name = getGroupName(Long.toString(id));
        return parent == null || parent.isBlank() ? name : getGroupPath(Long.parseLong(parent.trim())) + "/" + name;
    }

    private String group(String id, String suffix) {
        return MetricServerConfig.getConfigValue(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "group." + id + suffix);
    }
}
