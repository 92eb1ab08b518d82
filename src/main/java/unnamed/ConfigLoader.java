package unnamed;

import java.util.List;

public interface ConfigLoader {
	public List<ListEntry<?>> getConfigs();
	public void reload();
    /**
     * Registers a path together with its InitContext. getConfigs returns the loaded entries.
     */
    public void register(String path, InitContext ctx);
    public void shutdown();
}
