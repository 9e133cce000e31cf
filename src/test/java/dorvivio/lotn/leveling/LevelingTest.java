/*
 * Checks the two-layer leveling. Skill XP raises skill levels, each skill level adds overall XP,
 * and overall levels grant points and set the vanilla level and XP bar. Vanilla XP orbs are
 * reduced to 0, so the bar shows only the plugin's progress. The second test checks the diversity
 * scaling of a skill's contribution and that awardExperience leaves the level at 1 while
 * awardDirectExperience raises it. It also checks that levels stop at the configured maximum and
 * that a skill at 100 gains no more XP.
 */
package dorvivio.lotn.leveling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.skills.SkillDefinition;
import dorvivio.lotn.skills.SkillType;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

class LevelingTest extends ServerTest {
    @Test
    void skillLevelUpsRaiseTheOverallLevelWithPointsMessagesAndTheXpBar() {
        StubPlayer alice = character("Alice");
        // 1200 smithing XP pays for skill levels 1 (75), 2 (235) and 3 (459); their overall XP
        // (74 + 184 + 313) pays for overall levels 2 (125) and 3 (341).
        run("smelt IRON_INGOT 2000");
        assertTold("Smithing reached level 3.");
        assertTold("Overall level 3 reached. You have 2 perk points.");
        PlayerProfile profile = profile();
        assertEquals(3, profile.getSkillLevel(SkillType.SMITHING));
        // Two overall levels gained, 2 and 3, give 2 upgrade points and 2 attribute points.
        assertEquals(2, profile.getUpgradePoints());
        assertEquals(2, profile.getAttributePoints());
        assertEquals(3, alice.getLevel());
        // The bar's fill is the current progress divided by the experience the service requires
        // for level 3.
        assertEquals(profile.getProgress() / plugin.getLevelingService().getRequiredExperience(3), alice.getExp(), 1e-6);

        // A vanilla orb worth 7 is reduced to 0 by the plugin, so total XP stays 0 and the level
        // stays at 3.
        PlayerExpChangeEvent orb = new PlayerExpChangeEvent(alice, 7);
        plugin.getServer().getPluginManager().callEvent(orb);
        run("tick");
        assertEquals(0, orb.getAmount());
        assertEquals(0, alice.getTotalExperience());
        assertEquals(3, alice.getLevel());
    }

    @Test
    void overallXpFollowsTheDiversityRuleIgnoresLegacyAwardsAndStopsAtTheCap() {
        StubPlayer alice = character("Alice");
        LevelingService leveling = plugin.getLevelingService();
        PlayerProfile profile = profile();
        // Every enabled skill at 10 gives the "others at 10" that the expected multipliers assume.
        for (SkillDefinition skill : plugin.getSkillRegistry().enabled()) {
            profile.setSkillLevel(skill.id(), 10);
        }
        // Level 20 against others at 10: 1 - 10 x 0.018; level 50 hits the 0.65 floor.
        assertEquals(75 * Math.pow(20, 1.35) * 0.82, leveling.calculateSkillLevelContribution(profile, "smithing", 20), 1e-6);
        assertEquals(75 * Math.pow(50, 1.35) * 0.65, leveling.calculateSkillLevelContribution(profile, "smithing", 50), 1e-6);

        // 100000 XP through awardExperience with reason "mob kill" leaves the level at 1.
        leveling.awardExperience(alice, 100_000, "mob kill");
        assertEquals(1, profile.getLevel());

        plugin.getLotNConfigManager().main().set("leveling.max-level", 3);
        // With the cap at 3, direct XP stops at level 3 with 0 progress, a full bar and 2 perk
        // points from levels 2 and 3.
        leveling.awardDirectExperience(alice, 100_000, "test");
        assertEquals(3, profile.getLevel());
        assertEquals(0, profile.getProgress());
        assertEquals(2, profile.getAvailablePerkPoints());
        assertEquals(1F, alice.getExp());

        profile.setSkillLevel(SkillType.MINING, 100);
        // Mining at 100 gains nothing, and awardExperience reports false.
        assertFalse(plugin.getSkillManager().awardExperience(alice, SkillType.MINING, 5, "test"));
    }
}
