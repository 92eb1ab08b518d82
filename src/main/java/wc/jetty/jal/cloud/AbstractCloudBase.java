/*
 * Subclasses pass the serial once; it is turned into a ProductType in the constructor, and
 * getIdent returns that result.
 */
package wc.jetty.jal.cloud;

import unnamed.ProductType;

/**
 * Base of the web UI's handlers: the product (customer) a request is for, given by its serial
 * number.
 */
public abstract class AbstractCloudBase {

    private final ProductType ident;

    protected AbstractCloudBase(String ident) {
        this.ident = ProductType.fromSerialNumber(ident);
    }

    public ProductType getIdent() {
        return ident;
    }
}
