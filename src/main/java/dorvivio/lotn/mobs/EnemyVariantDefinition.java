/*
 * Immutable variant record holding a tier, per-bracket spawn weights, stat modifiers and profile
 * names. The compact constructor clamps and normalizes every value, and weightAt reads one
 * bracket's weight for WeightedVariantSelector.
 */
package dorvivio.lotn.mobs;

import java.util.List;
import java.util.Locale;

public record EnemyVariantDefinition(String id,
                                     String displayName,
                                     int tier,
                                     List<Integer> weights,
                                     double healthMultiplier,
                                     double damageMultiplier,
                                     double armorBonus,
                                     double speedMultiplier,
                                     double experienceMultiplier,
                                     String equipmentProfile,
                                     String attributeProfile,
                                     List<String> abilities,
                                     String lootProfile) {
    /**
     * Shorter form in which equipment and loot profiles default to "tier-" plus the tier as given.
     * The attribute profile defaults to the id, and abilities are left empty.
     */
    public EnemyVariantDefinition(String id,
                                  String displayName,
                                  int tier,
                                  List<Integer> weights,
                                  double healthMultiplier,
                                  double damageMultiplier,
                                  double armorBonus,
                                  double speedMultiplier,
                                  double experienceMultiplier) {
        this(id, displayName, tier, weights, healthMultiplier, damageMultiplier, armorBonus,
                speedMultiplier, experienceMultiplier, "tier-" + tier, id, List.of(), "tier-" + tier);
    }

    public EnemyVariantDefinition {
        id = id == null ? "unknown" : id.toLowerCase(Locale.ROOT);
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        // Tier is clamped to 1..6 before the profile fallbacks use it, so tier 9 with a blank loot
        // profile gives "tier-6".
        tier = Math.max(1, Math.min(6, tier));
        weights = weights == null ? List.of() : List.copyOf(weights);
        healthMultiplier = positive(healthMultiplier);
        damageMultiplier = positive(damageMultiplier);
        speedMultiplier = positive(speedMultiplier);
        experienceMultiplier = positive(experienceMultiplier);
        armorBonus = Math.max(0.0D, armorBonus);
        equipmentProfile = normalizeProfile(equipmentProfile, "tier-" + tier);
        // Falls back to the id, which is already lowercased at this point.
        attributeProfile = normalizeProfile(attributeProfile, id);
        abilities = abilities == null ? List.of() : List.copyOf(abilities);
        lootProfile = normalizeProfile(lootProfile, "tier-" + tier);
    }

    /**
     * Brackets outside the list use the nearest end, so bracket 10 with eight weights reads index
     * 7. Negative weights count as 0, and an empty list gives 0.
     */
    public int weightAt(int bracket) {
        if (weights.isEmpty()) {
            return 0;
        }
        int index = Math.max(0, Math.min(weights.size() - 1, bracket));
        return Math.max(0, weights.get(index));
    }

    private static double positive(double value) {
        return value > 0.0D ? value : 1.0D;
    }

    /**
     * Null or blank uses the fallback, and other names are lowercased, so "Heavy" becomes "heavy".
     */
    private static String normalizeProfile(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.toLowerCase(Locale.ROOT);
    }
}
