/*
 * Checks the broken-leg injury on the test server: fall damage that rolls against the configured
 * chances, the slower walk and blocked sprint, the placeholder, the healing routes, death, and
 * saving on quit. Each test edits the live survival configuration through survival() and expects
 * later commands to use the new values, so the order of set() and run() calls matters. broken()
 * reads the flag on the current profile.
 */
package dorvivio.lotn.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.nio.file.Files;
import java.nio.file.Path;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

class BrokenLegTest extends ServerTest {
    private FileConfiguration survival() {
        return plugin.getLotNConfigManager().survival();
    }

    private boolean broken() {
        return profile().hasBrokenLeg();
    }

    @Test
    void aHardFallBreaksTheLegWhichSlowsWalkingAndStopsSprinting() {
        StubPlayer player = character("Alice");
        // With base and maximum both 1.0, an 8-point fall gives min(1, 1 + 4 x per-damage) = 1, so
        // the roll cannot fail.
        survival().set("injuries.broken-leg.base-chance", 1.0);
        survival().set("injuries.broken-leg.maximum-chance", 1.0);
        run("hurt FALL 8", "tick 10");
        assertTold("LotN: You broke your leg!");
        assertTold("Use an approved LOTN health potion to mend it.");
        // 0.2 is the default walk speed, and a broken leg is expected to scale it to 0.11.
        assertEquals(0.2f * 0.55f, player.getWalkSpeed(), 1e-6);
        run("sprint on");
        assertFalse(player.isSprinting());
        assertEquals("true", PlaceholderAPI.setPlaceholders(player, "%lotn_injury_broken_leg%"));
    }

    @Test
    void theChanceStartsAtTheMinimumDamageAndIsCapped() {
        character("Alice");
        // Chance = min(maximum, base + (damage - 4) x per-damage); a roll always wins at 1 and never at 0.
        survival().set("injuries.broken-leg.base-chance", 0.0);
        survival().set("injuries.broken-leg.chance-per-extra-damage", 1.0);
        // 3.9 is under the 4-point minimum, so nothing is rolled. 4 rolls base 0 + 0 x 1 = 0.
        run("hurt FALL 3.9", "hurt FALL 4");
        assertFalse(broken(), "below the minimum no roll, at it the base chance 0");
        survival().set("injuries.broken-leg.maximum-chance", 0.0);
        // 12 points give 0 + 8 x 1 = 8, which is held to the maximum of 0.
        run("hurt FALL 12");
        assertFalse(broken(), "capped at 0");
        survival().set("injuries.broken-leg.maximum-chance", 1.0);
        // 5 points give 0 + 1 x 1 = 1 under a maximum of 1, so the leg breaks.
        run("hurt FALL 5");
        assertTrue(broken());
    }

    @Test
    void legsHealByAdminPotionTimeAndDeathWhenConfigured() {
        character("Alice", "Aldric", true);
        run("/lotnea breakleg", "/lotnea healleg");
        assertTold("LotN: Your broken leg was healed.");
        assertFalse(broken());

        // An approved potion (survival.yml healing-potions: greater_health) brewed at /alchemy.
        run("/lotnea breakleg", "give GLISTERING_MELON_SLICE", "give RED_MUSHROOM", "give APPLE",
                "/alchemy", "click 54", "click 55", "click 56", "click 16", "drink");
        assertTold("LotN: The potion mended your broken leg!");
        assertFalse(broken());

        // Natural healing (enabled in the bundled survival.yml) after 48000 ticks of 50 ms.
        run("/lotnea breakleg");
        // Backdates the break by 2,400,000 ms (48000 ticks x 50 ms), so the next ticks find the
        // leg due to heal.
        profile().getInjuryMetadata().put("broken-at-epoch-millis", String.valueOf(System.currentTimeMillis() - 2_400_000));
        run("tick 20");
        assertTold("LotN: Your broken leg healed over time.");
        assertFalse(broken());

        run("/lotnea breakleg", "hurt VOID 100");
        assertTrue(broken(), "legs persist through death by default");
        survival().set("injuries.broken-leg.persist-through-death", false);
        run("hurt VOID 100");
        assertTold("LotN: Your broken leg did not persist through death.");
        assertFalse(broken());
    }

    @Test
    void aBrokenLegIsSavedOnQuitAndNamedOnJoin() throws Exception {
        character("Alice", "Aldric", true);
        run("/lotnea breakleg", "quit");
        Path file = dir.resolve("plugins/LotN/players/" + console.player.getUniqueId() + ".yml");
        // The file may be written after quit returns, so this polls up to 50 times at 50 ms for
        // the saved injury. On timeout it goes on and leaves the result to the assertions below.
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains("active: true")); i++) {
            Thread.sleep(50);
        }
        console.join("Alice", true);
        assertTold("LotN: Your leg is still broken. Use an approved LOTN health potion.");
        assertTrue(broken());
    }
}
