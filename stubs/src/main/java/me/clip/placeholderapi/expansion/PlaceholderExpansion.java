// Stand-in for the PlaceholderAPI plug-in API: only what LotN calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import paperstub.PlaceholderApiPlugin;

// Answers %identifier_params% placeholders once registered with the PlaceholderAPI plugin.
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    // By default an online player's request goes to onPlaceholderRequest, an offline one with null.
    public String onRequest(OfflinePlayer player, String params) {
        if (player != null && player.isOnline()) return onPlaceholderRequest(player.getPlayer(), params);
        return onPlaceholderRequest(null, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    // False when PlaceholderAPI is not enabled or canRegister() refuses. Replaces an expansion of the same identifier.
    public boolean register() {
        PlaceholderApiPlugin papi = placeholderApi();
        return papi != null && canRegister() && papi.registerExpansion(this);
    }

    public boolean unregister() {
        PlaceholderApiPlugin papi = placeholderApi();
        return papi != null && papi.unregisterExpansion(this);
    }

    private static PlaceholderApiPlugin placeholderApi() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PlaceholderApiPlugin papi && papi.isEnabled() ? papi : null;
    }
}
