// Stand-in for the Paper server API: only what LotN calls.
package io.papermc.paper.registry;

import java.util.Arrays;
import java.util.Iterator;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return new RegistryAccess() { };
    }

    /** A registry over the constants of the key's enum, looked up by their keys. */
    @SuppressWarnings("unchecked")
    default <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        T[] values = (T[]) key.valueType().getEnumConstants();
        return new Registry<>() {
            @Override
            public T get(NamespacedKey id) {
                return Arrays.stream(values).filter(v -> v.getKey().equals(id)).findFirst().orElse(null);
            }

            @Override
            public Iterator<T> iterator() {
                return Arrays.asList(values).iterator();
            }
        };
    }
}
