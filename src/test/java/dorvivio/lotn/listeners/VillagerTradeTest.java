/*
 * Checks that when a villager gains a trade, the plugin raises each ingredient by 40 percent,
 * rounding up and capping at a stack. The result, uses, max uses and villager XP stay as they
 * were. acquire() fires VillagerAcquireTradeEvent for a new stub villager and returns the event's
 * recipe, and prices() lists the ingredient amounts in order.
 */
package dorvivio.lotn.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;
import paperstub.StubMobs;

class VillagerTradeTest extends ServerTest {
    /** A villager learns a trade costing these emeralds and paper; returns the trade it keeps. */
    private MerchantRecipe acquire(int emeralds, int paper) {
        // The recipe is built with 3 uses, 12 max uses and 5 villager XP, so the test can show
        // these survive the price change.
        MerchantRecipe recipe = new MerchantRecipe(new ItemStack(Material.BOOK), 3, 12, true, 5, 0.2F);
        recipe.setIngredients(List.of(new ItemStack(Material.EMERALD, emeralds), new ItemStack(Material.PAPER, paper)));
        Villager villager = (Villager) StubMobs.create(EntityType.VILLAGER, new Location(console.world, 0, 64, 0));
        VillagerAcquireTradeEvent event = new VillagerAcquireTradeEvent(villager, recipe);
        plugin.getServer().getPluginManager().callEvent(event);
        return event.getRecipe();
    }

    private List<Integer> prices(MerchantRecipe recipe) {
        return recipe.getIngredients().stream().map(ItemStack::getAmount).toList();
    }

    @Test
    void newTradesCostFortyPercentMoreRoundedUpWithinAStackAndKeepTheirProgression() {
        // 10 × 1.4 = 14, and 1 × 1.4 = 1.4 rounds up to 2; 50 × 1.4 = 70 and 64 × 1.4 = 89.6 are
        // both capped at 64.
        assertEquals(List.of(14, 2), prices(acquire(10, 1)));
        MerchantRecipe recipe = acquire(50, 64);
        assertEquals(List.of(64, 64), prices(recipe));
        assertEquals(List.of(3, 12, 5), List.of(recipe.getUses(), recipe.getMaxUses(), recipe.getVillagerExperience()));
        assertEquals(Material.BOOK, recipe.getResult().getType());

        // With trading disabled in the live config, the prices stay as given.
        plugin.getLotNConfigManager().main().set("trading.enabled", false);
        assertEquals(List.of(10, 1), prices(acquire(10, 1)));
    }
}
