/*
 * Builds the table of skill definitions from the skills config: first one entry for each built-in
 * SkillType, then extra ids found only under skill-definitions. The constructor loads the table
 * immediately, and reload clears and rebuilds it. Ids are normalized to lower case with
 * underscores for both storage and lookup, and entries keep insertion order.
 */
package dorvivio.lotn.skills;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import dorvivio.lotn.config.ConfigManager;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class SkillRegistry {
    private final ConfigManager config;
    /**
     * Keyed by id; LinkedHashMap keeps built-ins in SkillType order, followed by config-only
     * skills in config key order.
     */
    private final Map<String, SkillDefinition> definitions = new LinkedHashMap<>();

    public SkillRegistry(ConfigManager config) {
        this.config = config;
        reload();
    }

    public void reload() {
        definitions.clear();
        for (SkillType type : SkillType.values()) {
            String id = type.getId();
            String path = "skill-definitions." + id;
            // The legacy top-level keys <id>.enabled and <id>.max-level only supply defaults for
            // the skill-definitions.<id> keys, so the newer key wins when both are set. Max level
            // falls back further to progression.max-level, then to 100.
            boolean legacyEnabled = config.skills().getBoolean(id + ".enabled", type.isAvailable());
            int legacyMax = config.skills().getInt(id + ".max-level", config.skills().getInt("progression.max-level", 100));
            // A built-in is enabled only when the config allows it and its SkillType is available,
            // so the config cannot switch on an unavailable type. Max level is clamped to at least
            // 1 and weight to at least 0.0; for example, a configured weight of -2.5 becomes 0.0.
            definitions.put(id, new SkillDefinition(
                    id,
                    config.skills().getString(path + ".display-name", type.getDisplayName()),
                    material(config.skills().getString(path + ".icon", type.getIcon().name()), type.getIcon()),
                    config.skills().getString(path + ".description", type.getDescription()),
                    normalize(config.skills().getString(path + ".category", defaultCategory(type))),
                    Math.max(1, config.skills().getInt(path + ".max-level", legacyMax)),
                    config.skills().getBoolean(path + ".enabled", legacyEnabled) && type.isAvailable(),
                    Math.max(0.0, config.skills().getDouble(path + ".player-level-weight", 1.0))));
        }
        // This second pass adds skills that exist only in the config; without the section there
        // are none.
        ConfigurationSection section = config.skills().getConfigurationSection("skill-definitions");
        if (section == null) return;
        for (String rawId : section.getKeys(false)) {
            String id = normalize(rawId);
            // Skips ids already present, so a key that normalizes to a built-in id, or to an id
            // seen earlier in this loop, cannot replace it; the first entry wins.
            if (definitions.containsKey(id)) continue;
            // Config paths use the raw key as written, while the map uses the normalized id.
            String path = "skill-definitions." + rawId;
            // Defaults for config-only skills: the prettified id as the name, a BOOK icon, an
            // empty description, category other, and enabled.
            definitions.put(id, new SkillDefinition(
                    id,
                    config.skills().getString(path + ".display-name", prettify(id)),
                    material(config.skills().getString(path + ".icon", "BOOK"), Material.BOOK),
                    config.skills().getString(path + ".description", ""),
                    normalize(config.skills().getString(path + ".category", "other")),
                    Math.max(1, config.skills().getInt(path + ".max-level", config.skills().getInt("progression.max-level", 100))),
                    config.skills().getBoolean(path + ".enabled", true),
                    Math.max(0.0, config.skills().getDouble(path + ".player-level-weight", 1.0))));
        }
    }

    public Optional<SkillDefinition> get(String id) {
        return Optional.ofNullable(definitions.get(normalize(id)));
    }

    /**
     * The exception message shows the id as passed, before normalization.
     */
    public SkillDefinition require(String id) {
        return get(id).orElseThrow(() -> new IllegalArgumentException("Unknown skill: " + id));
    }

    public Collection<SkillDefinition> all() {
        // Returns a snapshot copy that later reloads do not alter.
        return List.copyOf(definitions.values());
    }

    public Collection<SkillDefinition> enabled() {
        // Filtered at call time, in registry order.
        return definitions.values().stream().filter(SkillDefinition::enabled).toList();
    }

    /**
     * The checks run in order, so a type for which isCombat is true gets combat even if it is also
     * armor. Anything not matched falls through to professions.
     */
    private String defaultCategory(SkillType type) {
        if (type.isCombat()) return "combat";
        if (type.isArmor() || type == SkillType.SNEAK) return "protection";
        if (type == SkillType.SMITHING || type == SkillType.ENCHANTING || type == SkillType.ALCHEMY) return "crafting";
        return "professions";
    }

    private Material material(String raw, Material fallback) {
        // A name that Material.matchMaterial cannot resolve gives the fallback; null is passed on
        // as an empty string.
        Material parsed = Material.matchMaterial(raw == null ? "" : raw);
        return parsed == null ? fallback : parsed;
    }

    private String normalize(String id) {
        // For example, "  Wood-Cutting " becomes "wood_cutting".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private String prettify(String id) {
        StringBuilder result = new StringBuilder();
        // For example, "fish_trap" splits into fish and trap and yields "Fish Trap"; only the
        // first letter of each word is changed.
        for (String word : id.replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) result.append(' ');
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
