/*
 * Immutable family record whose compact constructor normalizes config input. Ids and groups are
 * lowercased, collections are copied, non-positive multipliers are reset to 1 and negative armor
 * is raised to 0.
 */
package dorvivio.lotn.mobs;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.EntityType;

public record EnemyFamilyDefinition(String id,
                                    String group,
                                    Set<EntityType> entityTypes,
                                    int bracketShift,
                                    double healthMultiplier,
                                    double damageMultiplier,
                                    double armorBonus,
                                    double speedMultiplier,
                                    double experienceMultiplier,
                                    List<EnemyVariantDefinition> variants) {
    public EnemyFamilyDefinition {
        id = id == null ? "unknown" : id.toLowerCase(Locale.ROOT);
        // id is normalized first, so a blank group falls back to the lowercased id.
        group = group == null || group.isBlank() ? id : group.toLowerCase(Locale.ROOT);
        entityTypes = entityTypes == null ? Set.of() : Set.copyOf(entityTypes);
        healthMultiplier = positive(healthMultiplier);
        damageMultiplier = positive(damageMultiplier);
        speedMultiplier = positive(speedMultiplier);
        experienceMultiplier = positive(experienceMultiplier);
        armorBonus = Math.max(0.0D, armorBonus);
        variants = variants == null ? List.of() : List.copyOf(variants);
    }

    /**
     * Clamps to 0..7, so bracket 6 with shift 3 gives 7 and bracket 1 with shift -3 gives 0.
     */
    public int weightBracket(int playerBracket) {
        return Math.max(0, Math.min(7, playerBracket + bracketShift));
    }

    /**
     * Zero or negative becomes 1.0, a neutral multiplier.
     */
    private static double positive(double value) {
        return value > 0.0D ? value : 1.0D;
    }
}
