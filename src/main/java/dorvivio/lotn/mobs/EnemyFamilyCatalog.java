/*
 * Builds an immutable catalog of enemy families from the families config section and picks a
 * variant for a player's level bracket. load parses each enabled family and its enabled variants.
 * It drops any family left without entity types or variants, then indexes the rest by id and by
 * entity type. Level helpers split levels 1 to 80 into eight ten-level brackets. select shifts the
 * player's bracket by the family's bracket-shift and hands the variants to
 * WeightedVariantSelector.
 */
package dorvivio.lotn.mobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.random.RandomGenerator;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

public final class EnemyFamilyCatalog {
    /**
     * Each variant must list exactly this many weights, one per bracket.
     */
    public static final int BRACKET_COUNT = 8;
    private final Map<String, EnemyFamilyDefinition> families;
    /**
     * Holds one family per entity type. When several families list a type, the first one loaded
     * keeps it.
     */
    private final Map<EntityType, EnemyFamilyDefinition> byEntityType;

    private EnemyFamilyCatalog(Map<String, EnemyFamilyDefinition> families,
                               Map<EntityType, EnemyFamilyDefinition> byEntityType) {
        // The maps passed in are copied and wrapped unmodifiable, so later changes to them don't
        // reach the catalog and callers of families() cannot change it.
        this.families = Collections.unmodifiableMap(new LinkedHashMap<>(families));
        EnumMap<EntityType, EnemyFamilyDefinition> indexed = new EnumMap<>(EntityType.class);
        indexed.putAll(byEntityType);
        this.byEntityType = Collections.unmodifiableMap(indexed);
    }

    public static EnemyFamilyCatalog load(ConfigurationSection root) {
        Map<String, EnemyFamilyDefinition> families = new LinkedHashMap<>();
        Map<EntityType, EnemyFamilyDefinition> byType = new EnumMap<>(EntityType.class);
        // A null root or a missing families section yields an empty catalog rather than an error.
        ConfigurationSection section = root == null ? null : root.getConfigurationSection("families");
        if (section == null) {
            return new EnemyFamilyCatalog(families, byType);
        }

        // Families are read in the order getKeys returns them, which decides who wins a shared
        // entity type below.
        for (String familyId : section.getKeys(false)) {
            ConfigurationSection raw = section.getConfigurationSection(familyId);
            if (raw == null || !raw.getBoolean("enabled", true)) {
                continue;
            }
            Set<EntityType> entityTypes = new HashSet<>();
            // Names are uppercased to match the enum constants, so "zombie" reads as ZOMBIE.
            for (String encoded : raw.getStringList("entities")) {
                try {
                    entityTypes.add(EntityType.valueOf(encoded.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                    // Unknown entity names are skipped.
                }
            }
            List<EnemyVariantDefinition> variants = new ArrayList<>();
            ConfigurationSection variantSection = raw.getConfigurationSection("variants");
            if (variantSection != null) {
                for (String variantId : variantSection.getKeys(false)) {
                    ConfigurationSection variant = variantSection.getConfigurationSection(variantId);
                    if (variant == null || !variant.getBoolean("enabled", true)) {
                        continue;
                    }
                    List<Integer> weights = variant.getIntegerList("weights");
                    // A variant with too few or too many weights is dropped silently, for example
                    // one with seven weights.
                    if (weights.size() != BRACKET_COUNT) {
                        continue;
                    }
                    // Missing stats default to neutral values. A missing display-name is built
                    // from the variant id, and attribute-profile also defaults to the id.
                    variants.add(new EnemyVariantDefinition(
                            variantId,
                            variant.getString("display-name", prettify(variantId)),
                            variant.getInt("tier", 1),
                            weights,
                            variant.getDouble("stats.health-multiplier", 1.0),
                            variant.getDouble("stats.damage-multiplier", 1.0),
                            variant.getDouble("stats.armor-bonus", 0.0),
                            variant.getDouble("stats.speed-multiplier", 1.0),
                            variant.getDouble("stats.experience-multiplier", 1.0),
                            // A blank profile falls back to the clamped tier's profile in the record.
                            variant.getString("equipment-profile", ""),
                            variant.getString("attribute-profile", variantId),
                            variant.getStringList("abilities"),
                            variant.getString("loot-profile", "")
                    ));
                }
            }
            // A family with no known entity types or no valid variants is dropped whole.
            if (entityTypes.isEmpty() || variants.isEmpty()) {
                continue;
            }
            EnemyFamilyDefinition family = new EnemyFamilyDefinition(
                    familyId,
                    raw.getString("group", familyId),
                    entityTypes,
                    raw.getInt("bracket-shift", 0),
                    raw.getDouble("stats.health-multiplier", 1.0),
                    raw.getDouble("stats.damage-multiplier", 1.0),
                    raw.getDouble("stats.armor-bonus", 0.0),
                    raw.getDouble("stats.speed-multiplier", 1.0),
                    raw.getDouble("stats.experience-multiplier", 1.0),
                    variants
            );
            // The key is the record's lowercased id, which is what family(String) looks up.
            families.put(family.id(), family);
            for (EntityType type : family.entityTypes()) {
                // putIfAbsent keeps the first family for a type. Later families listing that type
                // stay in families but can't be reached through familyFor.
                byType.putIfAbsent(type, family);
            }
        }
        return new EnemyFamilyCatalog(families, byType);
    }

    public Optional<EnemyFamilyDefinition> familyFor(EntityType type) {
        return Optional.ofNullable(byEntityType.get(type));
    }

    public Optional<EnemyFamilyDefinition> family(String id) {
        // Lookup is case-insensitive, and null looks up the empty id.
        return Optional.ofNullable(families.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public Optional<EnemyVariantDefinition> select(EnemyFamilyDefinition family,
                                                   int playerBracket,
                                                   RandomGenerator random) {
        // The weight column comes from the family-shifted bracket. Empty is returned when every
        // variant weighs zero there.
        return WeightedVariantSelector.select(family.variants(), family.weightBracket(playerBracket), random);
    }

    public Map<String, EnemyFamilyDefinition> families() {
        return families;
    }

    /**
     * Level 35 gives (35-1)/10 = 3. Levels 1 to 10 give 0, levels below 1 count as 1, and anything
     * from 71 up stays in bracket 7.
     */
    public static int bracketForLevel(int level) {
        return Math.max(0, Math.min(BRACKET_COUNT - 1, (Math.max(1, level) - 1) / 10));
    }

    /**
     * The bracket is clamped to 0..7 first, so bracket 3 gives 31 and bracket 9 gives 71.
     */
    public static int minimumLevel(int bracket) {
        return Math.max(0, Math.min(BRACKET_COUNT - 1, bracket)) * 10 + 1;
    }

    /**
     * Returns the last level of a bracket, for example 40 for bracket 3. Bracket 7 ends at 80 even
     * though higher levels also map to it.
     */
    public static int maximumLevel(int bracket) {
        return minimumLevel(bracket) + 9;
    }

    /**
     * Only underscores split words, and case is kept apart from the first letter, so "cave_brute"
     * gives "Cave Brute" while hyphens stay.
     */
    private static String prettify(String id) {
        StringBuilder result = new StringBuilder();
        for (String word : id.replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
