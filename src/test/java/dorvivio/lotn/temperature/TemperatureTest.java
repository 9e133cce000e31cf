/*
 * Checks the temperature service's target formula, its limits, and how the reading drifts toward
 * the target. ticked() makes a new service and ticks it once for one unit, which per its note
 * lands the reading on the target, so target() returns the target for the current world state. The
 * drift test keeps such services and ticks them further.
 */
package dorvivio.lotn.temperature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class TemperatureTest extends ServerTest {
    /** A fresh service (empty caches) whose first tick puts the player at the target. */
    private TemperatureService ticked() {
        TemperatureService service = new TemperatureService();
        service.tick(console.player, 1);
        return service;
    }

    private int target() {
        return ticked().getTemperature(console.player);
    }

    @Test
    void theSidebarShowsTheTemperatureOfBiomeSeasonAndTimeOfDay() {
        run("biome DESERT", "time 6000");
        character("Alice");
        // 25 - 12 x 0.35 + 3 x 1.15 = 25 - 4.2 + 3.45 = 24.25, shown as 24.
        run("tick 10");
        // 25 in the desert, January (0 - 12) x 0.35 seasonality, noon +3 x 1.15 diurnality.
        assertTrue(shown().contains("  24°C"), shown());
    }

    @Test
    void targetsAddSeasonTimeWeatherAltitudeAndHeatWithinTheBiomeLimits() {
        console.join("Alice", false);
        run("time 6000");
        assertEquals(3, target(), "plains 12, January -12, noon +3");
        run("time 18000");
        assertEquals(-3, target(), "midnight -3");
        // Day 180 at noon gives 12 + 10 + 6 = 28.
        console.world.setFullTime(180L * 24000 + 6000);
        assertEquals(28, target(), "July +10 and noon +6");
        run("time 6000");
        console.world.setFullTime(6000);
        run("weather rain");
        // This is back to day 0 at noon, where clear weather gave 3, so rain counts -2 and thunder
        // -5.
        assertEquals(1, target());
        run("weather thunder");
        assertEquals(-2, target(), "thunder replaces rain");
        run("weather clear", "tp 0.5 150 0.5");
        // Height alone moves the clear noon value of 3: by -6 at y 150 and by +2 at y 20.
        assertEquals(-3, target());
        run("tp 0.5 20 0.5");
        assertEquals(5, target());
        run("tp 0.5 64 0.5", "block 0 64 0 CAMPFIRE[lit=false]");
        assertEquals(3, target(), "an unlit campfire gives no heat");
        run("block 0 64 0 CAMPFIRE[lit=true]");
        // 3 + 60 / 2.25 = 3 + 26.67 = 29.67, shown as 30.
        assertEquals(30, target(), "60 / 1.5^2 in the player's own block");
        run("block 0 64 0 AIR", "biome NETHER_WASTES", "weather thunder", "time 18000");
        assertEquals(55, target(), "the Nether takes no season, time or weather");
        run("biome SNOWY_TAIGA");
        TemperatureService cold = ticked();
        assertEquals(-20, cold.getTemperature(console.player), "-21 is held at the snowy taiga floor");
        assertEquals(0.5, cold.getStaminaRegenMultiplier(console.player));
        assertEquals(0.4, cold.getHealingMultiplier(console.player));
        // A service that was never ticked reports 12, not the taiga value.
        assertEquals(12, new TemperatureService().getTemperature(console.player), "never ticked");
    }

    @Test
    void theTemperatureDriftsTowardTheTargetAndLeatherSlowsCooling() {
        console.join("Alice", false);
        run("time 6000");
        TemperatureService bare = ticked();
        TemperatureService dressed = ticked();
        run("weather thunder");
        bare.tick(console.player, 10);
        // Gap -5: 0.3 degrees a second for 10 seconds.
        assertEquals(0, bare.getTemperature(console.player));
        PlayerInventory inventory = console.player.getInventory();
        inventory.setHelmet(new ItemStack(Material.LEATHER_HELMET));
        inventory.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        inventory.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
        inventory.setBoots(new ItemStack(Material.LEATHER_BOOTS));
        dressed.tick(console.player, 10);
        // Four pieces insulate 0.48: the gap counts as -2.6, so 1.56 degrees are lost.
        assertEquals(1, dressed.getTemperature(console.player));
    }
}
