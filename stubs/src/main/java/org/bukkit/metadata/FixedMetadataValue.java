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

    @Override public Object value() { return value; }
    @Override public int asInt() { return (int) asDouble(); }
    @Override public long asLong() { return value instanceof Number n ? n.longValue() : (long) asDouble(); }

    @Override
    public double asDouble() {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof Boolean b) return b ? 1 : 0;
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.doubleValue() != 0;
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override public String asString() { return value == null ? "" : value.toString(); }
    @Override public Plugin getOwningPlugin() { return owningPlugin; }
    @Override public void invalidate() { }
}
