/*
 * Wraps one ProductType. A single shared default instance, built from ProductType.getDefault when
 * the class loads, stands for the server itself, and other contexts are created per customer.
 */
package unnamed;

/**
 * The customer a proxy request is filtered for: the product whose settings, policies and list
 * apply. The default one stands for the server itself.
 */
public class RequestContext {

    /**
     * Created once, so getDefault always returns the same instance.
     */
    private static final RequestContext DEFAULT = new RequestContext(ProductType.getDefault());

    private final ProductType product;

    public RequestContext(ProductType product) {
        this.product = product;
    }

    public static RequestContext getDefault() {
        return DEFAULT;
    }

    /**
     * @return the customer's serial number ("" for the server itself)
     */
    public String getId() {
        return product.getSerialNumber();
    }

    public ProductType getProduct() {
        return product;
    }
}
