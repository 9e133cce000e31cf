/*
 * Kills an elite zombie variant with an iron sword and checks each reward from that one death. The
 * rewards are the weapon's kill count, overall XP scaled by the variant's multiplier, vanilla orb
 * XP, a codex entry, an achievement, an enchanted drop and quest progress. Setup turns off the
 * undead family and defines a test family for zombies with a tier-4 knight variant and a 2.0 XP
 * multiplier. It also enables legacy direct XP, sets the drop chance to 1.0, and accepts and
 * tracks the bounty quest. The second test shows that a spawner mob pays 15 percent of the XP,
 * advances no quest and drops no named gear.
 */
package dorvivio.lotn.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import paperstub.StubLivingEntity;

class KillRewardTest extends MobServerTest {
    @BeforeEach
    void eliteKnightsAndCertainDrops() {
        character("Alice");
        // Kill XP reaches the profile only with legacy direct XP on.
        yaml("mobs.yml", """
                families:
                  undead: {enabled: false}
                  test:
                    entities: [ZOMBIE]
                    variants:
                      knight: {display-name: Grave Knight, tier: 4, weights: [1, 1, 1, 1, 1, 1, 1, 1], stats: {experience-multiplier: 2.0}}
                """,
                "config.yml", "leveling: {legacy-direct-xp-enabled: true}\n",
                "custom-enchants.yml", "mob-drops: {base-chance: 1.0, max-chance: 1.0}\n",
                "combat.yml", CALM);
        // The bounty is accepted and tracked before any kill, so slay_hostile_mobs progress can be
        // read afterwards.
        plugin.getQuestManager().accept(console.player, "frontier_bounty");
        plugin.getQuestManager().track(console.player, "frontier_bounty");
        run("give IRON_SWORD");
    }

    @Test
    void killingAnEliteCountsOnTheSwordPaysScaledXpEntersTheCodexDropsGearAndAdvancesTheQuest() {
        // Only this test sets the eye_glass perk, and only here does a named, enchanted drop
        // appear.
        profile().setPerkRank("eye_glass", 1);
        LivingEntity knight = spawn("ZOMBIE");
        int level = mobs().getMobLevel(knight);
        kill(knight);

        ItemStack sword = console.player.getInventory().getItemInMainHand();
        assertEquals(1, plugin.getSkillLoreService().getWeaponKills(sword));
        // For example, a mob of level 5 gives (8 + 5 × 1.2) × 2.0 = 28.
        assertEquals((8 + level * 1.2) * 2.0, profile().getProgress(), 1e-9, "base + level x 1.2, times the experience multiplier");
        assertEquals(10, ((StubLivingEntity) knight).lastDroppedExp, "the host's 5 orb XP, times the multiplier");
        assertTrue(profile().getCodexEntries().contains("elite:elite:zombie"));
        assertTrue(profile().getAchievements().contains("first_elite"), "EliteMobDefeatedEvent reached the achievements");
        // A drop with a display name and at least one custom enchant shows that the plugin's gear
        // dropped, at the forced chance of 1.0.
        assertTrue(((StubLivingEntity) knight).lastDrops.stream().anyMatch(item -> item.getItemMeta().hasDisplayName()
                && !plugin.getCustomEnchantService().getAppliedEnchants(item).isEmpty()), "an enchanted LotN drop");
        assertEquals(1, profile().getActiveQuests().get("frontier_bounty").getProgress("slay_hostile_mobs"));
    }

    @Test
    void aSpawnerMobPaysFarmedXpAdvancesNoQuestAndDropsNoGearWithoutTheEyeGlass() {
        // The SPAWNER spawn reason marks this zombie as farmed.
        LivingEntity farmed = spawn(EntityType.ZOMBIE, ahead(2), SpawnReason.SPAWNER);
        int level = mobs().getMobLevel(farmed);
        kill(farmed);

        // The same formula is scaled by 0.15 for a farmed mob, so at level 5 the XP is 28 × 0.15 =
        // 4.2.
        assertEquals((8 + level * 1.2) * 2.0 * 0.15, profile().getProgress(), 1e-9);
        assertEquals(0, profile().getActiveQuests().get("frontier_bounty").getProgress("slay_hostile_mobs"));
        assertFalse(((StubLivingEntity) farmed).lastDrops.stream().anyMatch(item -> item.getItemMeta().hasDisplayName()));
    }
}
