/*
 * Runs perk purchases as a character with set perk points and skill levels. It checks the result
 * code of each purchase, the ranks stored on the profile and the points left afterwards. The
 * second test seeds an old unlocked node and an out-of-range stored rank on the profile. It checks
 * that both are reconciled, in purchases and in the skills menu.
 */
package dorvivio.lotn.perks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.perks.PerkManager.PurchaseResult;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** PerkManager.purchase: its checks in order, the points it spends, and legacy nodes. */
class PerkPurchaseTest extends ServerTest {
    @Test
    void purchaseChecksSkillLevelThenPrerequisiteThenPointsAndSpendsTheRankCost() {
        Player player = character("Alice");
        PerkManager perks = plugin.getPerkManager();
        PlayerProfile profile = profile();
        // With ten points, points cannot cause the early refusals.
        profile.setAvailablePerkPoints(10);

        assertEquals(PurchaseResult.UNKNOWN_PERK, perks.purchase(player, "no_such_perk"));
        // Rank 1 of bleeding_edge needs a one_handed level above the default; 15 is enough.
        assertEquals(PurchaseResult.SKILL_LEVEL_REQUIRED, perks.purchase(player, "bleeding_edge"));
        profile.setSkillLevel("one_handed", 15);
        // With the level met, the prerequisite is checked next; buying armsman below satisfies it.
        assertEquals(PurchaseResult.PREREQUISITE_REQUIRED, perks.purchase(player, "bleeding_edge"));
        assertEquals(10, profile.getAvailablePerkPoints(), "refusals spend nothing");

        assertEquals(PurchaseResult.SUCCESS, perks.purchase(player, "armsman"));
        assertEquals(PurchaseResult.SUCCESS, perks.purchase(player, "bleeding_edge"));
        // Rank 2 needs a higher one_handed level than 15; 35 is enough.
        assertEquals(PurchaseResult.SKILL_LEVEL_REQUIRED, perks.purchase(player, "bleeding_edge"));
        profile.setSkillLevel("one_handed", 35);
        assertEquals(PurchaseResult.SUCCESS, perks.purchase(player, "bleeding_edge"));
        assertEquals(2, profile.getPerkRank("bleeding_edge"));
        // 10 - 1 for armsman - 1 for rank 1 - 2 for rank 2 leaves 6.
        assertEquals(6, profile.getAvailablePerkPoints(), "1 + 1 + 2 (rank 2 costs 2)");
        assertEquals(PurchaseResult.MAX_RANK, perks.purchase(player, "bleeding_edge"));

        profile.setAvailablePerkPoints(0);
        // With no points the buy is refused, and armsman stays at rank 1.
        assertEquals(PurchaseResult.NOT_ENOUGH_POINTS, perks.purchase(player, "armsman"));
        assertEquals(1, profile.getPerkRank("armsman"));
    }

    @Test
    void legacyNodesAndStaleRanksCountBeforeAPurchase() {
        Player player = character("Alice");
        PlayerProfile profile = profile();
        // The legacy node is written straight onto the profile; smithing 10 and one point meet
        // temper's other needs.
        profile.getUnlockedNodes().add("sm_eye_glass");
        profile.setSkillLevel("smithing", 10);
        profile.setAvailablePerkPoints(1);
        // The legacy node stands for eye_glass, the prerequisite of temper, and maxes eye_glass.
        assertEquals(PurchaseResult.SUCCESS, plugin.getPerkManager().purchase(player, "temper"));
        assertEquals(PurchaseResult.MAX_RANK, plugin.getPerkManager().purchase(player, "eye_glass"));

        // A rank stored above the configured ranks is clamped.
        profile.setPerkRank("enchanter", 4);
        // getRank also writes the clamped rank back, as the profile's stored value reads 1
        // afterwards.
        assertEquals(1, plugin.getPerkManager().getRank(profile, "enchanter"));
        assertEquals(1, profile.getPerkRank("enchanter"));

        // The menu names the perk in the refusal: Crafting, Smithing, Eye Glass.
        run("tick", "/skills", "click 23", "click 23", "click 13");
        // The refusal uses the perk's display name, not its id eye_glass.
        assertTold("Eye Glass is already fully upgraded.");
    }
}
