/*
 * Checks that quest rewards and fish sales move money through the economy service, and that the
 * balance shows both on the sidebar and through the %lotn_balance% placeholder; angler() is a
 * shared setup that other test classes call.
 */
package dorvivio.lotn.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.LotN;
import dorvivio.lotn.ServerTest;
import java.text.DecimalFormat;
import java.util.Locale;
import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;

public class EconomyTest extends ServerTest {
    /** Every cast lands a LotN fish, with no wall-clock cooldown between casts. */
    public static void angler(LotN plugin) {
        // These change the loaded fishing config in place: -1 turns off the cooldown, 0 removes
        // junk and treasure, and 1 makes every bite a catch.
        plugin.getLotNConfigManager().fishing().set("fishing.catch-cooldown-ticks", -1);
        plugin.getLotNConfigManager().fishing().set("fishing.junk-chance", 0);
        plugin.getLotNConfigManager().fishing().set("fishing.treasure-chance", 0);
        plugin.getLotNConfigManager().fishing().set("fishing.base-catch-chance", 1);
    }

    @Test
    void questMoneyAndFishSalesPayThroughVaultAndTheBalanceIsShown() {
        character("Alice");
        angler(plugin);
        // The Anglers' Order pays 15 for five fish.
        run("/contracts", "click 11", "fish", "fish", "fish", "fish", "fish");
        assertEquals(15.0, plugin.getEconomyService().getBalance(console.player));
        run("/lotn sellall", "tick 10");
        assertTold("LotN: Sold 5 fish for $");
        double balance = plugin.getEconomyService().getBalance(console.player);
        assertTrue(balance > 15);
        // The sidebar drops trailing zeros and groups thousands, so 1234.5 shows as "1,234.5
        // Gold", while the placeholder below always gives two decimals with Locale.ROOT
        // separators, "$1,234.50".
        assertTrue(shown().contains("  " + new DecimalFormat("#,##0.##").format(balance) + " Gold"), shown());
        assertEquals(String.format(Locale.ROOT, "$%,.2f", balance), PlaceholderAPI.setPlaceholders(console.player, "%lotn_balance%"));
        run("/lotn fish");
        assertTrue(shown().contains("Balance: $"), shown());
    }
}
