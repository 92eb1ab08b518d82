package unnamed;

import unnamed.MetricServerConfig.ConfigScope;

/**
 * A customer's user and group data for reports and filtering.
 */
public class ReportConstants {

    private final ProductType product;

    /**
     * @param reportData the customer whose data it is (ServiceRegistry.reportData)
     */
    public ReportConstants(ProductType reportData) {
        this.product = reportData;
    }

    /**
     * @return the user's throttle in kilobits per second (setting "USERTHROTTLE.&lt;user&gt;"), or
     *         -1 when the user is not throttled
     */
    public long getUserThrottle(String user) {
        return MetricServerConfig.getInt(product, ConfigScope.CUSTOMER_DATA, "USERTHROTTLE." + user, -1);
    }
}
