// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration;

// A root section kept in memory.
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
