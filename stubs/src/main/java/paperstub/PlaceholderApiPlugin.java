// Stand-in for the Paper server: the host's part. A plugin named "PlaceholderAPI" holding the expansions.
package paperstub;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    // Identifiers are matched in lower case; a new expansion replaces one of the same identifier.
    public synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isBlank()) return false;
        expansions.put(id.toLowerCase(Locale.ROOT), expansion);
        getLogger().info("Successfully registered expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    public synchronized boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public synchronized PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void onDisable() {
        expansions.clear();
    }
}
