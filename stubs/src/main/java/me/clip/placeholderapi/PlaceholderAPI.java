// Stand-in for the PlaceholderAPI plug-in API: only what LotN calls.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import paperstub.PlaceholderApiPlugin;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    // Replaces each %identifier_params% through the registered expansion; unknown identifiers and null
    // answers stay as typed.
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (!(plugin instanceof PlaceholderApiPlugin papi) || !papi.isEnabled()) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.getExpansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
