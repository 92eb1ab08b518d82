/*
 * Bundles a product and a locale with a ReportConstants built for that product and a ReportConfig
 * of its own. None of these can be replaced after construction.
 */
package unnamed;

import java.util.Locale;

/**
 * Whose report is run and in which language: the product, its report constants and the report
 * configuration.
 */
public class ReportSession {

    private final ProductType product;
    private final Locale locale;
    private final ReportConstants constants;
    private final ReportConfig config = new ReportConfig();

    public ReportSession(ProductType product, Locale locale) {
        this.product = product;
        this.locale = locale;
        // The constants are built from the same product, so they read that customer's settings.
        this.constants = new ReportConstants(product);
    }

    public ProductType getProduct() {
        return product;
    }

    public Locale getLocale() {
        return locale;
    }

    public ReportConstants getConstants() {
        return constants;
    }

    public ReportConfig getConfig() {
        return config;
    }
}
