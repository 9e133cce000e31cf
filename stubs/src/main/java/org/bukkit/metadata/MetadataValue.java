// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Plugin getOwningPlugin();
}
