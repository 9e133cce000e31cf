// Stand-in for the Paper server: the host's part. Metadata storage that entity and block impls delegate to.
package paperstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public final class StubMetadata implements Metadatable {
    private final Map<String, List<MetadataValue>> values = new HashMap<>();

    // One value per owning plugin and key: setting again replaces that plugin's value.
    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = values.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    @Override
    public boolean hasMetadata(String key) {
        return !values.getOrDefault(key, List.of()).isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> list = values.get(key);
        if (list == null) return;
        list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        if (list.isEmpty()) values.remove(key);
    }
}
