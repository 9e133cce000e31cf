/*
 * Tests faction reputation through ReputationManager. change clamps the stored value to
 * -1000..1000, returns the result and reports the change to the player. The manager also maps a
 * value to a named rank and gives a sell price multiplier that fishing applies to caught fish. A
 * final check shows a change leaving the value alone once factions are disabled.
 */
package dorvivio.lotn.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.fishing.CaughtFish;
import dorvivio.lotn.fishing.FishingService;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReputationTest extends ServerTest {
    private ReputationManager reputation;

    @BeforeEach
    void member() {
        reputation = plugin.getReputationManager();
        character("Alice");
        run("tick");
    }

    @Test
    void anglersReputationRaisesFishPrices() {
        // No fishing-level bonus, so the price moves only with reputation.
        Map<String, Object> fishing = Map.of("fishing.base-catch-chance", 1, "fishing.junk-chance", 0,
                "fishing.treasure-chance", 0, "fishing-skill.sell-price-per-level", 0,
                "sell.weight-factor-enabled", false, "sell.length-factor-enabled", false);
        // Each pair is set on the live fishing config through the method reference.
        fishing.forEach(plugin.getLotNConfigManager().fishing()::set);
        // change returns the new stored value.
        assertEquals(500, reputation.change(console.player, "anglers", 500, "test"));
        run("fish");
        FishingService service = plugin.getFishingService();
        CaughtFish perch = Arrays.stream(console.player.getInventory().getContents())
                .map(service::parseFishItem).filter(Objects::nonNull).findFirst().orElseThrow();
        // A 2.00 perch at its rarity's price, ten percent dearer for 500 anglers' reputation.
        assertEquals(Math.round(2.0 * perch.getRarity().getPriceMultiplier() * 1.1 * 100) / 100.0, perch.getSellPrice(), 1e-9);
    }

    @Test
    void reputationStaysWithinItsBoundsAndRanksByThreshold() {
        // Faction ids match regardless of case, and the message reports the requested +5000, not
        // the clamped gain.
        assertEquals(1000, reputation.change(console.player, "Anglers", 5000, "test"));
        assertTold("LotN: Anglers' Guild reputation +5000 (test).");
        console.player.messages.clear();
        // At the upper bound, +1 changes nothing, returns 1000 and sends no message.
        assertEquals(1000, reputation.change(console.player, "anglers", 1, "test"));
        assertTrue(console.player.messages.isEmpty(), "a change the bound swallows says nothing");
        assertEquals(-1000, reputation.change(console.player, "anglers", -3000, "test"));

        // Each pair is a value and its rank: Hated below -1000, Hostile from -1000, Unfriendly
        // from -250, Friendly from 250 and Honored at 750.
        Map<Integer, String> ranks = new TreeMap<>(Map.of(-1001, "Hated", -1000, "Hostile", -251, "Hostile", -250, "Unfriendly",
                0, "Neutral", 249, "Neutral", 250, "Friendly", 750, "Honored"));
        ranks.forEach((value, rank) -> assertEquals(rank, reputation.getRank(value), "rank at " + value));

        // Negative reputation gives no discount below 1.0, while 500 and 1000 raise prices by 10%
        // and 15%.
        Map<Integer, Double> bonus = Map.of(-500, 1.0, 500, 1.1, 1000, 1.15);
        bonus.forEach((value, multiplier) -> {
            profile().setReputation("anglers", value);
            assertEquals(multiplier, reputation.getSellPriceMultiplier(profile(), "anglers"), 1e-9);
        });

        // With factions disabled, change leaves the stored 1000 and returns it.
        plugin.getLotNConfigManager().factions().set("settings.enabled", false);
        profile().setReputation("anglers", 1000);
        assertEquals(1000, reputation.change(console.player, "anglers", -50, "test"));
    }
}
