// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
