// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH(20), ARMOR(0), ATTACK_DAMAGE(1), ATTACK_SPEED(4), KNOCKBACK_RESISTANCE(0), MOVEMENT_SPEED(0.1),
    FOLLOW_RANGE(32), SCALE(1), ARMOR_TOUGHNESS(0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new entity starts with, before its type's own base. */
    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
