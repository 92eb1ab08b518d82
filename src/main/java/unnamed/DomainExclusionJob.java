/*
 * Deletes the records of one excluded domain from the product's metric data as a cancellable job
 * owned by the product's serial number. performJob runs DeleteImportDataCallable with the user,
 * the current time and the domain. It keeps the callable's text as the job's message and reports
 * success from that text.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Removes the imported records of a newly excluded domain (and its subdomains) from the product's
 * metric data.
 */
public class DomainExclusionJob extends CancellationToken {

    private final ProductType product;
    private final String username;
    private final String domain;

    public DomainExclusionJob(ProductType product, String username, String domain) {
        super("Domain Exclusion", 0);
        this.product = product;
        this.username = username;
        this.domain = domain;
        setOwner(product.getSerialNumber());
        setDescription("Removing the records of the excluded domain " + domain);
    }

    @Override
    public boolean performJob() {
        String result;
        try {
            result = new DeleteImportDataCallable(MetricServerConfig.getMetricServer(product), username, ZonedDateTime.now(),
                    List.of(domain)).call();
        } catch (Exception e) {
            // Any exception becomes its own text, which does not start with the success prefix, so
            // the job then reports failure.
            result = e.toString();
        }
        setMessage(result);
        // The callable returns the delete's response, or the failure's text.
        return result.startsWith("BulkByScrollResponse");
    }
}
