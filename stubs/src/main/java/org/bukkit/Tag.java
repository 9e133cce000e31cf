// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface Tag<T extends Keyed> extends Keyed {
    /**
     * Built by matching Material names against suffixes, whereas Paper fills its tags from the
     * game's tag data.
     */
    Tag<Material> LOGS = materials("logs", m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")
            || m.name().endsWith("_STEM") && !m.name().startsWith("MELON") && !m.name().startsWith("PUMPKIN")
            || m.name().endsWith("_HYPHAE"));

    boolean isTagged(T item);

    private static Tag<Material> materials(String key, Predicate<Material> test) {
        Set<Material> values = Arrays.stream(Material.values()).filter(test).collect(Collectors.toUnmodifiableSet());
        return new Tag<>() {
            @Override
            public boolean isTagged(Material item) {
                return values.contains(item);
            }

            @Override
            public NamespacedKey getKey() {
                return NamespacedKey.minecraft(key);
            }
        };
    }
}
