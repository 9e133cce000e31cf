// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface Metadatable {
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);
    boolean hasMetadata(String metadataKey);
    void removeMetadata(String metadataKey, Plugin owningPlugin);
}
