/*
 * Supplies a product's list plugin and plugin settings to jobs. The settings come from the
 * process-wide listhackInterface singleton, while the plugin is looked up per product in
 * MetricServerConfig.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;

/**
 * A product's policy store: the URL list plugin that the program started, and its settings.
 */
public final class PolicyStore implements PluginSource {

    /**
     * Used only to pick the list plugin; the plugin settings do not depend on it.
     */
    private final ProductType product;

    public PolicyStore(ProductType product) {
        this.product = product;
    }

    @Override
    public Collection<pluginCfgData> getPluginData() {
        // Always a one-element immutable list of the singleton's settings, whatever the product.
        return List.of(listhackInterface.getInstance().getPluginCfgData());
    }

    @Override
    public nativeListPluginV7 getPolicies() {
        // Looked up on each call, not cached.
        return MetricServerConfig.getListInfo(product).getListPlugin();
    }
}
