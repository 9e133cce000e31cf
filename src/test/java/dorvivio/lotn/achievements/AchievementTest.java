/*
 * Drives AchievementManager through the plugin events it listens for, firing each one straight
 * through the plugin manager for a player whose character already exists. Profile counters are set
 * up first, so an event only unlocks an achievement when the profile's totals have reached its
 * threshold. Results are compared as exact achievement sets, along with the title shown and the
 * codex entry added.
 */
package dorvivio.lotn.achievements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.events.DiscoveryEvent;
import dorvivio.lotn.events.EliteMobDefeatedEvent;
import dorvivio.lotn.events.EnchantmentLearnedEvent;
import dorvivio.lotn.events.FishCaughtEvent;
import dorvivio.lotn.events.PlayerLevelUpEvent;
import dorvivio.lotn.events.QuestCompleteEvent;
import dorvivio.lotn.events.SkillLevelUpEvent;
import dorvivio.lotn.fishing.CaughtFish;
import dorvivio.lotn.skills.SkillType;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import paperstub.StubMobs;

class AchievementTest extends ServerTest {
    private Player player;

    @BeforeEach
    void hero() {
        player = character("Alice");
        run("tick");
    }

    private void fire(Event event) {
        plugin.getServer().getPluginManager().callEvent(event);
    }

    /**
     * Builds a catch whose rarity is looked up by name among the fishing service's configured
     * rarities; the other constructor values are the same for every catch.
     */
    private FishCaughtEvent catchOf(String rarity) {
        return new FishCaughtEvent(player, new CaughtFish("perch", "Perch",
                plugin.getFishingService().getRarities().get(rarity), 1, 20, 2, "COD"));
    }

    @Test
    void aMasterAnglersMythicCatchUnlocksTheFishAchievements() {
        // Edits the fishing config in memory: no cooldown, every cast catches, no junk or
        // treasure, and a mythic chance of 1, so the single fish verb below yields a mythic fish.
        Map.of("fishing.catch-cooldown-ticks", -1, "fishing.base-catch-chance", 1, "fishing.junk-chance", 0,
                "fishing.treasure-chance", 0, "fishing-skill.mythic-fish-chance", 1).forEach(plugin.getLotNConfigManager().fishing()::set);
        // Unlocking the fish_master_angler node is part of the setup for the mythic catch.
        profile().getUnlockedNodes().add("fish_master_angler");
        run("fish");
        assertTold("Caught a Mythic Perch");
        assertEquals("Achievement / Legend of the Deep", console.player.title);
        // One mythic catch grants both the rare-fish and the legendary achievement, and nothing
        // else.
        assertEquals(Set.of("first_rare_fish", "legendary_catch"), profile().getAchievements());
        // The unlock also records an achievement: entry in the codex.
        assertTrue(profile().getCodexEntries().contains("achievement:legendary_catch"));
    }

    @Test
    void eachAchievementWaitsForItsConditionAndComesOnce() {
        // Read from the skill manager, so the test follows whatever maximum skills.yml sets.
        int maxSkill = plugin.getSkillManager().getMaxLevel(SkillType.FISHING);
        CustomEnchantType[] enchants = CustomEnchantType.values();
        // Every counter starts one short of its threshold: four enchantments, 24 completed quests
        // with timber, level 49 and fishing one below maximum, plus an uncommon catch.
        for (int i = 0; i < 4; i++) profile().unlock(enchants[i]);
        for (int i = 0; i < 23; i++) profile().getCompletedQuests().add("done_" + i);
        profile().getCompletedQuests().add("timber");
        fire(new PlayerLevelUpEvent(player, 48, 49));
        fire(new SkillLevelUpEvent(player, SkillType.FISHING, 1, maxSkill - 1));
        fire(new EnchantmentLearnedEvent(player, enchants[3]));
        fire(new QuestCompleteEvent(player, plugin.getQuestManager().getDefinition("timber")));
        fire(catchOf("uncommon"));
        // Only first_quest unlocks in this round, so each event checks the profile's totals and
        // does not unlock just because it fired.
        assertEquals(Set.of("first_quest"), profile().getAchievements());

        // Adding one to each counter, plus a first discovery and an elite kill, meets every
        // threshold in this round.
        profile().unlock(enchants[4]);
        profile().getCompletedQuests().add("timber_2");
        fire(new PlayerLevelUpEvent(player, 49, 50));
        fire(new SkillLevelUpEvent(player, SkillType.FISHING, maxSkill - 1, maxSkill));
        fire(new EnchantmentLearnedEvent(player, enchants[4]));
        fire(new QuestCompleteEvent(player, plugin.getQuestManager().getDefinition("timber")));
        fire(catchOf("rare"));
        fire(new DiscoveryEvent(player, "biome:plains", "Plains"));
        fire(new EliteMobDefeatedEvent(player, (LivingEntity) StubMobs.create(EntityType.ZOMBIE, player.getLocation()), "elite", 5));
        assertEquals(Set.of("first_quest", "level_fifty", "master_skill", "five_enchantments", "quest_veteran",
                "first_rare_fish", "first_discovery", "first_elite"), profile().getAchievements());

        AchievementManager achievements = plugin.getAchievementManager();
        // unlock returns false for an achievement the player already holds.
        assertFalse(achievements.unlock(player, "first_elite"), "once only");
        // With achievements disabled in the config, even one not yet held is refused.
        plugin.getLotNConfigManager().achievements().set("enabled", false);
        assertFalse(achievements.unlock(player, "legendary_catch"));
    }
}
