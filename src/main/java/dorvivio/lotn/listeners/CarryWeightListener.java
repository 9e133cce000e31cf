/*
 * Recomputes the weight of a player's inventory after events that can change it, stores it on the
 * profile as carry weight and refreshes their scoreboard. Pickups, drops, inventory clicks,
 * inventory closes and deaths all go through the same deferred update.
 */
package dorvivio.lotn.listeners;

import dorvivio.lotn.LotN;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.weight.ItemWeightService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;

public final class CarryWeightListener implements Listener {
    private final LotN plugin;
    private final ProfileManager profiles;

    public CarryWeightListener(LotN plugin, ProfileManager profiles) {
        this.plugin = plugin;
        this.profiles = profiles;
    }

    @EventHandler public void onPickup(PlayerPickupItemEvent event) { scheduleUpdate(event.getPlayer()); }
    @EventHandler public void onDrop(PlayerDropItemEvent event) { scheduleUpdate(event.getPlayer()); }
    @EventHandler public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) scheduleUpdate(player);
    }
    @EventHandler public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) scheduleUpdate(player);
    }
    /**
     * On death the weight is recomputed from whatever the inventory holds one tick later.
     */
    @EventHandler public void onDeath(PlayerDeathEvent event) { scheduleUpdate(event.getEntity()); }

    private void scheduleUpdate(Player player) {
        // Nothing runs when the weight system is off or the player's world is not enabled.
        if (!plugin.getLotNConfigManager().main().getBoolean("systems.weight", true) || !plugin.getLotNConfigManager().isWorldEnabled(player.getWorld())) return;
        // The update is deferred to the next tick, so the inventory shows the result of the
        // pickup, drop or click rather than the state before it.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            double weight = ItemWeightService.calculateInventoryWeight(player.getInventory());
            PlayerProfile profile = profiles.get(player);
            profile.setCarryWeight(weight);
            plugin.getScoreboardService().refresh(player);
        });
    }
}
