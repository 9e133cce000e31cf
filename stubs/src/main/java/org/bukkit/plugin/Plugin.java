// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
