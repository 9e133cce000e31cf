// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

// A metadata value that never changes, owned by a plugin.
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override public Plugin getOwningPlugin() { return owningPlugin; }
}
