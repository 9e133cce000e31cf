/*
 * Rebuilds each trade a villager gains, multiplying every ingredient amount by the configured
 * multiplier and rounding up. The new recipe copies the result, uses, max uses, XP reward flags,
 * villager XP and price multiplier, so the trade's progress carries over. Only ingredient amounts
 * change.
 */
package dorvivio.lotn.listeners;

import java.util.ArrayList;
import java.util.List;

import dorvivio.lotn.config.ConfigManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/** Applies a configurable trade multiplier without resetting trade progression. */
public final class VillagerTradeListener implements Listener {
    private final ConfigManager config;

    public VillagerTradeListener(ConfigManager config) {
        this.config = config;
    }

    @EventHandler
    public void onVillagerAcquireTrade(VillagerAcquireTradeEvent event) {
        // When trading is disabled, the vanilla recipe is left untouched.
        if (!config.main().getBoolean("trading.enabled", true)) {
            return;
        }
        double multiplier = config.main().getDouble("trading.price-multiplier", 1.40);
        event.setRecipe(scaleRecipe(event.getRecipe(), multiplier));
    }

    private MerchantRecipe scaleRecipe(MerchantRecipe original, double multiplier) {
        MerchantRecipe recipe = new MerchantRecipe(original.getResult(), original.getUses(), original.getMaxUses(),
                original.hasExperienceReward(), original.getVillagerExperience(), original.getPriceMultiplier());
        List<ItemStack> ingredients = new ArrayList<>();
        for (ItemStack ingredient : original.getIngredients()) {
            ItemStack copy = ingredient.clone();
            // For example, 10 emeralds times 1.40 gives 14. A single item gives 1.4, which rounds
            // up to 2. A stack of 50 would give 70, which is clamped to a 64 maximum stack. The
            // floor of 1 keeps ingredients from vanishing at low multipliers.
            int amount = (int) Math.ceil(copy.getAmount() * multiplier);
            copy.setAmount(Math.max(1, Math.min(copy.getMaxStackSize(), amount)));
            ingredients.add(copy);
        }
        recipe.setIngredients(ingredients);
        return recipe;
    }
}
