// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);
}
