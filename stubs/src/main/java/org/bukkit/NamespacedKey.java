// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // The real constructor rejects invalid characters with an exception; this one lowercases
        // both parts and checks nothing.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key", or a bare key in the minecraft namespace; null for an empty or malformed text. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isBlank() || text.chars().filter(c -> c == ':').count() > 1) {
            return null;
        }
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(colon == 0 ? MINECRAFT : text.substring(0, colon), text.substring(colon + 1));
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && other.namespace.equals(namespace) && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
