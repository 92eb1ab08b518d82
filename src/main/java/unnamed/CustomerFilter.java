/*
 * Stamps every record with the customer's serial number and accepts it.
 */
package unnamed;

/**
 * Sets the "customer" field to the serial number of the customer whose data is imported.
 */
public class CustomerFilter implements RecordPopulator {

    private final ProductType customerKey;

    public CustomerFilter(ProductType customerKey) {
        this.customerKey = customerKey;
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        // Overwrites any "customer" value the record already carries.
        record.getFields().put("customer", customerKey.getSerialNumber());
        return true;
    }
}
