/*
 * Immutable description of a quest: display data, objectives, rewards (experience, per-skill
 * experience, money, reputation, items), level range, permission, repeat and cooldown settings,
 * objective ordering, the quest it chains after, and required discoveries and skill levels.
 */
package dorvivio.lotn.quests;

import java.util.List;
import java.util.Map;
import java.util.Set;

import dorvivio.lotn.skills.SkillType;

import org.bukkit.Material;

public record QuestDefinition(
        String id,
        String displayName,
        List<String> description,
        Material icon,
        String category,
        List<QuestObjective> objectives,
        double experienceReward,
        Map<SkillType, Double> skillExperienceRewards,
        double moneyReward,
        Map<String, Integer> reputationRewards,
        List<String> itemRewards,
        int minimumLevel,
        int maximumLevel,
        String permission,
        boolean repeatable,
        long cooldownSeconds,
        boolean ordered,
        String chainAfter,
        Set<String> requiredDiscoveries,
        Map<SkillType, Integer> requiredSkills
) {
    /**
     * A quest counts as a contract when it is repeatable or belongs to the contract or daily category.
     */
    public boolean isContract() {
        // Category is compared case-insensitively. When repeatable is true, category is never read
        // because || short-circuits; otherwise category must be non-null.
        return repeatable || category.equalsIgnoreCase("contract") || category.equalsIgnoreCase("daily");
    }

}
