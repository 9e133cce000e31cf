/*
 * Teleports a player around to check discoveries: biome, dimension and village finds with their
 * messages, records and codex entries, milestone thresholds by height and weather, and a discover
 * quest completed either on the find or on accept.
 */
package dorvivio.lotn.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscoveryTest extends ServerTest {
    @BeforeEach
    void explorer() {
        character("Alice");
        run("tick");
    }

    /** Walks into the cell at x (cells are 32 wide) and one block on. */
    private void visit(int x, int y) {
        // For x = 0, 40 or 100 both moves stay in one cell, as 0/32 = 1/32 = 0, 40/32 = 41/32 = 1
        // and 100/32 = 101/32 = 3.
        run("tp " + x + " " + y + " 0", "tp " + (x + 1) + " " + y + " 0");
    }

    private long times(String text) {
        // Counts logged messages containing the text, to show an announcement came only once.
        return console.player.messages.stream().filter(m -> m.contains(text)).count();
    }

    @Test
    void walkingDiscoversBiomeDimensionAndAVillageWhichFinishesADiscoverQuest() {
        run("/quests", "click 12");
        assertTold("Quest accepted - The Road to Town.");
        visit(0, 64);
        assertTold("Discovered: Plains at ");
        assertTold("Discovered: Normal Frontier at ");
        run("spawn VILLAGER");
        visit(40, 64);
        assertTold("Discovered: Village Settlement at ");
        assertTrue(profile().getDiscoveries().containsAll(Set.of("biome:plains", "dimension:normal", "settlement:village")));
        assertTrue(profile().getCodexEntries().contains("discovery:settlement:village"));
        assertEquals("Village Settlement", profile().getDiscoveryRecords().get("settlement:village").displayName());
        assertTrue(profile().getCompletedQuests().contains("road_to_town"));
        assertTrue(console.player.getInventory().contains(Material.BREAD));
    }

    @Test
    void aDiscoveryIsMadeWhereTheMoveEnds() {
        run("biome DESERT", "tp 40 64 0");
        assertTold("Discovered: Desert at 40, 64, 0.");
    }

    @Test
    void milestonesHaveInclusiveThresholdsComeOncePerIdAndAreCheckedOncePerCell() {
        // Cells 0, 3, 6 and 9 are all new; y = 179 and -19 stop one block short, so only 180 and
        // -20 are expected to reach the milestones.
        visit(0, 179);
        visit(100, 180);
        visit(200, -19);
        visit(300, -20);
        assertTrue(profile().getDiscoveries().containsAll(Set.of("milestone:high_mountain", "milestone:deep_underground")));
        // 305/32 is still cell 9, so the thunder is not checked until x = 400 enters cell 12.
        run("weather thunder", "tp 305 -20 0");
        assertFalse(profile().getDiscoveries().contains("milestone:storm_walker"), "same cell, no new check");
        visit(400, 64);
        assertTrue(profile().getDiscoveries().contains("milestone:storm_walker"));
        visit(500, 200);
        assertEquals(1, times("Discovered: High Mountain"));
        assertEquals(5, profile().getDiscoveries().size());
    }

    @Test
    void aMoveFollowedByAQuitInTheSameTickLoadsNoProfileBack() {
        // Fired directly with no tick run, so any work the move schedules is still pending when
        // the quit happens.
        plugin.getServer().getPluginManager().callEvent(new PlayerMoveEvent(console.player, console.player.getLocation(), new Location(console.world, 40, 64, 0)));
        run("quit");
        assertNull(plugin.getProfileManager().getIfLoaded(console.player.getUniqueId()));
    }

    @Test
    void aDiscoverObjectiveAlreadyMetCompletesOnAccept() {
        // The village is found before the quest is accepted.
        run("spawn VILLAGER");
        visit(0, 64);
        run("/quests", "click 12");
        assertTrue(profile().getCompletedQuests().contains("road_to_town"));
    }
}
