/*
 * Builds perk definitions from the "perk-trees" section of the skills config, keyed by normalized
 * perk id, grouped per normalized skill id and ordered by GUI slot within each skill. reload
 * clears and rebuilds all three maps, and the constructor calls it once. Every lookup goes through
 * an alias map, so a perk's own id and each of its legacy ids resolve to the same definition.
 * migrateLegacyNodes relies on those lookups to turn a profile's stored unlocked-node strings into
 * perk ranks.
 */
package dorvivio.lotn.perks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** Reads perk trees from the skills config and keeps old stored node ids addressable. */
public final class PerkRegistry {
    private final LotN plugin;
    private final ConfigManager config;
    /**
     * Keeps definitions in config order, so all() returns perks in the order they were read.
     */
    private final Map<String, PerkDefinition> perks = new LinkedHashMap<>();
    private final Map<String, List<PerkDefinition>> bySkill = new LinkedHashMap<>();
    /**
     * Maps each normalized own id or legacy id to the canonical perk id used as the key of perks.
     */
    private final Map<String, String> aliases = new HashMap<>();

    public PerkRegistry(LotN plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        reload();
    }

    public void reload() {
        perks.clear();
        bySkill.clear();
        aliases.clear();
        ConfigurationSection trees = config.skills().getConfigurationSection("perk-trees");
        // Without this section the registry stays empty and every get returns an empty Optional.
        if (trees == null) return;

        for (String rawSkillId : trees.getKeys(false)) {
            String skillId = normalize(rawSkillId);
            ConfigurationSection tree = trees.getConfigurationSection(rawSkillId);
            if (tree == null) continue;

            for (String rawPerkId : tree.getKeys(false)) {
                String perkId = normalize(rawPerkId);
                String path = "perk-trees." + rawSkillId + "." + rawPerkId;
                ConfigurationSection rankSection = config.skills().getConfigurationSection(path + ".ranks");
                List<PerkDefinition.Rank> ranks = new ArrayList<>();
                if (rankSection != null) {
                    // Rank keys are sorted numerically, so "10", "2" and "1" are visited as 1, 2,
                    // 10; non-numeric keys parse to 0, sort first and are dropped by the rank < 1
                    // check.
                    rankSection.getKeys(false).stream()
                            .sorted(Comparator.comparingInt(this::parseRank))
                            .forEach(rawRank -> {
                                int rank = parseRank(rawRank);
                                if (rank < 1) return;
                                ConfigurationSection effects = rankSection.getConfigurationSection(rawRank + ".effects");
                                Map<String, Object> effectValues = effects == null
                                        ? Map.of()
                                        : new LinkedHashMap<>(effects.getValues(false));
                                // A negative required level is raised to 0 and a cost below 1 is
                                // raised to 1, so every rank costs at least one point.
                                ranks.add(new PerkDefinition.Rank(
                                        rank,
                                        Math.max(0, rankSection.getInt(rawRank + ".required-skill-level", 0)),
                                        Math.max(1, rankSection.getInt(rawRank + ".cost", 1)),
                                        Map.copyOf(effectValues)));
                            });
                }
                if (ranks.isEmpty()) {
                    plugin.getLogger().warning("Ignored perk " + perkId + " because it has no valid ranks.");
                    continue;
                }

                // Truncate at the first gap in the rank numbering.
                for (int index = 0; index < ranks.size(); index++) {
                    int expected = index + 1;
                    // Ranks 1, 2, 4 keep only 1 and 2; duplicate ranks 1, 1, 2 fail at index 1 and
                    // keep only the first rank 1; ranks starting at 2 are cleared entirely and
                    // caught by the next check.
                    if (ranks.get(index).rank() != expected) {
                        plugin.getLogger().warning("Perk " + perkId + " has non-contiguous ranks; ranks from "
                                + ranks.get(index).rank() + " onward were ignored.");
                        ranks.subList(index, ranks.size()).clear();
                        break;
                    }
                }
                if (ranks.isEmpty()) {
                    plugin.getLogger().warning("Ignored perk " + perkId + " because rank 1 is missing.");
                    continue;
                }

                // The prerequisite id is normalized and a blank value becomes null, meaning no
                // prerequisite; whether that id names a configured perk is not checked.
                String prerequisite = normalize(config.skills().getString(path + ".prerequisite", ""));
                List<String> legacyIds = config.skills().getStringList(path + ".legacy-ids").stream()
                        .map(this::normalize)
                        .filter(id -> !id.isBlank())
                        .toList();
                PerkDefinition definition = new PerkDefinition(
                        perkId,
                        skillId,
                        config.skills().getString(path + ".display-name", prettify(perkId)),
                        material(config.skills().getString(path + ".icon", "BOOK"), Material.BOOK),
                        normalizeSlot(config.skills().getInt(path + ".gui-slot", 22)),
                        prerequisite.isBlank() ? null : prerequisite,
                        Math.max(1, config.skills().getInt(path + ".prerequisite-rank", 1)),
                        config.skills().getStringList(path + ".description"),
                        legacyIds,
                        List.copyOf(ranks));
                // Ids are compared after normalization, so "Fire-Ball" and "fire_ball" collide;
                // the first one read wins, and the later one is skipped before it is grouped or
                // aliased.
                if (perks.putIfAbsent(perkId, definition) != null) {
                    plugin.getLogger().warning("Ignored duplicate perk id " + perkId + ".");
                    continue;
                }
                bySkill.computeIfAbsent(skillId, ignored -> new ArrayList<>()).add(definition);
                aliases.put(perkId, perkId);
                // A perk's own id always resolves to that perk: a legacy id never replaces an id
                // already taken, and a later perk's own id replaces a legacy alias.
                legacyIds.forEach(legacy -> aliases.putIfAbsent(legacy, perkId));
            }
        }
        // Sorting happens once after every tree is read, so each skill's list is ordered by GUI
        // slot rather than config order.
        bySkill.values().forEach(list -> list.sort(Comparator.comparingInt(PerkDefinition::guiSlot)));
    }

    public Optional<PerkDefinition> get(String id) {
        // An id with no alias falls back to its normalized form, which then misses in perks and
        // yields an empty Optional.
        String canonical = aliases.getOrDefault(normalize(id), normalize(id));
        return Optional.ofNullable(perks.get(canonical));
    }

    public List<PerkDefinition> forSkill(String skillId) {
        // Returns a copy, so callers cannot alter the registry's per-skill lists.
        return List.copyOf(bySkill.getOrDefault(normalize(skillId), List.of()));
    }

    public Collection<PerkDefinition> all() {
        return List.copyOf(perks.values());
    }

    public String canonicalId(String id) {
        // Resolves ids exactly as get does, but returns the normalized id even when no perk
        // matches.
        return aliases.getOrDefault(normalize(id), normalize(id));
    }

    /** Converts stored node ids of the form id:rank, and bare ids (granting max rank), into perk ranks. */
    public boolean migrateLegacyNodes(PlayerProfile profile) {
        boolean changed = false;
        // Iterates a snapshot of the unlocked nodes; the nodes themselves are left in the profile
        // after conversion.
        for (String stored : List.copyOf(profile.getUnlockedNodes())) {
            String baseId = stored;
            int storedRank = 1;
            int separator = stored.lastIndexOf(':');
            // Requiring separator > 0 treats a leading colon as part of the id; "fire_ball:2"
            // gives base fire_ball and rank 2, and "fire_ball:x" parses to 0, raised to 1.
            if (separator > 0) {
                baseId = stored.substring(0, separator);
                storedRank = Math.max(1, parseRank(stored.substring(separator + 1)));
            }

            PerkDefinition perk = get(baseId).orElse(null);
            if (perk == null) continue;
            // A bare id with no colon grants the perk's maximum, so "fire_ball" on a three-rank
            // perk becomes rank 3.
            if (separator < 0 && perk.maxRank() > 1) storedRank = perk.maxRank();
            // The result never lowers the current rank and never exceeds the maximum:
            // "fire_ball:5" with current rank 1 and maximum 3 migrates to 3.
            int migrated = Math.min(perk.maxRank(), Math.max(storedRank, profile.getPerkRank(perk.id())));
            // Only an increase is written, so running the migration again on the same profile
            // reports no change.
            if (migrated > profile.getPerkRank(perk.id())) {
                profile.setPerkRank(perk.id(), migrated);
                changed = true;
            }
        }
        return changed;
    }

    private int parseRank(String raw) {
        try {
            // Non-numeric input gives 0, which reload treats as an invalid rank and migration
            // raises to 1.
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private int normalizeSlot(int slot) {
        return Math.max(0, Math.min(53, slot));
    }

    private Material material(String raw, Material fallback) {
        // Material names that match nothing fall back to the given default, which reload sets to
        // BOOK.
        Material parsed = Material.matchMaterial(raw == null ? "" : raw);
        return parsed == null ? fallback : parsed;
    }

    private String normalize(String id) {
        // Trims, lowercases and turns hyphens into underscores, so " Fire-Ball " becomes
        // "fire_ball".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private String prettify(String id) {
        StringBuilder result = new StringBuilder();
        // Underscores become word breaks and each word is capitalized, so "fire_ball" becomes
        // "Fire Ball".
        for (String word : id.replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) result.append(' ');
            if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
