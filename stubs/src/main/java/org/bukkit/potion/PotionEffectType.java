// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType WEAKNESS = of("weakness");
    public static final PotionEffectType POISON = of("poison");
    public static final PotionEffectType NAUSEA = of("nausea");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType GLOWING = of("glowing");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType of(String key) {
        return new PotionEffectType(NamespacedKey.minecraft(key)) { };
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /**
     * Gives the upper-cased key, such as SLOWNESS; Bukkit's getName gives legacy names for some
     * types, such as SLOW.
     */
    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getName();
    }
}
