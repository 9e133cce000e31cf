// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    long asLong();
    double asDouble();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
    void invalidate();
}
