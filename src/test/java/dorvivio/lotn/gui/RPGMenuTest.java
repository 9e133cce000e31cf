/*
 * Exercises the attributes, quest journal, contracts, codex, fishdex and factions menus through
 * console commands and slot clicks. Results are read from the player profile and from the rendered
 * window text. Every test starts from unlocked(). Refusals are checked through the chat lines the
 * player is told, with the profile checked to be unchanged after them.
 */
package dorvivio.lotn.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.attributes.AttributeType;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class RPGMenuTest extends ServerTest {
    /** A player with a character; the tick lets creation's delayed close pass before a menu opens. */
    private void unlocked() {
        character("Alice", "Aldric", false);
        run("tick");
    }

    private void assertShown(String... texts) {
        // The window is rendered once and every text is checked against that one rendering; a
        // failure message prints the whole rendering so it shows what the window held.
        String shown = shown();
        for (String text : texts) {
            assertTrue(shown.contains(text), () -> "expected \"" + text + "\" in\n" + shown);
        }
    }

    @Test
    void attributesClickSpendsAPointAndReopens() {
        unlocked();
        profile().setAttributePoints(1);
        // With one point, slot 20 raises Strength from 0 to 1 and uses the point up; the window is
        // rendered again afterwards.
        run("/lotn attributes", "click 20");
        assertEquals(1, profile().getAttribute(AttributeType.STRENGTH));
        assertEquals(0, profile().getAttributePoints());
        assertTold("Strength increased to 1.");
        assertShown("window: Attributes", "Points: 1/50");
    }

    @Test
    void attributeRefusalsSayWhyAndItemsStayPut() {
        unlocked();
        // The stick sits in the player's own inventory so the later click below the menu can show
        // it moves nothing; slot 22 with no points must be refused.
        run("give STICK", "/lotn attributes", "click 22");
        assertTold("LotN: You do not have any attribute points.");
        profile().setAttributePoints(1);
        // Strength at its cap of 50 with a point in hand: the click is refused and the point stays
        // unspent.
        profile().setAttribute(AttributeType.STRENGTH, 50);
        run("click 20");
        assertTold("LotN: Strength is already at the maximum of 50.");
        assertEquals(1, profile().getAttributePoints());
        // A click in the player's own inventory under the menu moves nothing.
        run("click 81");
        assertTrue(console.player.getItemOnCursor().isEmpty());
        assertTrue(console.player.getInventory().contains(Material.STICK));
    }

    @Test
    void journalAcceptsMakesInactiveAndTracks() {
        unlocked();
        // In the Available view, slot 10 both accepts Frontier Bounty and tracks it.
        run("/quests");
        assertShown("Viewing: Available", "Frontier Bounty");
        run("click 10");
        assertEquals("frontier_bounty", profile().getTrackedQuestId());
        // In the Active view, slot 10 clears tracking to "" while the quest stays in the active
        // map.
        run("/journal");
        assertShown("Viewing: Active", "Click to make inactive");
        run("click 10");
        assertEquals("", profile().getTrackedQuestId());
        assertTrue(profile().getActiveQuests().containsKey("frontier_bounty"));
        // Slot 47 followed by slot 10 tracks the same quest again and announces it.
        run("click 47", "click 10");
        assertEquals("frontier_bounty", profile().getTrackedQuestId());
        assertTold("Now tracking: Frontier Bounty");
    }

    @Test
    void selectRefusals() {
        unlocked();
        run("/quests", "click 10");
        // Clearing the messages makes the next checks see only what the second click says.
        console.player.messages.clear();
        // Another quest while one is tracked: QuestManager's reason only, nothing is accepted.
        run("click 10");
        assertTold("Disable your current active quest");
        assertFalse(told("LotN: That quest is not available"));
        assertEquals(1, profile().getActiveQuests().size());
        // A refusal QuestManager does not explain is named by the menu.
        run("click 46", "click 10", "click 51");
        // The config is changed while the view is already open, so the refusal happens at click
        // time and the active count stays at 1.
        plugin.getLotNConfigManager().main().set("systems.quests", false);
        run("click 10");
        assertTold("LotN: Quests are disabled.");
        assertEquals(1, profile().getActiveQuests().size());
    }

    @Test
    void contractsListOnlyContracts() {
        unlocked();
        run("/contracts");
        assertShown("window: Contracts", "Frontier Bounty");
        // Iron for the Forge must be absent, showing the list is filtered to contracts.
        assertFalse(shown().contains("Iron for the Forge"));
        run("click 10");
        assertEquals("frontier_bounty", profile().getTrackedQuestId());
    }

    @Test
    void codexOpensACategoryAndGoesBack() {
        unlocked();
        run("tp 1 64 0", "/codex");
        assertShown("window: Codex", "Discoveries");
        run("click 11");
        assertShown("window: Codex - Discoveries", "Plains", "Return to codex");
        // Slot 49 returns to the codex; the trailing newline makes the check require the bare
        // title "Codex", not "Codex - Discoveries".
        run("click 49");
        assertShown("window: Codex\n");
    }

    @Test
    void fishdexShowsCaughtSpecies() {
        unlocked();
        // A single perch record, weight 1.25 and length 30.5, counts as 1 of 8 species, and the
        // other species still show as unknown.
        profile().recordFishType("perch", 1.25, 30.5);
        run("/fishdex");
        assertShown("Species found: 1/8", "\"Perch\"", "Caught: 1", "Best weight: 1.25 kg", "Best length: 30.5 cm", "Unknown species");
    }

    @Test
    void factionsShowReputationAndRank() {
        unlocked();
        // 300 reputation with the anglers shows as the Friendly rank.
        plugin.getReputationManager().change(console.player, "anglers", 300, "test");
        run("/factions");
        assertShown("window: Factions", "\"Anglers' Guild\"", "Reputation: 300", "Rank: Friendly");
        // After slot 49, "/lotn reputation" must reach the same Factions window.
        run("click 49", "/lotn reputation");
        assertShown("window: Factions");
    }
}
