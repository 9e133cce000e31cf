/*
 * Immutable description of one skill: its id, display name, icon, category, level cap, enabled
 * flag and player-level weight.
 */
package dorvivio.lotn.skills;

import org.bukkit.Material;

public record SkillDefinition(
    String id,
    String displayName,
    Material icon,
    String description,
    String category,
    int maxLevel,
    boolean enabled,
    double playerLevelWeight) {
}
