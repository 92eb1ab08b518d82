package unnamed;

import java.util.Collection;

import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;

/**
 * Where a job finds a product's URL list plugin and the plugin's settings.
 */
public interface PluginSource {

    /**
     * @return the settings of the product's list plugins
     */
    Collection<pluginCfgData> getPluginData();

    /**
     * @return the list plugin that matches URLs against the hit and policy lists
     */
    nativeListPluginV7 getPolicies();
}
