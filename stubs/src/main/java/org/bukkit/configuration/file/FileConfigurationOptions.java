// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    protected FileConfigurationOptions() {
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
