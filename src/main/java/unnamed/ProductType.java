/*
 * Identifies a product or customer by serial number. Equality and hashing use only the serial
 * number, and an empty serial number means the server itself (DEFAULT).
 */
package unnamed;

import java.util.Objects;

/**
 * A customer or product, known by its serial number and name. The default one stands for the
 * server itself.
 */
public final class ProductType {

    /**
     * Any ProductType with serial number "" equals DEFAULT, whatever its name.
     */
    public static final ProductType DEFAULT = new ProductType("", "Default");
    /** The server's log sources. */
    public static final ProductType LOGFILE = new ProductType("logfile", "Logfile");
    public static final ProductType SYSLOG = new ProductType("syslog", "Syslog");

    private final String serialNumber;
    private final String name;

    public ProductType(String serialNumber, String name) {
        this.serialNumber = serialNumber;
        this.name = name;
    }

    public static ProductType getDefault() {
        return DEFAULT;
    }

    /**
     * @return the product of that serial number; "" is the default one
     */
    public static ProductType fromSerialNumber(String serialNumber) {
        // A non-empty serial number gives a new instance named after the serial number, so
        // "logfile" equals LOGFILE but has the name "logfile", not "Logfile"; a null serial number
        // throws NullPointerException.
        return serialNumber.isEmpty() ? DEFAULT : new ProductType(serialNumber, serialNumber);
    }

    /**
     * @return true for the server itself (the default product), false for a customer
     */
    public boolean isInternal() {
        // True for every instance with an empty serial number, not only for the DEFAULT constant.
        return serialNumber.isEmpty();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return the key the URL list engine knows the product by: its serial number
     */
    public String getKey() {
        // getSerialNumber, getKey and getTenant all return the same value.
        return serialNumber;
    }

    /**
     * @return the tenant the product's data is kept for: its serial number
     */
    public String getTenant() {
        return serialNumber;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // The name is ignored, so two products with the same serial number but different names are
        // equal.
        return obj instanceof ProductType other && serialNumber.equals(other.serialNumber);
    }

    @Override
    public int hashCode() {
        // Hashes only the serial number, which keeps it consistent with equals.
        return Objects.hashCode(serialNumber);
    }

    @Override
    public String toString() {
        // For example "Syslog(syslog)", or "Default()" for DEFAULT.
        return name + "(" + serialNumber + ")";
    }
}
