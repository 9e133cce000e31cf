/*
 * Replaces vanilla fishing results with FishingService results. While casting it only applies the
 * fast hook. A catch first passes a cooldown, then one roll picks treasure, junk or a fish
 * attempt. A fish attempt can fail, give one fish, or give a double catch. A single result
 * replaces the hooked item, while a double catch goes through handleCatch and removes the vanilla
 * item. A Potion of Fishing may add one more catch afterwards.
 */
package dorvivio.lotn.listeners;

import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.fishing.CaughtFish;
import dorvivio.lotn.fishing.FishRarity;
import dorvivio.lotn.fishing.FishingService;

import org.bukkit.ChatColor;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;

public final class FishingListener implements Listener {
    private final FishingService fishing;

    public FishingListener(FishingService fishing) {
        this.fishing = fishing;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        if (!fishing.isEnabled(player)) return;

        if (event.getState() == PlayerFishEvent.State.FISHING) {
            fishing.applyFastHook(player, event.getHook());
            return;
        }

        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;

        // Anti-spam cooldown
        if (fishing.isOnCooldown(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "LotN: You're reeling too fast! Wait a moment.");
            // Cancelling means nothing is caught while the player is on cooldown.
            event.setCancelled(true);
            return;
        }
        // The cooldown is set before the outcome is known, so escapes and junk also start it.
        fishing.setCooldown(player.getUniqueId());

        PlayerProfile profile = fishing.getProfiles().get(player);
        double roll = fishing.getRandom().nextDouble();
        double junk = fishing.getJunkChance(profile);
        double treasure = fishing.getTreasureChance(profile);

        CaughtFish fish;
        // One roll splits the range. With treasure 0.05 and junk 0.10, a roll of 0.03 gives
        // treasure, 0.12 gives junk and 0.40 goes to a fish attempt.
        if (roll < treasure) {
            fish = fishing.generateTreasure();
        } else if (roll < treasure + junk) {
            fish = fishing.generateJunk();
        } else {
            double catchChance = fishing.getCatchChance(profile);
            // The catch succeeds when the second roll is at or below catchChance, so with 0.7 a
            // roll of exactly 0.7 still catches.
            if (!(fishing.getRandom().nextDouble() > catchChance)) {
                FishRarity rarity = fishing.rollRarity(profile);
                fish = fishing.generateFish(player, rarity);
                // Double catch
                if (fish != null && fishing.getRandom().nextDouble() < fishing.getDoubleCatchChance(profile)) {
                    // Award first catch
                    fishing.handleCatch(player, fish);
                    // Roll again for second
                    FishRarity rarity2 = fishing.rollRarity(profile);
                    // Both fish are handed to handleCatch, and the vanilla item is removed instead
                    // of being replaced.
                    CaughtFish fish2 = fishing.generateFish(player, rarity2);
                    if (fish2 != null) fishing.handleCatch(player, fish2);
                    tryAlchemyBonus(player);
                    if (event.getCaught() != null) event.getCaught().remove();
                    return;
                }
            } else {
                player.sendMessage(ChatColor.GRAY + "LotN: The fish got away...");
                // Removing the hooked item means the player gets nothing from this cast.
                if (event.getCaught() != null) event.getCaught().remove();
                return;
            }
        }

        // When no fish was made, the vanilla catch is left as it is.
        if (fish == null) return;
        ItemStack fishItem = fishing.createFishItem(fish);
        fishing.awardCatchExperience(player, fish);

        // Replace caught item
        if (event.getCaught() instanceof Item caughtItem) {
            // The hooked item entity is reused by swapping its stack.
            caughtItem.setItemStack(fishItem);
        } else {
            // Otherwise the item goes to the inventory, and any leftover is dropped at the
            // player's feet.
            player.getInventory().addItem(fishItem).forEach((i, left) -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
        tryAlchemyBonus(player);
    }

    private void tryAlchemyBonus(Player player) {
        if (fishing.getPlugin().getAlchemyManager() == null) return;
        double bonus = fishing.getPlugin().getAlchemyManager().getFishingExtraCatchChance(player);
        // A bonus of 0.1 gives a 10% chance. Zero or negative bonuses never trigger.
        if (!(bonus <= 0) && !(fishing.getRandom().nextDouble() >= bonus)) {
            CaughtFish extra = fishing.generateFish(player, fishing.rollRarity(fishing.getProfiles().get(player)));
            if (extra != null) {
                fishing.handleCatch(player, extra);
                player.sendMessage(ChatColor.AQUA + "Your Potion of Fishing drew in an extra catch!");
            }
        }
    }
}
