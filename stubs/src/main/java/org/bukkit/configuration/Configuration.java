// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration;

// The root section, with an optional defaults configuration behind it.
public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
    ConfigurationOptions options();
}
