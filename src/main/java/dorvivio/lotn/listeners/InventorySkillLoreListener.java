/*
 * Keeps the skill lore on a player's items up to date by queuing an inventory sync for the next
 * tick after any event that may change what the player holds. A per-player pending set makes
 * bursts of events in one tick collapse into a single sync. Items leaving the player through a
 * drop or on death have the lore stripped right away. Death also removes the vanilla experience
 * drop.
 */
package dorvivio.lotn.listeners;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.items.SkillLoreService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;

public final class InventorySkillLoreListener implements Listener {
    private final LotN plugin;
    private final SkillLoreService skillLore;
    /**
     * Holds the IDs of players who already have a sync queued. It is only touched from event
     * handlers and scheduled tasks.
     */
    private final Set<UUID> pending = new HashSet<>();

    public InventorySkillLoreListener(LotN plugin, SkillLoreService skillLore) {
        this.plugin = plugin;
        this.skillLore = skillLore;
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent event) {
        runSoon(event.getPlayer());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) runSoon(player);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) runSoon(player);
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) runSoon(player);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        skillLore.strip(event.getItemDrop().getItemStack());
        runSoon(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        event.setDroppedExp(0);
        // Vanilla death experience is fully removed, both the amount and the drop itself.
        event.setShouldDropExperience(false);
        event.getDrops().forEach(skillLore::strip);
    }

    @EventHandler
    public void onHeldItemChange(PlayerItemHeldEvent event) {
        runSoon(event.getPlayer());
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        runSoon(event.getPlayer());
    }

    /**
     * The sync runs one tick later, so it sees the inventory after the event's own changes have
     * been applied.
     */
    private void runSoon(Player player) {
        UUID playerId = player.getUniqueId();
        // Set.add returns false if the player is already queued, so a second event in the same
        // tick adds no extra task.
        if (!pending.add(playerId)) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // The player may have logged out before the tick runs. In that case the sync is
                // skipped, but the queue entry is still cleared.
                if (player.isOnline()) skillLore.syncInventory(player);
            } finally {
                // Removing the entry in finally means a failing sync cannot leave the player stuck
                // as pending, which would otherwise block every later sync for them.
                pending.remove(playerId);
            }
        });
    }
}
