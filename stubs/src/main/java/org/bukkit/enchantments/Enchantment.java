// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    /**
     * Fixed key and max level here; Bukkit looks each constant up in the server's registry.
     */
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment SHARPNESS = of("sharpness", 5);
    public static final Enchantment PROTECTION = of("protection", 4);
    public static final Enchantment EFFICIENCY = of("efficiency", 5);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment of(String key, int maxLevel) {
        return new Enchantment(NamespacedKey.minecraft(key), maxLevel) { };
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
