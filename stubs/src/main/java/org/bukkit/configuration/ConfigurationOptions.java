// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    // When on, getKeys/getValues (and so a saved file) include the defaults' keys missing here.
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
