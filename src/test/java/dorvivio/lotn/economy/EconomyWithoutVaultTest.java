/*
 * Runs the angler contract and a sell-all with no economy present, checking that the sale is
 * refused and the fish kept while the quest's reputation and the sidebar still work.
 */
package dorvivio.lotn.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.util.Arrays;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class EconomyWithoutVaultTest extends ServerTest {
    @Override
    protected boolean standIns() {
        // False turns off ServerTest's standIns setup for this class, which here leaves the plugin
        // with no economy to find.
        return false;
    }

    @Test
    void withoutVaultMoneyIsOffAndFishingQuestsAndTheSidebarStillWork() {
        character("Alice");
        EconomyTest.angler(plugin);
        run("/contracts", "click 11", "fish", "fish", "fish", "fish", "fish", "/lotn sellall", "tick 10");
        assertTold("LotN: No economy plugin found (Vault required).");
        assertEquals(5, Arrays.stream(console.player.getInventory().getContents()).filter(i -> i != null && !i.isEmpty())
                .mapToInt(ItemStack::getAmount).sum(), "the unsold fish are kept");
        assertEquals(25, profile().getReputation("anglers"), "the quest completed without its money");
        assertTrue(shown().contains("  0 Gold"), shown());
    }
}
