/*
 * Sends /lotn admin commands through the stub console and checks their effect on Bob's profile,
 * Bob's chat and the tab completions each sender gets. The first test runs them as an admin and
 * adds up the levels and perk points. The second test shows that non-admins, unknown players, bad
 * amounts and unknown enchants change nothing.
 */
package dorvivio.lotn.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.enchants.CustomEnchantType;
import java.util.List;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

/** /lotn givexp|givepoints|unlockenchant, the help and the tab completion, as admins type them. */
class GiveCommandsTest extends ServerTest {
    @Test
    void anAdminGivesProgressPointsAndEnchantsAndGetsHelpAndCompletion() {
        StubPlayer bob = character("Bob");
        // profile() is read while Bob is the current character, so it keeps Bob's profile after
        // Alice joins.
        PlayerProfile bobs = profile();
        // Alice is made with the flag set to true and sends the commands below with admin rights.
        StubPlayer alice = character("Alice", "Aldric", true);
        run("/lotn givexp Bob 500", "/lotn givepoints Bob 4", "/lotn unlockenchant Bob lifesteal", "/lotn help");
        assertTold("Gave 500 LotN progress to Bob.");
        assertTold("Gave 4 perk points to Bob.");
        assertTold("/lotn reload - Reload config");
        // 500 progress takes Bob from level 1 to level 3.
        assertEquals(3, bobs.getLevel());
        assertEquals(6, bobs.getAvailablePerkPoints(), "2 from the two levels, 4 given");
        assertTrue(bobs.hasUnlocked(CustomEnchantType.LIFESTEAL));
        assertTrue(bob.messages.stream().anyMatch(m -> m.contains("Unlocked enchant Lifesteal.")));

        // Only the admin gets the give commands as completions; Bob, below, gets none.
        assertEquals(List.of("givexp", "givepoints"), console.server.tabComplete(alice, "lotn giv"));
        assertEquals(List.of("Bob"), console.server.tabComplete(alice, "lotn givexp B"));
        assertEquals(List.of("frostbite", "frozen_edge", "frostwalk"), console.server.tabComplete(alice, "lotn unlockenchant Bob fro"));
        assertEquals(List.of("stats", "skills", "sellfish", "sellall"), console.server.tabComplete(bob, "lotn s"));
        assertEquals(List.of(), console.server.tabComplete(bob, "lotn giv"));
    }

    @Test
    void giveCommandsRefuseNonAdminsUnknownPlayersAndBadNumbers() {
        character("Bob");
        PlayerProfile bobs = profile();
        run("/lotn givepoints Bob 5", "/lotn help");
        assertTold("You do not have permission.");
        assertFalse(told("/lotn reload"));

        character("Alice", "Aldric", true);
        // -3 and Infinity fail the finite, positive check, which accounts for the 2 counted below.
        run("/lotn givexp Nobody 5", "/lotn givexp Bob -3", "/lotn givexp Bob Infinity");
        assertTold("Player not found.");
        assertEquals(2, console.player.messages.stream().filter(m -> m.contains("Amount must be a finite number greater than zero.")).count());
        // The messages are cleared so that the next count covers only the givepoints replies.
        console.player.messages.clear();
        // 1.5 is not whole, 0 is not positive, and 3000000000 is larger than an int holds, giving
        // the 3 counted. The bare command gets the usage line.
        run("/lotn givepoints Bob 1.5", "/lotn givepoints Bob 0", "/lotn givepoints Bob 3000000000", "/lotn givepoints Bob");
        assertEquals(3, console.player.messages.stream().filter(m -> m.contains("Amount must be a whole number greater than zero.")).count());
        assertTold("Usage: /lotn givepoints <player> <amount>");
        run("/lotn unlockenchant Bob nope");
        assertTold("Unknown enchant.");

        // After every refused command Bob is still at level 1, with no points and no enchants.
        assertEquals(1, bobs.getLevel());
        assertEquals(0, bobs.getAvailablePerkPoints());
        assertTrue(bobs.getUnlockedEnchants().isEmpty());
    }
}
