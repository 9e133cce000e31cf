// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void disablePlugins();
    Permission getPermission(String name);
    void addPermission(Permission permission);
}
