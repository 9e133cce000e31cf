/*
 * Exercises /lotnea, the operator tools that raise, unlock and reset a character's own
 * progression, together with the leg commands. The first test runs as an operator and follows the
 * counts through eligible unlocks, max level, forced unlocks and full reset. The second test shows
 * a non-operator refused, then allowed only breakleg once given the lotn.admin.breakleg
 * permission. An operator then heals the leg, and the console gets a usage reply when it names no
 * player.
 */
package dorvivio.lotn.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.data.PlayerProfile;
import java.util.List;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

/** /lotnea: the operators' testing tools and the leg commands behind their own permissions. */
class TestingToolsTest extends ServerTest {
    @Test
    void anOperatorRaisesAndResetsTheirOwnProgression() {
        character("Alice", "Aldric", true);
        PlayerProfile profile = profile();
        run("/lotnea maxpoints", "/lotnea maxupgrades", "/lotnea unlockall");
        // maxpoints and maxupgrades each set 1000 points.
        assertEquals(1000, profile.getAvailablePerkPoints());
        assertEquals(1000, profile.getUpgradePoints());
        assertTold("Added 8 currently eligible configured perk ranks.");
        assertEquals(1, profile.getPerkRank("armsman"));
        assertEquals(0, profile.getPerkRank("bleeding_edge"), "needs Swords level 15");

        // After maxlevel, unlockall finds more perks eligible and raises bleeding_edge to rank 2.
        run("/lotnea maxlevel", "/lotnea unlockall");
        assertEquals(100, profile.getSkillLevel("one_handed"));
        assertEquals(2, profile.getPerkRank("bleeding_edge"));
        run("/lotnea resetnodes");
        assertTrue(profile.getPerkRanks().isEmpty());
        // The force variant adds all 70 configured perk ranks whatever their requirements, and
        // unlockallenchants adds 17 enchants.
        run("/lotnea unlockallforce", "/lotnea unlockallenchants");
        assertTold("Force-added 70 configured perk ranks, ignoring requirements.");
        assertEquals(17, profile.getUnlockedEnchants().size());

        // A tick runs before the menu command, and the menu must then show the Skill Tree window.
        run("tick", "/lotnea menu");
        assertTrue(shown().contains("window: Skill Tree"), shown());
        run("/lotnea resetall", "/lotnea help");
        assertEquals(0, profile.getSkillLevel("one_handed"));
        assertEquals(0, profile.getAvailablePerkPoints());
        assertTrue(profile.getPerkRanks().isEmpty() && profile.getUnlockedEnchants().isEmpty());
        assertTold("/lotnea breakleg [player] - Break a player's leg");
    }

    @Test
    void legCommandsFollowTheirPermissionsAndTheOtherToolsNeedAnOperator() {
        StubPlayer bob = character("Bob");
        PlayerProfile bobs = profile();
        // As a non-operator, Bob gets a different refusal from each command, and neither changes
        // his profile.
        run("/lotnea maxpoints", "/lotnea breakleg");
        assertTold("This command is restricted to server operators only.");
        assertTold("You do not have permission.");
        assertEquals(0, bobs.getAvailablePerkPoints());
        assertFalse(bobs.hasBrokenLeg());
        assertEquals(List.of(), console.server.tabComplete(bob, "lotnea b"));

        // A non-operator holding the node may break legs, and nothing else.
        bob.permissions.put("lotn.admin.breakleg", true);
        // Breakleg with no name acts on Bob himself and a second call reports that the leg is
        // already broken. Healleg is refused, so the leg stays broken, and Ghost is not found.
        run("/lotnea breakleg", "/lotnea breakleg Bob", "/lotnea healleg Bob", "/lotnea breakleg Ghost");
        assertTrue(bobs.hasBrokenLeg());
        assertTold("Broke Bob's leg.");
        assertTold("Bob already has a broken leg.");
        assertTold("Player not found.");
        assertEquals(List.of("breakleg"), console.server.tabComplete(bob, "lotnea b"));

        character("Alice", "Aldric", true);
        run("/lotnea healleg Bob", "/lotnea healleg Bob");
        assertFalse(bobs.hasBrokenLeg());
        assertTold("Healed Bob's broken leg.");
        assertTold("Bob does not have a broken leg.");
        // From the console, breakleg needs a player name.
        run("console lotnea breakleg");
        assertTrue(((paperstub.StubConsoleSender) console.server.getConsoleSender()).getMessages()
                .contains("Console must provide an online player: /lotnea breakleg <player>"));
    }
}
